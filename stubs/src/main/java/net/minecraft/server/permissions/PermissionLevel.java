// Stand-in for Minecraft's command permission levels (0 all .. 4 owners).
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS;

    public static PermissionLevel byId(int id) {
        return values()[Math.max(0, Math.min(id, OWNERS.ordinal()))];
    }

    public boolean isEqualOrHigherThan(PermissionLevel other) { return ordinal() >= other.ordinal(); }
}
