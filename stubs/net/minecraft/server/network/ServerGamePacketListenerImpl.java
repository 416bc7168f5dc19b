// Stand-in for Minecraft's ServerGamePacketListenerImpl (the game is not served here).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    /**
     * The player is a GameProfile here, while in Minecraft this field holds a ServerPlayer.
     */
    public final GameProfile player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, GameProfile player) {
        super(server, connection);
        this.player = player;
    }

    @Override public void handle(Packet packet) {}

    public void onDisconnect(DisconnectionDetails details) {
        server.execute(() -> server.removePlayer(this, details));
    }

    @Override public boolean configuration() { return false; }
}
