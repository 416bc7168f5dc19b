package dev.united.auth.mixin;

import com.mojang.authlib.GameProfile;

import dev.united.auth.ProfileAccess;

import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = ServerConfigurationPacketListenerImpl.class, remap = false)
public abstract class ServerProfileMixin implements ProfileAccess {
  @Shadow @Final @Mutable private GameProfile gameProfile;

  /**
   * Replaces the profile before the player exists, so the game creates it with the verified one.
   */
  @Override
  public void unitedAuth$setProfile(GameProfile profile) {
    gameProfile = profile;
  }
}
