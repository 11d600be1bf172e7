// Stand-in for Minecraft's text style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Only colour, underline and click event are kept; Minecraft's Style also holds bold, italic,
 * hover event, font and more.
 */
public record Style(ChatFormatting color, boolean underlined, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, false, null);

    public Style withColor(ChatFormatting c) { return new Style(c, underlined, clickEvent); }

    public Style withUnderlined(boolean u) { return new Style(color, u, clickEvent); }

    public Style withClickEvent(ClickEvent e) { return new Style(color, underlined, e); }
}
