/*
 * Checks the rules the update jobs rely on, each case against its own temporary directory. It
 * covers loading modbeacon.toml and saving one section at a time without disturbing the rest, and
 * trimming changelogs for chat. It also covers the summary shown when only pins exist, webhook
 * payloads and downloads served by a loopback HTTP server, and applying a staged update whose jar
 * is missing. The shared MOD fixture feeds the summary, webhook and download cases. The HTTP
 * server is stopped in a finally block, so a failed assertion does not leave it running.
 */
package com.zalmemex.modbeacon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.zalmemex.modbeacon.config.ModBeaconConfig;
import com.zalmemex.modbeacon.config.ModBeaconConfig.WebhookTarget;
import com.zalmemex.modbeacon.core.InstalledMod;
import com.zalmemex.modbeacon.core.UpdateInfo;
import com.zalmemex.modbeacon.downloads.Downloader;
import com.zalmemex.modbeacon.downloads.StagedUpdate;
import com.zalmemex.modbeacon.downloads.Staging;
import com.zalmemex.modbeacon.notifications.WebhookNotifier;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on. */
class RulesTest {
    /**
     * The display name holds quotes so that the summary and webhook cases can show they come
     * through intact.
     */
    static final InstalledMod MOD = new InstalledMod("a", "Mod \"A\"", "1", Path.of("mods/a.jar"), null);

    /**
     * JUnit injects a fresh directory for each test method, so a modbeacon.toml written by one
     * case is never seen by another.
     */
    @TempDir
    Path dir;

    @Test
    void tomlIsParsedAndEachSaveRewritesOnlyItsPart() throws Exception {
        // The file mixes a comment, an underscore number and tables out of order, with the two
        // webhooks split around mod_policy, so the later comparison shows that saves keep whatever
        // they do not own.
        Files.writeString(dir.resolve("modbeacon.toml"), """
                # kept comment
                [general]
                check_interval_minutes = 1_000

                [ignore]
                mod_ids = ["a", "b"]

                [[webhooks]]
                url = "http://one"

                [mod_policy]
                c = "beta"

                [[webhooks]]
                url = "http://two"
                format = "generic_json"

                [chat]
                permission_level = 3
                """);
        ModBeaconConfig cfg = ModBeaconConfig.load(dir);
        // The first webhook has no format key, so it is expected to default to discord_embed.
        List<WebhookTarget> webhooks = List.of(new WebhookTarget("http://one", "discord_embed"), new WebhookTarget("http://two", "generic_json"));
        assertEquals(webhooks, cfg.webhooks());
        // The test expects check_interval_minutes = 1_000 to come back as 0, not 1000, while
        // permission_level is read as 3.
        assertEquals(List.of(0, 3), List.of(cfg.checkIntervalMinutes(), cfg.chatPermissionLevel()));
        assertEquals(List.of("a", "b"), cfg.ignoredModIds());
        // Each change is followed by its own save, and the expected text below shows what each
        // save touched: "d" is appended to the ignore array in place, mod_policy's c is replaced
        // by f, and [mod_pins] is added at the end because the file had no such table.
        cfg.addIgnoredMod("d");
        cfg.saveIgnoreList(dir);
        cfg.pinMod("e", "1.0");
        cfg.savePins(dir);
        cfg.clearModChannel("c");
        cfg.setModChannel("f", "alpha");
        cfg.saveModChannels(dir);
        assertEquals("""
                # kept comment
                [general]
                check_interval_minutes = 1_000

                [ignore]
                mod_ids = ["a", "b", "d"]

                [[webhooks]]
                url = "http://one"

                [mod_policy]
                f = "alpha"

                [[webhooks]]
                url = "http://two"
                format = "generic_json"

                [chat]
                permission_level = 3

                [mod_pins]
                e = "1.0"
                """, Files.readString(dir.resolve("modbeacon.toml")));
        // Reloading shows that the rewritten text parses back to the same channels, pins and
        // webhooks.
        ModBeaconConfig again = ModBeaconConfig.load(dir);
        assertEquals(List.of(Map.of("f", "alpha"), Map.of("e", "1.0")), List.of(again.modChannels(), again.modPins()));
        assertEquals(webhooks, again.webhooks());
    }

    @Test
    void changelogLinesDropNoiseAndAreCapped() {
        // Worked case: "## 1.2", the html line and the blank line are dropped, and "# Kept header"
        // stays. The 100 x's are cut to 77 plus "...", and the \r\n ending is handled. After five
        // lines, a single "..." stands in for e and f.
        String log = "## 1.2\n<p>html</p>\n\n# Kept header\n" + "x".repeat(100) + "\r\nb\nc\nd\ne\nf";
        assertEquals(List.of("  Changelog:", "    # Kept header", "    " + "x".repeat(77) + "...", "    b", "    c", "    d", "    ..."),
                ModBeaconComponents.changelogLines(log).stream().map(Component::getString).toList());
        // A log holding only whitespace gives no lines at all, not even the "Changelog:" heading.
        assertEquals(List.of(), ModBeaconComponents.changelogLines(" \n"));
    }

