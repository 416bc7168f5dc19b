// Stand-in for Minecraft's chat Component (the game is not served here).
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) { return () -> text; }
}
