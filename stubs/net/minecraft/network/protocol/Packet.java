// Stand-in for Minecraft's Packet (the game is not served here): a message on a Connection.
package net.minecraft.network.protocol;

public interface Packet {}
