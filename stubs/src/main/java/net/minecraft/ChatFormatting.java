// Stand-in for Minecraft's chat colours: only the ones the mod uses.
package net.minecraft;

public enum ChatFormatting {
    GOLD, GREEN, WHITE, GRAY, DARK_GRAY, DARK_AQUA, AQUA, RED, YELLOW
}
