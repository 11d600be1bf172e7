/*
 * Starts the server in a fresh folder per test, under one or both loaders, and checks the parts
 * that run on their own: loading, default config, startup and periodic checks, the join summary
 * for ops, webhooks, CurseForge manual updates, auto-download, CI mode in a child JVM, and
 * applying staged jars on stop. Each Harness is closed by try-with-resources, so the server, the
 * Service and System.out are restored even when an assertion fails.
 */
package com.zalmemex.modbeacon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Loading, the server's life, the startup and periodic checks and what they hand on. */
class LifeTest {
    /**
     * QUIET only turns off the startup check. Every other setting keeps its default.
     */
    static final String QUIET = "[general]\ncheck_on_startup = false\n";

    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void loadsUnderEachLoader(String loader) throws Exception {
        try (Harness h = new Harness(dir).config(QUIET)) {
            h.start(loader);
            h.await("ModBeacon loaded (" + (loader.equals("fabric") ? "Fabric" : "NeoForge") + ").");
            // VERSION must begin with three dot-separated numbers.
            assertTrue(ModBeacon.VERSION.matches("\\d+\\.\\d+\\.\\d+.*"), ModBeacon.VERSION);
        }
    }

    @Test
    void firstStartWritesDefaultsAndDisabledModIsIdle() throws Exception {
        // No config is written here, so the first start writes the defaults, and their startup
        // check finds both updates.
        try (Harness h = new Harness(dir)) {
            h.start("fabric").await("ModBeacon found 2 mod updates available:");
            h.stop();
            String defaults = Files.readString(h.toml());
            assertTrue(defaults.contains("check_interval_minutes = 0") && defaults.contains("[mod_pins]"), defaults);
            // Anchoring on the check line that follows changes only that enabled key and no other
            // enabled line.
            Files.writeString(h.toml(), defaults.replace("enabled = true\ncheck", "enabled = false\ncheck"));
            h.start("fabric");
            h.run("modbeacon check", "Not ready yet.");
            h.run("modbeacon list", "Not ready yet.");
        }
    }

    @Test
    void startupCheckReportsModrinthUpdates() throws Exception {
        try (Harness h = new Harness(dir)) {
            String out = h.start("neoforge").await("  - sodium: 1 -> 0.6.1");
            assertTrue(out.contains("ModBeacon found 2 mod updates available:") && out.contains("  - lithium: 1 -> 0.15.0"), out);
            assertTrue(out.contains("requires missing deps: [Fabric API]"), out);
        }
    }

    @Test
    void ciModeExitsOneWhenUpdatesExist() throws Exception {
        try (Harness h = new Harness(dir).config(QUIET)) {
            // A separate JVM runs the server's main in the server folder. System properties do not
            // pass to a child process, so the Modrinth URL is handed on as a -D flag.
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dmodbeacon.ci", "-Dmodbeacon.modrinth_url=" + System.getProperty("modbeacon.modrinth_url"),
                    "-cp", System.getProperty("java.class.path"), "standin.Server", "fabric")
                    .directory(h.serverDir().toFile()).redirectErrorStream(true).start();
            // The output is read to its end before waitFor, so a full pipe cannot stall the child.
            String out = new String(p.getInputStream().readAllBytes());
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, p.exitValue(), out);
            assertTrue(out.contains("ModBeacon CI: 2 update(s) found. Exit code: 1"), out);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void periodicCheckRunsAfterTheInterval(String loader) throws Exception {
        try (Harness h = new Harness(dir).config(QUIET + "check_interval_minutes = 1\n")) {
            // 1300 ticks is more than the 1200 that one minute takes at 20 ticks a second, so the
            // one-minute interval has passed.
            h.start(loader).run("tick sprint 1300", "ModBeacon found 2 mod updates available:");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void opWhoJoinsGetsTheSummary(String loader) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.start(loader).await("ModBeacon found 2 mod updates");
            // The summary goes only to the joining op, with the same lines that list prints.
            String out = h.run("join Alex op", "[to Alex]   ▸ [MR] sodium  1 -> 0.6.1  [^]  [!]");
            assertTrue(out.contains("[to Alex] [ModBeacon] 2 updates available:"), out);
            out = h.run("join Bob", "Bob joined the game");
            // The pause gives any late message to the non-op player time to show before the test
            // asserts there is none.
            Thread.sleep(200);
            assertFalse(out.contains("[to Bob]"), out);
        }
    }

    @Test
    void webhooksGetBothBodiesAndA500IsLogged() throws Exception {
        // Two webhooks are set: the first uses the default format, and the second uses
        // generic_json and points at a path that answers 500. config replaces PORT with the
        // Service's port.
        try (Harness h = new Harness(dir).config("[[webhooks]]\nurl = \"http://localhost:PORT/webhook\"\n\n"
                + "[[webhooks]]\nurl = \"http://localhost:PORT/webhook/500\"\nformat = \"generic_json\"\n")) {
            String out = h.start("fabric").await("Webhook [generic_json] returned 500");
            assertTrue(out.contains("Webhook /webhook: {\"embeds\":[{\"title\":\"ModBeacon: 2 updates available\""), out);
            assertTrue(out.contains("Webhook /webhook/500: {\"updates\":[{\"modId\":\"lithium\""), out);
        }
    }

    @Test
    void curseForgeFileWithoutUrlIsAManualUpdate() throws Exception {
        try (Harness h = new Harness(dir).config("[curseforge]\napi_key = \"k\"\n")) {
            // With a key set, jei's 19.1 is found on CurseForge. Its file has no download URL, so
            // it is reported as a manual update and listed as [CF].
            h.start("fabric").await("  - jei: 1 -> 19.1 (download unavailable, manual update: ");
            h.run("modbeacon list", "  ▸ [CF] jei  1 -> 19.1  [^]");
        }
    }

    @Test
    void autoDownloadStagesAllowedModsAndLogsHistory() throws Exception {
        // Only sodium may be auto-downloaded. lithium is still detected, and the history log
        // records both outcomes.
        try (Harness h = new Harness(dir).config("[downloads]\nauto_download = true\nallowed_mod_ids = [\"sodium\"]\n")) {
            h.start("fabric").await("Staged: sodium -> 0.6.1");
            Path staged = h.serverDir().resolve(".modbeacon/staged");
            // The staged folder holds exactly one jar, sodium's.
            assertEquals(List.of(staged.resolve("sodium.jar")), Files.list(staged).toList());
            assertArrayEquals(Files.readAllBytes(h.dir.resolve("store/v2/sodium.jar")), Files.readAllBytes(staged.resolve("sodium.jar")));
            String history = Files.readString(h.serverDir().resolve(".modbeacon/history.log"));
            assertTrue(history.contains("DETECTED lithium \"1\" -> \"0.15.0\" [modrinth]")
                    && history.contains("DOWNLOADED sodium \"1\" -> \"0.6.1\" [modrinth]"), history);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void stopAppliesStagedJarsWithBackups(String loader) throws Exception {
        try (Harness h = new Harness(dir).config(QUIET)) {
            h.start(loader).run("modbeacon download", "2 updates staged");
            h.stop();
            assertArrayEquals(Files.readAllBytes(h.dir.resolve("store/v2/sodium.jar")), Files.readAllBytes(h.mods.resolve("sodium.jar")));
            // The default config keeps backups, so lithium's v1 jar is copied to .modbeacon/backup
            // before v2 replaces it.
            assertArrayEquals(Files.readAllBytes(h.dir.resolve("store/v1/lithium.jar")),
                    Files.readAllBytes(h.serverDir().resolve(".modbeacon/backup/lithium.jar")));
        }
    }
}
