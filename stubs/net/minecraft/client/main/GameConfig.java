// Stand-in for Minecraft's launch configuration (the game is not served here).
package net.minecraft.client.main;

import java.io.File;

import net.minecraft.client.User;

public record GameConfig(User user, File gameDirectory, String quickPlayMultiplayer) {}
