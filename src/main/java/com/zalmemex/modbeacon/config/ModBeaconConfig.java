/*
 * Reads, holds and writes the mod's settings stored in modbeacon.toml. load makes an instance with
 * built-in defaults and writes a default file if none exists; otherwise a small line-based parser
 * overwrites only the keys it recognises. Runtime changes to ignored mods, pins and channels stay
 * in memory until the matching save method rewrites just that key line or section on disk. Read
 * and write failures are logged as warnings and leave the in-memory values as they were.
 */
package com.zalmemex.modbeacon.config;

import com.zalmemex.modbeacon.ModBeacon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ModBeaconConfig {

    /**
     * One [[webhooks]] block from the file; format is "discord_embed" when the block sets no
     * format key.
     */
    public record WebhookTarget(String url, String format) {}

    /**
     * Initial values are the defaults kept for any key the file lacks, and they match the values
     * writeDefault writes.
     */
    private boolean enabled = true;
    private boolean checkOnStartup = true;
    private int checkIntervalMinutes = 0;
    private List<String> ignoredModIds = new ArrayList<>();
    private boolean quietWhenNoUpdates = true;
    private boolean consoleEnabled = true;
    private boolean chatEnabled = true;
    private boolean chatOpsOnly = true;
    private int chatPermissionLevel = 2;
    private List<WebhookTarget> webhooks = new ArrayList<>();
    private boolean autoDownload = false;
    private boolean autoApply = false;
    private boolean downloadBackup = true;
    private List<String> downloadAllowedModIds = new ArrayList<>();
    private int applyCountdownSeconds = 300;
    private String cfApiKey = "";
    /**
     * Insertion-ordered, so saveModChannels writes entries back in the order they were read or
     * added; modPins below works the same way.
     */
    private Map<String, String> modChannels = new LinkedHashMap<>();
    /** Mods pinned at a specific version (suppresses update notifications). */
    private Map<String, String> modPins = new LinkedHashMap<>();

    /**
     * Load config from configDir; create a default file if missing.
     */
    public static ModBeaconConfig load(Path configDir) {
        // load, saveIgnoreList and saveMapSection all resolve this same file name against the
        // directory they are given.
        Path file = configDir.resolve("modbeacon.toml");
        ModBeaconConfig cfg = new ModBeaconConfig();
        if (!Files.exists(file)) {
            // A missing file gets the template, and the defaults are returned as they are, without
            // parsing what was just written.
            cfg.writeDefault(file);
            return cfg;
        }
        try {
            String content = Files.readString(file);
            cfg.parse(content);
        } catch (IOException e) {
            // A read failure keeps every field at its default, because parse never runs.
            ModBeacon.LOGGER.warn("Could not read modbeacon.toml, using defaults: {}", e.getMessage());
        }
        return cfg;
    }

    // Minimal line-by-line TOML parser -------------------------------------------------------

    private void parse(String toml) {
        // Before the first header the section is empty, so a key such as enabled there builds
        // ".enabled", which matches no case and is ignored.
        String section = "";
        // The url and format of the [[webhooks]] block being read build up here, and the block is
        // only added once the next header or the end of input shows it is finished.
        boolean inWebhookArray = false;
        String wUrl = null;
        String wFormat = "discord_embed";

        for (String raw : toml.split("\n")) {
            String line = raw.strip();
            // Only whole-line comments are skipped, so text after a value, such as "true # note",
            // stays part of that value and parseBool reads it as false.
            if (line.isEmpty() || line.startsWith("#")) continue;

            // Detect section headers
            if (line.startsWith("[[")) {
                // Save pending webhook entry if we have one
                if (inWebhookArray && wUrl != null && !wUrl.isBlank()) {
                    // Each new array header closes the previous webhooks block; a block whose url
                    // is missing or blank is not added.
                    webhooks.add(new WebhookTarget(wUrl, wFormat));
                }
                String arrSection = line.substring(2, line.indexOf("]]")).trim();
                // An array with any other name still becomes the section, so its keys go to the
                // regular switch below and match nothing.
                inWebhookArray = arrSection.equals("webhooks");
                wUrl = null;
                // The format resets for each block, so a block without a format key gets
                // discord_embed rather than the previous block's value.
                wFormat = "discord_embed";
                section = arrSection;
                continue;
            }
            if (line.startsWith("[")) {
                // Save pending webhook entry when leaving the array
                if (inWebhookArray && wUrl != null && !wUrl.isBlank()) {
                    webhooks.add(new WebhookTarget(wUrl, wFormat));
                    wUrl = null;
                }
                inWebhookArray = false;
                section = line.substring(1, line.indexOf(']')).trim();
                continue;
            }

            // Only the first = splits the line, so a value that itself contains = keeps it; lines
            // with no = are ignored.
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String key = line.substring(0, eq).strip();
            String val = line.substring(eq + 1).strip();

            // Webhook array entry keys
            if (inWebhookArray) {
                // Inside a webhooks block only url and format are read, and no key there reaches
                // the section switch.
                switch (key) {
                    case "url" -> wUrl = stripQuotes(val);
                    case "format" -> wFormat = stripQuotes(val);
                }
                continue;
            }

            // [mod_policy] — dynamic set of modId = "channel" pairs
            if (section.equals("mod_policy")) {
                // Every key in this section is taken as a mod id; a repeated key keeps its last
                // value, since put overwrites.
                modChannels.put(key, stripQuotes(val));
                continue;
            }

            // [mod_pins] — dynamic set of modId = "version" pairs
            if (section.equals("mod_pins")) {
                modPins.put(key, stripQuotes(val));
                continue;
            }

            // Regular section keys
            switch (section + "." + key) {
                case "general.enabled" -> enabled = parseBool(val);
                case "general.check_on_startup" -> checkOnStartup = parseBool(val);
                // A value that is not a plain integer falls back to the same default as the field
                // initialiser.
                case "general.check_interval_minutes" -> checkIntervalMinutes = parseInt(val, 0);
                case "ignore.quiet_when_no_updates" -> quietWhenNoUpdates = parseBool(val);
                case "ignore.mod_ids" -> ignoredModIds = parseStringList(val);
                case "console.enabled" -> consoleEnabled = parseBool(val);
                case "chat.enabled" -> chatEnabled = parseBool(val);
                case "chat.ops_only" -> chatOpsOnly = parseBool(val);
                case "chat.permission_level" -> chatPermissionLevel = parseInt(val, 2);
                case "downloads.auto_download" -> autoDownload = parseBool(val);
                case "downloads.auto_apply" -> autoApply = parseBool(val);
                case "downloads.backup" -> downloadBackup = parseBool(val);
                case "downloads.allowed_mod_ids" -> downloadAllowedModIds = parseStringList(val);
                case "downloads.apply_countdown_seconds" -> applyCountdownSeconds = parseInt(val, 300);
                case "curseforge.api_key" -> cfApiKey = stripQuotes(val);
            }
        }

        // Flush last open webhook block
        if (inWebhookArray && wUrl != null && !wUrl.isBlank()) {
            // A webhooks block at the very end of the file has no following header to close it, so
            // it is added here.
            webhooks.add(new WebhookTarget(wUrl, wFormat));
        }
    }

    private void writeDefault(Path file) {
        // The template leaves its webhook example commented out, so parsing it creates no target,
        // and it ends with empty [mod_policy] and [mod_pins] sections that saveMapSection later
        // fills.
        String content = """
                [general]
                enabled = true
                check_on_startup = true
                check_interval_minutes = 0

                [ignore]
                mod_ids = []
                quiet_when_no_updates = true

                [console]
                enabled = true

                [chat]
                enabled = true
                ops_only = true
                permission_level = 2

                # Add one [[webhooks]] block per target. Supported formats: discord_embed, generic_json
                # [[webhooks]]
                # url = ""
                # format = "discord_embed"

                [downloads]
                auto_download = false
                auto_apply = false
                backup = true
                allowed_mod_ids = []
                apply_countdown_seconds = 300

                [curseforge]
                # Get a free API key at https://console.curseforge.com/
                api_key = ""

                # Per-mod update channel: "release", "beta", or "alpha"
                [mod_policy]
                # lithium = "beta"

                # Pin a mod to prevent update notifications. Use /modbeacon pin <modid>
                [mod_pins]
                """;
        try {
            // The config directory is created first, so a file can still be written when the
            // directory does not exist yet.
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);
        } catch (IOException e) {
            // A write failure is only logged, and the caller keeps using the defaults it already
            // holds.
            ModBeacon.LOGGER.warn("Could not write default modbeacon.toml: {}", e.getMessage());
        }
    }

    /** Runtime add to ignore list (does NOT persist to disk — call saveIgnoreList to persist). */
    public void addIgnoredMod(String modId) { if (!ignoredModIds.contains(modId)) { ignoredModIds = new ArrayList<>(ignoredModIds); ignoredModIds.add(modId); } }

    /** Runtime remove from ignore list. */
    public void removeIgnoredMod(String modId) { ignoredModIds = new ArrayList<>(ignoredModIds); ignoredModIds.remove(modId); }

    /** Persist only the ignore list back to the TOML file, preserving the rest of the file. */
    public void saveIgnoreList(Path configDir) {
        Path file = configDir.resolve("modbeacon.toml");
        try {
            // If the file was removed since load, the template is written first so there is a
            // mod_ids line to replace.
            if (!Files.exists(file)) {
                writeDefault(file);
            }
            String content = Files.readString(file);
            // Replace the first non-comment mod_ids line
            String newValue = "[" + ignoredModIds.stream()
                    .map(v -> "\"" + v + "\"")
                    .collect(Collectors.joining(", ")) + "]";
            // Ids are written quoted and comma-separated, so ids a and b give mod_ids = ["a",
            // "b"]; the first uncommented mod_ids key in the file is replaced whatever its
            // section, and with none the file is written back unchanged.
            content = replaceKeyLine(content, "mod_ids", "mod_ids = " + newValue);
            Files.writeString(file, content);
        } catch (IOException e) {
            ModBeacon.LOGGER.warn("Could not persist ignore list: {}", e.getMessage());
        }
    }

    /** Pin a mod at the given version. Part of the in-memory state until saved. */
    public void pinMod(String modId, String version) {
        // The map is copied before the change, so a map returned earlier by modPins is not altered
        // by this call; the other pin and channel mutators work the same way.
        modPins = new LinkedHashMap<>(modPins);
        modPins.put(modId, version);
    }

    /** Remove a mod pin. */
    public void unpinMod(String modId) {
        modPins = new LinkedHashMap<>(modPins);
        modPins.remove(modId);
    }

    /** Persist [mod_pins] to disk, preserving the rest of the file. */
    public void savePins(Path configDir) {
        // The whole in-memory pin map replaces the file's [mod_pins] section, so pins removed with
        // unpinMod disappear from disk too.
        saveMapSection(configDir, "mod_pins", modPins);
    }

    /** Set a per-mod update channel in memory; call saveModChannels to persist. */
    public void setModChannel(String modId, String channel) {
        modChannels = new LinkedHashMap<>(modChannels);
        modChannels.put(modId, channel);
    }

    /** Remove a per-mod channel override in memory. */
    public void clearModChannel(String modId) {
        modChannels = new LinkedHashMap<>(modChannels);
        modChannels.remove(modId);
    }

    /** Persist [mod_policy] to disk, preserving the rest of the file. */
    public void saveModChannels(Path configDir) {
        saveMapSection(configDir, "mod_policy", modChannels);
    }

    /** Generic helper: replace or append a [section] block with key = "value" entries. */
    private void saveMapSection(Path configDir, String sectionName, Map<String, String> entries) {
        Path file = configDir.resolve("modbeacon.toml");
        try {
            // The template is written first when the file is missing, so its section header can be
            // found and replaced.
            if (!Files.exists(file)) writeDefault(file);
            String content = Files.readString(file);
            content = replaceOrAddMapSection(content, sectionName, entries);
            Files.writeString(file, content);
        } catch (IOException e) {
            ModBeacon.LOGGER.warn("Could not persist [{}]: {}", sectionName, e.getMessage());
        }
    }

    /**
     * Rebuilds the section only from entries, so comments and other lines inside the old section
     * are dropped. The section ends at the next header, "[[" array headers included.
     */
    private String replaceOrAddMapSection(String content, String sectionName, Map<String, String> entries) {
        // The header must match a stripped line exactly, for example "[mod_pins]".
        String header = "[" + sectionName + "]";
        StringBuilder newBlock = new StringBuilder(header).append("\n");
        for (var e : entries.entrySet()) {
            // Every value is written quoted, so lithium pinned at 0.13.4 becomes lithium =
            // "0.13.4".
            newBlock.append(e.getKey()).append(" = \"").append(e.getValue()).append("\"\n");
        }
        // The -1 limit keeps trailing empty strings, so the file's final newline survives the
        // rebuild.
        String[] lines = content.split("\n", -1);
        int secLine = -1;
        // By default the section runs to the end of the file.
        int nextSecLine = lines.length;
        for (int i = 0; i < lines.length; i++) {
            String s = lines[i].strip();
            if (s.equals(header)) {
                secLine = i;
            } else if (secLine >= 0 && s.startsWith("[")) {
                nextSecLine = i;
                break;
            }
        }
        if (secLine < 0) {
            // With no existing section, the block is appended after one blank line, adding an
            // extra newline when the content does not end with one: "x" and "x\n" both become
            // "x\n\n[mod_pins]\n...".
            return content + (content.endsWith("\n") ? "\n" : "\n\n") + newBlock;
        }
        StringBuilder result = new StringBuilder();
        // Lines before the header are copied unchanged, each with its newline.
        for (int i = 0; i < secLine; i++) result.append(lines[i]).append('\n');
        result.append(newBlock);
        if (nextSecLine < lines.length) {
            // A blank line separates the new block from the next header, and the tail is rejoined
            // without an extra final newline so the file keeps its original ending; when the
            // section was last, the output ends with the block's own newline.
            result.append('\n');
            for (int i = nextSecLine; i < lines.length; i++) {
                result.append(lines[i]);
                if (i < lines.length - 1) result.append('\n');
            }
        }
        return result.toString();
    }

    /** Replace the first line matching {@code key} with {@code replacement}. */
    private String replaceKeyLine(String content, String key, String replacement) {
        String[] lines = content.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String stripped = lines[i].strip();
            if (stripped.startsWith("#")) continue;
            int eq = stripped.indexOf('=');
            // A line matches on the text before its first =, after stripping, so "mod_ids=[]" and
            // "  mod_ids = []" both match; the replacement drops the original indentation.
            if (eq >= 0 && stripped.substring(0, eq).strip().equals(key)) {
                lines[i] = replacement;
                break;
            }
        }
        return String.join("\n", lines);
    }

    // Parsing helpers --------------------------------------------------------------------

    private boolean parseBool(String val) { return "true".equalsIgnoreCase(val.strip()); }

    /**
     * Quoted numbers such as "5", and values outside the int range, also give def.
     */
    private int parseInt(String val, int def) {
        try { return Integer.parseInt(val.strip()); } catch (NumberFormatException e) { return def; }
    }

    /**
     * Only one pair of surrounding double quotes is removed, and single-quoted values come back as
     * written apart from whitespace.
     */
    private String stripQuotes(String val) {
        String v = val.strip();
        if (v.startsWith("\"") && v.endsWith("\"")) return v.substring(1, v.length() - 1);
        return v;
    }

    /**
     * Takes the text between the leading [ and the last ], splits it on commas and unquotes each
     * part; empty parts are skipped, so [] gives an empty list and ["a", , "b"] gives a and b.
     */
    private List<String> parseStringList(String val) {
        List<String> list = new ArrayList<>();
        String v = val.strip();
        // A value that does not start with [ gives an empty list instead of a single item.
        if (!v.startsWith("[")) return list;
        v = v.substring(1, v.lastIndexOf(']'));
        for (String part : v.split(",")) {
            String s = stripQuotes(part.strip());
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    // Getters -----------------------------------------------------------------------------

    public boolean enabled() { return enabled; }
    public boolean checkOnStartup() { return checkOnStartup; }
    public int checkIntervalMinutes() { return checkIntervalMinutes; }
    /**
     * Getters return the fields themselves; later ignore, pin or channel changes install new
     * collections, so a caller holding an earlier list or map does not see them.
     */
    public List<String> ignoredModIds() { return ignoredModIds; }
    public boolean quietWhenNoUpdates() { return quietWhenNoUpdates; }
    public boolean consoleEnabled() { return consoleEnabled; }
    public boolean chatEnabled() { return chatEnabled; }
    public boolean chatOpsOnly() { return chatOpsOnly; }
    public int chatPermissionLevel() { return chatPermissionLevel; }
    public List<WebhookTarget> webhooks() { return webhooks; }
    public boolean autoDownload() { return autoDownload; }
    public boolean autoApply() { return autoApply; }
    public boolean downloadBackup() { return downloadBackup; }
    public List<String> downloadAllowedModIds() { return downloadAllowedModIds; }
    public int applyCountdownSeconds() { return applyCountdownSeconds; }
    public String cfApiKey() { return cfApiKey; }
    /**
     * True only when the key is non-null and has at least one non-whitespace character.
     */
    public boolean cfEnabled() { return cfApiKey != null && !cfApiKey.isBlank(); }
    public Map<String, String> modChannels() { return modChannels; }
    /** Pinned mods: modId to pinned version. */
    public Map<String, String> modPins() { return modPins; }
}
