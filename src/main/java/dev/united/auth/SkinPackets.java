package dev.united.auth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.HandlerThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SkinPackets {
    private static final Logger LOG = LoggerFactory.getLogger("UnitedSkins");

    record Payload(String json) implements CustomPacketPayload {
        static final Type<Payload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("united_auth", "skin"));
        /**
         * 48000 characters hold the largest entry ClientSkins accepts: 44000 of base64 PNG plus
         * the other fields.
         */
        static final StreamCodec<FriendlyByteBuf, Payload> CODEC = StreamCodec.of((b, p) -> b.writeUtf(p.json, 48000), b -> new Payload(b.readUtf(48000)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    static void register(RegisterPayloadHandlersEvent e) {
        // Client-bound in every phase, handled on the network thread; ClientSkins hops to the
        // client thread itself.
        e.registrar("1").executesOn(HandlerThread.NETWORK).commonToClient(Payload.TYPE, Payload.CODEC, ClientSkins::accept);
    }

    /**
     * Called on the server thread once an ack is accepted: asks the backend for the skins of every
     * authorized player, off the server thread. A failure leaves the default textures.
     */
    static void send(ServerAuth.State joined) {
        Map<Connection, UUID> players = new HashMap<>();
        for (ServerAuth.State s : ServerAuth.STATES.values()) {
            if (s.stage.get() == ServerAuth.Stage.AUTHORIZED && s.identity != null) players.put(s.connection, s.identity.getId());
        }
        JsonArray ids = new JsonArray();
        players.values().forEach(id -> ids.add(id.toString()));
        JsonObject body = new JsonObject();
        body.add("game_uuids", ids);
        try {
            ServerAuth.work(() -> {
                try {
                    deliver(joined.backend.call("skins", body).getAsJsonArray("skins"), joined.connection, joined.identity.getId(),
                            players.keySet(), (c, json) -> c.send(new ClientboundCustomPayloadPacket(new Payload(json))));
                } catch (Exception e) {
                    LOG.warn("United skins unavailable; players keep the default texture");
                }
            });
        } catch (Exception e) {
            LOG.warn("United skins skipped: auth service busy");
        }
    }

    /**
     * The new player gets every entry; every other player gets the new player's own entry.
     */
    static void deliver(JsonArray skins, Connection joined, UUID id, Collection<Connection> players, BiConsumer<Connection, String> send) {
        for (JsonElement entry : skins) {
            String json = Protocol.JSON.toJson(entry);
            send.accept(joined, json);
            if (!id.toString().equals(entry.getAsJsonObject().get("game_uuid").getAsString())) continue;
            for (Connection c : players) if (c != joined) send.accept(c, json);
        }
    }
}
