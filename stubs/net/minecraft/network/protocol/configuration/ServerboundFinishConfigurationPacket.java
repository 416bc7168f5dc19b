// Stand-in for Minecraft's ServerboundFinishConfigurationPacket (the game is not served here).
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.protocol.Packet;

public record ServerboundFinishConfigurationPacket() implements Packet {}
