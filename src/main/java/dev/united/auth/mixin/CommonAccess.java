/*
 * Mixin accessor that exposes the server field of ServerCommonPacketListenerImpl.
 */
package dev.united.auth.mixin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ServerCommonPacketListenerImpl.class, remap = false)
public interface CommonAccess {
  @Accessor("server")
  MinecraftServer unitedAuth$server();
}
