// Stand-in for Minecraft's DisconnectionDetails (the game is not served here).
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public record DisconnectionDetails(Component reason) {}
