// Stand-in for the Modrinth and CurseForge APIs and a webhook receiver, on this machine only.
// java -cp modbeacon-stubs-<version>-server.jar standin.Service <port> <catalogue.json>
// The catalogue lists projects, each with its versions oldest first:
// {"projects": [{"id": "sodium", "title": "Sodium", "cf_id": 394468, "versions": [{"version": "0.6.1",
//   "type": "release", "loaders": ["fabric"], "game_versions": ["1.21.11"], "deps": ["fabric-api"],
//   "changelog": "...", "file": "jars/sodium-0.6.1.jar", "no_cf_download": false}]}]}
// "file" is relative to the catalogue's folder; a project without cf_id is not on CurseForge, one
// with "cf_only": true not on Modrinth.
// POST /webhook prints the body and answers 204; POST /webhook/500 answers 500 (any 3-digit code).
package standin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.MurmurHash2;

public class Service {
    record Version(String version, String type, List<String> loaders, List<String> gameVersions,
                   List<String> deps, String changelog, String file, boolean noCfDownload) {}

    record Project(String id, String title, long cfId, boolean cfOnly, List<Version> versions) {}

    record Catalogue(List<Project> projects) {}

    /** One version's file, with the hashes the service computed; its index is its file id. */
    record Entry(Project project, Version version, Path path, String sha512, long fingerprint) {}

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private final List<Project> projects;
    private final List<Entry> entries = new ArrayList<>();
    private final HttpServer http;
    private final String base;

