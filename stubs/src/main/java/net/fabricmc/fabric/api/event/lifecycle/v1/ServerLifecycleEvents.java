// Stand-in for Fabric API's server lifecycle events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<Lifecycle> SERVER_STARTING = event();
    public static final Event<Lifecycle> SERVER_STARTED = event();
    public static final Event<Lifecycle> SERVER_STOPPING = event();

    private ServerLifecycleEvents() {}

    /**
     * Fabric gives each event its own interface and method; here all three share one.
     */
    @FunctionalInterface
    public interface Lifecycle {
        void onServer(MinecraftServer server);
    }

    private static Event<Lifecycle> event() {
        return new Event<>(handlers -> server -> handlers.forEach(h -> h.onServer(server)));
    }
}
