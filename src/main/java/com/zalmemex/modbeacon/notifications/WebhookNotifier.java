/*
 * Posts found updates as JSON to each configured webhook target. notify sends nothing for an empty
 * list and otherwise calls send once per target, in order. send builds the body from the target's
 * format, either a generic list or by default a Discord-style embed, and posts it. It logs non-2xx
 * replies and errors without rethrowing. Both builders assemble JSON by string concatenation and
 * pass each value taken from an update through escape.
 */
package com.zalmemex.modbeacon.notifications;

import com.zalmemex.modbeacon.ModBeacon;
import com.zalmemex.modbeacon.config.ModBeaconConfig;
import com.zalmemex.modbeacon.core.UpdateInfo;
import com.zalmemex.modbeacon.core.UpdateSource;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

public class WebhookNotifier implements Notifier {

    private final ModBeaconConfig config;
    /**
     * One client serves every target. No redirect policy is set, so it does not follow redirects.
     */
    private final HttpClient http;

    public WebhookNotifier(ModBeaconConfig config) {
        this.config = config;
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    @Override
    public void notify(List<UpdateInfo> updates) {
        if (updates.isEmpty()) return;
        for (ModBeaconConfig.WebhookTarget target : config.webhooks()) {
            send(target, updates);
        }
    }

    private void send(ModBeaconConfig.WebhookTarget target, List<UpdateInfo> updates) {
        // Only "generic_json" selects the generic layout; any other format value gets the Discord
        // embed.
        String body = switch (target.format()) {
            case "generic_json" -> buildGenericJson(updates);
            default -> buildDiscordEmbed(updates);
        };

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(target.url()))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "ModBeacon/" + ModBeacon.VERSION)
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .timeout(Duration.ofSeconds(15))
                    .build();

            // Targets are posted one after another on the calling thread, each waiting up to 15
            // seconds for its reply.
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                ModBeacon.LOGGER.warn("Webhook [{}] returned {}: {}", target.format(), response.statusCode(), response.body());
            }
        } catch (Exception e) {
            // Keeps the interrupt, so a stopping server's remaining sends end at once.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            ModBeacon.LOGGER.warn("Webhook [{}] delivery failed: {}", target.format(), e.getMessage());
        }
    }

    private String buildDiscordEmbed(List<UpdateInfo> updates) {
        StringBuilder fields = new StringBuilder();
        for (int i = 0; i < updates.size(); i++) {
            UpdateInfo u = updates.get(i);
            if (i > 0) fields.append(',');
            // Any source other than CURSEFORGE is labelled Modrinth.
            String source = u.source() == UpdateSource.CURSEFORGE ? "CurseForge" : "Modrinth";
            String value = u.currentVersion() + " -> " + u.latestVersion()
                    + "\n[" + source + "](" + u.projectUrl() + ")";

            String snippet = buildChangelogSnippet(u.changelog());
            if (!snippet.isEmpty()) value += "\n\n" + snippet;

            if (!u.unsatisfiedDeps().isEmpty()) value += "\n**Warning:** missing deps: " + String.join(", ", u.unsatisfiedDeps());
            // Caps the field value before escaping. A 1030-character value keeps 1021 characters
            // and gains "...", for 1024.
            if (value.length() > 1024) value = value.substring(0, 1021) + "...";

            fields.append("{\"name\":\"").append(escape(u.displayName())).append("\",")
                  .append("\"value\":\"").append(escape(value)).append("\",")
                  .append("\"inline\":false}");
        }

        String footer = "ModBeacon v" + ModBeacon.VERSION;
        // The next-check note appears only when periodic checks are enabled.
        if (config.checkIntervalMinutes() > 0) footer += " | next check in " + config.checkIntervalMinutes() + "m";

        return "{\"embeds\":[{"
                + "\"title\":\"ModBeacon: " + updates.size() + " update" + (updates.size() == 1 ? "" : "s") + " available\","
                + "\"color\":16776960,"
                + "\"fields\":[" + fields + "],"
                + "\"footer\":{\"text\":\"" + escape(footer) + "\"}"
                + "}]}";
    }

    /**
     * Keeps at most three lines. It skips blank lines, lines starting with "##" or "===", and
     * lines that start with "<" and contain ">". A line longer than 80 characters is cut to 77
     * plus "...", so a 100-character line becomes 80.
     */
    private String buildChangelogSnippet(String changelog) {
        if (changelog == null || changelog.isBlank()) return "";
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String raw : changelog.split("\n")) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("##") || line.startsWith("===")) continue;
            if (line.startsWith("<") && line.contains(">")) continue;
            if (line.length() > 80) line = line.substring(0, 77) + "...";
            if (sb.length() > 0) sb.append('\n');
            sb.append(line);
            // Only kept lines count toward the limit of three.
            if (++count >= 3) break;
        }
        return sb.toString();
    }

    private String buildGenericJson(List<UpdateInfo> updates) {
        StringBuilder arr = new StringBuilder();
        for (int i = 0; i < updates.size(); i++) {
            UpdateInfo u = updates.get(i);
            if (i > 0) arr.append(',');
            // Every field is a quoted string except downloadAvailable, which is written as a bare
            // true or false.
            arr.append("{\"modId\":\"").append(escape(u.modId())).append("\",")
               .append("\"current\":\"").append(escape(u.currentVersion())).append("\",")
               .append("\"latest\":\"").append(escape(u.latestVersion())).append("\",")
               .append("\"url\":\"").append(escape(u.projectUrl())).append("\",")
               .append("\"source\":\"").append(escape(u.source().name().toLowerCase())).append("\",")
               .append("\"downloadAvailable\":").append(u.downloadAvailable())
               .append('}');
        }
        return "{\"updates\":[" + arr + "]}";
    }

    /**
     * Backslashes are escaped first, so the backslashes added for quotes and newlines are not
     * doubled. Other control characters, which JSON forbids raw, are written as hex escapes.
     */
    private String escape(String s) {
        String escaped = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
        StringBuilder sb = new StringBuilder();
        for (char c : escaped.toCharArray()) {
            if (c < 0x20) sb.append(String.format("\\u%04x", (int) c)); else sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public boolean enabled() {
        // Enabled as soon as at least one webhook target is configured.
        return !config.webhooks().isEmpty();
    }
}
