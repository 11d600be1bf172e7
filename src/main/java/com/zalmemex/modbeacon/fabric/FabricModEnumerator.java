/*
 * Walks every mod the Fabric loader reports and keeps only those whose first origin path is a file
 * in a folder named mods, compared ignoring case. Each kept mod becomes an InstalledMod with no
 * hashes yet.
 */
package com.zalmemex.modbeacon.fabric;

import com.zalmemex.modbeacon.core.InstalledMod;
import com.zalmemex.modbeacon.core.ModEnumerator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Reports installed mods, excluding ids in SKIP_IDS and any mod not loaded from a jar directly in
 * a folder named mods.
 */
public class FabricModEnumerator implements ModEnumerator {

    @Override
    public List<InstalledMod> enumerate() {
        List<InstalledMod> mods = new ArrayList<>();
        for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
            ModMetadata meta = container.getMetadata();
            if (SKIP_IDS.contains(meta.getId())) continue;
            List<Path> paths = container.getOrigin().getPaths();
            // A mod with no origin path has no jar to hash, so it is left out.
            if (paths.isEmpty()) continue;
            Path jarPath = paths.get(0);
            Path parent = jarPath.getParent();
            if (parent == null || !parent.getFileName().toString().equalsIgnoreCase("mods")) continue;
            // sha512 starts null and cfFingerprint starts at -1, so both clients skip this mod
            // until the hashes are filled in.
            mods.add(new InstalledMod(meta.getId(), meta.getName(), meta.getVersion().getFriendlyString(), jarPath, null));
        }
        return mods;
    }

    @Override public String loaderName() { return "fabric"; }
}
