/*
 * Feeds SkinPackets.deliver three entries, with the new player's in the middle, and records each
 * send under its target connection. The player collection includes the joined connection itself,
 * so the test also shows that it gets no second copy of its own entry.
 */
package dev.united.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;

import org.junit.jupiter.api.Test;

class SkinPacketsTest {
    @Test
    void newPlayerGetsEveryEntryOthersOnlyItsOwn() {
        Connection joined = new Connection(PacketFlow.SERVERBOUND), b = new Connection(PacketFlow.SERVERBOUND),
                c = new Connection(PacketFlow.SERVERBOUND);
        UUID id = UUID.randomUUID();
        JsonArray skins = new JsonArray();
        List<String> all = new ArrayList<>();
        for (UUID player : List.of(UUID.randomUUID(), id, UUID.randomUUID())) {
            JsonObject entry = new JsonObject();
            entry.addProperty("game_uuid", player.toString());
            skins.add(entry);
            all.add(Protocol.JSON.toJson(entry));
        }
        Map<Connection, List<String>> sent = new HashMap<>();
        // Sends are kept in arrival order per connection, so the map shows both who got which
        // entry and in what order.
        SkinPackets.deliver(skins, joined, id, List.of(b, joined, c),
                (to, json) -> sent.computeIfAbsent(to, k -> new ArrayList<>()).add(json));
        // The joined connection gets all three entries in array order, while b and c each get only
        // the middle one.
        assertEquals(Map.of(joined, all, b, List.of(all.get(1)), c, List.of(all.get(1))), sent);
    }
}
