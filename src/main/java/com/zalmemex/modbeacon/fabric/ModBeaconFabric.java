/*
 * Hooks the update checker into the Fabric server lifecycle. On server start it loads the config
 * and builds the checker. After startup it runs either a CI check that decides the process exit
 * code or an optional startup check. Ticks trigger periodic checks, player joins send the chat
 * summary, and stopping applies staged jars and shuts the checker down. The handlers share the
 * config, checker and server fields. Those fields are set only once a server starts, and reload
 * can clear the checker, so the handlers check them for null.
 */
package com.zalmemex.modbeacon.fabric;

import com.zalmemex.modbeacon.ModBeacon;
import com.zalmemex.modbeacon.command.ModBeaconCommand;
import com.zalmemex.modbeacon.config.ModBeaconConfig;
import com.zalmemex.modbeacon.core.UpdateChecker;
import com.zalmemex.modbeacon.notifications.ChatNotifier;

import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;

public class ModBeaconFabric implements ModInitializer {

    /**
     * CI mode is on whenever the modbeacon.ci system property is set, whatever its value.
     */
    private static final boolean CI_MODE = System.getProperty("modbeacon.ci") != null;
    /**
     * Written by the check callback and read by the shutdown hook thread, hence volatile.
     */
    private static volatile int ciExitCode = 0;

    private ModBeaconConfig config;
    private UpdateChecker checker;
    private MinecraftServer server;
    /**
     * Counts server ticks since the last periodic check. reload resets it.
     */
    private final AtomicInteger tickCounter = new AtomicInteger(0);

    @Override
    public void onInitialize() {
        // The resolved version goes into the User-Agent headers and the webhook footer. It is
        // "unknown" if the mod container is not found.
        ModBeacon.VERSION = FabricLoader.getInstance().getModContainer(ModBeacon.MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");

        ServerLifecycleEvents.SERVER_STARTING.register(srv -> {
            server = srv;
            // Config is read again on each server start. A disabled config leaves checker null.
            config = ModBeaconConfig.load(FabricLoader.getInstance().getConfigDir());
            if (!config.enabled()) return;
            initChecker();
        });

        ServerLifecycleEvents.SERVER_STARTED.register(srv -> {
            if (config == null || !config.enabled()) return;

            if (CI_MODE) {
                // Halting inside a shutdown hook ends the JVM with ciExitCode as its status,
                // however the server itself stops.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> Runtime.getRuntime().halt(ciExitCode)));
                checker.runAsync(updates -> {
                    // 1 means at least one update was found, 0 means none.
                    ciExitCode = updates.isEmpty() ? 0 : 1;
                    ModBeacon.LOGGER.info("ModBeacon CI: {} update(s) found. Exit code: {}", updates.size(), ciExitCode);
                    // execute hands the stop to the server's own thread instead of running it
                    // inside the check callback.
                    srv.execute(() -> srv.halt(false));
                });
            } else if (config.checkOnStartup()) {
                checker.runAsync();
            }
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(srv -> {
            // Staged jars are applied when the checker reports a pending apply or autoApply is
            // set. This runs before shutdown, while the checker is still live.
            if (checker != null && (checker.hasPendingApply() || config.autoApply())) {
                checker.applyStaged();
            }
            if (checker != null) checker.shutdown();
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                ModBeaconCommand.register(dispatcher, () -> checker, this::reload)
        );

        ServerTickEvents.END_SERVER_TICK.register(srv -> {
            if (config == null || !config.enabled() || checker == null) return;
            if (config.checkIntervalMinutes() <= 0) return;

            // At 20 ticks per second, 30 minutes gives 30 * 60 * 20 = 36000 ticks.
            int ticks = config.checkIntervalMinutes() * 60 * 20;
            if (tickCounter.incrementAndGet() >= ticks) {
                tickCounter.set(0);
                checker.runAsync();
            }
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, srv) -> {
            if (config == null || !config.enabled() || !config.chatEnabled()) return;
            // Nothing is sent until a check has produced a non-empty result.
            if (checker == null || checker.getLastResult().isEmpty()) return;

            // These checks look at the joining player, but the notifier then messages every
            // eligible online player.
            if (config.chatOpsOnly() && !srv.getPlayerList().isOp(new NameAndId(handler.player.getGameProfile()))) return;
            if (!handler.player.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(config.chatPermissionLevel())))) return;

            new ChatNotifier(config, srv).notify(checker.getLastResult());
        });

        ModBeacon.LOGGER.info("ModBeacon loaded (Fabric).");
    }

    /**
     * The notifier supplier reads config and server when it is called, so it picks up the values
     * set by a later reload.
     */
    private void initChecker() {
        checker = new UpdateChecker(
                new FabricModEnumerator(),
                config,
                SharedConstants.getCurrentVersion().name(),
                () -> new ChatNotifier(config, server),
                FabricLoader.getInstance().getGameDir(),
                FabricLoader.getInstance().getConfigDir()
        );
    }

    /**
     * The old checker is shut down first. No new checker is built until a server exists, because
     * the chat notifier needs one.
     */
    private void reload() {
        if (checker != null) checker.shutdown();
        config = ModBeaconConfig.load(FabricLoader.getInstance().getConfigDir());
        tickCounter.set(0);
        if (config.enabled() && server != null) {
            initChecker();
        } else {
            checker = null;
        }
    }
}
