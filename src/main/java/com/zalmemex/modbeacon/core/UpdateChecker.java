/*
 * Runs mod update checks on one daemon worker thread. Each check hashes the installed JARs, asks
 * Modrinth and then, when enabled, CurseForge for newer versions, and drops ignored, pinned or
 * off-channel mods. It then records history, optionally downloads into a staging folder, and
 * notifies. Results live in volatile fields that later calls read: downloadAsync reuses the last
 * scan, applyStaged moves what was staged, and rollback and getAvailableRollbacks rely on the last
 * enumeration. Async work is queued on a single-thread executor, so scans and downloads run one at
 * a time in submission order, while applyStaged, rollback and the config proxies run on the
 * caller's thread.
 */
package com.zalmemex.modbeacon.core;

import com.zalmemex.modbeacon.ModBeacon;
import com.zalmemex.modbeacon.config.ModBeaconConfig;
import com.zalmemex.modbeacon.downloads.Downloader;
import com.zalmemex.modbeacon.downloads.HistoryLog;
import com.zalmemex.modbeacon.downloads.StagedUpdate;
import com.zalmemex.modbeacon.downloads.Staging;
import com.zalmemex.modbeacon.notifications.ChatNotifier;
import com.zalmemex.modbeacon.notifications.ConsoleNotifier;
import com.zalmemex.modbeacon.notifications.Notifier;
import com.zalmemex.modbeacon.notifications.WebhookNotifier;
import com.zalmemex.modbeacon.util.HashUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Orchestrates the check cycle:
 * 1. Enumerate installed mods
 * 2. Compute SHA-512 + CurseForge fingerprint (if CF enabled)
 * 3. Check Modrinth for updates
 * 4. Check CurseForge for updates (if enabled, for any remaining unfound mods)
 * 5. If autoDownload: stage verified JARs
 * 6. Fire notifiers
 */
public class UpdateChecker {

    private final ModEnumerator enumerator;
    private final ModBeaconConfig config;
    private final String gameVersion;
    private final List<Notifier> notifiers;
    private final Path serverDir;
    private final Path configDir;
    private final Downloader downloader;

    /**
     * A single thread makes every submitted task run in turn, never in parallel. The daemon flag
     * keeps this thread from holding the JVM open at shutdown.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "modbeacon-checker");
        t.setDaemon(true);
        return t;
    });

    /**
     * These fields are written by the worker thread and read from other threads, hence volatile;
     * each is reassigned as a whole list or map.
     */
    private volatile List<UpdateInfo>      lastResult        = List.of();
    private volatile List<InstalledMod>    lastEnumerated    = List.of();
    private volatile List<StagedUpdate>    lastStagedUpdates = List.of();
    /**
     * Set once at least one JAR is staged, by a download or a rollback; cleared only by
     * applyStaged.
     */
    private volatile boolean               pendingApply      = false;
    /**
     * Holds modId to VersionData for every hashed mod from the last Modrinth query, including
     * ignored and pinned ones.
     */
    private volatile Map<String, ModrinthClient.VersionData> lastMrScan = Map.of();

    public UpdateChecker(ModEnumerator enumerator,
                         ModBeaconConfig config,
                         String gameVersion,
                         Supplier<ChatNotifier> chatNotifierFactory,
                         Path serverDir,
                         Path configDir) {
        this.enumerator  = enumerator;
        this.config      = config;
        this.gameVersion = gameVersion;
        this.serverDir   = serverDir;
        this.configDir   = configDir;
        this.downloader  = new Downloader();
        // Notifiers are built once, in the order console, chat, webhook; whether each runs is
        // decided later through enabled().
        this.notifiers   = buildNotifiers(config, chatNotifierFactory);
    }

    private List<Notifier> buildNotifiers(ModBeaconConfig cfg,
                                          Supplier<ChatNotifier> chatFactory) {
        List<Notifier> list = new ArrayList<>();
        list.add(new ConsoleNotifier(cfg));
        list.add(chatFactory.get());
        list.add(new WebhookNotifier(cfg));
        return list;
    }

