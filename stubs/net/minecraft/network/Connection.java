// Stand-in for Minecraft's network Connection (the game is not served here): a netty channel with
// length framing, the game's cipher placement, and a plain packet encoding of its own.
package net.minecraft.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;

import javax.crypto.Cipher;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.LoggerFactory;

public class Connection extends SimpleChannelInboundHandler<Packet> {
    /** The game's own packets (login, configuration end, player list, disconnect), kept as a kind and a text. */
    public record HostPacket(String kind, String text) implements Packet {}

    private final PacketFlow receiving;
    private Channel channel;
    private volatile PacketListener listener;
    private volatile boolean encrypted;
    private volatile Component reason;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    public void configure(Channel channel) {
        this.channel = channel;
        // Each frame here starts with a four-byte int length, while the game starts each frame
        // with a VarInt of at most three bytes.
        channel.pipeline()
                .addLast("splitter", new LengthFieldBasedFrameDecoder(1 << 21, 0, 4, 0, 4))
                .addLast("decoder", new MessageToMessageDecoder<ByteBuf>() {
                    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) { out.add(decodePacket(in)); }
                })
                .addLast("prepender", new LengthFieldPrepender(4))
                .addLast("encoder", new MessageToByteEncoder<Packet>() {
                    protected void encode(ChannelHandlerContext ctx, Packet packet, ByteBuf out) { encodePacket(packet, out); }
                })
                .addLast("packet_handler", this);
    }

    /**
     * useEpoll is ignored here, and each call makes its own one-thread NIO group, while the game
     * uses shared event loop groups and uses epoll when asked and available.
     */
    public static ChannelFuture connect(InetSocketAddress address, boolean useEpoll, Connection connection) {
        return new Bootstrap().group(new NioEventLoopGroup(1)).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<>() {
                    protected void initChannel(Channel channel) { connection.configure(channel); }
                }).connect(address);
    }

    private static void encodePacket(Packet packet, ByteBuf out) {
        FriendlyByteBuf buf = new FriendlyByteBuf(out);
        if (packet instanceof HostPacket host) {
            out.writeByte(0);
            buf.writeUtf(host.kind(), 32).writeUtf(host.text(), 1 << 16);
            return;
        }
        CustomPacketPayload payload = packet instanceof ClientboundCustomPayloadPacket c ? c.payload() : ((ServerboundCustomPayloadPacket) packet).payload();
        out.writeByte(packet instanceof ClientboundCustomPayloadPacket ? 1 : 2);
        buf.writeUtf(payload.type().id().toString(), 256);
        PayloadRegistrar.REGISTERED.get(payload.type().id()).codec().encode(buf, payload);
    }

    private static Packet decodePacket(ByteBuf in) {
        FriendlyByteBuf buf = new FriendlyByteBuf(in);
        int kind = in.readByte();
        if (kind == 0) return new HostPacket(buf.readUtf(32), buf.readUtf(1 << 16));
        CustomPacketPayload payload = PayloadRegistrar.REGISTERED.get(ResourceLocation.parse(buf.readUtf(256))).codec().decode(buf);
        return kind == 1 ? new ClientboundCustomPayloadPacket(payload) : new ServerboundCustomPayloadPacket(payload);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet packet) {
        if (packet instanceof HostPacket host && host.kind().equals("disconnect")) {
            reason = Component.literal(host.text());
            ctx.close();
        } else if (packet instanceof ClientboundCustomPayloadPacket custom && receiving == PacketFlow.CLIENTBOUND) {
            PayloadRegistrar.dispatch(this, listener, receiving, custom.payload());
        } else if (packet instanceof ServerboundCustomPayloadPacket custom && receiving == PacketFlow.SERVERBOUND) {
            PayloadRegistrar.dispatch(this, listener, receiving, custom.payload());
        } else {
            listener.handle(packet);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        PacketListener current = listener;
        if (current != null) current.onDisconnect(new DisconnectionDetails(reason != null ? reason : Component.literal("Connection closed")));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LoggerFactory.getLogger("Connection").warn("Connection error: {}", cause.toString());
        disconnect(Component.literal("Internal exception: " + cause));
    }

    public Channel channel() { return channel; }
    public boolean isEncrypted() { return encrypted; }
    public SocketAddress getRemoteAddress() { return channel.remoteAddress(); }
    public boolean isConnected() { return channel != null && channel.isOpen(); }
    public PacketListener getPacketListener() { return listener; }
    public void setListener(PacketListener listener) { this.listener = listener; }

    public void send(Packet packet) { send(packet, null); }

    public void send(Packet packet, PacketSendListener sent) {
        ChannelFuture future = channel.writeAndFlush(packet);
        if (sent != null) future.addListener(done -> { if (done.isSuccess()) sent.onSuccess(); });
    }

    /** Sends the reason, then closes. */
    public void disconnect(Component reason) {
        // The game's Connection.disconnect only records the details and closes the channel, while
        // this one first writes a disconnect packet itself.
        this.reason = reason;
        channel.writeAndFlush(new HostPacket("disconnect", reason.getString())).addListener(ChannelFutureListener.CLOSE);
    }

    /** As the game does: decryption before the frame splitter, encryption after the length prepender. */
    public void setEncryptionKey(Cipher decrypt, Cipher encrypt) {
        encrypted = true;
        channel.pipeline().addBefore("splitter", "decrypt", new MessageToMessageDecoder<ByteBuf>() {
            protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
                byte[] bytes = new byte[in.readableBytes()];
                in.readBytes(bytes);
                out.add(Unpooled.wrappedBuffer(decrypt.update(bytes)));
            }
        });
        channel.pipeline().addBefore("prepender", "encrypt", new MessageToByteEncoder<ByteBuf>() {
            protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
                byte[] bytes = new byte[in.readableBytes()];
                in.readBytes(bytes);
                out.writeBytes(encrypt.update(bytes));
            }
        });
    }
}
