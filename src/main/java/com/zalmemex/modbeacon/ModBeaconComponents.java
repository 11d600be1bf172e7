package com.zalmemex.modbeacon;

import com.zalmemex.modbeacon.core.InstalledMod;
import com.zalmemex.modbeacon.core.UpdateInfo;
import com.zalmemex.modbeacon.core.UpdateSource;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Pure computation class for building chat notification component lists. No game state needed. */
public final class ModBeaconComponents {

    private ModBeaconComponents() {}

    /** The [ModBeacon] gold prefix. */
    public static MutableComponent prefix() {
        return Component.literal("[ModBeacon]").withStyle(ChatFormatting.GOLD);
    }

    /**
     * A single update row:
     *   "  ▸ [CF] jei  CF17 -> CF18  [^]" where [^] opens the project URL.
     * A trailing red [!] marks unsatisfied dependencies.
     */
    public static MutableComponent updateRow(UpdateInfo u) {
        // CurseForge gets a gold [CF] badge; every other source gets a green [MR] badge.
        ChatFormatting badgeColor = u.source() == UpdateSource.CURSEFORGE
                ? ChatFormatting.GOLD : ChatFormatting.GREEN;
        String badgeText = u.source() == UpdateSource.CURSEFORGE ? "[CF] " : "[MR] ";

        MutableComponent row = Component.empty()
                .append(Component.literal("  ▸ ").withStyle(ChatFormatting.DARK_AQUA))
                .append(Component.literal(badgeText).withStyle(badgeColor))
                .append(Component.literal(u.displayName()).withStyle(ChatFormatting.WHITE))
                .append(Component.literal("  " + u.currentVersion()).withStyle(ChatFormatting.GRAY))
                .append(Component.literal(" -> ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(u.latestVersion() + "  ").withStyle(ChatFormatting.GREEN))
                .append(Component.literal("[^]")
                        .withStyle(style -> style
                                .withColor(ChatFormatting.AQUA)
                                .withUnderlined(true)
                                .withClickEvent(new ClickEvent.OpenUrl(URI.create(u.projectUrl())))));

        // This is only a marker; depWarnings lists the missing dependency names.
        if (!u.unsatisfiedDeps().isEmpty()) {
            row = row.append(Component.literal("  [!]").withStyle(ChatFormatting.RED));
        }
        return row;
    }

    /**
     * A compact pinned-mod row shown below update notifications.
     * "  ▸ [PIN] lithium  pinned at 0.13.4"
     */
    public static MutableComponent pinnedRow(InstalledMod mod, String pinnedVersion) {
        return Component.empty()
                .append(Component.literal("  ▸ ").withStyle(ChatFormatting.DARK_AQUA))
                .append(Component.literal("[PIN] ").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(mod.displayName()).withStyle(ChatFormatting.WHITE))
                .append(Component.literal("  pinned at ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(pinnedVersion).withStyle(ChatFormatting.GRAY));
    }

    /** Full update summary list. */
    public static List<Component> updateSummary(List<UpdateInfo> updates) {
        // An empty installed list means no pin section is printed, even if pins were passed.
        return updateSummary(updates, List.of(), Map.of());
    }

    /**
     * Full update summary with optional pinned-mod rows.
     *
     * @param updates       mods with available updates
     * @param installed     full installed mod list — used to resolve mod display names for pin rows
     * @param pins          modId to pinned version map
     */
    public static List<Component> updateSummary(
            List<UpdateInfo> updates,
            List<InstalledMod> installed,
            Map<String, String> pins) {
        List<Component> lines = new ArrayList<>();
        boolean hasPins = !pins.isEmpty();

        // With no updates and no pins, the result is exactly one "up to date" line.
        if (updates.isEmpty() && !hasPins) {
            lines.add(prefix().append(
                    Component.literal(" All mods are up to date.").withStyle(ChatFormatting.GREEN)));
            return lines;
        }

        if (!updates.isEmpty()) {
            int count = updates.size();
            lines.add(prefix().append(
                    Component.literal(" " + count + " update" + (count == 1 ? "" : "s") + " available:")
                            .withStyle(ChatFormatting.YELLOW)));
            for (UpdateInfo u : updates) {
                lines.add(updateRow(u));
            }
        } else {
            // Pins but no updates still lead with the "up to date" line, so the pin section
            // follows a normal header.
            lines.add(prefix().append(
                    Component.literal(" All mods are up to date.").withStyle(ChatFormatting.GREEN)));
        }

        // Show pinned mods as a compact footnote section
        if (hasPins && !installed.isEmpty()) {
            // The count covers every pin, but rows appear only for pinned ids present in
            // installed. The header can therefore exceed the rows shown, and rows follow installed
            // order rather than pin order.
            lines.add(prefix().append(
                    Component.literal(" " + pins.size() + " mod" + (pins.size() == 1 ? "" : "s") + " pinned:")
                            .withStyle(ChatFormatting.AQUA)));
            for (InstalledMod mod : installed) {
                String pv = pins.get(mod.modId());
                if (pv != null) {
                    lines.add(pinnedRow(mod, pv));
                }
            }
        }
        return lines;
    }

    /** If deps are unsatisfied, produce one dep warning line ("  [!] Missing deps: a, b"). */
    public static List<Component> depWarnings(UpdateInfo u) {
        // Returns an empty immutable list when nothing is missing.
        if (u.unsatisfiedDeps().isEmpty()) return List.of();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.empty()
                .append(Component.literal("  [!] Missing deps: ").withStyle(ChatFormatting.RED))
                .append(Component.literal(String.join(", ", u.unsatisfiedDeps())).withStyle(ChatFormatting.YELLOW)));
        return lines;
    }

    /**
     * Up to 5 changelog lines, truncated to 80 chars each.
     * Strips markdown headers, HTML tag lines and empty lines to reduce noise.
     */
    public static List<Component> changelogLines(String changelog) {
        // A null or blank changelog gives no lines at all, not even the heading. If every line is
        // filtered out, only the "Changelog:" heading is returned.
        if (changelog == null || changelog.isBlank()) return List.of();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("  Changelog:").withStyle(ChatFormatting.DARK_GRAY));
        int shown = 0;
        // Splitting on "\n" leaves "\r" from CRLF text; strip() removes it.
        for (String raw : changelog.split("\n")) {
            String line = raw.strip();
            // Skips lines starting with "##" or "===", and lines that start with "<" and contain
            // ">". A single-"#" header line is kept.
            if (line.isEmpty() || line.startsWith("##") || line.startsWith("===") || (line.startsWith("<") && line.contains(">"))) continue;
            // 77 characters plus "..." keeps the line at 80. For example, a 100-character line
            // becomes 77 + 3 = 80.
            if (line.length() > 80) line = line.substring(0, 77) + "...";
            lines.add(Component.literal("    " + line).withStyle(ChatFormatting.GRAY));
            // The trailing "..." is added once five lines are shown, whether or not more lines
            // remain.
            if (++shown >= 5) {
                lines.add(Component.literal("    ...").withStyle(ChatFormatting.DARK_GRAY));
                break;
            }
        }
        return lines;
    }
}
