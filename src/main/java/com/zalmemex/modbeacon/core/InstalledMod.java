package com.zalmemex.modbeacon.core;

import java.nio.file.Path;

/**
 * One mod jar found in mods/. The hashes are filled in by UpdateChecker; cfFingerprint -1 means
 * "no fingerprint".
 */
public record InstalledMod(
        String modId,
        String displayName,
        String version,
        Path   jarPath,
        String sha512,
        long   cfFingerprint
) {
    public InstalledMod(String modId, String displayName, String version, Path jarPath, String sha512) {
        this(modId, displayName, version, jarPath, sha512, -1L);
    }
}
