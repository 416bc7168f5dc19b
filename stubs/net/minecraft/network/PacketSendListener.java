// Stand-in for Minecraft's PacketSendListener (the game is not served here).
package net.minecraft.network;

public interface PacketSendListener {
    void onSuccess();

    static PacketSendListener thenRun(Runnable task) { return task::run; }
}
