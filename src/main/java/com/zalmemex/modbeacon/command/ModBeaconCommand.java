/*
 * Registers the operator-only /modbeacon command tree, whose subcommands report, download, pin,
 * ignore, roll back and apply mod updates through an UpdateChecker fetched fresh from a supplier
 * on each call. Every handler replies "Not ready" and returns 0 while that supplier yields null.
 * The check, download and scan subcommands start async work on the checker and hop back to the
 * server thread with server.execute before sending chat lines. Apply runs a countdown on a daemon
 * thread; restartOrHalt then writes a platform script that waits for this process to exit, swaps
 * staged jars in and relaunches a start script, and finally halts the server. Two static atomics
 * coordinate the countdown thread with the apply cancel subcommand.
 */
package com.zalmemex.modbeacon.command;

import com.zalmemex.modbeacon.ModBeacon;
import com.zalmemex.modbeacon.ModBeaconComponents;
import com.zalmemex.modbeacon.core.InstalledMod;
import com.zalmemex.modbeacon.core.UpdateChecker;
import com.zalmemex.modbeacon.core.UpdateInfo;
import com.zalmemex.modbeacon.downloads.StagedUpdate;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.Permissions;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

/**
 * All state is static, so only one apply countdown can be active per JVM, however many times
 * register is called.
 */
public class ModBeaconCommand {

	/**
	 * True while a countdown thread owns the apply slot; set by compareAndSet in
	 * applyWithCountdown and cleared by cancel or by the owning thread's finally block.
	 */
	private static final AtomicBoolean applyInProgress = new AtomicBoolean(false);
	/** Counts countdowns and cancels, so a cancelled one that wakes during a later one stays stopped. */
	private static final AtomicInteger applyGeneration = new AtomicInteger();

	/**
	 * Shared failure message for the case where the checker supplier has not produced an instance
	 * yet.
	 */
	private static Component notReady() {
		return ModBeaconComponents.prefix()
				.append(Component.literal(" Not ready yet.").withStyle(ChatFormatting.RED));
	}

	/**
	 * Builds the whole command tree once; onReload is run as is by the reload subcommand, and the
	 * checker is looked up again on every execution and suggestion, so a checker replaced after a
	 * reload is picked up without registering again.
	 */
	public static void register(
			CommandDispatcher<CommandSourceStack> dispatcher,
			Supplier<UpdateChecker> checkerSupplier,
			Runnable onReload
	) {
		// Each suggestion provider reads the checker's cached state, so tab completion never
		// starts a check; when the checker is null it returns the builder with no suggestions.
		SuggestionProvider<CommandSourceStack> updatedMods = (ctx, builder) -> {
			UpdateChecker c = checkerSupplier.get();
			if (c != null) SharedSuggestionProvider.suggest(
					c.getLastResult().stream().map(UpdateInfo::modId).toList(), builder);
			return builder.buildFuture();
		};
		SuggestionProvider<CommandSourceStack> installedMods = (ctx, builder) -> {
			UpdateChecker c = checkerSupplier.get();
			if (c != null) SharedSuggestionProvider.suggest(
					c.getLastEnumerated().stream().map(InstalledMod::modId).toList(), builder);
			return builder.buildFuture();
		};
		SuggestionProvider<CommandSourceStack> ignoredMods = (ctx, builder) -> {
			UpdateChecker c = checkerSupplier.get();
			if (c != null) SharedSuggestionProvider.suggest(c.getConfig().ignoredModIds(), builder);
			return builder.buildFuture();
		};

		SuggestionProvider<CommandSourceStack> rollbackableMods = (ctx, builder) -> {
			UpdateChecker c = checkerSupplier.get();
			if (c != null) SharedSuggestionProvider.suggest(c.getAvailableRollbacks(), builder);
			return builder.buildFuture();
		};

		SuggestionProvider<CommandSourceStack> pinnedMods = (ctx, builder) -> {
			UpdateChecker c = checkerSupplier.get();
			if (c != null) SharedSuggestionProvider.suggest(c.getConfig().modPins().keySet(), builder);
			return builder.buildFuture();
		};

		// Fixed list matching the values the channel subcommand accepts; "any" is the value that
		// clears a policy.
		SuggestionProvider<CommandSourceStack> channelValues = (ctx, builder) ->
				SharedSuggestionProvider.suggest(List.of("release", "beta", "alpha", "any"), builder);

		// The permission check covers the root literal, so every subcommand below inherits it.
		dispatcher.register(literal("modbeacon")
				.requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))

