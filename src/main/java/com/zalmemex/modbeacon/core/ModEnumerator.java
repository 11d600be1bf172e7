package com.zalmemex.modbeacon.core;

import java.util.List;
import java.util.Set;

/** Lists the mods the loader has, as jars in mods/. */
public interface ModEnumerator {

    /** The game and the loaders themselves: they are no mods in mods/. */
    Set<String> SKIP_IDS = Set.of("minecraft", "java", "fabricloader", "neoforge");

    List<InstalledMod> enumerate();

    /** The loader's name as Modrinth and CurseForge know it. */
    String loaderName();
}
