// Stand-in for NeoForge's list of loaded mods.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static volatile ModList instance;

    private final List<ModContainer> mods;

    /** The host's side: the mods of the server being started. */
    public ModList(List<ModContainer> mods) {
        this.mods = mods;
        instance = this;
    }

    public static ModList get() { return instance; }

    public List<IModInfo> getMods() { return mods.stream().map(ModContainer::getModInfo).toList(); }

    public Optional<ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(m -> m.getModInfo().getModId().equals(modId)).findFirst();
    }
}
