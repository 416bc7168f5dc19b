// Stand-in for Minecraft's ServerConfigurationPacketListener (the game is not served here).
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.PacketListener;

public interface ServerConfigurationPacketListener extends PacketListener {}
