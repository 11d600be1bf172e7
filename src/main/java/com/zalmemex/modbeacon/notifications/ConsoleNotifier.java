/*
 * Writes check results to the server log. An empty list gives a single up-to-date line. Otherwise
 * a count header is followed by one line per mod with its project URL, marked for manual update
 * when no download is available.
 */
package com.zalmemex.modbeacon.notifications;

import com.zalmemex.modbeacon.ModBeacon;
import com.zalmemex.modbeacon.config.ModBeaconConfig;
import com.zalmemex.modbeacon.core.UpdateInfo;

import java.util.List;

public class ConsoleNotifier implements Notifier {

    private final ModBeaconConfig config;

    public ConsoleNotifier(ModBeaconConfig config) {
        this.config = config;
    }

    @Override
    public void notify(List<UpdateInfo> updates) {
        if (updates.isEmpty()) {
            ModBeacon.LOGGER.info("All mods are up to date.");
            return;
        }

        // The suffix gives "1 mod update" but "3 mod updates".
        ModBeacon.LOGGER.info("ModBeacon found {} mod update{} available:", updates.size(), updates.size() == 1 ? "" : "s");
        for (UpdateInfo u : updates) {
            if (u.downloadAvailable()) {
                ModBeacon.LOGGER.info("  - {}: {} -> {} ({})", u.displayName(), u.currentVersion(), u.latestVersion(), u.projectUrl());
            } else {
                ModBeacon.LOGGER.info("  - {}: {} -> {} (download unavailable, manual update: {})",
                        u.displayName(), u.currentVersion(), u.latestVersion(), u.projectUrl());
            }
        }
    }

    @Override
    public boolean enabled() {
        // Controlled only by the console switch in the config.
        return config.consoleEnabled();
    }
}