				.then(literal("reload").executes(ctx -> {
					onReload.run();
					ctx.getSource().sendSuccess(
							() -> ModBeaconComponents.prefix()
									.append(Component.literal(" Config reloaded.").withStyle(ChatFormatting.GREEN)),
							false);
					return 1;
				}))

				.then(literal("check").executes(ctx -> {
					// Null checker yields result 0 so the command counts as failed; the same guard
					// opens every subcommand that needs the checker.
					UpdateChecker checker = checkerSupplier.get();
					if (checker == null) { ctx.getSource().sendFailure(notReady()); return 0; }
					// The source is captured before the async call because the callback runs after
					// this handler has returned.
					CommandSourceStack src = ctx.getSource();
					src.sendSuccess(() -> ModBeaconComponents.prefix()
							.append(Component.literal(" Checking for updates...").withStyle(ChatFormatting.GRAY)), false);
					// The callback may run off the server thread, so message sending is handed
					// back to it through server.execute.
					checker.runAsync(updates -> src.getServer().execute(() -> {
						for (Component line : ModBeaconComponents.updateSummary(
								updates, checker.getLastEnumerated(), checker.getConfig().modPins()))
							src.sendSuccess(() -> line, false);
					}));
					return 1;
				}))

				.then(literal("list").executes(ctx -> {
					UpdateChecker checker = checkerSupplier.get();
					if (checker == null) { ctx.getSource().sendFailure(notReady()); return 0; }
					// Unlike check, this prints the last cached result and enumeration without
					// contacting anything, so it shows stale or empty data until a check has
					// finished.
					for (Component line : ModBeaconComponents.updateSummary(
							checker.getLastResult(), checker.getLastEnumerated(), checker.getConfig().modPins()))
						ctx.getSource().sendSuccess(() -> line, false);
					return 1;
				}))

				.then(literal("info")
						.then(argument("modid", StringArgumentType.word())
								.suggests(updatedMods)
								.executes(ctx -> {
									UpdateChecker checker = checkerSupplier.get();
									if (checker == null) { ctx.getSource().sendFailure(notReady()); return 0; }
									String modId = StringArgumentType.getString(ctx, "modid");
									// Matches the mod id exactly and case-sensitively against the
									// last check result; the first match wins if ids repeat.
									UpdateInfo update = checker.getLastResult().stream()
											.filter(u -> u.modId().equals(modId))
											.findFirst().orElse(null);
									if (update == null) {
										ctx.getSource().sendSuccess(() -> ModBeaconComponents.prefix()
												.append(Component.literal(" No pending update for: " + modId)
														.withStyle(ChatFormatting.GRAY)), false);
									} else {
										ctx.getSource().sendSuccess(() -> ModBeaconComponents.prefix()
												.append(Component.literal(" " + update.displayName())
														.withStyle(ChatFormatting.WHITE)), false);
										ctx.getSource().sendSuccess(() -> Component.empty()
												.append(Component.literal("  Installed  ").withStyle(ChatFormatting.DARK_GRAY))
												.append(Component.literal(update.currentVersion()).withStyle(ChatFormatting.GRAY)), false);
										// The View link is a click event opening the update's
										// project URL, built with URI.create, which throws on a
										// string that is not a valid URI.
										ctx.getSource().sendSuccess(() -> Component.empty()
												.append(Component.literal("  Latest     ").withStyle(ChatFormatting.DARK_GRAY))
												.append(Component.literal(update.latestVersion() + "  ").withStyle(ChatFormatting.GREEN))
												.append(Component.literal("[View ^]").withStyle(s ->
														s.withColor(ChatFormatting.AQUA).withUnderlined(true)
																.withClickEvent(new ClickEvent.OpenUrl(
																		URI.create(update.projectUrl()))))), false);
										// Channel is optional on an update, so the row is left out
										// instead of printing null.
										if (update.versionType() != null) {
											ctx.getSource().sendSuccess(() -> Component.empty()
													.append(Component.literal("  Channel    ").withStyle(ChatFormatting.DARK_GRAY))
													.append(Component.literal(update.versionType()).withStyle(ChatFormatting.GRAY)), false);
										}
										// Changelog and dependency warning lines come back as
										// ready-made components and are sent one per chat line.
										for (Component cl : ModBeaconComponents.changelogLines(update.changelog()))
											ctx.getSource().sendSuccess(() -> cl, false);
										for (Component dw : ModBeaconComponents.depWarnings(update))
											ctx.getSource().sendSuccess(() -> dw, false);
									}
									return 1;
								})))

