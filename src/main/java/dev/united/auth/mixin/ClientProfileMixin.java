/*
 * Adds a setter to ClientConfigurationPacketListenerImpl through ProfileAccess so other code can
 * swap the profile it holds as the local game profile.
 */
package dev.united.auth.mixin;

import com.mojang.authlib.GameProfile;

import dev.united.auth.ProfileAccess;

import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = ClientConfigurationPacketListenerImpl.class, remap = false)
public abstract class ClientProfileMixin implements ProfileAccess {
  @Shadow @Final @Mutable private GameProfile localGameProfile;

  @Override
  public void unitedAuth$setProfile(GameProfile profile) {
    localGameProfile = profile;
  }
}
