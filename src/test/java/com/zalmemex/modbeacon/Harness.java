/*
 * Builds a server folder and runs a server inside the test JVM. The constructor writes v1 and v2
 * jars for each catalogue mod into store, copies the v1 jars and a jar of this module's classes
 * into server/mods, and creates the Service on a free port with the catalogue. It then points both
 * update clients at that Service through system properties. config writes the TOML, start tees
 * System.out into captured, and run and await poll that buffer for expected text. close undoes all
 * of it.
 */
package com.zalmemex.modbeacon;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Server;
import standin.Service;

/**
 * A server folder with the mod jar and three catalogue mods (sodium and lithium on Modrinth, jei on
 * CurseForge alone, each with a newer version), the stand-in service on a free port, and the
 * stand-in server started in this JVM. Output (console, players, logs) is captured.
 */
final class Harness implements AutoCloseable {
    /**
     * This text is spliced into every catalogue version, so each version fits both loaders and
     * game version 1.21.11.
     */
    static final String ALL = "\"loaders\": [\"fabric\", \"neoforge\"], \"game_versions\": [\"1.21.11\"]";
    /**
     * sodium's new version requires fabric-api, which has no versions and no jar. lithium's new
     * version is an alpha. jei's new file has no CurseForge download, which LifeTest reports as a
     * manual update.
     */
    static final String CATALOGUE = """
            {"projects": [
             {"id": "sodium", "title": "Sodium", "versions": [{"version": "0.6.0", "type": "release", ALL, "file": "v1/sodium.jar"},
               {"version": "0.6.1", "type": "release", ALL, "file": "v2/sodium.jar", "changelog": "## 0.6.1\\nFixed a crash", "deps": ["fabric-api"]}]},
             {"id": "fabric-api", "title": "Fabric API", "versions": []},
             {"id": "lithium", "title": "Lithium", "versions": [{"version": "0.14.0", "type": "release", ALL, "file": "v1/lithium.jar"},
               {"version": "0.15.0", "type": "alpha", ALL, "file": "v2/lithium.jar"}]},
             {"id": "jei", "title": "JEI", "cf_id": 238222, "cf_only": true, "versions": [{"version": "19.0", "type": "release", ALL, "file": "v1/jei.jar"},
               {"version": "19.1", "type": "release", ALL, "file": "v2/jei.jar", "no_cf_download": true}]}]}
            """.replace("ALL", ALL);

    final Path dir;
    final Path mods;
    final Service service;
    /**
     * The server's threads write into captured and the test thread reads it, so every access
     * synchronizes on it.
     */
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    /**
     * console keeps the real System.out, both to echo output and to restore it in close.
     */
    private final PrintStream console = System.out;
    private Server server;

    Harness(Path dir) throws Exception {
        this.dir = dir;
        this.mods = Files.createDirectories(dir.resolve("server/mods"));
        for (String id : new String[] {"sodium", "lithium", "jei"}) {
            // The v1 and v2 jars differ in bytes, so their hashes differ. Installed mods report
            // version "1".
            modJar(dir.resolve("store/v1/" + id + ".jar"), id, "1");
            modJar(dir.resolve("store/v2/" + id + ".jar"), id, "2");
            Files.copy(dir.resolve("store/v1/" + id + ".jar"), mods.resolve(id + ".jar"));
        }
        Files.writeString(dir.resolve("store/catalogue.json"), CATALOGUE);
        service = new Service(0, dir.resolve("store/catalogue.json"));
        // The clients read these properties when they are built, so the properties are set before
        // any server starts.
        System.setProperty("modbeacon.modrinth_url", "http://localhost:" + service.port() + "/v2");
        System.setProperty("modbeacon.curseforge_url", "http://localhost:" + service.port());
        // The mod jar as the build packs it: this module's compiled classes and resources
        Path classes = Path.of(ModBeacon.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(mods.resolve("modbeacon.jar")));
             Stream<Path> files = Files.walk(classes)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                zip.putNextEntry(new ZipEntry(classes.relativize(f).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(f));
            }
        }
    }

    /** Writes config/modbeacon.toml; PORT stands for the service's port. */
    Harness config(String toml) throws IOException {
        Files.createDirectories(dir.resolve("server/config"));
        // The file lives at server/config/modbeacon.toml. config returns this, so it chains after
        // construction or runs between stop and start.
        Files.writeString(toml(), toml.replace("PORT", String.valueOf(service.port())));
        return this;
    }

    Path toml() { return dir.resolve("server/config/modbeacon.toml"); }

    /** A catalogue mod's jar; generation tells the versions' files apart. */
    static void modJar(Path jar, String id, String generation) throws IOException {
        Files.createDirectories(jar.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            // Writing both metadata files lets the same jar load under Fabric and NeoForge.
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"id\": \"" + id + "\", \"version\": \"" + generation + "\"}").getBytes());
            zip.putNextEntry(new ZipEntry("META-INF/neoforge.mods.toml"));
            zip.write(("[[mods]]\nmodId=\"" + id + "\"\nversion=\"" + generation + "\"\n").getBytes());
        }
    }

    Harness start(String loader) throws Exception {
        // Each byte goes to captured under its lock and also to the real console, so output stays
        // visible while tests match on it.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                synchronized (captured) { captured.write(b); }
                console.write(b);
            }
        }, true));
        server = new Server(loader, dir.resolve("server"));
        server.start();
        // start blocks until the server prints "Done!", so commands typed afterwards reach a
        // running server.
        await("Done!");
        return this;
    }

    /** Types a console line and waits until the output since then holds expect. */
    String run(String line, String expect) throws InterruptedException {
        // The buffer is cleared before typing, so expect is matched only against output produced
        // from this command on.
        synchronized (captured) { captured.reset(); }
        server.console(line);
        return await(expect);
    }

    /**
     * await polls every 50 ms for at most 300 rounds, about 15 seconds. It never clears the
     * buffer, so after run it still sees that command's output.
     */
    String await(String expect) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            String out;
            synchronized (captured) { out = captured.toString(); }
            if (out.contains(expect)) return out;
            Thread.sleep(50);
        }
        // fail throws, and its generic return only satisfies the method's String return type.
        synchronized (captured) { return fail("no \"" + expect + "\" in:\n" + captured); }
    }

    Path serverDir() { return dir.resolve("server"); }

    void stop() throws InterruptedException {
        // The null check makes a second stop, or a stop before start, do nothing.
        if (server != null) server.stop();
        server = null;
    }

    @Override
    public void close() throws InterruptedException {
        stop();
        service.stop();
        System.setOut(console);
    }
}