				.then(literal("download").executes(ctx -> {
					UpdateChecker checker = checkerSupplier.get();
					if (checker == null) { ctx.getSource().sendFailure(notReady()); return 0; }
					CommandSourceStack src = ctx.getSource();
					src.sendSuccess(() -> ModBeaconComponents.prefix()
							.append(Component.literal(" Checking and downloading updates...")
									.withStyle(ChatFormatting.GRAY)), false);
					// Same thread hop as check: results are reported on the server thread once
					// downloading ends.
					checker.downloadAsync(staged -> src.getServer().execute(() -> {
						if (staged.isEmpty()) {
							// An empty staged list is explained two ways: no pending updates at
							// all, or updates exist but none was staged.
							boolean noUpdates = checker.getLastResult().isEmpty();
							src.sendSuccess(() -> ModBeaconComponents.prefix()
									.append(Component.literal(noUpdates
											? " All mods are up to date."
											: " Nothing downloaded. Mods may not have download URLs.")
											.withStyle(ChatFormatting.GRAY)), false);
						} else {
							// Simple pluralisation: 1 gives "1 update", 3 gives "3 updates".
							int n = staged.size();
							src.sendSuccess(() -> ModBeaconComponents.prefix()
									.append(Component.literal(" " + n + " update" + (n == 1 ? "" : "s")
											+ " staged -- will apply on next server stop:")
											.withStyle(ChatFormatting.YELLOW)), false);
							for (StagedUpdate s : staged)
								src.sendSuccess(() -> stagedRow(s), false);
						}
					}));
					return 1;
				}))

				.then(literal("staged").executes(ctx -> {
					UpdateChecker checker = checkerSupplier.get();
					if (checker == null) { ctx.getSource().sendFailure(notReady()); return 0; }
					// Reads the checker's last staged list without downloading anything.
					List<StagedUpdate> staged = checker.getLastStagedUpdates();
					if (staged.isEmpty()) {
						ctx.getSource().sendSuccess(() -> ModBeaconComponents.prefix()
								.append(Component.literal(" No updates staged.")
										.withStyle(ChatFormatting.GRAY)), false);
					} else {
						int n = staged.size();
						ctx.getSource().sendSuccess(() -> ModBeaconComponents.prefix()
								.append(Component.literal(" " + n + " update" + (n == 1 ? "" : "s") + " staged:")
										.withStyle(ChatFormatting.YELLOW)), false);
						for (StagedUpdate s : staged)
							ctx.getSource().sendSuccess(() -> stagedRow(s), false);
					}
					return 1;
				}))

				.then(literal("apply")
						.executes(ctx -> {
							UpdateChecker checker = checkerSupplier.get();
							if (checker == null) { ctx.getSource().sendFailure(notReady()); return 0; }
							// Without an argument the countdown length comes from config, which
							// the argument's bounds do not apply to.
							return applyWithCountdown(ctx.getSource(), checker,
									checker.getConfig().applyCountdownSeconds());
						})
						.then(argument("seconds", IntegerArgumentType.integer(10, 3600))
								.executes(ctx -> {
									UpdateChecker checker = checkerSupplier.get();
									if (checker == null) { ctx.getSource().sendFailure(notReady()); return 0; }
									return applyWithCountdown(ctx.getSource(), checker,
											IntegerArgumentType.getInteger(ctx, "seconds"));
								}))
						.then(literal("cancel").executes(ctx -> {
							// Clears the flag only if a countdown holds it; otherwise it reports
							// that none is running. The generation moves first, so the cancelled
							// countdown stays stopped however late it wakes.
							applyGeneration.incrementAndGet();
							// Only the countdown's flag is cleared here; the thread itself is not
							// interrupted and notices the cancel when its current sleep ends.
							if (applyInProgress.compareAndSet(true, false)) {
								ctx.getSource().sendSuccess(() -> ModBeaconComponents.prefix()
										.append(Component.literal(" Apply countdown cancelled.")
												.withStyle(ChatFormatting.GREEN)), false);
							} else {
								ctx.getSource().sendSuccess(() -> ModBeaconComponents.prefix()
										.append(Component.literal(" No apply countdown is running.")
												.withStyle(ChatFormatting.GRAY)), false);
							}
							return 1;
						}))
				)

