/*
 * Gates each dedicated-server connection during configuration on an identity proof checked through
 * an HTTPS backend. registerTasks creates a per-connection State, stores it in STATES and
 * registers a Task. The Task's run asks the backend for a challenge on the IO pool and sends it to
 * the client. accept then routes the client's replies: prove consumes the challenge, derives
 * channel ciphers and sends ready, and an ack installs the verified profile and starts a
 * heartbeat. Stage changes use compare-and-set, so only one path advances or closes a connection,
 * while fail and closed free the lease and drop the state. allowWorld admits a player only with a
 * live lease and a matching profile.
 */
package dev.united.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dev.united.auth.mixin.CommonAccess;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerAuth {
    private static final Logger LOG = LoggerFactory.getLogger("UnitedAuth");
    /**
     * Per-connection state keyed by Connection. State.release removes with remove(connection,
     * this), so an old State cannot evict a newer entry for the same connection. registerTasks
     * stops adding at 128 entries.
     */
    static final ConcurrentMap<Connection, State> STATES = new ConcurrentHashMap<>();
    /**
     * Four daemon threads run the blocking backend calls. The bounded queue of 128 plus
     * AbortPolicy makes an overflowing submission throw RejectedExecutionException, which work
     * turns into IllegalStateException so callers can fail the connection.
     */
    static final ThreadPoolExecutor IO = new ThreadPoolExecutor(4, 4, 0L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(128), r -> {
                Thread t = new Thread(r, "United Auth HTTPS");
                t.setDaemon(true);
                return t;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * One daemon thread runs the 25-second handshake timeout and the 10-second renew ticks for
     * every connection.
     */
    static final ScheduledExecutorService TIMER = Executors.newScheduledThreadPool(1, r -> {
        Thread t = new Thread(r, "United Auth timeout");
        t.setDaemon(true);
        return t;
    });
    /**
     * Identifies this configuration step, so the ack handler can end it with
     * finishCurrentTask(TYPE).
     */
    static final ConfigurationTask.Type TYPE = new ConfigurationTask.Type(ResourceLocation.fromNamespaceAndPath("united_auth", "identity"));
    private static ServerSettings settings;

    /**
     * Loads the config once and is synchronized so concurrent first logins build a single
     * ServerSettings. A failed load leaves the field null, so the next login tries again and
     * throws again while the file stays bad.
     */
    static synchronized ServerSettings settings() throws Exception {
        if (settings == null) settings = new ServerSettings();
        return settings;
    }

    /**
     * NEW until a challenge is registered, CHALLENGE once it is sent, VERIFYING while the backend
     * consumes the proof, WAIT_ACK after ready, AUTHORIZED after the ack; CLOSED is terminal and
     * set by fail or closed.
     */
    enum Stage { NEW, CHALLENGE, VERIFYING, WAIT_ACK, AUTHORIZED, CLOSED }

    static final class State {
        final ServerConfigurationPacketListenerImpl listener;
        final Connection connection;
        final MinecraftServer server;
        final Backend backend;
        /**
         * Random per connection; both go to the backend and into key derivation, and every client
         * reply must echo the id.
         */
        final String id = Protocol.random(), nonce = Protocol.random();
        final ChannelKeys keys;
        /**
         * Only ever moved forward by compareAndSet from the expected stage, so a reply in the
         * wrong stage or a race with fail cannot advance it.
         */
        final AtomicReference<Stage> stage = new AtomicReference<>(Stage.NEW);
        /**
         * Keeps at most one heartbeat call in flight.
         */
        final AtomicBoolean heartbeatRunning = new AtomicBoolean();
        /**
         * Written on IO threads and read on server and network threads, hence volatile.
         */
        volatile String challenge, lease;
        volatile GameProfile identity;
        /**
         * A System.nanoTime deadline set to now plus 30 seconds by consume and by each successful
         * heartbeat. For example, a heartbeat that succeeds at t=100s sets it to 130s, so if later
         * heartbeats stall, the first renew tick at or after 130s fails the connection.
         */
        volatile long leaseDeadline;
        volatile UpgradeBarrier barrier;
        /**
         * Cancelled by release; timeout is set in Task.run and heartbeat after the ack.
         */
        ScheduledFuture<?> timeout, heartbeat;

        /**
         * May throw while creating ChannelKeys; registerTasks catches that and disconnects.
         */
        State(ServerConfigurationPacketListenerImpl listener, Backend backend) throws Exception {
            this.listener = listener;
            this.connection = listener.getConnection();
            this.server = ((CommonAccess) listener).unitedAuth$server();
            this.backend = backend;
            this.keys = new ChannelKeys();
        }

        void fail(String reason) {
            // getAndSet makes fail run once. Only the first caller logs, disconnects and releases;
            // later calls from the timeout, IO or heartbeat paths return here.
            if (stage.getAndSet(Stage.CLOSED) == Stage.CLOSED) return;
            LOG.warn("United connection rejected: {}", reason);
            if (barrier != null) barrier.abort();
            try {
                // The disconnect runs on the server thread. It goes through the current listener
                // when that is a ServerCommonPacketListenerImpl, and through the raw connection
                // otherwise.
                server.execute(() -> {
                    if (connection.getPacketListener() instanceof ServerCommonPacketListenerImpl current) {
                        current.disconnect(Component.literal(reason));
                    } else {
                        connection.disconnect(Component.literal(reason));
                    }
                });
            } finally {
                // Runs release even if server.execute throws.
                release();
            }
        }

        /**
         * Drops this state, cancels both timers and, if a lease is held, asks the backend on the
         * IO pool to release it. Clearing lease first means a second release sends nothing.
         * Errors, including a full IO queue, are swallowed, so release never throws.
         */
        void release() {
            STATES.remove(connection, this);
            if (timeout != null) timeout.cancel(false);
            if (heartbeat != null) heartbeat.cancel(false);
            String token = lease;
            lease = null;
            if (token != null) try {
                work(() -> {
                    try { backend.call("release", leaseBody(token)); }
                    catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
        }

        /**
         * Shared request body for the heartbeat and release calls.
         */
        JsonObject leaseBody(String token) {
            JsonObject j = new JsonObject();
            j.addProperty("connection_id", id);
            j.addProperty("lease", token);
            return j;
        }

        void renew() {
            // Outside AUTHORIZED a tick does nothing, except that a dropped connection is cleaned
            // up through closed.
            if (stage.get() != Stage.AUTHORIZED || !connection.isConnected()) {
                if (!connection.isConnected()) closed(connection);
                return;
            }
            if (System.nanoTime() >= leaseDeadline) {
                fail("United: время игровой сессии истекло.");
                return;
            }
            // Skips this tick while the previous heartbeat call is still running.
            if (!heartbeatRunning.compareAndSet(false, true)) return;
            try {
                work(() -> {
                    try {
                        backend.call("heartbeat", leaseBody(lease));
                        // Only a successful heartbeat pushes the deadline forward.
                        leaseDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
                    } catch (Exception e) {
                        fail("United: сервер авторизации недоступен или сессия завершена. Подключитесь заново.");
                    } finally {
                        // Cleared in finally so the next tick can send again.
                        heartbeatRunning.set(false);
                    }
                });
            } catch (Exception e) {
                // work threw because the IO queue is full.
                fail("United: служба авторизации перегружена.");
            }
        }
    }

    /**
     * Every caller catches the IllegalStateException and either fails the connection or ignores
     * it.
     */
    static void work(Runnable task) {
        try { IO.execute(task); }
        catch (RejectedExecutionException e) { throw new IllegalStateException("United auth busy"); }
    }

    /**
     * Integrated servers are exempt. Clients without the payload channel are disconnected before
     * any state is created.
     */
    static void registerTasks(RegisterConfigurationTasksEvent event) {
        if (!(event.getListener() instanceof ServerConfigurationPacketListenerImpl listener)) return;
        MinecraftServer server = ((CommonAccess) listener).unitedAuth$server();
        if (!server.isDedicatedServer()) return;
        if (!listener.hasChannel(Protocol.Payload.TYPE)) {
            listener.disconnect(Component.literal("Для этого сервера обязателен United Auth Client той же версии."));
            return;
        }
        try {
            if (STATES.size() >= 128) throw new IllegalStateException("Connection limit");
            State state = new State(listener, settings().backend);
            // putIfAbsent refuses a second configuration on the same connection.
            if (STATES.putIfAbsent(state.connection, state) != null) throw new IllegalStateException("Repeated configuration");
            event.register(new Task(state));
        } catch (Exception e) {
            LOG.error("United Auth configuration unavailable or connection limit reached; check config/united-auth-server.json. No credentials logged.");
            listener.disconnect(Component.literal("United Auth Server не настроен или занят. Обратитесь к администратору."));
        }
    }

    /**
     * Holds the connection in configuration until the ack handler calls finishCurrentTask.
     */
    record Task(State state) implements ICustomConfigurationTask {
        public ConfigurationTask.Type type() { return TYPE; }
        public void run(Consumer<CustomPacketPayload> sender) {
            // One 25-second deadline covers the whole handshake; only the ack cancels it.
            state.timeout = TIMER.schedule(() -> state.fail("United: время подтверждения соединения истекло."), 25, TimeUnit.SECONDS);
            try {
                work(() -> {
                    try {
                        JsonObject body = new JsonObject();
                        body.addProperty("connection_id", state.id);
                        body.addProperty("nonce", state.nonce);
                        body.addProperty("login_name", state.listener.getOwner().getName());
                        body.addProperty("server_public_key", state.keys.publicKey());
                        // Registers the connection with the backend and keeps the returned
                        // challenge id, read through Protocol.text with a bound of 43.
                        JsonObject registered = state.backend.call("challenge", body);
                        state.challenge = Protocol.text(registered, "challenge_id", 43);
                        // Test mode is only accepted when both the server bind and the client are on loopback
                        if (registered.has("private_test") && registered.get("private_test").getAsBoolean()) {
                            String bind = state.server.getLocalIp();
                            // Only these exact bind strings count as loopback; any other value
                            // from getLocalIp is rejected.
                            boolean localBind = List.of("127.0.0.1", "::1", "[::1]").contains(bind);
                            boolean localPeer = state.connection.getRemoteAddress() instanceof InetSocketAddress peer
                                && peer.getAddress() != null && peer.getAddress().isLoopbackAddress();
                            if (!localBind || !localPeer) {
                                state.fail("United: частный тестовый режим разрешён только при loopback-привязке сервера и локальном клиенте.");
                                return;
                            }
                            LOG.warn("United private protocol test mode: this is not Minecraft entitlement verification.");
                        }
                        // Continues only from NEW, so a connection the timeout has already failed
                        // sends nothing.
                        if (!state.stage.compareAndSet(Stage.NEW, Stage.CHALLENGE)) return;
                        JsonObject challenge = Protocol.object("challenge");
                        challenge.addProperty("server_id", state.backend.serverId);
                        challenge.addProperty("connection_id", state.id);
                        challenge.addProperty("challenge_id", state.challenge);
                        challenge.addProperty("nonce", state.nonce);
                        challenge.addProperty("server_public_key", state.keys.publicKey());
                        // The send happens on the server thread and is skipped if the connection
                        // dropped or the stage moved on in the meantime.
                        state.server.execute(() -> {
                            if (state.connection.isConnected() && state.stage.get() == Stage.CHALLENGE) {
                                sender.accept(Protocol.Payload.of(challenge));
                            }
                        });
                    } catch (Exception e) {
                        // Backend errors and malformed responses reject the connection.
                        state.fail("United: сервер авторизации недоступен. Соединение отклонено.");
                    }
                });
            } catch (Exception e) {
                // The IO queue was full.
                state.fail("United: служба авторизации занята. Повторите подключение.");
            }
        }
    }

    /**
     * Looks up the state, requires protocol 1 and the echoed connection and challenge ids, then
     * dispatches on op. A payload that arrives before the challenge id is stored makes
     * challenge.equals throw, which lands in the catch and fails the connection.
     */
    static void accept(Protocol.Payload payload, IPayloadContext context) {
        State state = STATES.get(context.connection());
        // No state means this connection never registered or was already released.
        if (state == null) { context.disconnect(Component.literal("United: неожиданное подтверждение соединения.")); return; }
        try {
            JsonObject j = JsonParser.parseString(payload.json()).getAsJsonObject();
            Protocol.check(j.get("protocol").getAsInt() == 1);
            Protocol.check(state.id.equals(Protocol.text(j, "connection_id", 43))
                    && state.challenge.equals(Protocol.text(j, "challenge_id", 43)));
            switch (Protocol.text(j, "op", 20)) {
                case "proved" -> prove(state, j);
                case "ack" -> {
                    // An ack is valid only after ready was sent and the connection is encrypted.
                    Protocol.check(state.stage.get() == Stage.WAIT_ACK && state.connection.isEncrypted());
                    // The stage is checked again here with compareAndSet, because fail may have
                    // closed it before this task ran.
                    state.server.execute(() -> {
                        try {
                            Protocol.check(state.stage.compareAndSet(Stage.WAIT_ACK, Stage.AUTHORIZED));
                            // The migration check runs before the profile is set, so if it throws,
                            // the listener keeps its old profile and the connection fails.
                            MigrationGuard.prepare(state.server.getWorldPath(LevelResource.ROOT), state.identity);
                            ((ProfileAccess) state.listener).unitedAuth$setProfile(state.identity);
                            LOG.info("United identity accepted before player creation: game_uuid={} nickname={}", state.identity.getId(), state.identity.getName());
                            state.timeout.cancel(false);
                            // The barrier is released on the channel's event loop, the same thread
                            // prove installed it on.
                            state.connection.channel().eventLoop().execute(() -> {
                                if (state.barrier != null) state.barrier.release();
                            });
                            state.listener.finishCurrentTask(TYPE);
                            // The first heartbeat comes 10 seconds after authorization, inside the
                            // 30-second deadline set by consume.
                            state.heartbeat = TIMER.scheduleAtFixedRate(state::renew, 10, 10, TimeUnit.SECONDS);
                            SkinPackets.send(state);
                        } catch (Exception e) {
                            state.fail("United: требуется проверка переноса игрового профиля или соединение недействительно. Обратитесь к администратору.");
                        }
                    });
                }
                // Unknown ops throw into the outer catch and fail the connection.
                default -> throw new IllegalArgumentException("Unexpected state");
            }
        } catch (Exception e) {
            state.fail("United: некорректное или повторное подтверждение соединения.");
        }
    }

    /**
     * Moves CHALLENGE to VERIFYING on the calling thread, so a second proof throws in accept. It
     * then consumes the challenge at the backend on the IO pool. The backend must echo both public
     * keys; its identity supplies the profile and its lease starts the 30-second deadline.
     */
    private static void prove(State state, JsonObject incoming) {
        String clientKey = Protocol.text(incoming, "client_public_key", 64);
        Protocol.check(state.stage.compareAndSet(Stage.CHALLENGE, Stage.VERIFYING));
        work(() -> {
            try {
                JsonObject request = new JsonObject();
                request.addProperty("connection_id", state.id);
                request.addProperty("challenge_id", state.challenge);
                request.addProperty("nonce", state.nonce);
                request.addProperty("client_public_key", clientKey);
                JsonObject result = state.backend.call("consume", request);
                Protocol.check(clientKey.equals(Protocol.text(result, "client_public_key", 64))
                        && state.keys.publicKey().equals(Protocol.text(result, "server_public_key", 64)));
                JsonObject identity = result.getAsJsonObject("identity");
                String name = Protocol.text(identity, "nickname", 16);
                // A nickname must be 3 to 16 ASCII letters, digits or underscores.
                Protocol.check(name.matches("[A-Za-z0-9_]{3,16}"));
                state.identity = new GameProfile(UUID.fromString(Protocol.text(identity, "game_uuid", 36)), name);
                state.lease = Protocol.text(result, "lease", 43);
                state.leaseDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
                // The ciphers are derived on the IO thread, before handing off to the event loop.
                ChannelKeys.Ciphers ciphers = state.keys.derive(clientKey, state.nonce, state.backend.serverId, state.id, true);
                state.connection.channel().eventLoop().execute(() -> {
                    // If the stage moved, for example because the timeout fired, the lease just
                    // obtained is released instead of going on.
                    if (!state.stage.compareAndSet(Stage.VERIFYING, Stage.WAIT_ACK)) {
                        state.release();
                        return;
                    }
                    state.barrier = UpgradeBarrier.install(state.connection.channel());
                    // When the connection is not yet encrypted, ready tells the client to upgrade
                    // and the derived ciphers are installed.
                    boolean upgrade = !state.connection.isEncrypted();
                    JsonObject ready = Protocol.object("ready");
                    ready.addProperty("connection_id", state.id);
                    ready.addProperty("challenge_id", state.challenge);
                    ready.addProperty("upgrade_encryption", upgrade);
                    // thenRun installs the keys only after ready has been written, so ready itself
                    // goes out under the old state and later packets use the new ciphers.
                    state.connection.send(new ClientboundCustomPayloadPacket(Protocol.Payload.of(ready)), PacketSendListener.thenRun(() -> {
                        try {
                            if (upgrade) state.connection.setEncryptionKey(ciphers.decrypt(), ciphers.encrypt());
                        } catch (Exception e) {
                            state.fail("United: не удалось защитить соединение.");
                        }
                    }));
                });
            } catch (Backend.Rejected e) {
                state.fail(switch (e.code) {
                    case "already_connected" -> "United: аккаунт уже подключён к серверу.";
                    case "nickname_changed" -> "United: никнейм изменился. Подключитесь заново.";
                    default -> "United: подключение не подтверждено. Войдите в лаунчер и повторите попытку.";
                });
            } catch (Exception e) { state.fail("United: сервер авторизации недоступен или ответ недействителен."); }
        });
    }

    /**
     * The last gate before world entry; integrated servers always pass. It requires AUTHORIZED, an
     * unexpired lease and an owner id equal to the verified game UUID, and otherwise disconnects
     * and returns false.
     */
    public static boolean allowWorld(ServerConfigurationPacketListenerImpl listener) {
        MinecraftServer server = ((CommonAccess) listener).unitedAuth$server();
        if (!server.isDedicatedServer()) return true;
        State state = STATES.get(listener.getConnection());
        if (state != null && state.stage.get() == Stage.AUTHORIZED && state.identity != null
                && System.nanoTime() < state.leaseDeadline && state.identity.getId().equals(listener.getOwner().getId())) return true;
        listener.disconnect(Component.literal("United: обязательная авторизация не завершена. Вход в мир запрещён."));
        return false;
    }

    /**
     * Marks any tracked state CLOSED and releases it; a connection without state is ignored.
     */
    public static void closed(Connection connection) {
        State state = STATES.remove(connection);
        if (state != null) { state.stage.set(Stage.CLOSED); state.release(); }
    }
}
