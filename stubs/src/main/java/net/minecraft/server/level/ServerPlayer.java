// Stand-in for a connected player: what it receives is printed with its name.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final PermissionSet permissions;

    public ServerPlayer(GameProfile profile, PermissionSet permissions) {
        super(profile);
        this.permissions = permissions;
    }

    public PermissionSet permissions() { return permissions; }

    /**
     * Prints the message under the player's name instead of sending it to the player's client as
     * Minecraft does.
     */
    public void sendSystemMessage(Component message) {
        System.out.println("[to " + getGameProfile().name() + "] " + message.getString());
    }
}
