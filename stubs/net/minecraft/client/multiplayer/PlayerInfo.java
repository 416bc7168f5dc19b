// Stand-in for Minecraft's tab-list entry (the game is not served here).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }

    /** The game's default skin; the game's own textures are not part of this stand-in. */
    public PlayerSkin getSkin() {
        return new PlayerSkin(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"),
                null, null, null, PlayerSkin.Model.WIDE, false);
    }
}
