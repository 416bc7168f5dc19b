// Stand-in for Minecraft's client-side listener (the game is not served here): configuration,
// then play with the player list, for one server connection.
package net.minecraft.client.multiplayer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public class ClientConfigurationPacketListenerImpl implements PacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localGameProfile;
    private volatile boolean play;

    public ClientConfigurationPacketListenerImpl(Minecraft minecraft, Connection connection, GameProfile localGameProfile) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localGameProfile = localGameProfile;
    }

    @Override
    public void handle(Packet packet) {
        if (!(packet instanceof Connection.HostPacket host)) return;
        switch (host.kind()) {
            // The same listener stays on for play here and only sets a flag, while the game
            // replaces it with a new play listener when configuration finishes.
            case "finish_configuration" -> minecraft.execute(() -> {
                play = true;
                connection.send(new Connection.HostPacket("finish_configuration", ""));
                Minecraft.LOG.info("Joined the world as {}", localGameProfile);
            });
            case "players" -> {
                JsonObject list = JsonParser.parseString(host.text()).getAsJsonObject();
                minecraft.execute(() -> {
                    minecraft.players.clear();
                    for (String id : list.keySet())
                        minecraft.players.add(new PlayerInfo(new GameProfile(UUID.fromString(id), list.get(id).getAsString())));
                });
            }
            default -> {}
        }
    }

    @Override public void onDisconnect(DisconnectionDetails details) { minecraft.execute(() -> minecraft.disconnected(connection, details)); }
    @Override public Executor gameThread() { return minecraft; }
    @Override public boolean configuration() { return !play; }
}
