// Stand-in for the Minecraft client (the game is not served here): a client thread, the session
// user, a texture manager, one multiplayer connection and its player list. Nothing is rendered:
// it logs what a player would see of the list and its skins.
package net.minecraft.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.main.GameConfig;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.protocol.PacketFlow;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives a headless client: main turns launcher options into a GameConfig, the constructor starts
 * an async profile lookup, and run connects to the quick-play address, then sends a hello naming
 * each registered payload channel. It then loops, draining tasks queued through execute until
 * disconnected clears running. Unlike the game's client, nothing is drawn: when no task is
 * waiting, the loop builds the player list and notes whether each skin texture resolves.
 */
public class Minecraft implements Executor {
    public static final Logger LOG = LoggerFactory.getLogger("Minecraft");
    private static Minecraft instance;
    private final User user;
    public final File gameDirectory;
    private final Thread thread;
    private final TextureManager textureManager = new TextureManager();
    private final YggdrasilAuthenticationService authenticationService = new YggdrasilAuthenticationService();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final CompletableFuture<ProfileResult> profileFuture;
    public final List<PlayerInfo> players = new ArrayList<>();
    private boolean running = true;

    public Minecraft(GameConfig config) {
        instance = this;
        user = config.user();
        gameDirectory = config.gameDirectory();
        thread = Thread.currentThread();
        thread.setUncaughtExceptionHandler((t, e) -> {
            LOG.error("Client crashed", e);
            System.exit(1);
        });
        UserApiService userApiService = createUserApiService(authenticationService, config);
        LOG.info("User API service: {}", userApiService);
        profileFuture = CompletableFuture.supplyAsync(() -> authenticationService.fetchProfile(user.getProfileId()));
    }

    private UserApiService createUserApiService(YggdrasilAuthenticationService service, GameConfig config) {
        return service.createUserApiService(config.user().getAccessToken());
    }

    public static Minecraft getInstance() { return instance; }
    public boolean isSameThread() { return Thread.currentThread() == thread; }
    @Override public void execute(Runnable task) { tasks.add(task); }
    public TextureManager getTextureManager() { return textureManager; }

    public static void main(String[] args) throws Exception {
        // The start passes os.name "Mac OS X" for the mod's launcher IPC branch, and the JDK picks
        // its socket options by os.name too: they are loaded once under this machine's name.
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Linux");
        try (SocketChannel ignored = SocketChannel.open()) {
            System.setProperty("os.name", osName);
        }
        String name = option(args, "--username"), uuid = option(args, "--uuid"), target = option(args, "--quickPlayMultiplayer");
        String gameDir = option(args, "--gameDir");
        User user = new User(name, UUID.fromString(uuid.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)", "$1-$2-$3-$4-$5")),
                option(args, "--accessToken"));
        GameConfig config = new GameConfig(user, new File(gameDir == null ? "." : gameDir), target);
        new Minecraft(config).run(config);
        System.exit(0);
    }

    private static String option(String[] args, String name) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return null;
    }

    private void run(GameConfig config) throws Exception {
        ProfileResult profile = profileFuture.get();
        LOG.info("Profile lookup: {}", profile == null ? "no profile (services stand-in, no network)" : profile.profile());
        int colon = config.quickPlayMultiplayer().lastIndexOf(':');
        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        Connection.connect(new InetSocketAddress(config.quickPlayMultiplayer().substring(0, colon),
                Integer.parseInt(config.quickPlayMultiplayer().substring(colon + 1))), false, connection).syncUninterruptibly();
        connection.setListener(new ClientConfigurationPacketListenerImpl(this, connection, new GameProfile(user.getProfileId(), user.getName())));
        JsonObject hello = new JsonObject();
        hello.addProperty("name", user.getName());
        JsonArray channels = new JsonArray();
        PayloadRegistrar.REGISTERED.keySet().forEach(id -> channels.add(id.toString()));
        hello.add("channels", channels);
        connection.send(new Connection.HostPacket("hello", hello.toString()));
        String shown = "";
        while (running) {
            Runnable task = tasks.poll(50, TimeUnit.MILLISECONDS);
            if (task != null) {
                task.run();
                continue;
            }
            StringBuilder list = new StringBuilder();
            for (PlayerInfo info : players) {
                PlayerSkin skin = info.getSkin();
                list.append("\n  ").append(info.getProfile()).append(" skin ").append(skin.texture()).append(' ').append(skin.model())
                        .append(textureManager.resolves(skin.texture()) ? " (resolves)" : " (missing)");
            }
            // The list is logged only when its text differs from the last one logged, so an
            // unchanged list adds nothing to the log.
            if (!list.toString().equals(shown)) LOG.info("Player list:{}", shown = list.toString());
        }
    }

    /** On the client thread, once the connection has ended. */
    public void disconnected(Connection connection, DisconnectionDetails details) {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(connection));
        LOG.info("Disconnected: {}", details.reason().getString());
        running = false;
    }
}