				.then(literal("ignore")
						.then(argument("modid", StringArgumentType.word())
								.suggests(installedMods)
								.executes(ctx -> {
									UpdateChecker checker = checkerSupplier.get();
									if (checker == null) { ctx.getSource().sendFailure(notReady()); return 0; }
									String modId = StringArgumentType.getString(ctx, "modid");
									// The confirmation is sent whatever addIgnore does with an id
									// that is unknown or already ignored.
									checker.addIgnore(modId);
									ctx.getSource().sendSuccess(() -> ModBeaconComponents.prefix()
											.append(Component.literal(" Now ignoring: " + modId)
													.withStyle(ChatFormatting.YELLOW)), false);
									return 1;
								})))

				.then(literal("unignore")
						.then(argument("modid", StringArgumentType.word())
								.suggests(ignoredMods)
								.executes(ctx -> {
									UpdateChecker checker = checkerSupplier.get();
									if (checker == null) { ctx.getSource().sendFailure(notReady()); return 0; }
									String modId = StringArgumentType.getString(ctx, "modid");
									checker.removeIgnore(modId);
									ctx.getSource().sendSuccess(() -> ModBeaconComponents.prefix()
											.append(Component.literal(" No longer ignoring: " + modId)
													.withStyle(ChatFormatting.GREEN)), false);
									return 1;
								})))

				.then(literal("pin")
						.then(argument("modid", StringArgumentType.word())
								.suggests(installedMods)
								.executes(ctx -> {
									UpdateChecker checker = checkerSupplier.get();
									if (checker == null) { ctx.getSource().sendFailure(notReady()); return 0; }
									String modId = StringArgumentType.getString(ctx, "modid");
									// The pin records the version from the last enumeration; a mod
									// not enumerated yet, or mistyped, is pinned at the literal
									// "unknown".
									InstalledMod mod = checker.getLastEnumerated().stream()
											.filter(m -> m.modId().equals(modId))
											.findFirst().orElse(null);
									String version = mod != null ? mod.version() : "unknown";
									checker.pinMod(modId, version);
									ctx.getSource().sendSuccess(() -> ModBeaconComponents.prefix()
											.append(Component.literal(" Pinned " + modId + " at " + version
													+ ". Updates suppressed.")
													.withStyle(ChatFormatting.AQUA)), false);
									return 1;
								})))

				.then(literal("unpin")
						.then(argument("modid", StringArgumentType.word())
								.suggests(pinnedMods)
								.executes(ctx -> {
									UpdateChecker checker = checkerSupplier.get();
									if (checker == null) { ctx.getSource().sendFailure(notReady()); return 0; }
									String modId = StringArgumentType.getString(ctx, "modid");
									checker.unpinMod(modId);
									ctx.getSource().sendSuccess(() -> ModBeaconComponents.prefix()
											.append(Component.literal(" Unpinned " + modId
													+ ". Updates will be reported again.")
													.withStyle(ChatFormatting.GREEN)), false);
									return 1;
								})))

				.then(literal("channel")
						.then(argument("modid", StringArgumentType.word())
								.suggests(installedMods)
								.then(argument("channel", StringArgumentType.word())
										.suggests(channelValues)
										.executes(ctx -> {
											UpdateChecker checker = checkerSupplier.get();
											if (checker == null) { ctx.getSource().sendFailure(notReady()); return 0; }
											String modId = StringArgumentType.getString(ctx, "modid");
											String channel = StringArgumentType.getString(ctx, "channel");
											// Matching is case-insensitive; "Beta" is stored as
											// "beta" because the value is lowercased before
											// setChannel.
											if (channel.equalsIgnoreCase("any")) {
												checker.clearChannel(modId);
												ctx.getSource().sendSuccess(() -> ModBeaconComponents.prefix()
														.append(Component.literal(" Cleared channel policy for " + modId + ".")
																.withStyle(ChatFormatting.GREEN)), false);
											} else if (channel.equalsIgnoreCase("release")
													|| channel.equalsIgnoreCase("beta")
													|| channel.equalsIgnoreCase("alpha")) {
												checker.setChannel(modId, channel.toLowerCase());
												ctx.getSource().sendSuccess(() -> ModBeaconComponents.prefix()
														.append(Component.literal(" " + modId + " channel set to: "
																+ channel.toLowerCase())
																.withStyle(ChatFormatting.AQUA)), false);
											} else {
												// An invalid channel only sends a failure message;
												// the handler still falls through and returns 1.
												ctx.getSource().sendFailure(ModBeaconComponents.prefix()
														.append(Component.literal(" Invalid channel. Use: release, beta, alpha, any")
																.withStyle(ChatFormatting.RED)));
											}
											return 1;
										}))))

