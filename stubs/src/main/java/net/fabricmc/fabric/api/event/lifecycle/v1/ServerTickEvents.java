// Stand-in for Fabric API's server tick events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    /**
     * Fabric also offers start-of-tick and world tick events; this stub has only this one.
     */
    public static final Event<EndTick> END_SERVER_TICK =
            new Event<>(handlers -> server -> handlers.forEach(h -> h.onEndTick(server)));

    private ServerTickEvents() {}

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
