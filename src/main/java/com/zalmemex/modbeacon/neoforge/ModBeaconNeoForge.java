/*
 * Connects the update checker to a NeoForge server's lifecycle. The constructor registers
 * listeners that do the work: on start they load config and build a checker if enabled, then run
 * checks at startup or on a tick-counted interval. On login they tell qualifying players the last
 * result, and on stop they apply staged changes and shut the checker down. The config, checker and
 * server fields are shared by all listeners, and reload rebuilds the first two. With the
 * modbeacon.ci property set, one check runs after startup and the process halts with exit code 1
 * if updates were found, else 0.
 */
package com.zalmemex.modbeacon.neoforge;

import com.zalmemex.modbeacon.ModBeacon;
import com.zalmemex.modbeacon.command.ModBeaconCommand;
import com.zalmemex.modbeacon.config.ModBeaconConfig;
import com.zalmemex.modbeacon.core.UpdateChecker;
import com.zalmemex.modbeacon.notifications.ChatNotifier;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod(ModBeacon.MOD_ID)
public class ModBeaconNeoForge {

    /**
     * CI mode turns on whenever the property exists, whatever its value.
     */
    private static final boolean CI_MODE  = System.getProperty("modbeacon.ci") != null;
    /**
     * Written in the runAsync callback and read by the shutdown-hook thread, so volatile makes the
     * write visible there.
     */
    private static volatile int  ciExitCode = 0;

    private ModBeaconConfig config;
    private UpdateChecker  checker;
    private MinecraftServer server;

    private final AtomicInteger tickCounter = new AtomicInteger(0);

    public ModBeaconNeoForge(IEventBus modBus) {
        // If the container is found, its metadata version overwrites ModBeacon.VERSION; otherwise
        // the existing value stays.
        ModList.get().getModContainerById(ModBeacon.MOD_ID)
               .ifPresent(c -> ModBeacon.VERSION = c.getModInfo().getVersion().toString());

        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);

        ModBeacon.LOGGER.info("ModBeacon loaded (NeoForge).");
    }

    private void onServerStarting(ServerStartingEvent event) {
        server = event.getServer();
        config = ModBeaconConfig.load(server.getServerDirectory().resolve("config"));
        // A disabled config leaves the checker null, which the later listeners test before using
        // it.
        if (!config.enabled()) return;
        initChecker();
    }

    private void onServerStarted(ServerStartedEvent event) {
        if (config == null || !config.enabled()) return;

        if (CI_MODE) {
            // Force the JVM to exit with the CI result code once the server stops
            Runtime.getRuntime().addShutdownHook(new Thread(() ->
                    Runtime.getRuntime().halt(ciExitCode)));
            // The checker exists here because an enabled config made onServerStarting build it.
            checker.runAsync(updates -> {
                ciExitCode = updates.isEmpty() ? 0 : 1;
                ModBeacon.LOGGER.info("ModBeacon CI: {} update(s) found. Exit code: {}",
                        updates.size(), ciExitCode);
                // The halt is queued onto the server's executor instead of being called directly
                // from the callback.
                event.getServer().execute(() -> event.getServer().halt(false));
            });
        } else if (config.checkOnStartup()) {
            checker.runAsync();
        }
    }

    private void onServerStopping(ServerStoppingEvent event) {
        // Staged changes are applied before shutdown; config is non-null whenever checker is,
        // since the checker is only built after a load.
        if (checker != null && (checker.hasPendingApply() || config.autoApply()))
            checker.applyStaged();
        if (checker != null) checker.shutdown();
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        // A supplier is passed, not the field value, so commands read the current checker,
        // including one rebuilt by reload or null.
        ModBeaconCommand.register(event.getDispatcher(), () -> checker, this::reload);
    }

    private void onServerTick(ServerTickEvent.Post event) {
        if (config == null || !config.enabled() || checker == null
                || config.checkIntervalMinutes() <= 0) return;
        // Assumes 20 ticks per second: for example, 30 minutes gives 30 * 60 * 20 = 36000 ticks.
        int ticks = config.checkIntervalMinutes() * 60 * 20;
        // Counts Post events since the last check or reload, and resets to zero before starting
        // the next check.
        if (tickCounter.incrementAndGet() >= ticks) {
            tickCounter.set(0);
            checker.runAsync();
        }
    }

    private void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (config == null || !config.enabled() || !config.chatEnabled()) return;
        // An empty last result means there is nothing to announce.
        if (checker == null || checker.getLastResult().isEmpty()) return;
        MinecraftServer srv = server;
        if (srv == null) return;
        // Both filters apply when both are configured: the player must be an op and meet the
        // level.
        if (config.chatOpsOnly()
                && !srv.getPlayerList().isOp(new NameAndId(player.getGameProfile()))) return;
        // A level of 0 or below turns this off; otherwise only level-based permission sets at or
        // above that level pass.
        if (config.chatPermissionLevel() > 0
                && (!(player.permissions() instanceof LevelBasedPermissionSet lvl)
                        || !lvl.level().isEqualOrHigherThan(PermissionLevel.byId(config.chatPermissionLevel()))))
            return;
        new ChatNotifier(config, srv).notify(checker.getLastResult());
    }

    private void initChecker() {
        // The notifier supplier reads config and server when it is called, not when the checker is
        // built.
        checker = new UpdateChecker(
                new NeoForgeModEnumerator(),
                config,
                SharedConstants.getCurrentVersion().name(),
                () -> new ChatNotifier(config, server),
                server.getServerDirectory(),
                server.getServerDirectory().resolve("config"));
    }

    private void reload() {
        if (checker != null) checker.shutdown();
        config = ModBeaconConfig.load(server.getServerDirectory().resolve("config"));
        // Restarts the interval countdown so the next periodic check comes a full interval after
        // reload.
        tickCounter.set(0);
        if (config.enabled() && server != null) initChecker();
        else checker = null;
    }
}
