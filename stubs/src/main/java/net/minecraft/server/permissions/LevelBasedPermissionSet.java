// Stand-in for a permission set given by one command level (ops get 4 on this stand-in server).
package net.minecraft.server.permissions;

public record LevelBasedPermissionSet(PermissionLevel level) implements PermissionSet {
    @Override
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel h && level.isEqualOrHigherThan(h.level());
    }
}