				.then(literal("rollback")
						.then(argument("modid", StringArgumentType.word())
								.suggests(rollbackableMods)
								.executes(ctx -> {
									UpdateChecker checker = checkerSupplier.get();
									if (checker == null) { ctx.getSource().sendFailure(notReady()); return 0; }
									String modId = StringArgumentType.getString(ctx, "modid");
									// rollback reports whether a backup existed; the reply says
									// the rollback takes effect on the next server stop.
									if (checker.rollback(modId)) {
										ctx.getSource().sendSuccess(() -> ModBeaconComponents.prefix()
												.append(Component.literal(" Rollback staged for " + modId
														+ " -- will apply on next server stop.")
														.withStyle(ChatFormatting.YELLOW)), false);
									} else {
										ctx.getSource().sendFailure(ModBeaconComponents.prefix()
												.append(Component.literal(" No backup found for: " + modId)
														.withStyle(ChatFormatting.RED)));
									}
									return 1;
								})))

				.then(literal("scan").executes(ctx -> {
					UpdateChecker checker = checkerSupplier.get();
					if (checker == null) { ctx.getSource().sendFailure(notReady()); return 0; }
					// Scanning works over the enumerated mod list, so it needs an earlier check to
					// have filled it.
					if (checker.getLastEnumerated().isEmpty()) {
						ctx.getSource().sendFailure(ModBeaconComponents.prefix()
								.append(Component.literal(" No mods enumerated yet. Run /modbeacon check first.")
										.withStyle(ChatFormatting.RED)));
						return 0;
					}
					CommandSourceStack src = ctx.getSource();
					src.sendSuccess(() -> ModBeaconComponents.prefix()
							.append(Component.literal(" Scanning mod integrity...").withStyle(ChatFormatting.GRAY)), false);
					// recognized is looked up by mod id; a missing entry marks that mod as
					// unrecognized rather than as an error.
					checker.scanAsync(recognized -> src.getServer().execute(() -> {
						List<InstalledMod> all = checker.getLastEnumerated();
						src.sendSuccess(() -> ModBeaconComponents.prefix()
								.append(Component.literal(" Integrity scan -- " + all.size() + " mods:")
										.withStyle(ChatFormatting.YELLOW)), false);
						// Rows follow the enumeration order, and the header count is the
						// enumeration size, not the number recognised.
						for (InstalledMod mod : all) {
							var data = recognized.get(mod.modId());
							if (data != null) {
								src.sendSuccess(() -> Component.empty()
										.append(Component.literal("  [OK] ").withStyle(ChatFormatting.GREEN))
										.append(Component.literal(mod.displayName()).withStyle(ChatFormatting.WHITE))
										.append(Component.literal(" v" + data.versionNumber() + " -- verified on Modrinth")
												.withStyle(ChatFormatting.DARK_GRAY)), false);
							} else {
								src.sendSuccess(() -> Component.empty()
										.append(Component.literal("  [?]  ").withStyle(ChatFormatting.GRAY))
										.append(Component.literal(mod.displayName()).withStyle(ChatFormatting.WHITE))
										.append(Component.literal(" -- not on Modrinth")
												.withStyle(ChatFormatting.DARK_GRAY)), false);
							}
						}
					}));
					return 1;
				}))
		);
	}

	/**
	 * Returns 0 without starting anything if nothing is staged or a countdown already holds the
	 * flag; otherwise it broadcasts, starts the countdown thread and returns 1 at once.
	 */
	private static int applyWithCountdown(CommandSourceStack src, UpdateChecker checker, int delaySeconds) {
		List<StagedUpdate> staged = checker.getLastStagedUpdates();
		if (staged.isEmpty()) {
			src.sendFailure(ModBeaconComponents.prefix()
					.append(Component.literal(" No staged updates. Run /modbeacon download first.")
							.withStyle(ChatFormatting.RED)));
			return 0;
		}
		// compareAndSet makes claiming the slot atomic, so two operators issuing apply together
		// cannot both start a countdown.
		if (!applyInProgress.compareAndSet(false, true)) {
			src.sendFailure(ModBeaconComponents.prefix()
					.append(Component.literal(" An apply countdown is already in progress. Use /modbeacon apply cancel to stop it.")
							.withStyle(ChatFormatting.RED)));
			return 0;
		}
		// The generation is captured after the flag is won; the thread compares against it to tell
		// whether a cancel, or a later countdown, has superseded it.
		int generation = applyGeneration.incrementAndGet();

		int n = staged.size();
		MinecraftServer server = src.getServer();

		// The first broadcast goes to all players right away; for example 2 staged and 90 seconds
		// reads "2 mod updates will be applied. Server restarting in 1m 30s."
		broadcast(server, Component.literal("[ModBeacon] ").withStyle(ChatFormatting.GOLD)
				.append(Component.literal(n + " mod update" + (n == 1 ? "" : "s")
						+ " will be applied. Server restarting in " + formatTime(delaySeconds) + ".")
						.withStyle(ChatFormatting.YELLOW)));

		Thread countdown = new Thread(() -> {
			try {
				// All milestone times are measured from one absolute deadline, so time spent
				// broadcasting does not push later warnings back.
				long targetMs = System.currentTimeMillis() + delaySeconds * 1000L;
				// Warnings are given at these many seconds before the deadline, in descending
				// order.
				int[] milestones = {20, 10, 5, 4, 3, 2, 1};

				for (int m : milestones) {
					// Milestones at or above the total delay are skipped; with 10 seconds the
					// first warning is at 5, with 30 seconds all seven fire.
					if (delaySeconds <= m) continue;
					long fireAt = targetMs - m * 1000L;
					long sleepMs = fireAt - System.currentTimeMillis();
					// If broadcasting ran late, sleepMs is zero or negative and the warning fires
					// at once rather than waiting.
					if (sleepMs > 0) sleepInterruptible(sleepMs);
					// A cancel only clears the flag and never interrupts this thread. It is seen
					// when the current sleep ends, and then no further warning or restart happens,
					// even if a newer countdown has set the flag again.
					if (!applyInProgress.get() || applyGeneration.get() != generation) return;
					String unit = m == 1 ? "second" : "seconds";
					broadcast(server, Component.literal("[ModBeacon] ").withStyle(ChatFormatting.GOLD)
							.append(Component.literal("Restarting in " + m + " " + unit + "!")
									.withStyle(ChatFormatting.RED)));
				}

				// Sleeps out the time left after the 1-second warning, then rechecks for a cancel
				// before restarting.
				long remaining = targetMs - System.currentTimeMillis();
				if (remaining > 0) sleepInterruptible(remaining);
				if (!applyInProgress.get() || applyGeneration.get() != generation) return;

				// Runs on this countdown thread, so the file writing and process launching inside
				// restartOrHalt happen off the server thread.
				restartOrHalt(server, checker);
			} catch (InterruptedException ignored) {
			} finally {
				// The flag is cleared on every exit: normal return, cancel, interrupt, or after
				// restartOrHalt; a cancelled countdown leaves a newer one's flag alone.
				if (applyGeneration.get() == generation) applyInProgress.set(false);
			}
		}, "modbeacon-apply-countdown");
		// Daemon, so a pending countdown does not keep the JVM alive if the server stops first.
		countdown.setDaemon(true);
		countdown.start();

		src.sendSuccess(() -> ModBeaconComponents.prefix()
				.append(Component.literal(" Countdown started. Use /modbeacon apply cancel to abort.")
						.withStyle(ChatFormatting.GRAY)), false);
		return 1;
	}

	/**
	 * With a server dir and staged jars it writes and launches a script that applies them after
	 * this process exits; otherwise it launches a found start script directly or only logs, and in
	 * every branch it schedules a halt.
	 */
	private static void restartOrHalt(MinecraftServer server, UpdateChecker checker) {
		Path serverDir = checker.getServerDir();
		if (serverDir != null) serverDir = serverDir.toAbsolutePath().normalize();
		List<StagedUpdate> staged = checker.getLastStagedUpdates();
		// Windows is detected from the os.name property; an absent property counts as non-Windows.
		boolean win = System.getProperty("os.name", "").toLowerCase().contains("win");

		Path startScript = null;
		if (serverDir != null) {
			// The first existing name in this order is taken as the start script to relaunch the
			// server.
			String[] names = win
					? new String[]{"run.bat", "start.bat", "restart.bat", "startup.bat"}
					: new String[]{"run.sh", "start.sh", "restart.sh", "startup.sh"};
			for (String n : names) {
				Path p = serverDir.resolve(n);
				if (Files.exists(p)) { startScript = p; break; }
			}
		}

		if (serverDir != null && !staged.isEmpty()) {
			try {
				Path mbDir = serverDir.resolve(".modbeacon");
				Files.createDirectories(mbDir);
				// The script waits on this JVM's PID so jars are not replaced while the server
				// still holds them open.
				long pid = ProcessHandle.current().pid();
				Path backupDir = mbDir.resolve("backup");
				boolean doBackup = checker.getConfig().downloadBackup();

				if (win) {
					// Wait for our PID to exit, then apply all staged updates and relaunch.
					StringBuilder sb = new StringBuilder("@echo off\r\n");
					sb.append(":wait\r\n");
					// tasklist filtered by PID, piped to find: errorlevel 0 means the process is
					// still listed, so the loop sleeps one second and checks again.
					sb.append("tasklist /FI \"PID eq ").append(pid)
							.append("\" 2>NUL | find /I \"").append(pid).append("\" >NUL\r\n");
					sb.append("if not errorlevel 1 (\r\n    timeout /t 1 /nobreak >nul\r\n    goto wait\r\n)\r\n");
					// The backup folder is made only when backups are enabled in config.
					if (doBackup)
						sb.append("if not exist \"").append(backupDir.toAbsolutePath())
								.append("\" mkdir \"").append(backupDir.toAbsolutePath()).append("\"\r\n");
					for (StagedUpdate s : staged) {
						String st = s.stagedJar().toAbsolutePath().toString();
						String or = s.originalJar().toAbsolutePath().toString();
						// Target filename comes from the staged jar (new version's name).
						Path targetJar = s.originalJar().getParent().resolve(s.stagedJar().getFileName());
						String tg = targetJar.toAbsolutePath().toString();
						// Each swap is skipped when its staged file is missing, leaving the
						// original jar in place.
						sb.append("if exist \"").append(st).append("\" (\r\n");
						if (doBackup) {
							String bk = backupDir.resolve(s.originalJar().getFileName()).toAbsolutePath().toString();
							sb.append("    if exist \"").append(or).append("\" copy /y \"").append(or)
									.append("\" \"").append(bk).append("\" >nul\r\n");
						}
						// The original is deleted before the move, so an old jar with a different
						// name does not stay loaded beside the new one.
						sb.append("    if exist \"").append(or).append("\" del \"").append(or).append("\"\r\n");
						sb.append("    move /y \"").append(st).append("\" \"").append(tg).append("\"\r\n");
						sb.append(")\r\n");
					}
					if (startScript != null) {
						// Set CWD to the server root so relative paths in the start script resolve.
						sb.append("cd /d \"").append(serverDir.toAbsolutePath()).append("\"\r\n");
						String scriptName = startScript.getFileName().toString();
						// Only run.bat receives the nogui argument; other start scripts are called
						// with none.
						String launchArgs = scriptName.equalsIgnoreCase("run.bat") ? " nogui" : "";
						sb.append("call \"").append(startScript.toAbsolutePath()).append("\"").append(launchArgs).append("\r\n");
					}
					Path script = mbDir.resolve("do-restart.bat");
					Files.writeString(script, sb.toString());
					// start opens a separate minimised console, so the script keeps running after
					// this JVM is gone.
					new ProcessBuilder("cmd", "/c", "start", "\"ModBeacon\"", "/min",
							script.toAbsolutePath().toString())
							.directory(serverDir.toFile()).start();
				} else {
					// Poll until our PID exits before touching anything.
					StringBuilder sb = new StringBuilder("#!/bin/sh\n");
					// kill -0 sends no signal and only tests whether the PID exists; the loop
					// exits once the server process has ended.
					sb.append("while kill -0 ").append(pid).append(" 2>/dev/null; do sleep 1; done\n");
					if (doBackup)
						sb.append("mkdir -p \"").append(backupDir.toAbsolutePath()).append("\"\n");
					for (StagedUpdate s : staged) {
						String st = s.stagedJar().toAbsolutePath().toString();
						String or = s.originalJar().toAbsolutePath().toString();
						// The new jar keeps the staged jar's filename.
						Path targetJar = s.originalJar().getParent().resolve(s.stagedJar().getFileName());
						String tg = targetJar.toAbsolutePath().toString();
						sb.append("if [ -f \"").append(st).append("\" ]; then\n");
						if (doBackup) {
							String bk = backupDir.resolve(s.originalJar().getFileName()).toAbsolutePath().toString();
							// The copy only runs if the original exists, so a missing original
							// does not fail the backup step.
							sb.append("    [ -f \"").append(or).append("\" ] && cp \"").append(or).append("\" \"").append(bk).append("\"\n");
						}
						// rm -f is silent when the original is already gone, so the move still
						// happens.
						sb.append("    rm -f \"").append(or).append("\"\n");
						sb.append("    mv \"").append(st).append("\" \"").append(tg).append("\"\n");
						sb.append("fi\n");
					}
					if (startScript != null)
						sb.append("exec \"").append(startScript.toAbsolutePath()).append("\"\n");
					Path script = mbDir.resolve("do-restart.sh");
					Files.writeString(script, sb.toString());
					script.toFile().setExecutable(true);
					// The script is run through sh explicitly, so it is not relying on the
					// executable bit set just above.
					new ProcessBuilder("sh", script.toAbsolutePath().toString())
							.directory(serverDir.toFile()).start();
				}

				ModBeacon.LOGGER.info("[ModBeacon] Apply/restart script queued (PID {}).", pid);
			} catch (Exception e) {
				// If writing or launching the apply script fails, staged jars are left unapplied
				// but a found start script is still launched so the server comes back.
				ModBeacon.LOGGER.warn("[ModBeacon] Could not write restart script: {}", e.getMessage());
				if (startScript != null) launchScript(serverDir, startScript, win);
			}
		} else if (startScript != null) {
			launchScript(serverDir, startScript, win);
		} else {
			ModBeacon.LOGGER.info("[ModBeacon] No restart script found -- stopping server.");
		}

		// Always reached, including when no script exists; halt is queued onto the server thread
		// rather than called from the countdown thread.
		server.execute(() -> server.halt(false));
	}

	/**
	 * Starts the start script directly with the server root as working directory; on failure it
	 * only logs, and the caller still halts.
	 */
	private static void launchScript(Path serverDir, Path script, boolean win) {
		try {
			if (win)
				new ProcessBuilder("cmd", "/c", "start", "\"ModBeacon Restart\"", "/min",
						script.toAbsolutePath().toString())
						.directory(serverDir.toFile()).start();
			else
				new ProcessBuilder("sh", script.toAbsolutePath().toString())
						.directory(serverDir.toFile()).start();
			ModBeacon.LOGGER.info("[ModBeacon] Restart queued via {}", script.getFileName());
		} catch (Exception e) {
			ModBeacon.LOGGER.warn("[ModBeacon] Could not exec restart script: {}", e.getMessage());
		}
	}

	/**
	 * Zero or negative durations return at once, and interruption propagates to the countdown
	 * thread's catch.
	 */
	private static void sleepInterruptible(long ms) throws InterruptedException {
		if (ms > 0) Thread.sleep(ms);
	}

	/**
	 * Player list access is queued onto the server thread because callers include the countdown
	 * thread.
	 */
	private static void broadcast(MinecraftServer server, Component msg) {
		server.execute(() -> server.getPlayerList().broadcastSystemMessage(msg, false));
	}

	/**
	 * Minutes with leftover seconds read as "1m 30s" for 90; exact minutes read "1 minute" for 60
	 * or "2 minutes" for 120; under a minute, 30 gives "30 seconds".
	 */
	private static String formatTime(int seconds) {
		if (seconds >= 60) {
			int m = seconds / 60;
			int s = seconds % 60;
			return s > 0 ? m + "m " + s + "s" : m + " minute" + (m == 1 ? "" : "s");
		}
		return seconds + " seconds";
	}

	/**
	 * One chat row per staged update: name, installed version, arrow, new version, each in its own
	 * colour.
	 */
	private static MutableComponent stagedRow(StagedUpdate s) {
		return Component.empty()
				.append(Component.literal("  > ").withStyle(ChatFormatting.DARK_AQUA))
				.append(Component.literal(s.displayName()).withStyle(ChatFormatting.WHITE))
				.append(Component.literal("  " + s.currentVersion()).withStyle(ChatFormatting.GRAY))
				.append(Component.literal(" -> ").withStyle(ChatFormatting.DARK_GRAY))
				.append(Component.literal(s.latestVersion()).withStyle(ChatFormatting.GREEN));
	}
}
