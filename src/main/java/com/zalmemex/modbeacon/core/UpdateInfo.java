package com.zalmemex.modbeacon.core;

import java.nio.file.Path;
import java.util.List;

/**
 * Unified update record — one per mod that has an available update.
 *
 * @param modId              Mod ID
 * @param displayName        Human-readable mod name
 * @param currentVersion     Version currently installed
 * @param latestVersion      Latest compatible version found
 * @param downloadUrl        Direct JAR URL (null if not found)
 * @param projectUrl         Modrinth or CurseForge project page
 * @param downloadAvailable  true when a non-blank download URL is present
 * @param jarPath            Path to current installed JAR on disk
 * @param expectedSha512     Expected SHA-512 of the new JAR (Modrinth only; null for CF)
 * @param changelog          Version changelog
 * @param source             MODRINTH or CURSEFORGE
 * @param versionType        "release", "beta", or "alpha" as reported by Modrinth (null for CF)
 * @param unsatisfiedDeps    Required deps of the update that are not currently installed
 */
public record UpdateInfo(
        String          modId,
        String          displayName,
        String          currentVersion,
        String          latestVersion,
        String          downloadUrl,
        String          projectUrl,
        boolean         downloadAvailable,
        Path            jarPath,
        String          expectedSha512,
        String          changelog,
        UpdateSource    source,
        String          versionType,
        List<String>    unsatisfiedDeps
) {
    public static UpdateInfo of(InstalledMod mod,
                                String latestVersion,
                                String downloadUrl,
                                String projectId,
                                String versionId,
                                String expectedSha512,
                                String changelog,
                                String versionType,
                                List<String> unsatisfiedDeps) {
        // A blank URL counts as unavailable, just like null.
        boolean available = downloadUrl != null && !downloadUrl.isBlank();
        String base = "https://modrinth.com/mod/" + projectId;
        // A null or blank versionId links to the project page only.
        String url  = (versionId != null && !versionId.isBlank())
                ? base + "/version/" + versionId
                : base;
        return new UpdateInfo(
                mod.modId(),
                mod.displayName(),
                mod.version(),
                latestVersion,
                downloadUrl,
                url,
                available,
                mod.jarPath(),
                expectedSha512,
                changelog,
                UpdateSource.MODRINTH,
                versionType,
                unsatisfiedDeps != null ? unsatisfiedDeps : List.of()
        );
    }

    /** Factory for CurseForge-sourced updates (no SHA-512, no dep tracking). */
    public static UpdateInfo ofCurseForge(InstalledMod mod,
                                          String  latestVersion,
                                          String  downloadUrl,
                                          String  projectUrl,
                                          String  changelog) {
        boolean available = downloadUrl != null && !downloadUrl.isBlank();
        return new UpdateInfo(
                mod.modId(),
                mod.displayName(),
                mod.version(),
                latestVersion,
                downloadUrl,
                projectUrl,
                available,
                mod.jarPath(),
                null,         // no SHA-512 from CurseForge
                changelog,
                UpdateSource.CURSEFORGE,
                null,         // CurseForge does not expose release channel
                List.of()     // no dep tracking for CurseForge
        );
    }
}