    public Service(int port, Path catalogue) throws IOException {
        projects = GSON.fromJson(Files.readString(catalogue), Catalogue.class).projects();
        for (Project p : projects) {
            for (Version v : p.versions()) {
                Path file = catalogue.toAbsolutePath().getParent().resolve(v.file());
                byte[] bytes = Files.readAllBytes(file);
                entries.add(new Entry(p, v, file, DigestUtils.sha512Hex(bytes), fingerprint(bytes)));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://localhost:" + http.getAddress().getPort();
        http.createContext("/v2/version_files/update", ex -> answer(ex, modrinthUpdate(body(ex))));
        http.createContext("/v2/projects", ex -> answer(ex, projects(ex)));
        // Neither CurseForge route checks an x-api-key header, whereas CurseForge's API refuses
        // requests without a valid key.
        http.createContext("/v1/fingerprints", ex -> answer(ex, data(fingerprints(body(ex)))));
        http.createContext("/v1/mods", ex -> answer(ex, data(curseForgeMods(ex))));
        http.createContext("/files/", this::download);
        http.createContext("/webhook", this::webhook);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** CurseForge's fingerprint: MurmurHash2, seed 1, over the bytes that are not whitespace. */
    private static long fingerprint(byte[] bytes) {
        byte[] kept = new byte[bytes.length];
        int n = 0;
        for (byte b : bytes) if (b != 9 && b != 10 && b != 13 && b != 32) kept[n++] = b;
        return MurmurHash2.hash32(kept, n, 1) & 0xffffffffL;
    }

    /**
     * Each hash is taken as SHA-512 and the request's algorithm field is never read, whereas
     * Modrinth also accepts SHA-1 hashes when the request names that algorithm.
     */
    private JsonObject modrinthUpdate(JsonObject req) {
        Set<String> loaders = strings(req.getAsJsonArray("loaders"));
        Set<String> games = strings(req.getAsJsonArray("game_versions"));
        JsonObject out = new JsonObject();
        for (String hash : strings(req.getAsJsonArray("hashes"))) {
            for (Entry e : entries) {
                if (!e.sha512().equals(hash) || e.project().cfOnly()) continue;
                Entry newest = newest(e.project(), v -> v.loaders().stream().anyMatch(loaders::contains)
                        && v.gameVersions().stream().anyMatch(games::contains));
                if (newest != null) out.add(hash, modrinthVersion(newest));
            }
        }
        return out;
    }

    /**
     * The newest is the last fitting entry in catalogue order, whereas Modrinth picks by publish
     * date.
     */
    private Entry newest(Project p, Predicate<Version> fits) {
        Entry found = null;
        for (Entry e : entries) if (e.project() == p && fits.test(e.version())) found = e;
        return found;
    }

    private JsonObject modrinthVersion(Entry e) {
        JsonObject file = new JsonObject();
        file.addProperty("url", url(e));
        file.addProperty("filename", e.path().getFileName().toString());
        file.addProperty("primary", true);
        JsonObject hashes = new JsonObject();
        hashes.addProperty("sha512", e.sha512());
        file.add("hashes", hashes);
        JsonArray files = new JsonArray();
        files.add(file);
        JsonArray deps = new JsonArray();
        if (e.version().deps() != null) {
            for (String d : e.version().deps()) {
                JsonObject dep = new JsonObject();
                dep.addProperty("project_id", d);
                dep.addProperty("dependency_type", "required");
                deps.add(dep);
            }
        }
        JsonObject v = new JsonObject();
        // The version id is made from project id and version number here, unlike Modrinth's
        // generated ids.
        v.addProperty("id", e.project().id() + "-" + e.version().version());
        v.addProperty("project_id", e.project().id());
        v.addProperty("version_number", e.version().version());
        v.addProperty("version_type", e.version().type());
        v.addProperty("changelog", e.version().changelog());
        v.add("files", files);
        v.add("dependencies", deps);
        return v;
    }

    /**
     * Only id and title are returned, where Modrinth's project objects carry many more fields.
     */
    private JsonArray projects(HttpExchange ex) {
        String query = URLDecoder.decode(ex.getRequestURI().getRawQuery().replaceFirst("^ids=", ""), StandardCharsets.UTF_8);
        Set<String> ids = strings(JsonParser.parseString(query).getAsJsonArray());
        JsonArray out = new JsonArray();
        for (Project p : projects) {
            if (!ids.contains(p.id())) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id());
            o.addProperty("title", p.title());
            out.add(o);
        }
        return out;
    }

    /**
     * Only exactMatches is filled; CurseForge's answer also has lists such as exactFingerprints,
     * partialMatches and unmatchedFingerprints.
     */
    private JsonObject fingerprints(JsonObject req) {
        JsonArray matches = new JsonArray();
        for (JsonElement fp : req.getAsJsonArray("fingerprints")) {
            for (Entry e : entries) {
                if (e.project().cfId() == 0 || e.fingerprint() != fp.getAsLong()) continue;
                JsonObject m = new JsonObject();
                m.addProperty("id", e.project().cfId());
                m.add("file", curseForgeFile(e));
                JsonArray latest = new JsonArray();
                // latestFiles lists every catalogued file of the project, of any loader or game
                // version, where CurseForge gives a shorter selection of recent files.
                for (Entry other : entries) if (other.project() == e.project()) latest.add(curseForgeFile(other));
                m.add("latestFiles", latest);
                matches.add(m);
            }
        }
        JsonObject out = new JsonObject();
        out.add("exactMatches", matches);
        return out;
    }

    private JsonObject curseForgeFile(Entry e) {
        JsonArray games = new JsonArray();
        e.version().gameVersions().forEach(games::add);
        // CurseForge lists the loaders among the game versions, capitalised
        for (String l : e.version().loaders())
            games.add(l.equals("neoforge") ? "NeoForge" : Character.toUpperCase(l.charAt(0)) + l.substring(1));
        JsonObject f = new JsonObject();
        f.addProperty("id", entries.indexOf(e));
        f.addProperty("modId", e.project().cfId());
        f.addProperty("displayName", e.version().version());
        f.addProperty("fileName", e.path().getFileName().toString());
        f.addProperty("downloadUrl", e.version().noCfDownload() ? null : url(e));
        f.add("gameVersions", games);
        f.addProperty("fileFingerprint", e.fingerprint());
        return f;
    }

    /** POST /v1/mods with {"modIds": [...]}, or GET /v1/mods/{mod}/files/{file}/changelog. */
    private JsonElement curseForgeMods(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        if (path.length == 7 && path[6].equals("changelog"))
            return GSON.toJsonTree(entries.get(Integer.parseInt(path[5])).version().changelog());
        Set<String> ids = strings(body(ex).getAsJsonArray("modIds"));
        JsonArray out = new JsonArray();
        for (Project p : projects) {
            if (!ids.contains(String.valueOf(p.cfId()))) continue;
            JsonObject links = new JsonObject();
            links.addProperty("websiteUrl", "https://www.curseforge.com/minecraft/mc-mods/" + p.id());
            JsonObject m = new JsonObject();
            m.addProperty("id", p.cfId());
            m.addProperty("name", p.title());
            m.add("links", links);
            out.add(m);
        }
        return out;
    }

    private String url(Entry e) {
        return base + "/files/" + entries.indexOf(e) + "/" + e.path().getFileName();
    }

    private void download(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        byte[] bytes = Files.readAllBytes(entries.get(Integer.parseInt(path[2])).path());
        ex.sendResponseHeaders(200, bytes.length);
        try (var out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void webhook(HttpExchange ex) throws IOException {
        String last = ex.getRequestURI().getPath().replaceFirst(".*/", "");
        System.out.println("Webhook " + ex.getRequestURI().getPath() + ": "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        ex.sendResponseHeaders(last.matches("\\d{3}") ? Integer.parseInt(last) : 204, -1);
        ex.close();
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Set<String> strings(JsonArray array) {
        Set<String> out = new HashSet<>();
        array.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static JsonObject data(JsonElement data) {
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    private static void answer(HttpExchange ex, JsonElement json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (var out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Service s = new Service(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stand-in service on http://localhost:" + s.port());
    }
}
