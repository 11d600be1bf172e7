/*
 * Pairs a downloaded jar in the staging directory with the installed jar it replaces.
 */
package com.zalmemex.modbeacon.downloads;

import java.nio.file.Path;

public record StagedUpdate(
        String modId,
        String displayName,
        String currentVersion,
        String latestVersion,
        Path stagedJar,
        Path originalJar
) {}
