/*
 * Finds the newest Modrinth version for each installed jar by its SHA-512 and turns the outdated
 * ones into UpdateInfo entries. checkUpdates sends every hash in one POST with this loader and
 * game version, and its map, keyed by installed mod id, is what buildUpdateList takes as latest.
 * buildUpdateList then gathers the required dependencies that no recognised jar supplies and
 * resolves their titles in one GET. Any status but 200 ends the call with an IOException.
 */
package com.zalmemex.modbeacon.core;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zalmemex.modbeacon.ModBeacon;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Asks Modrinth for the newest version of each installed file, found by its SHA-512. The system
 * property modbeacon.modrinth_url points it at another API base.
 */
public class ModrinthClient {

    /** One Modrinth version, as the API sends it. */
    public record VersionData(String id, String projectId, String versionNumber, String versionType,
                              String changelog, List<FileData> files, List<Dependency> dependencies) {
        /** The primary file, else the first. */
        FileData primaryFile() {
            // Callers must check that files is not empty first, as buildUpdateList does, because
            // the fallback reads index 0.
            return files.stream().filter(FileData::primary).findFirst().orElse(files.get(0));
        }
    }

    public record FileData(String url, boolean primary, Map<String, String> hashes) {}

    public record Dependency(String projectId, String dependencyType) {}

    private record Project(String id, String title) {}

    /**
     * Field names map to snake_case JSON, so projectId reads project_id and versionNumber reads
     * version_number. Map keys in request bodies are written exactly as given.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /**
     * The property is read when the client is built, so it must be set before construction.
     */
    private final String base = System.getProperty("modbeacon.modrinth_url", "https://api.modrinth.com/v2");
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final String loaderName;
    private final String gameVersion;

    public ModrinthClient(String loaderName, String gameVersion) {
        this.loaderName = loaderName;
        this.gameVersion = gameVersion;
    }

    /** modId to the newest version for this loader and game version, for every file Modrinth knows. */
    public Map<String, VersionData> checkUpdates(List<InstalledMod> mods) throws IOException, InterruptedException {
        Map<String, String> idByHash = new HashMap<>();
        // Mods with a null hash are left out. If two mods share a hash, the later mod id wins.
        for (InstalledMod m : mods) if (m.sha512() != null) idByHash.put(m.sha512(), m.modId());
        Map<String, VersionData> result = new HashMap<>();
        if (idByHash.isEmpty()) return result;

        String body = GSON.toJson(Map.of("hashes", idByHash.keySet(), "algorithm", "sha512",
                "loaders", List.of(loaderName), "game_versions", List.of(gameVersion)));
        // The reply maps each recognised hash to its newest version. Hashes Modrinth does not know
        // are absent, so those mods get no entry.
        Map<String, VersionData> byHash = GSON.fromJson(send(request("/version_files/update")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body))),
                new TypeToken<Map<String, VersionData>>() {}.getType());
        byHash.forEach((hash, v) -> {
            String modId = idByHash.get(hash);
            if (modId != null) result.put(modId, v);
        });
        return result;
    }

    /**
     * An update for each mod whose newest version is not the installed file. Missing dependencies
     * are required projects that no installed file Modrinth recognised belongs to.
     */
    public List<UpdateInfo> buildUpdateList(List<InstalledMod> mods, Map<String, VersionData> latest)
            throws IOException, InterruptedException {
        // These are the projects of every recognised jar, used to tell whether a required
        // dependency is already present.
        Set<String> installedProjects = latest.values().stream().map(VersionData::projectId).collect(Collectors.toSet());
        Map<InstalledMod, VersionData> outdated = new LinkedHashMap<>();
        Map<InstalledMod, List<String>> missing = new HashMap<>();
        for (InstalledMod mod : mods) {
            VersionData v = latest.get(mod.modId());
            // A mod is skipped when it has no version, when the version has no files, or when the
            // primary file's sha512 equals the installed one ignoring case, which means the newest
            // file is already installed.
            if (v == null || v.files().isEmpty() || v.primaryFile().hashes().get("sha512").equalsIgnoreCase(mod.sha512())) continue;
            outdated.put(mod, v);
            // Example: sodium's newest version requires fabric-api, and no recognised jar belongs
            // to that project, so sodium's missing list is [fabric-api]. Optional dependencies and
            // those without a project id never count.
            missing.put(mod, v.dependencies().stream()
                    .filter(d -> "required".equals(d.dependencyType()) && d.projectId() != null)
                    .map(Dependency::projectId)
                    .filter(id -> !installedProjects.contains(id))
                    .toList());
        }
        Set<String> missingIds = missing.values().stream().flatMap(List::stream).collect(Collectors.toSet());
        // A single lookup covers the missing ids of every mod, and it is skipped when there are
        // none.
        Map<String, String> titles = missingIds.isEmpty() ? Map.of() : projectTitles(missingIds);

        List<UpdateInfo> updates = new ArrayList<>();
        // The result keeps the order of mods, because outdated is a LinkedHashMap.
        outdated.forEach((mod, v) -> {
            FileData file = v.primaryFile();
            // Each missing id is shown as its project title, so fabric-api becomes Fabric API. If
            // the lookup returned no project for an id, the raw id is shown.
            updates.add(UpdateInfo.of(mod, v.versionNumber(), file.url(), v.projectId(), v.id(),
                    file.hashes().get("sha512"), v.changelog(), v.versionType(),
                    missing.get(mod).stream().map(id -> titles.getOrDefault(id, id)).toList()));
        });
        return updates;
    }

    private Map<String, String> projectTitles(Set<String> ids) throws IOException, InterruptedException {
        // The ids travel as a URL-encoded JSON array, so ["fabric-api"] becomes
        // %5B%22fabric-api%22%5D.
        String query = URLEncoder.encode(GSON.toJson(ids), StandardCharsets.UTF_8);
        List<Project> projects = GSON.fromJson(send(request("/projects?ids=" + query).GET()),
                new TypeToken<List<Project>>() {}.getType());
        return projects.stream().collect(Collectors.toMap(Project::id, Project::title));
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(base + path))
                .header("User-Agent", "ModBeacon/" + ModBeacon.VERSION)
                .timeout(Duration.ofSeconds(30));
    }

    private String send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) throw new IOException("Modrinth returned HTTP " + response.statusCode());
        return response.body();
    }
}
