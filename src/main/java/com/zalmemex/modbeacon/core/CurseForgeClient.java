/*
 * Matches installed jars to CurseForge files by fingerprint and builds the report data for each
 * jar that has a newer fitting file. checkUpdates makes these calls in turn: one POST that matches
 * the fingerprints, one POST for the projects' website links, then one GET per update for its
 * changelog. Every response passes through send, where any status but 200 raises an IOException
 * that ends the whole check with no partial map. It then passes through data, which unwraps the
 * top-level data member.
 */
package com.zalmemex.modbeacon.core;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zalmemex.modbeacon.ModBeacon;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Finds installed files on CurseForge by their fingerprint and reports newer files for this
 * loader and game version. The system property modbeacon.curseforge_url points it at another API
 * base.
 */
public class CurseForgeClient {

    /**
     * latestVersion holds the file's displayName. projectUrl is null when the projects response
     * has no entry for that modId.
     */
    public record CfUpdateData(String latestVersion, String downloadUrl, String projectUrl, String changelog) {}

    /**
     * Gson fills these records by field name with its default naming, so the JSON keys must read
     * exactly modId, fileFingerprint and so on.
     */
    private record CfFile(long id, long modId, String displayName, String downloadUrl,
                          List<String> gameVersions, long fileFingerprint) {}

    private record Match(CfFile file, List<CfFile> latestFiles) {}

    private record Matches(List<Match> exactMatches) {}

    private record Links(String websiteUrl) {}

    private record CfMod(long id, Links links) {}

    private static final Gson GSON = new Gson();

    /**
     * The property is read once, when the client is built, so setting it later does not affect
     * this instance.
     */
    private final String base = System.getProperty("modbeacon.curseforge_url", "https://api.curseforge.com");
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final String apiKey;
    private final String loaderName;
    private final String gameVersion;

    public CurseForgeClient(String apiKey, String loaderName, String gameVersion) {
        this.apiKey = apiKey;
        this.loaderName = loaderName;
        this.gameVersion = gameVersion;
    }

    /** modId to the newest file for this game version and loader, where that is not the installed file. */
    public Map<String, CfUpdateData> checkUpdates(List<InstalledMod> mods) throws IOException, InterruptedException {
        Map<Long, InstalledMod> byFingerprint = new HashMap<>();
        // Mods left at -1 drop out here. Two mods with the same fingerprint keep only the later
        // one.
        for (InstalledMod m : mods) if (m.cfFingerprint() >= 0) byFingerprint.put(m.cfFingerprint(), m);
        Map<String, CfUpdateData> result = new HashMap<>();
        if (byFingerprint.isEmpty()) return result;

        Matches matches = data(post("/v1/fingerprints", Map.of("fingerprints", byFingerprint.keySet())), Matches.class);
        Map<InstalledMod, CfFile> newer = new LinkedHashMap<>();
        for (Match m : matches.exactMatches()) {
            // This is null when the match's fingerprint was not one that was sent, and such a
            // match is skipped.
            InstalledMod mod = byFingerprint.get(m.file().fileFingerprint());
            // Among the latest files that fit, the highest id counts as newest. Example: the
            // latest files are 5 (another game version) and 7 (fits), and the installed file is 6,
            // so best is 7 and an update is recorded. If the installed file is 7, nothing is
            // recorded.
            CfFile best = m.latestFiles().stream().filter(this::fits)
                    .max(Comparator.comparingLong(CfFile::id)).orElse(null);
            if (mod != null && best != null && best.id() != m.file().id()) newer.put(mod, best);
        }
        if (newer.isEmpty()) return result;

        // distinct asks for each project once, even when several updates belong to it.
        List<CfMod> projects = data(post("/v1/mods",
                        Map.of("modIds", newer.values().stream().map(CfFile::modId).distinct().toList())),
                new TypeToken<List<CfMod>>() {}.getType());
        Map<Long, String> urls = projects.stream().collect(Collectors.toMap(CfMod::id, p -> p.links().websiteUrl()));
        for (var e : newer.entrySet()) {
            CfFile f = e.getValue();
            String changelog = data(send(request("/v1/mods/" + f.modId() + "/files/" + f.id() + "/changelog").GET()),
                    String.class);
            result.put(e.getKey().modId(), new CfUpdateData(f.displayName(), f.downloadUrl(), urls.get(f.modId()), changelog));
        }
        return result;
    }

    /** CurseForge lists the loader among the game versions, capitalised ("Fabric", "NeoForge"). */
    private boolean fits(CfFile f) {
        // Both tests must pass: the game version must be an exact list entry, and some entry must
        // equal loaderName ignoring case, so "fabric" matches "Fabric".
        return f.gameVersions().contains(gameVersion) && f.gameVersions().stream().anyMatch(loaderName::equalsIgnoreCase);
    }

    private static <T> T data(String body, Type type) {
        return GSON.fromJson(JsonParser.parseString(body).getAsJsonObject().get("data"), type);
    }

    private String post(String path, Object body) throws IOException, InterruptedException {
        return send(request(path).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))));
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(base + path))
                .header("x-api-key", apiKey)
                .header("User-Agent", "ModBeacon/" + ModBeacon.VERSION)
                .timeout(Duration.ofSeconds(30));
    }

    private String send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) throw new IOException("CurseForge returned HTTP " + response.statusCode());
        return response.body();
    }
}
