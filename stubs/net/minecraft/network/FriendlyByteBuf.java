// Stand-in for Minecraft's FriendlyByteBuf (the game is not served here): strings over a netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteBuf buffer;

    public FriendlyByteBuf(ByteBuf buffer) { this.buffer = buffer; }

    /** A length-prefixed UTF-8 string of at most max characters. */
    public FriendlyByteBuf writeUtf(String text, int max) {
        if (text.length() > max) throw new IllegalArgumentException("String too long: " + text.length() + " > " + max);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        buffer.writeInt(bytes.length);
        buffer.writeBytes(bytes);
        return this;
    }

    public String readUtf(int max) {
        int length = buffer.readInt();
        if (length < 0 || length > max * 3 || length > buffer.readableBytes()) throw new DecoderException("Bad string length " + length);
        String text = buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (text.length() > max) throw new DecoderException("String too long: " + text.length() + " > " + max);
        return text;
    }
}
