package dev.united.auth;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

import java.nio.channels.ClosedChannelException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

/**
 * Holds back every outbound packet except the United control payloads, so nothing else crosses
 * between the control message and the switch to encryption.
 */
final class UpgradeBarrier extends ChannelOutboundHandlerAdapter {
    private static final int HOLDING = 0, RELEASED = 1, ABORTED = 2;
    private final Channel channel;
    private final AtomicInteger state = new AtomicInteger(HOLDING);
    /**
     * Touched only on the channel's event loop, where every write runs.
     */
    private final Queue<Held> held = new ArrayDeque<>();

    private record Held(Object message, ChannelPromise promise) {}

    private UpgradeBarrier(Channel channel) { this.channel = channel; }

    /**
     * Called on the channel's event loop. The barrier sits at the tail, so it sees packets before
     * they are encoded.
     */
    static UpgradeBarrier install(Channel channel) {
        UpgradeBarrier barrier = new UpgradeBarrier(channel);
        channel.pipeline().addLast("united_auth_barrier", barrier);
        return barrier;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object message, ChannelPromise promise) {
        if (state.get() == HOLDING && !control(message)) held.add(new Held(message, promise));
        else ctx.write(message, promise);
    }

    private static boolean control(Object message) {
        return message instanceof ClientboundCustomPayloadPacket toClient && toClient.payload() instanceof Protocol.Payload
                || message instanceof ServerboundCustomPayloadPacket toServer && toServer.payload() instanceof Protocol.Payload;
    }

    /**
     * Removes the barrier and writes what it held, in order. Called on the event loop once the ack
     * is through.
     */
    void release() {
        if (state.compareAndSet(HOLDING, RELEASED)) onEventLoop(() -> remove(true));
    }

    /**
     * Removes the barrier and drops what it held. From any thread; writes that follow pass at once.
     */
    void abort() {
        if (state.compareAndSet(HOLDING, ABORTED)) onEventLoop(() -> remove(false));
    }

    private void onEventLoop(Runnable task) {
        if (channel.eventLoop().inEventLoop()) task.run();
        else channel.eventLoop().execute(task);
    }

    private void remove(boolean write) {
        ChannelHandlerContext ctx = channel.pipeline().context(this);
        for (Held h; (h = held.poll()) != null; ) {
            if (write && ctx != null) {
                ctx.write(h.message, h.promise);
            } else {
                ReferenceCountUtil.release(h.message);
                h.promise.tryFailure(new ClosedChannelException());
            }
        }
        if (ctx != null) {
            ctx.flush();
            channel.pipeline().remove(this);
        }
    }
}
