// Stand-in for Fabric API's player connection events: only a player joining.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN =
            new Event<>(handlers -> (handler, sender, server) -> handlers.forEach(h -> h.onPlayReady(handler, sender, server)));

    private ServerPlayConnectionEvents() {}

    /** sender stands for the packet sender, which this stand-in has none of. */
    @FunctionalInterface
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, Object sender, MinecraftServer server);
    }
}
