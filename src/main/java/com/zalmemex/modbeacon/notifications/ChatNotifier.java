/*
 * Sends the update summary as system chat messages to online players. When chatOpsOnly is set,
 * only operators receive it, and in every case only players holding the configured command
 * permission level.
 */
package com.zalmemex.modbeacon.notifications;

import com.zalmemex.modbeacon.ModBeaconComponents;
import com.zalmemex.modbeacon.config.ModBeaconConfig;
import com.zalmemex.modbeacon.core.UpdateInfo;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;

public class ChatNotifier implements Notifier {

    private final ModBeaconConfig config;
    private final MinecraftServer server;

    public ChatNotifier(ModBeaconConfig config, MinecraftServer server) {
        this.config = config;
        this.server = server;
    }

    @Override
    public void notify(List<UpdateInfo> updates) {
        // Both filters must pass. With chatOpsOnly off, the first one lets everyone through.
        List<ServerPlayer> targets = server.getPlayerList().getPlayers().stream()
                .filter(p -> !config.chatOpsOnly() || server.getPlayerList().isOp(new NameAndId(p.getGameProfile())))
                .filter(p -> p.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(config.chatPermissionLevel()))))
                .toList();

        // With no recipients, the summary is never built.
        if (targets.isEmpty()) return;

        List<Component> lines = ModBeaconComponents.updateSummary(updates);
        // Lines form the outer loop, so every recipient gets the first line before anyone gets the
        // second, and each player sees the lines in order.
        for (Component line : lines) {
            for (ServerPlayer player : targets) {
                player.sendSystemMessage(line);
            }
        }
    }

    @Override
    public boolean enabled() {
        return config.chatEnabled();
    }
}
