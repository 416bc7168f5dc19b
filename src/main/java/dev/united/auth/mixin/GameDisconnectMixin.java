/*
 * Hooks the server-side game packet listener's disconnect so ServerAuth.closed is told which
 * connection ended, before the listener's own disconnect handling runs.
 */
package dev.united.auth.mixin;

import dev.united.auth.ServerAuth;

import net.minecraft.network.DisconnectionDetails;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class GameDisconnectMixin {
  @Inject(method = "onDisconnect", at = @At("HEAD"), require = 1)
  private void unitedAuth$disconnect(DisconnectionDetails details, CallbackInfo ci) {
    // Casting through Object is needed because the mixin class is not statically a
    // ServerGamePacketListenerImpl, though at runtime this is one.
    ServerAuth.closed(((ServerGamePacketListenerImpl) (Object) this).getConnection());
  }
}
