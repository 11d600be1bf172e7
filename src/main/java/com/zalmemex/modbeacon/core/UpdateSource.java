/*
 * Marks which service an update came from: Modrinth or CurseForge.
 */
package com.zalmemex.modbeacon.core;

public enum UpdateSource {
    MODRINTH,
    CURSEFORGE
}
