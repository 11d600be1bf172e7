// Stand-in for NeoForge's game event bus (a real bus from net.neoforged:bus).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** Not final: the host gives each server it starts in the same JVM a fresh bus. */
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {}
}
