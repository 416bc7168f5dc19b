// Stand-in for Minecraft's PacketListener (the game is not served here): what a Connection hands
// its packets to, on the network thread.
package net.minecraft.network;

import java.util.concurrent.Executor;

import net.minecraft.network.protocol.Packet;

public interface PacketListener {
    void handle(Packet packet);

    /** The side's game thread, where enqueued work runs. */
    Executor gameThread();

    /** True in the configuration phase, false in play. */
    boolean configuration();

    default void onDisconnect(DisconnectionDetails details) {}
}
