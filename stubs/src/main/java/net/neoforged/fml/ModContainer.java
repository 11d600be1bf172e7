// Stand-in for one mod NeoForge loaded.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

public interface ModContainer {
    IModInfo getModInfo();
}
