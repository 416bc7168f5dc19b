// Stand-in for NeoForge's PayloadRegistrar (NeoForge is not served here): keeps the registered
// payload types and routes each received payload to its handler for the phase and direction.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** Every registered payload type, by id. */
    public static final Map<ResourceLocation, Registration> REGISTERED = new ConcurrentHashMap<>();

    public record Registration(StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec,
                               IPayloadHandler<CustomPacketPayload> handler,
                               boolean configuration, boolean play, boolean toClient, boolean toServer) {}

    /**
     * The version is ignored, so unlike NeoForge the two sides' versions are never compared.
     */
    public PayloadRegistrar(String version) {}

    /**
     * The thread is ignored: handlers always run on whatever thread calls dispatch, whereas
     * NeoForge by default runs them on the main thread.
     */
    public PayloadRegistrar executesOn(HandlerThread thread) { return this; }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, true, false, true, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar commonToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, true, true, true, false);
    }

    @SuppressWarnings("unchecked")
    private PayloadRegistrar add(CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec, IPayloadHandler<?> handler,
                                 boolean configuration, boolean play, boolean toClient, boolean toServer) {
        REGISTERED.put(type.id(), new Registration((StreamCodec<FriendlyByteBuf, CustomPacketPayload>) codec,
                (IPayloadHandler<CustomPacketPayload>) handler, configuration, play, toClient, toServer));
        return this;
    }

    /** Runs the payload's handler on the network thread, or drops the connection when none fits. */
    public static void dispatch(Connection connection, PacketListener listener, PacketFlow flow, CustomPacketPayload payload) {
        Registration registration = REGISTERED.get(payload.type().id());
        if (registration == null || (listener.configuration() ? !registration.configuration : !registration.play)
                || !(flow == PacketFlow.SERVERBOUND ? registration.toServer : registration.toClient)) {
            connection.disconnect(Component.literal("Unexpected payload " + payload.type().id()));
            return;
        }
        registration.handler.handle(payload, new Context(connection, listener, flow));
    }

    record Context(Connection connection, PacketListener listener, PacketFlow flow) implements IPayloadContext {
        public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, listener.gameThread()); }
        public void reply(CustomPacketPayload payload) {
            connection.send(flow == PacketFlow.CLIENTBOUND ? new ServerboundCustomPayloadPacket(payload) : new ClientboundCustomPayloadPacket(payload));
        }
        public void disconnect(Component reason) { connection.disconnect(reason); }
    }
}
