/*
 * Shared pieces of the JSON control channel used during configuration. These are random tokens,
 * message skeletons carrying op and protocol version 1, bounded string reads, and a payload
 * holding JSON text. Registration runs both directions' handlers on the network thread and routes
 * clientbound packets to ClientAuth and all others to ServerAuth.
 */
package dev.united.auth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Base64;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.HandlerThread;

final class Protocol {
    static final Gson JSON = new Gson();
    static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 32 random bytes encode as 43 URL-safe base64 characters, with no padding.
     */
    static String random() { byte[] b = new byte[32]; RANDOM.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    static JsonObject object(String op) { JsonObject o = new JsonObject(); o.addProperty("op", op); o.addProperty("protocol", 1); return o; }
    /**
     * Throws for an empty or over-long value; an absent field makes Gson's get return null, so the
     * call throws NullPointerException.
     */
    static String text(JsonObject o, String name, int max) { String s = o.get(name).getAsString(); if (s.isEmpty() || s.length() > max) throw new IllegalArgumentException("Invalid field: " + name); return s; }

    record Payload(String json) implements CustomPacketPayload {
        static final Type<Payload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("united_auth", "control"));
        /**
         * Both write and read cap the JSON at 8192 characters, so longer messages fail rather than
         * being truncated.
         */
        static final StreamCodec<FriendlyByteBuf, Payload> CODEC = StreamCodec.of((b, p) -> b.writeUtf(p.json, 8192), b -> new Payload(b.readUtf(8192)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        static Payload of(JsonObject o) { return new Payload(JSON.toJson(o)); }
    }
    static void register(RegisterPayloadHandlersEvent e) {
        e.registrar("1").executesOn(HandlerThread.NETWORK)
            .configurationBidirectional(Payload.TYPE, Payload.CODEC, (payload, ctx) -> { if (ctx.flow() == PacketFlow.CLIENTBOUND) ClientAuth.accept(payload, ctx); else ServerAuth.accept(payload, ctx); });
    }
    /**
     * Throws IllegalArgumentException when the condition is false; callers use it for any required
     * field condition.
     */
    static void check(boolean ok) { if (!ok) throw new IllegalArgumentException("Connection binding mismatch"); }
}