    @Test
    void summaryWithPinsButNoUpdates() {
        // The pin map has two entries, but "gone" matches no installed mod, so the count reads 2
        // while only Mod "A" is listed.
        assertEquals(List.of("[ModBeacon] All mods are up to date.", "[ModBeacon] 2 mods pinned:", "  ▸ [PIN] Mod \"A\"  pinned at 1"),
                ModBeaconComponents.updateSummary(List.of(), List.of(MOD), Map.of("a", "1", "gone", "2"))
                        .stream().map(Component::getString).toList());
    }

    @Test
    void webhookBodiesAreEscapedJsonAndDownloadsFollowRedirectsButDiscardAWrongSha512() throws Exception {
        // The server's handler threads add bodies while the test thread reads them.
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Any path other than /moved is recorded and answered with "jar", so this one handler
        // serves both webhooks (/d and /g) and the download.
        http.createContext("/", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes()));
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write("jar".getBytes());
            ex.close();
        });
        // A 302 to /a-2.jar forces the downloader to follow the Location header.
        http.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", "/a-2.jar");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        http.start();
        String base = "http://localhost:" + http.getAddress().getPort();
        try {
            // The hash "00" cannot match the served bytes, and the changelog carries a backslash
            // and a tab so that escaping can be checked.
            UpdateInfo u = UpdateInfo.of(MOD, "2", base + "/a-2.jar", "p", "v", "00", "## head\nline \\ one\nline\ttwo", "beta", List.of("Dep"));
            Files.writeString(dir.resolve("modbeacon.toml"), "[[webhooks]]\nurl = \"" + base + "/d\"\n\n"
                    + "[[webhooks]]\nurl = \"" + base + "/g\"\nformat = \"generic_json\"\n");
            new WebhookNotifier(ModBeaconConfig.load(dir)).notify(List.of(u));
            // Newlines and tabs must appear escaped, so the raw body holds no control characters.
            assertTrue(bodies.get(0).chars().noneMatch(c -> c < 0x20), bodies.get(0));
            JsonObject field = JsonParser.parseString(bodies.get(0)).getAsJsonObject().getAsJsonArray("embeds").get(0)
                    .getAsJsonObject().getAsJsonArray("fields").get(0).getAsJsonObject();
            assertEquals("Mod \"A\"", field.get("name").getAsString());
            // The "## head" line is dropped from the changelog, and the missing dependency becomes
            // a warning line.
            assertEquals("1 -> 2\n[Modrinth](https://modrinth.com/mod/p/version/v)\n\nline \\ one\nline\ttwo\n**Warning:** missing deps: Dep",
                    field.get("value").getAsString());
            assertEquals(JsonParser.parseString("{\"updates\":[{\"modId\":\"a\",\"current\":\"1\",\"latest\":\"2\","
                    + "\"url\":\"https://modrinth.com/mod/p/version/v\",\"source\":\"modrinth\",\"downloadAvailable\":true}]}"),
                    JsonParser.parseString(bodies.get(1)));

            // When the hash is wrong, nothing is returned and the staging folder is left empty,
            // with no partial jar.
            assertEquals(List.of(), new Downloader().download(List.of(u), dir.resolve("staged"), List.of()));
            assertEquals(List.of(), Files.list(dir.resolve("staged")).toList());
            // With a null hash the download is kept after the redirect, and it is staged under the
            // installed jar's file name, a.jar, not a-2.jar.
            UpdateInfo moved = UpdateInfo.of(MOD, "2", base + "/moved", "p", "v", null, null, "release", List.of());
            assertEquals(List.of(dir.resolve("staged/a.jar")),
                    new Downloader().download(List.of(moved), dir.resolve("staged"), List.of()).stream().map(StagedUpdate::stagedJar).toList());
            assertEquals("jar", Files.readString(dir.resolve("staged/a.jar")));
        } finally {
            http.stop(0);
        }
    }

    @Test
    void aFailedApplyLeavesTheOriginalJar() throws Exception {
        Path jar = Files.writeString(Files.createDirectories(dir.resolve("mods")).resolve("a.jar"), "old");
        // The staged jar was never created, so apply returns nothing and the original file keeps
        // "old".
        StagedUpdate gone = new StagedUpdate("a", "A", "1", "2", dir.resolve("staged/a.jar"), jar);
        assertEquals(List.of(), Staging.apply(List.of(gone), dir.resolve("backup"), true));
        assertEquals("old", Files.readString(jar));
    }
}
