// Stand-in for Minecraft's PacketFlow (the game is not served here).
package net.minecraft.network.protocol;

public enum PacketFlow { SERVERBOUND, CLIENTBOUND }
