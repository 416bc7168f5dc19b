// Stand-in for Minecraft's ServerCommonPacketListenerImpl (the game is not served here).
package net.minecraft.server.network;

import java.util.concurrent.Executor;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl implements PacketListener {
    protected final MinecraftServer server;
    protected final Connection connection;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    public Connection getConnection() { return connection; }

    /**
     * This only calls Connection.disconnect, while the game also makes the connection read-only.
     */
    public void disconnect(Component reason) { connection.disconnect(reason); }

    @Override public Executor gameThread() { return server; }
}