    /** Asynchronous check — returns immediately. */
    public void runAsync() {
        // Scans submitted this way fire notifiers. Exceptions are logged here because nothing
        // reads the returned Future.
        executor.submit(() -> {
            try {
                run(true);
            } catch (Exception e) {
                ModBeacon.LOGGER.error("Update check failed", e);
            }
        });
    }

    /** Asynchronous check — runs onComplete callback on the executor thread after scan finishes. */
    public void runAsync(Consumer<List<UpdateInfo>> onComplete) {
        executor.submit(() -> {
            try {
                // This scan does not fire notifiers. The callback sits in finally, so it runs even
                // after a failure, and then receives whatever lastResult held before.
                run(false);
            } catch (Exception e) {
                ModBeacon.LOGGER.error("Update check failed", e);
            } finally {
                if (onComplete != null) onComplete.accept(lastResult);
            }
        });
    }

    /**
     * Download updates and call onComplete with the staged results.
     * If lastResult is empty (no prior scan), runs a fresh scan first.
     */
    public void downloadAsync(Consumer<List<StagedUpdate>> onComplete) {
        executor.submit(() -> {
            try {
                // A scan runs only when nothing is cached. If it still finds nothing, the callback
                // gets an empty list and no download is tried; a cached empty result therefore
                // triggers a fresh scan on every call.
                if (lastResult.isEmpty()) run(false);
                if (lastResult.isEmpty()) {
                    if (onComplete != null) onComplete.accept(List.of());
                    return;
                }
                List<StagedUpdate> staged = downloader.download(lastResult, stageDir(), config.downloadAllowedModIds());
                for (StagedUpdate s : staged) {
                    // The source for the history entry comes from the first UpdateInfo with the
                    // same modId, with MODRINTH as the fallback.
                    HistoryLog.record(serverDir, "DOWNLOADED",
                            s.modId(), s.currentVersion(), s.latestVersion(),
                            lastResult.stream().filter(u -> u.modId().equals(s.modId()))
                                      .findFirst().map(UpdateInfo::source).orElse(UpdateSource.MODRINTH));
                }
                // Merging keeps earlier staged entries, such as a staged rollback, instead of
                // overwriting them.
                lastStagedUpdates = withStaged(staged);
                if (!staged.isEmpty()) pendingApply = true;
            } catch (Exception e) {
                ModBeacon.LOGGER.error("Download failed", e);
            } finally {
                // The callback receives the whole staged list, including entries from earlier
                // calls, not only this call's downloads.
                if (onComplete != null) onComplete.accept(lastStagedUpdates);
            }
        });
    }

    /**
     * Calls onComplete on the executor thread with the map of modId -> VersionData
     * from the most recent Modrinth check.
     */
    public void scanAsync(Consumer<Map<String, ModrinthClient.VersionData>> onComplete) {
        // Makes no network call; the task is queued behind any pending scan, so it sees that
        // scan's map.
        executor.submit(() -> {
            if (onComplete != null) onComplete.accept(lastMrScan);
        });
    }

