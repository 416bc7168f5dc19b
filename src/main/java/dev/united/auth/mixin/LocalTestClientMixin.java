/*
 * Mixes into Minecraft so that, while LocalTestRuntime.enabled() is true, the client uses the
 * offline user API service and builds its profile result from the local session user. When it is
 * false both hooks do nothing and the original methods run.
 */
package dev.united.auth.mixin;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;

import dev.united.auth.LocalTestRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.main.GameConfig;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Minecraft.class, remap = false)
public abstract class LocalTestClientMixin {
  @Shadow @Final private User user;

  /**
   * Cancelling at HEAD with OFFLINE skips the original body that would build a service from the
   * authentication service.
   */
  @Inject(method = "createUserApiService", at = @At("HEAD"), cancellable = true, require = 1)
  private void unitedAuth$localUserApi(YggdrasilAuthenticationService service, GameConfig config, CallbackInfoReturnable<UserApiService> cir) {
    if (LocalTestRuntime.enabled()) cir.setReturnValue(UserApiService.OFFLINE);
  }

  /**
   * Targets the method named lambda$new$1; require = 1 makes the mixin fail to apply if that
   * method is not found.
   */
  @Inject(method = "lambda$new$1", at = @At("HEAD"), cancellable = true, require = 1)
  private void unitedAuth$localProfile(CallbackInfoReturnable<ProfileResult> cir) {
    if (LocalTestRuntime.enabled()) {
      // The profile is built only from the session user's id and name, so the result carries no
      // properties beyond those two fields.
      cir.setReturnValue(new ProfileResult(new GameProfile(user.getProfileId(), user.getName())));
    }
  }
}
