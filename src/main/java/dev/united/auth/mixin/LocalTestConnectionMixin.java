/*
 * Runs LocalTestRuntime.checkDestination on the target address at the start of every
 * Connection.connect call.
 */
package dev.united.auth.mixin;

import dev.united.auth.LocalTestRuntime;

import io.netty.channel.ChannelFuture;

import java.net.InetSocketAddress;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Connection.class, remap = false)
public abstract class LocalTestConnectionMixin {
  @Inject(method = "connect", at = @At("HEAD"), require = 1)
  private static void unitedAuth$localDestination(InetSocketAddress address, boolean epoll, Connection connection, CallbackInfoReturnable<ChannelFuture> cir) {
    // Placed at HEAD, so any exception thrown here propagates out of connect before its original
    // body opens a channel.
    LocalTestRuntime.checkDestination(address);
  }
}