    private void run(boolean fireNotifiers) throws Exception {
        // 1. Enumerate
        List<InstalledMod> installed = enumerator.enumerate();

        // 2. Compute hashes
        List<InstalledMod> hashed = computeHashes(installed);

        // Stored before the ignore and pin filter, so rollback and getAvailableRollbacks can still
        // find ignored or pinned mods.
        lastEnumerated = hashed;

        // An empty result returns early and leaves lastResult, lastMrScan and staged state as they
        // were.
        if (hashed.isEmpty()) {
            ModBeacon.LOGGER.info("No hashable mods found to check.");
            return;
        }

        // 3. Apply ignore + pin filter
        List<InstalledMod> filtered = hashed.stream()
                .filter(m -> !config.ignoredModIds().contains(m.modId()))
                .filter(m -> !config.modPins().containsKey(m.modId()))
                .toList();

        // 4. Check Modrinth
        ModrinthClient modrinth = new ModrinthClient(enumerator.loaderName(), gameVersion);
        // Modrinth is queried with every hashed mod, but only filtered mods are turned into
        // updates.
        Map<String, ModrinthClient.VersionData> mrLatest = modrinth.checkUpdates(hashed);
        lastMrScan = mrLatest;
        List<UpdateInfo> updates = new ArrayList<>(modrinth.buildUpdateList(filtered, mrLatest));

        // Apply per-mod release channel filter
        updates.removeIf(u -> {
            // Example: with policy "beta", an "alpha" version ranks 0 against 1 and is removed,
            // while a "release" version ranks 2 and stays. Mods with no policy always pass.
            String policy = config.modChannels().get(u.modId());
            return policy != null && !channelAccepted(u.versionType(), policy);
        });

        // 5. Check CurseForge for mods with no Modrinth update
        if (config.cfEnabled()) {
            // A CurseForge failure is only a warning; the Modrinth updates gathered so far are
            // still used. CurseForge entries are added after the channel filter, so no channel
            // policy applies to them.
            try {
                CurseForgeClient cf = new CurseForgeClient(config.cfApiKey(), enumerator.loaderName(), gameVersion);
                Map<String, CurseForgeClient.CfUpdateData> cfLatest = cf.checkUpdates(filtered);

                // Collect mods that already have a Modrinth update
                Set<String> alreadyFound = new HashSet<>();
                // A mod that already has a Modrinth update is not offered a CurseForge one, so
                // Modrinth wins when both report.
                for (UpdateInfo u : updates) alreadyFound.add(u.modId());

                for (InstalledMod mod : filtered) {
                    if (alreadyFound.contains(mod.modId())) continue;
                    CurseForgeClient.CfUpdateData data = cfLatest.get(mod.modId());
                    if (data != null) {
                        updates.add(UpdateInfo.ofCurseForge(
                                mod, data.latestVersion(), data.downloadUrl(),
                                data.projectUrl(), data.changelog()
                        ));
                    }
                }
            } catch (Exception e) {
                ModBeacon.LOGGER.warn("CurseForge check failed: {}", e.getMessage());
            }
        }

        // 6. Log any deps the updated mod needs that aren't installed
        for (UpdateInfo u : updates) {
            if (!u.unsatisfiedDeps().isEmpty()) {
                ModBeacon.LOGGER.warn("Update {} {} requires missing deps: {}",
                        u.modId(), u.latestVersion(), u.unsatisfiedDeps());
            }
            // DETECTED is recorded on every scan, so an update still pending is logged again by
            // each later scan.
            HistoryLog.record(serverDir, "DETECTED",
                    u.modId(), u.currentVersion(), u.latestVersion(), u.source());
        }

        // Assigned before the download step so downloadAsync and applyStaged see these updates
        // even if auto-download throws.
        lastResult = updates;

        // 7. Auto-download
        if (serverDir != null && config.autoDownload() && !updates.isEmpty()) {
            // A null serverDir skips this step, since stageDir() resolves against it.
            List<StagedUpdate> staged = downloader.download(updates, stageDir(), config.downloadAllowedModIds());
            for (StagedUpdate s : staged) {
                HistoryLog.record(serverDir, "DOWNLOADED",
                        s.modId(), s.currentVersion(), s.latestVersion(),
                        updates.stream().filter(u -> u.modId().equals(s.modId()))
                               .findFirst().map(UpdateInfo::source).orElse(UpdateSource.MODRINTH));
            }
            lastStagedUpdates = withStaged(staged);
            if (!staged.isEmpty()) pendingApply = true;
        }

        // Scans started by runAsync(Consumer) or downloadAsync stop here, without notifying.
        if (!fireNotifiers) return;
        // With quietWhenNoUpdates set, an empty result sends nothing; otherwise notifiers are
        // called with an empty list.
        if (updates.isEmpty() && config.quietWhenNoUpdates()) return;

        for (Notifier n : notifiers) {
            if (!n.enabled()) continue;
            // Each notifier is tried on its own, so one failure does not stop the rest.
            try {
                n.notify(updates);
            } catch (Exception e) {
                ModBeacon.LOGGER.warn("Notifier {} failed: {}", n.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    /** Move staged JARs into the mods/ folder. */
    public void applyStaged() {
        // Nothing staged, or no server directory, makes this a no-op.
        if (serverDir == null || lastStagedUpdates.isEmpty()) return;

        // History gets an APPLIED entry only for the entries Staging.apply returns.
        List<StagedUpdate> applied = Staging.apply(lastStagedUpdates, backupDir(), config.downloadBackup());
        for (StagedUpdate s : applied) {
            HistoryLog.record(serverDir, "APPLIED",
                    s.modId(), s.currentVersion(), s.latestVersion(),
                    lastResult.stream().filter(u -> u.modId().equals(s.modId()))
                              .findFirst().map(UpdateInfo::source).orElse(UpdateSource.MODRINTH));
        }
        ModBeacon.LOGGER.info("Applied {} update(s) to mods folder.", applied.size());
        // The whole staged list is cleared after apply, whatever the applied count.
        lastStagedUpdates = List.of();
        pendingApply      = false;
    }

    /**
     * Stage a rollback: queue a copy of the backed-up JAR as a staged update.
     * On next applyStaged() the current mod JAR will be replaced with the backup.
     */
    public boolean rollback(String modId) {
        // Returns false when there is no server directory, the mod was not in the last enumeration
        // or has no JAR path, or no backup with the same file name exists.
        if (serverDir == null) return false;
        InstalledMod mod = lastEnumerated.stream()
                .filter(m -> m.modId().equals(modId))
                .findFirst().orElse(null);
        if (mod == null || mod.jarPath() == null) return false;

        // Backups are matched to the installed mod by JAR file name only.
        Path backup = backupDir().resolve(mod.jarPath().getFileName());
        if (!Files.exists(backup)) return false;

        // Applying first copies the installed jar onto the backup path, so a copy of the backup is
        // staged instead of the backup itself. "previous" stands in for the version label.
        Path staged = stageDir().resolve(mod.jarPath().getFileName());
        try {
            Files.createDirectories(stageDir());
            Files.copy(backup, staged, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            ModBeacon.LOGGER.warn("Could not stage rollback of {}: {}", modId, e.getMessage());
            return false;
        }
        // The target path is the installed JAR, so the next applyStaged puts the backup copy in
        // its place.
        StagedUpdate rollbackUpdate = new StagedUpdate(
                modId, mod.displayName(), mod.version(), "previous",
                staged, mod.jarPath());
        // Appended to a copy and then reassigned, so readers of the old list never see it change.
        List<StagedUpdate> newStaged = new ArrayList<>(lastStagedUpdates);
        newStaged.add(rollbackUpdate);
        lastStagedUpdates = newStaged;
        pendingApply = true;

        // No source is passed because a rollback comes from a local backup.
        HistoryLog.record(serverDir, "ROLLBACK_STAGED", modId, mod.version(), "previous", null);
        return true;
    }

    // ── Ignore / Pin / Channel proxies ─────────────────────────────────────

    public void addIgnore(String modId) {
        // Each proxy updates the in-memory config and saves to disk only when configDir is known.
        config.addIgnoredMod(modId);
        if (configDir != null) config.saveIgnoreList(configDir);
    }

    public void removeIgnore(String modId) {
        config.removeIgnoredMod(modId);
        if (configDir != null) config.saveIgnoreList(configDir);
    }

    public void pinMod(String modId, String version) {
        config.pinMod(modId, version);
        if (configDir != null) config.savePins(configDir);
    }

    public void unpinMod(String modId) {
        config.unpinMod(modId);
        if (configDir != null) config.savePins(configDir);
    }

    public void setChannel(String modId, String channel) {
        config.setModChannel(modId, channel);
        if (configDir != null) config.saveModChannels(configDir);
    }

    public void clearChannel(String modId) {
        config.clearModChannel(modId);
        if (configDir != null) config.saveModChannels(configDir);
    }

    /** Returns the modIds that have backups available for rollback. */
    public List<String> getAvailableRollbacks() {
        if (serverDir == null) return List.of();
        List<String> result = new ArrayList<>();
        Path backup = backupDir();
        // With no backup directory yet, an empty list is returned.
        if (!Files.isDirectory(backup)) return result;
        for (InstalledMod mod : lastEnumerated) {
            // Only mods from the last enumeration are listed, so a backup for a mod no longer
            // installed is not offered.
            if (mod.jarPath() != null && Files.exists(backup.resolve(mod.jarPath().getFileName()))) {
                result.add(mod.modId());
            }
        }
        return result;
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private List<InstalledMod> computeHashes(List<InstalledMod> mods) {
        List<InstalledMod> result = new ArrayList<>();
        boolean cfEnabled = config.cfEnabled();

        for (InstalledMod mod : mods) {
            // Mods without a JAR path cannot be hashed and are left out of every later step.
            if (mod.jarPath() == null) continue;
            String sha512 = null;
            // -1 marks "no fingerprint", either because CurseForge is disabled or because hashing
            // failed.
            long   cfFp   = -1L;

            try {
                sha512 = HashUtil.sha512(mod.jarPath());
            } catch (Exception e) {
                ModBeacon.LOGGER.debug("Could not SHA-512 hash {}: {}", mod.modId(), e.getMessage());
            }

            if (cfEnabled) {
                try {
                    cfFp = HashUtil.cfFingerprint(mod.jarPath());
                } catch (Exception e) {
                    ModBeacon.LOGGER.debug("Could not CF fingerprint {}: {}", mod.modId(), e.getMessage());
                }
            }

            // Must have at least one hash to be useful
            if (sha512 == null && cfFp < 0) continue;

            // A new record is built with the hashes filled in; the enumerator's list is not
            // changed.
            result.add(new InstalledMod(mod.modId(), mod.displayName(), mod.version(),
                    mod.jarPath(), sha512, cfFp));
        }
        return result;
    }

    /**
     * A null versionType passes any policy.
     */
    private static boolean channelAccepted(String versionType, String policy) {
        if (versionType == null) return true;
        return channelRank(versionType) >= channelRank(policy);
    }

    private static int channelRank(String type) {
        if (type == null) return 0;
        // Comparison ignores case, so "Beta" ranks 1; any unknown label ranks 0, the same as
        // "alpha".
        return switch (type.toLowerCase()) {
            case "release" -> 2;
            case "beta"    -> 1;
            default        -> 0;   // "alpha" or unknown
        };
    }

    /**
     * Adds new downloads to what is staged, so a staged rollback stays. A mod's new entry replaces
     * its older one.
     */
    private List<StagedUpdate> withStaged(List<StagedUpdate> staged) {
        // Example: staged holds a rollback of A and an update of B; a new download of B and C
        // keeps A, replaces B and adds C.
        List<StagedUpdate> all = new ArrayList<>(lastStagedUpdates);
        all.removeIf(old -> staged.stream().anyMatch(s -> s.modId().equals(old.modId())));
        all.addAll(staged);
        return all;
    }

    private Path stageDir() {
        // Staged JARs go to .modbeacon/staged under the server directory; backups go to
        // .modbeacon/backup beside it.
        return serverDir.resolve(".modbeacon").resolve("staged");
    }

    private Path backupDir() {
        return serverDir.resolve(".modbeacon").resolve("backup");
    }

    public List<UpdateInfo>    getLastResult()        { return lastResult; }
    public List<StagedUpdate>  getLastStagedUpdates() { return lastStagedUpdates; }
    public List<InstalledMod>  getLastEnumerated()    { return lastEnumerated; }
    public ModBeaconConfig     getConfig()            { return config; }
    public boolean             hasPendingApply()      { return pendingApply; }
    public Path                getServerDir()         { return serverDir; }

    public void shutdown() {
        // Already queued tasks still run; later submissions are rejected by the executor.
        executor.shutdown();
    }
}
