/*
 * Appends one line per call to .modbeacon/history.log under the server directory, in the form
 * `<instant> <action> <modId> "<from>" -> "<to>" [<source>]`. The source reads "unknown" when it
 * is null. A null serverDir does nothing. An IOException while writing is logged at debug level
 * and not rethrown.
 */
package com.zalmemex.modbeacon.downloads;

import com.zalmemex.modbeacon.ModBeacon;
import com.zalmemex.modbeacon.core.UpdateSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

public final class HistoryLog {

    private HistoryLog() {}

    public static void record(Path serverDir, String action, String modId,
                               String from, String to, UpdateSource source) {
        if (serverDir == null) return;
        Path log = serverDir.resolve(".modbeacon").resolve("history.log");
        String src = source != null ? source.name().toLowerCase() : "unknown";
        String entry = Instant.now() + " " + action + " " + modId
                + " \"" + from + "\" -> \"" + to + "\" [" + src + "]\n";
        try {
            Files.createDirectories(log.getParent());
            // CREATE together with APPEND makes the file on first use and afterwards only adds to
            // its end.
            Files.writeString(log, entry, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            ModBeacon.LOGGER.debug("Could not write history log: {}", e.getMessage());
        }
    }
}
