// Stand-in for Minecraft's ServerConfigurationPacketListenerImpl (the game is not served here):
// runs the registered configuration tasks in order, then lets the client into the world.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;

public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerConfigurationPacketListener {
    private final GameProfile gameProfile;
    private final Set<String> channels;
    private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
    private ConfigurationTask current;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, GameProfile profile, Set<String> channels) {
        super(server, connection);
        this.gameProfile = profile;
        this.channels = channels;
    }

    public GameProfile getOwner() { return gameProfile; }

    /** Answers from the payload types the client announced. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id().toString()); }

    /** On the server thread: collects the tasks and starts the first. */
    public void startConfiguration() {
        // Only the tasks from RegisterConfigurationTasksEvent are queued here, while the game also
        // queues its own tasks, such as registry sync and the join-world task that sends the
        // finish packet.
        tasks.addAll(ModLoader.postEvent(new RegisterConfigurationTasksEvent(this)).tasks());
        next();
    }

    public void finishCurrentTask(ConfigurationTask.Type type) {
        if (current == null || !current.type().equals(type)) throw new IllegalStateException("Not the current task: " + type);
        next();
    }

    private void next() {
        current = tasks.poll();
        if (!connection.isConnected()) return;
        if (current == null) connection.send(new Connection.HostPacket("finish_configuration", ""));
        else ((ICustomConfigurationTask) current).run(payload -> connection.send(new ClientboundCustomPayloadPacket(payload)));
    }

    @Override
    public void handle(Packet packet) {
        if (packet instanceof Connection.HostPacket host && host.kind().equals("finish_configuration"))
            server.execute(() -> handleConfigurationFinished(new ServerboundFinishConfigurationPacket()));
    }

    public void handleConfigurationFinished(ServerboundFinishConfigurationPacket packet) {
        // This goes straight to placeNewPlayer, while the game first checks whether the profile
        // may log in and builds a ServerPlayer.
        server.placeNewPlayer(connection, gameProfile);
    }

    @Override public boolean configuration() { return true; }
}
