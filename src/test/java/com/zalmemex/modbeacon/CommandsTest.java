/*
 * Drives each /modbeacon subcommand through the console of a server that Harness starts, and
 * asserts on the captured output and on the saved TOML. Every test gets a fresh folder and begins
 * from CONFIG, where no check runs at startup, so results appear only after a test types check or
 * download. With the catalogue in Harness a check finds two updates, sodium to 0.6.1 and lithium
 * to 0.15.0. jei, which the catalogue marks cf_only, never shows as an update here.
 */
package com.zalmemex.modbeacon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /modbeacon commands, typed at the stand-in server's console. */
class CommandsTest {
    /**
     * The 10-second countdown here is what a bare "modbeacon apply" uses in the apply test. backup
     * = false is why that test finds no backup folder.
     */
    static final String CONFIG = "[general]\ncheck_on_startup = false\n\n[ignore]\nmod_ids = []\n\n"
            + "[downloads]\nbackup = false\napply_countdown_seconds = 10\n";

    /**
     * JUnit gives each test a new folder, so saved config and staged jars never carry over between
     * tests.
     */
    @TempDir
    Path dir;
    Harness h;

    @BeforeEach
    void start() throws Exception {
        h = new Harness(dir).config(CONFIG);
    }

    /**
     * Closing stops the server and the Service and puts System.out back, which later tests need.
     */
    @AfterEach
    void close() throws Exception {
        h.close();
    }

    private String toml() throws Exception {
        return Files.readString(h.toml());
    }

    @Test
    void reloadRereadsTheConfig() throws Exception {
        h.start("fabric");
        // The pin is written to the file behind the server's back. Check shows it only after
        // reload, which proves reload rereads the file.
        Files.writeString(h.toml(), toml() + "\n[mod_pins]\nsodium = \"1\"\n");
        h.run("modbeacon reload", "Config reloaded.");
        h.run("modbeacon check", "[PIN] sodium  pinned at 1");
    }

    @Test
    void checkAndListShowTheUpdates() throws Exception {
        // Before any check, list reports nothing pending, so list shows the last check's result
        // rather than running a new one.
        h.start("fabric").run("modbeacon list", "All mods are up to date.");
        // The [!] marks sodium because its new version requires fabric-api, which is not
        // installed. lithium's line carries no marker.
        String out = h.run("modbeacon check", "▸ [MR] sodium  1 -> 0.6.1  [^]  [!]");
        assertTrue(out.contains("[ModBeacon] 2 updates available:") && out.contains("▸ [MR] lithium  1 -> 0.15.0  [^]"), out);
        h.run("modbeacon list", "▸ [MR] lithium  1 -> 0.15.0  [^]");
    }

    @Test
    void infoShowsVersionsChannelChangelogAndMissingDeps() throws Exception {
        h.start("fabric").run("modbeacon check", "2 updates");
        String out = h.run("modbeacon info sodium", "[!] Missing deps: Fabric API");
        // The catalogue changelog begins with a heading line, yet only "Fixed a crash" follows the
        // Changelog label.
        assertTrue(out.contains("  Installed  1\n  Latest     0.6.1  [View ^]\n  Channel    release\n  Changelog:\n    Fixed a crash\n"), out);
        // jei never gets a pending update in this setup, so info refuses it.
        h.run("modbeacon info jei", "No pending update for: jei");
    }

    @Test
    void downloadAndStagedListTheStagedJars() throws Exception {
        h.start("fabric").run("modbeacon staged", "No updates staged.");
        String out = h.run("modbeacon download", "  > sodium  1 -> 0.6.1");
        assertTrue(out.contains("2 updates staged -- will apply on next server stop:"), out);
        // Staged jars are named by mod id under .modbeacon/staged.
        assertTrue(Files.exists(h.serverDir().resolve(".modbeacon/staged/lithium.jar")));
        h.run("modbeacon staged", "2 updates staged:");
    }

    @Test
    void applyCountsDownWritesTheRestartScriptAndHalts() throws Exception {
        // The argument accepts only 10 to 3600 seconds, and both bounds are checked.
        h.start("neoforge").run("modbeacon apply 5", "Integer must not be less than 10, found 5");
        h.run("modbeacon apply 3601", "Integer must not be more than 3600, found 3601");
        h.run("modbeacon apply cancel", "No apply countdown is running.");
        h.run("modbeacon apply", "No staged updates. Run /modbeacon download first.");
        h.run("modbeacon download", "2 updates staged");
        h.run("modbeacon apply 10", "Server restarting in 10 seconds.");
        h.run("modbeacon apply cancel", "Apply countdown cancelled.");
        // the cancelled countdown wakes during this one and must stay silent
        String out = h.run("modbeacon apply", "Server restarting in 10 seconds.");
        out = h.await("Applied 2 update(s) to mods folder.");
        // The split count is the number of times the five-second warning appears, which must be
        // once: from the live countdown only.
        assertEquals(1, out.split("Restarting in 5 seconds!").length - 1, out);
        String script = Files.readString(h.serverDir().resolve(".modbeacon/do-restart.sh"));
        // The script loops until this JVM's process is gone before it moves any jar.
        assertTrue(script.contains("while kill -0 " + ProcessHandle.current().pid()), script);
        assertTrue(script.contains("mv \"" + h.serverDir().toAbsolutePath().resolve(".modbeacon/staged/sodium.jar")
                + "\" \"" + h.mods.toAbsolutePath().resolve("sodium.jar") + "\""), script);
        // With backup = false, the script makes no folder and no backup copy exists.
        assertFalse(script.contains("mkdir") || Files.exists(h.serverDir().resolve(".modbeacon/backup/sodium.jar")), script);
        // The installed sodium jar now has exactly the bytes of the v2 file.
        assertArrayEquals(Files.readAllBytes(h.dir.resolve("store/v2/sodium.jar")), Files.readAllBytes(h.mods.resolve("sodium.jar")));
    }

