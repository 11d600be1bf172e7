// Stand-in for Minecraft's permission checks: only "has command level N".
package net.minecraft.server.permissions;

public interface Permission {
    record HasCommandLevel(PermissionLevel level) implements Permission {}
}
