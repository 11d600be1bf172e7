// Stand-in for who runs a command (the console or a player): its permissions and where its
// answers go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final PermissionSet permissions;
    private final MinecraftServer server;
    private final Consumer<Component> output;

    public CommandSourceStack(PermissionSet permissions, MinecraftServer server, Consumer<Component> output) {
        this.permissions = permissions;
        this.server = server;
        this.output = output;
    }

    /**
     * broadcastToOps is ignored here; Minecraft can also relay the message to operators when it is
     * true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) { output.accept(message.get()); }

    public void sendFailure(Component message) { output.accept(message); }

    public MinecraftServer getServer() { return server; }

    public PermissionSet permissions() { return permissions; }
}
