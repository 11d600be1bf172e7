package com.zalmemex.modbeacon.downloads;

import com.zalmemex.modbeacon.ModBeacon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public final class Staging {

    private Staging() {}

    /**
     * Puts each staged jar in the original jar's directory under the staged file's name. Returns
     * only the applied entries. An IO failure skips that entry, leaving its original jar in place,
     * and continues with the rest.
     */
    public static List<StagedUpdate> apply(List<StagedUpdate> staged, Path backupDir, boolean keepBackup) {
        if (staged.isEmpty()) return List.of();

        List<StagedUpdate> applied = new ArrayList<>();

        try {
            Files.createDirectories(backupDir);
        } catch (IOException e) {
            ModBeacon.LOGGER.error("Cannot create backup directory: {}", e.getMessage());
            return applied;
        }

        for (StagedUpdate s : staged) {
            try {
                Path targetJar = s.originalJar().getParent().resolve(s.stagedJar().getFileName());
                // Backups are named after the original file, so a later backup with the same name
                // overwrites this one.
                Path backup = backupDir.resolve(s.originalJar().getFileName());

                // The copy comes before the delete, so the old jar still exists at some path at
                // every step of the swap.
                Files.copy(s.originalJar(), backup, StandardCopyOption.REPLACE_EXISTING);
                Files.deleteIfExists(s.originalJar());
                try {
                    Files.move(s.stagedJar(), targetJar, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // The original is gone by now, so it comes back from its backup.
                    Files.move(backup, s.originalJar(), StandardCopyOption.REPLACE_EXISTING);
                    throw e;
                }

                // When keepBackup is false, the backup lives only until the move succeeds.
                if (!keepBackup) Files.deleteIfExists(backup);

                applied.add(s);
                ModBeacon.LOGGER.info("Applied: {} {} -> {}", s.displayName(), s.currentVersion(), s.latestVersion());

            } catch (IOException e) {
                ModBeacon.LOGGER.warn("Failed to apply update for {}: {}", s.modId(), e.getMessage());
            }
        }

        return applied;
    }
}
