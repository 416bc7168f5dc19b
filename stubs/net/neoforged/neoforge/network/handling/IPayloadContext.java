// Stand-in for NeoForge's IPayloadContext (NeoForge is not served here).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * This context has only six methods, while NeoForge's also offers player() and more.
 */
public interface IPayloadContext {
    Connection connection();
    PacketListener listener();
    PacketFlow flow();
    CompletableFuture<Void> enqueueWork(Runnable task);
    void reply(CustomPacketPayload payload);
    void disconnect(Component reason);
}
