/*
 * Lists installed mods for the checker from NeoForge's loaded mod list, keeping only those whose
 * file sits directly in a directory named mods, in any letter case. Each becomes an InstalledMod
 * with id, display name, version and jar path, with the last field null.
 */
package com.zalmemex.modbeacon.neoforge;

import com.zalmemex.modbeacon.core.InstalledMod;
import com.zalmemex.modbeacon.core.ModEnumerator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

public class NeoForgeModEnumerator implements ModEnumerator {

    @Override
    public List<InstalledMod> enumerate() {
        List<InstalledMod> mods = new ArrayList<>();
        for (IModInfo info : ModList.get().getMods()) {
            String id = info.getModId();
            if (SKIP_IDS.contains(id)) continue;
            Path jarPath = info.getOwningFile().getFile().getFilePath();
            if (jarPath == null) continue;
            // Only mods loaded from the mods folder are reported
            Path parent = jarPath.getParent();
            // For example, a jar at server/mods/a.jar is kept, while server/mods/extra/a.jar is
            // dropped because its parent is extra.
            if (parent == null || !parent.getFileName().toString().equalsIgnoreCase("mods")) continue;
            String name    = info.getDisplayName();
            String version = info.getVersion().toString();
            mods.add(new InstalledMod(id, name, version, jarPath, null));
        }
        return mods;
    }

    /**
     * Identifies this enumerator's loader to the checker.
     */
    @Override public String loaderName() { return "neoforge"; }
}
