/*
 * Downloads update jars into a staging directory. download filters the candidates and passes each
 * one to downloadOne. downloadOne streams the body to a temporary file named after the mod,
 * rejects non-200 replies and SHA-512 mismatches, then moves the file to a name chosen by
 * filenameFromUrl. Each success becomes a StagedUpdate that pairs the staged jar with the
 * installed jar. Failures are logged and skipped, so the result holds only the updates that were
 * staged.
 */
package com.zalmemex.modbeacon.downloads;

import com.zalmemex.modbeacon.ModBeacon;
import com.zalmemex.modbeacon.core.UpdateInfo;
import com.zalmemex.modbeacon.util.HashUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Downloader {

    // Download hosts commonly answer with a redirect to the file.
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * An empty allowedModIds lets every mod through. If the staging directory cannot be created,
     * no download is attempted and an empty list is returned.
     */
    public List<StagedUpdate> download(List<UpdateInfo> updates, Path stageDir, List<String> allowedModIds) {
        List<StagedUpdate> result = new ArrayList<>();

        try {
            Files.createDirectories(stageDir);
        } catch (IOException e) {
            ModBeacon.LOGGER.error("Cannot create stage directory: {}", e.getMessage());
            return result;
        }

        for (UpdateInfo u : updates) {
            if (!u.downloadAvailable()) continue;
            if (!allowedModIds.isEmpty() && !allowedModIds.contains(u.modId())) continue;
            // Without the installed jar's path there is nothing to replace later, so the update is
            // not downloaded.
            if (u.jarPath() == null) continue;

            try {
                Path staged = downloadOne(u, stageDir);
                if (staged != null) {
                    result.add(new StagedUpdate(
                            u.modId(), u.displayName(),
                            u.currentVersion(), u.latestVersion(),
                            staged, u.jarPath()
                    ));
                }
            } catch (Exception e) {
                // A failure for one mod is logged, and the loop goes on with the rest.
                ModBeacon.LOGGER.warn("Failed to stage {}: {}", u.modId(), e.getMessage());
            }
        }

        return result;
    }

    /**
     * Keeps the last path segment only if it is a single plain name, with no root or separator,
     * that ends in .jar in any case. Otherwise, or if the URL cannot be parsed, it returns
     * fallback plus ".jar". For example, a path ending in "/" gives an empty name, so fallback
     * "mymod" yields "mymod.jar".
     */
    private static String filenameFromUrl(String url, String fallback) {
        try {
            String path = URI.create(url).getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Path asPath = Path.of(name);
            boolean singleName = asPath.getRoot() == null
                    && asPath.getNameCount() == 1
                    && name.equals(String.valueOf(asPath.getFileName()));
            if (singleName && name.toLowerCase(Locale.ROOT).endsWith(".jar")) return name;
        } catch (Exception ignored) {}
        return fallback + ".jar";
    }

    /**
     * Returns null on a non-200 status or a hash mismatch. Network and file errors propagate to
     * download.
     */
    private Path downloadOne(UpdateInfo u, Path stageDir) throws Exception {
        String filename = filenameFromUrl(u.downloadUrl(), u.modId());
        Path tmp = stageDir.resolve(u.modId() + ".jar.tmp");
        Path dest = stageDir.resolve(filename);

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(u.downloadUrl()))
                    .header("User-Agent", "ModBeacon/" + ModBeacon.VERSION)
                    .GET()
                    .timeout(Duration.ofSeconds(60))
                    .build();

            // The body is written to tmp whatever the status, so an error page lands there before
            // the status check.
            HttpResponse<Path> response = http.send(request, HttpResponse.BodyHandlers.ofFile(tmp));

            if (response.statusCode() != 200) {
                ModBeacon.LOGGER.warn("Download of {} returned HTTP {}", u.modId(), response.statusCode());
                return null;
            }

            // With no expected hash the file is staged unchecked. The hex comparison ignores case.
            if (u.expectedSha512() != null) {
                String actual = HashUtil.sha512(tmp);
                if (!actual.equalsIgnoreCase(u.expectedSha512())) {
                    ModBeacon.LOGGER.warn("Hash mismatch for {} -- file may be corrupt, discarding", u.modId());
                    return null;
                }
            }

            Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
            ModBeacon.LOGGER.info("Staged: {} -> {}", u.displayName(), u.latestVersion());
            return dest;

        } finally {
            // After a successful move tmp no longer exists, so this only removes what a rejected
            // or failed download left behind.
            Files.deleteIfExists(tmp);
        }
    }
}
