// Stand-in for Minecraft's dedicated server (the game is not served here): reads server.properties,
// accepts clients over TCP, logs them in by name, runs their configuration and keeps the player list.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements Executor {
    private static final Logger LOG = LoggerFactory.getLogger("MinecraftServer");
    private static final Gson GSON = new Gson();
    private final Properties properties;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final List<ServerGamePacketListenerImpl> players = new CopyOnWriteArrayList<>();

    MinecraftServer(Properties properties) { this.properties = properties; }

    /**
     * Command-line arguments are ignored here and eula.txt is never checked, while the dedicated
     * server will not start until the EULA is accepted.
     */
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of("server.properties"))) { properties.load(in); }
        MinecraftServer server = new MinecraftServer(properties);
        String ip = properties.getProperty("server-ip", "");
        int port = Integer.parseInt(properties.getProperty("server-port", "25565"));
        new ServerBootstrap().group(new NioEventLoopGroup(1), new NioEventLoopGroup(2)).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<>() {
                    protected void initChannel(Channel channel) {
                        Connection connection = new Connection(PacketFlow.SERVERBOUND);
                        connection.setListener(server.new Login(connection));
                        connection.configure(channel);
                    }
                }).bind(ip.isEmpty() ? "0.0.0.0" : ip, port).sync();
        LOG.info("Dedicated server listening on {}:{}, world {}", ip.isEmpty() ? "*" : ip, port, server.getWorldPath(LevelResource.ROOT));
    }

    /** The login step: the client's first packet gives its name and the payload types it registered. */
    private final class Login implements PacketListener {
        private final Connection connection;
        Login(Connection connection) { this.connection = connection; }

        @Override public void handle(Packet packet) {
            if (!(packet instanceof Connection.HostPacket host && host.kind().equals("hello"))) return;
            JsonObject hello = GSON.fromJson(host.text(), JsonObject.class);
            String name = hello.get("name").getAsString();
            // Every player gets an offline profile here and is never checked with the session
            // servers, whatever online-mode says, while the game authenticates players when
            // online-mode is true.
            GameProfile offline = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
            HashSet<String> channels = new HashSet<>();
            hello.getAsJsonArray("channels").forEach(c -> channels.add(c.getAsString()));
            LOG.info("{} logged in from {} with offline profile {}", name, connection.getRemoteAddress(), offline.getId());
            ServerConfigurationPacketListenerImpl configuration = new ServerConfigurationPacketListenerImpl(MinecraftServer.this, connection, offline, channels);
            connection.setListener(configuration);
            execute(configuration::startConfiguration);
        }

        @Override public Executor gameThread() { return MinecraftServer.this; }
        @Override public boolean configuration() { return true; }
    }

    public boolean isDedicatedServer() { return true; }
    /**
     * A task is always queued here, even when it is called from the server thread, while the
     * game's event loop runs such a task at once.
     */
    @Override public void execute(Runnable task) { thread.execute(task); }
    public String getLocalIp() { return properties.getProperty("server-ip", ""); }
    public Path getWorldPath(LevelResource resource) {
        return Path.of(properties.getProperty("level-name", "world")).toAbsolutePath().resolve(resource.id()).normalize();
    }

    /** On the server thread: the player enters the world, its data is saved and everyone gets the new list. */
    public void placeNewPlayer(Connection connection, GameProfile profile) {
        ServerGamePacketListenerImpl player = new ServerGamePacketListenerImpl(this, connection, profile);
        connection.setListener(player);
        try {
            Path data = getWorldPath(LevelResource.ROOT).resolve("playerdata");
            Files.createDirectories(data);
            // Only the name is written here as text, while the game stores the player's NBT data
            // in this file.
            Files.writeString(data.resolve(profile.getId() + ".dat"), profile.getName() + "\n");
        } catch (Exception e) {
            LOG.error("Failed to save player data for {}", profile.getName(), e);
        }
        players.add(player);
        LOG.info("{} joined the game as {}", profile.getName(), profile.getId());
        if (!connection.isConnected()) connection.getPacketListener().onDisconnect(new DisconnectionDetails(Component.literal("Connection closed")));
        broadcastPlayers();
    }

    public void removePlayer(ServerGamePacketListenerImpl player, DisconnectionDetails details) {
        if (!players.remove(player)) return;
        LOG.info("{} left the game: {}", player.player.getName(), details.reason().getString());
        broadcastPlayers();
    }

    private void broadcastPlayers() {
        JsonObject list = new JsonObject();
        for (ServerGamePacketListenerImpl p : players) list.addProperty(p.player.getId().toString(), p.player.getName());
        for (ServerGamePacketListenerImpl p : players) p.getConnection().send(new Connection.HostPacket("players", GSON.toJson(list)));
    }
}
