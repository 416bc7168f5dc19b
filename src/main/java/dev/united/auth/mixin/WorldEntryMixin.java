/*
 * Hooks the server's handling of the client's finished-configuration packet at its very start, so
 * that ServerAuth.allowWorld decides for each connection whether configuration may end and the
 * player may enter the world.
 */
package dev.united.auth.mixin;

import dev.united.auth.ServerAuth;

import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerConfigurationPacketListenerImpl.class, remap = false)
public abstract class WorldEntryMixin {
  /**
   * World entry is cancelled unless ServerAuth allows it; allowWorld disconnects the player itself.
   */
  @Inject(method = "handleConfigurationFinished", at = @At("HEAD"), cancellable = true, require = 1)
  private void unitedAuth$allowWorld(ServerboundFinishConfigurationPacket packet, CallbackInfo ci) {
    // The cast through Object is the usual mixin idiom, because this class is not a subtype of the
    // target listener when it is compiled.
    if (!ServerAuth.allowWorld((ServerConfigurationPacketListenerImpl) (Object) this)) ci.cancel();
  }
}
