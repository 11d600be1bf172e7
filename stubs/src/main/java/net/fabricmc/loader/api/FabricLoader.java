// Stand-in for Fabric Loader: the mods the host found and the game's folders.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public final class FabricLoader {
    private static volatile FabricLoader instance;

    private final Path gameDir;
    private final List<ModContainer> mods;

    /** The host's side: the loader of the server being started. */
    public FabricLoader(Path gameDir, List<ModContainer> mods) {
        this.gameDir = gameDir;
        this.mods = mods;
        instance = this;
    }

    public static FabricLoader getInstance() { return instance; }

    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream().filter(m -> m.getMetadata().getId().equals(id)).findFirst();
    }

    public Collection<ModContainer> getAllMods() { return mods; }

    public Path getGameDir() { return gameDir; }

    public Path getConfigDir() { return gameDir.resolve("config"); }
}
