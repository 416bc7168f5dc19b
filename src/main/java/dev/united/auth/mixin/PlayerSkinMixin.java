/*
 * Makes PlayerInfo.getSkin return a skin from ClientSkins when one is registered for the profile's
 * UUID.
 */
package dev.united.auth.mixin;

import com.mojang.authlib.GameProfile;

import dev.united.auth.ClientSkins;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.PlayerSkin;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PlayerInfo.class, remap = false)
public abstract class PlayerSkinMixin {
  @Shadow @Final private GameProfile profile;

  /**
   * Serve the skin registered for this profile's UUID, if there is one.
   */
  @Inject(method = "getSkin", at = @At("HEAD"), cancellable = true, require = 1)
  private void unitedSkins$lookup(CallbackInfoReturnable<PlayerSkin> cir) {
    // The shadowed profile field supplies the UUID used as the lookup key.
    var skin = ClientSkins.lookup(profile.getId());
    // On null the callback is left untouched and the original getSkin runs.
    if (skin != null) cir.setReturnValue(skin);
  }
}