    @Test
    void ignoreIsSavedAndLeavesTheModOut() throws Exception {
        h.start("fabric").run("modbeacon ignore lithium", "Now ignoring: lithium");
        // ignore writes the id into the [ignore] mod_ids array, and unignore empties it again.
        assertTrue(toml().contains("mod_ids = [\"lithium\"]"), toml());
        assertFalse(h.run("modbeacon check", "1 update available:").contains("lithium"));
        h.run("modbeacon unignore lithium", "No longer ignoring: lithium");
        assertTrue(toml().contains("mod_ids = []"), toml());
    }

    @Test
    void pinIsSavedAndShownInTheSummary() throws Exception {
        h.start("fabric").run("modbeacon check", "2 updates");
        h.run("modbeacon pin sodium", "Pinned sodium at 1. Updates suppressed.");
        // The pin records the installed version "1".
        assertTrue(toml().contains("[mod_pins]\nsodium = \"1\"\n"), toml());
        String out = h.run("modbeacon check", "[PIN] sodium  pinned at 1");
        assertTrue(out.contains("1 update available:") && out.contains("1 mod pinned:"), out);
        h.run("modbeacon unpin sodium", "Unpinned sodium. Updates will be reported again.");
        assertFalse(toml().contains("sodium = "), toml());
    }

    @Test
    void channelIsSavedAndFiltersUpdates() throws Exception {
        h.start("fabric").run("modbeacon channel lithium beta", "lithium channel set to: beta");
        // lithium's 0.15.0 is an alpha, so a beta channel hides it and an alpha channel lets it
        // back. "any" removes the policy line altogether.
        assertTrue(toml().contains("[mod_policy]\nlithium = \"beta\"\n"), toml());
        assertFalse(h.run("modbeacon check", "1 update available:").contains("lithium"));
        h.run("modbeacon channel lithium alpha", "lithium channel set to: alpha");
        h.run("modbeacon check", "2 updates available:");
        h.run("modbeacon channel lithium nightly", "Invalid channel. Use: release, beta, alpha, any");
        h.run("modbeacon channel lithium any", "Cleared channel policy for lithium.");
        assertFalse(toml().contains("lithium = "), toml());
    }

    @Test
    void rollbackPutsTheBackupBackOnStop() throws Exception {
        // The first run backs up and stages only sodium, so the stop installs sodium v2 and keeps
        // v1 as its backup.
        h.config(CONFIG.replace("backup = false", "backup = true\nallowed_mod_ids = [\"sodium\"]"));
        h.start("fabric").run("modbeacon download", "1 update staged");
        h.stop();
        h.config(CONFIG.replace("backup = false", "backup = true\nauto_download = true"));
        // Before any check, rollback finds no backup. After the next check, the same command
        // stages it.
        h.start("fabric").run("modbeacon rollback sodium", "No backup found for: sodium");
        // sodium is now at 0.6.1, so only lithium is outdated.
        h.run("modbeacon check", "1 update available");
        h.run("modbeacon rollback sodium", "Rollback staged for sodium -- will apply on next server stop.");
        // later downloads, after a check or by hand, keep the staged rollback
        h.run("modbeacon check", "1 update available");
        h.run("modbeacon download", "2 updates staged");
        h.stop();
        // The rollback won for sodium, which is back to v1, while lithium got its v2 download.
        assertArrayEquals(Files.readAllBytes(h.dir.resolve("store/v1/sodium.jar")), Files.readAllBytes(h.mods.resolve("sodium.jar")));
        assertArrayEquals(Files.readAllBytes(h.dir.resolve("store/v2/lithium.jar")), Files.readAllBytes(h.mods.resolve("lithium.jar")));
    }

    @Test
    void scanRefusesBeforeACheckThenTellsWhatModrinthKnows() throws Exception {
        h.start("fabric").run("modbeacon scan", "No mods enumerated yet. Run /modbeacon check first.");
        h.run("modbeacon check", "2 updates");
        String out = h.run("modbeacon scan", "[OK] sodium v0.6.1 -- verified on Modrinth");
        // The four mods are sodium, lithium, jei and this mod's own jar. The last two are unknown
        // to Modrinth.
        assertTrue(out.contains("Integrity scan -- 4 mods:") && out.contains("[?]  jei -- not on Modrinth")
                && out.contains("[?]  ModBeacon -- not on Modrinth"), out);
    }

    @Test
    void completionsAndPermission() throws Exception {
        h.start("fabric").run("modbeacon check", "2 updates");
        h.run("modbeacon ignore jei", "Now ignoring");
        // Completions follow state: info offers mods with pending updates, unignore offers ignored
        // ids, and channel offers the four channels in that order.
        h.run("complete modbeacon in", "Completions: [info]");
        h.run("complete modbeacon info ", "Completions: [lithium, sodium]");
        h.run("complete modbeacon pin s", "Completions: [sodium]");
        h.run("complete modbeacon unignore ", "Completions: [jei]");
        h.run("complete modbeacon channel sodium ", "Completions: [release, beta, alpha, any]");
        h.run("join Bob", "Bob joined");
        // A player without op gets the generic unknown-command reply. An op gets the same list the
        // console sees.
        h.run("as Bob modbeacon list", "[to Bob] Unknown or incomplete command");
        h.run("join Alex op", "Alex joined");
        h.run("as Alex modbeacon list", "[to Alex] [ModBeacon] 2 updates available:");
    }
}
