// Stand-in for Minecraft's player entity.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

/**
 * Keeps only the game profile, unlike Minecraft's Player, which is a full living entity.
 */
public abstract class Player {
    private final GameProfile profile;

    protected Player(GameProfile profile) { this.profile = profile; }

    public GameProfile getGameProfile() { return profile; }
}
