/*
 * Runs UpgradeBarrier on Netty's EmbeddedChannel, whose writes and scheduled tasks run on the
 * calling thread, so held and released packets can be read back at once. Connection.HostPacket
 * serves as an ordinary packet that is not a control payload.
 */
package dev.united.auth;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.channel.ChannelFuture;
import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

import org.junit.jupiter.api.Test;

class UpgradeBarrierTest {
    private final EmbeddedChannel channel = new EmbeddedChannel();
    private final UpgradeBarrier barrier = UpgradeBarrier.install(channel);
    private final Object host = new Connection.HostPacket("login", "x");

    @Test
    void passesControlAndReleasesHeldPacketsInOrder() {
        var skin = new ClientboundCustomPayloadPacket(new SkinPackets.Payload("{}"));
        var toClient = new ClientboundCustomPayloadPacket(new Protocol.Payload("{}"));
        var toServer = new ServerboundCustomPayloadPacket(new Protocol.Payload("{}"));
        // Only Protocol payloads pass while the barrier holds. The skin packet is a custom payload
        // too, but it is held like any other packet.
        channel.writeOutbound(skin, toClient, host, toServer);
        assertSame(toClient, channel.readOutbound());
        assertSame(toServer, channel.readOutbound());
        assertNull(channel.readOutbound());
        // The skin packet and then the host packet come out in the order they were written, and
        // the barrier is gone from the pipeline.
        barrier.release();
        assertSame(skin, channel.readOutbound());
        assertSame(host, channel.readOutbound());
        assertNull(channel.pipeline().get(UpgradeBarrier.class));
    }

    @Test
    void abortDropsHeldPacketsAndLaterOnesPass() {
        ChannelFuture held = channel.writeAndFlush(host);
        barrier.abort();
        // abort fails the held write's promise at once, because EmbeddedChannel runs the removal
        // on the calling thread.
        assertTrue(held.isDone() && !held.isSuccess());
        // The state is no longer HOLDING, so these calls change nothing and nothing comes out.
        barrier.release();
        barrier.abort();
        assertNull(channel.readOutbound());
        // With the barrier removed, a new write goes straight through.
        channel.writeOutbound(host);
        assertSame(host, channel.readOutbound());
    }
}
