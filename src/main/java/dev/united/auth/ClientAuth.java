/*
 * Runs the client side of the server-authentication handshake for each network connection. A
 * `challenge` message creates per-connection `State` in `STATES` and derives channel ciphers. It
 * then asks the local launcher over IPC to prove the connection, and replies `proved` with an
 * `UpgradeBarrier` installed. A later `ready` message may switch on encryption, assigns the
 * verified game profile on the game thread, then replies `ack` and releases the barrier. Stage
 * moves request → proved → ready by compare-and-set, so the messages must come in that order. Any
 * failure removes the state, aborts the barrier and disconnects.
 */
package dev.united.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dev.united.auth.ipc.UnixGameAuth;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.handling.IPayloadContext;

final class ClientAuth {
    /**
     * Keyed by connection, so only one handshake can be in flight per connection. Entries are
     * removed on ack, on failure, or by the 30-second timer.
     */
    static final ConcurrentMap<Connection, State> STATES = new ConcurrentHashMap<>();
    /**
     * IPC calls block on I/O, so they run on these two daemon threads rather than on the network
     * event loop.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "United Auth IPC");
        t.setDaemon(true);
        return t;
    });
    /**
     * Drives both the state expiry and the IPC timeouts. It is a daemon thread so it never keeps
     * the JVM alive.
     */
    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "United Auth IPC timeout");
        t.setDaemon(true);
        return t;
    });

    static final class State {
        final String connection;
        final String challenge;
        final ChannelKeys keys;
        final ChannelKeys.Ciphers ciphers;
        /**
         * Shared between the IPC thread and the message handler; compare-and-set transitions
         * enforce the message order.
         */
        final AtomicReference<String> stage;
        /**
         * These fields are written on the IO thread or event loop and read from others, hence
         * `volatile`.
         */
        volatile UpgradeBarrier barrier;
        volatile GameProfile identity;
        volatile String serverId;

        State(String connection, String challenge, ChannelKeys keys,
              ChannelKeys.Ciphers ciphers, AtomicReference<String> stage) {
            this.connection = connection;
            this.challenge = challenge;
            this.keys = keys;
            this.ciphers = ciphers;
            this.stage = stage;
        }
    }

    /**
     * Dispatches one handshake message. Any exception, including a failed check, unknown op or
     * malformed JSON, lands in the catch, which clears this connection's state and disconnects.
     */
    static void accept(Protocol.Payload payload, IPayloadContext context) {
        try {
            JsonObject j = JsonParser.parseString(payload.json()).getAsJsonObject();
            Protocol.check(j.get("protocol").getAsInt() == 1);
            switch (Protocol.text(j, "op", 20)) {
                case "challenge" -> challenge(j, context);
                case "ready" -> {
                    State state = STATES.get(context.connection());
                    // Moving proved → ready succeeds only once, after the IPC proof has finished,
                    // so a duplicate or early `ready` fails.
                    Protocol.check(state != null && state.stage.compareAndSet("proved", "ready"));
                    Protocol.check(state.connection.equals(Protocol.text(j, "connection_id", 43))
                            && state.challenge.equals(Protocol.text(j, "challenge_id", 43)));
                    boolean upgrade = j.get("upgrade_encryption").getAsBoolean();
                    // The server must request an upgrade exactly when the connection is not yet
                    // encrypted. This means ciphers are only installed on an unencrypted
                    // connection and never twice.
                    Protocol.check(upgrade == !context.connection().isEncrypted());
                    if (upgrade) {
                        context.connection().setEncryptionKey(state.ciphers.decrypt(),
                                state.ciphers.encrypt());
                    }
                    Protocol.check(state.identity != null
                            && context.listener() instanceof ProfileAccess);
                    // Profile assignment and skin verification run as game-thread work. The reply
                    // and barrier handling then hop back to the channel's event loop.
                    context.enqueueWork(() -> {
                        ((ProfileAccess) context.listener()).unitedAuth$setProfile(state.identity);
                        ClientSkins.verified(context.connection(), state.serverId);
                    }).whenComplete((ignored, error) -> context.connection().channel().eventLoop().execute(() -> {
                        // If the game-thread work failed, the barrier is aborted and the client
                        // disconnects without sending `ack`.
                        if (error != null) {
                            if (state.barrier != null) state.barrier.abort();
                            context.disconnect(Component.literal(
                                    "United: не удалось назначить игровой профиль до входа в мир."));
                            return;
                        }
                        JsonObject ack = Protocol.object("ack");
                        ack.addProperty("connection_id", state.connection);
                        ack.addProperty("challenge_id", state.challenge);
                        context.reply(Protocol.Payload.of(ack));
                        if (state.barrier != null) state.barrier.release();
                        // State is removed only after the ack is sent and the barrier released,
                        // ending the handshake for this connection.
                        STATES.remove(context.connection());
                    }));
                }
                default -> throw new IllegalArgumentException("Unknown message");
            }
        } catch (Exception e) {
            State state = STATES.remove(context.connection());
            if (state != null && state.barrier != null) state.barrier.abort();
            context.disconnect(Component.literal(
                    "United: недействительное подтверждение сервера."));
        }
    }

    /**
     * Registers the handshake state synchronously, then does the launcher proof asynchronously on
     * `IO` so the caller returns immediately.
     */
    static void challenge(JsonObject j, IPayloadContext context) throws Exception {
        String server = Protocol.text(j, "server_id", 64);
        String connection = Protocol.text(j, "connection_id", 43);
        String challenge = Protocol.text(j, "challenge_id", 43);
        String nonce = Protocol.text(j, "nonce", 43);
        String serverKey = Protocol.text(j, "server_public_key", 64);
        ChannelKeys keys = new ChannelKeys();
        // Ciphers are derived up front from the server's key and nonce with the client role,
        // though they are only installed on `ready`.
        State state = new State(connection, challenge, keys,
                keys.derive(serverKey, nonce, server, connection, false),
                new AtomicReference<>("request"));
        state.serverId = server;
        // A second challenge on a connection that already has state fails this check, and
        // `accept`'s catch then tears the connection down.
        Protocol.check(STATES.putIfAbsent(context.connection(), state) == null);
        // The two-argument remove deletes only this exact state. A newer state for the same
        // connection would survive the timer.
        TIMER.schedule(() -> STATES.remove(context.connection(), state), 30, TimeUnit.SECONDS);
        IO.execute(() -> {
            try {
                JsonObject request = new JsonObject();
                request.addProperty("operation", "prove");
                request.addProperty("server_id", server);
                request.addProperty("connection_id", connection);
                request.addProperty("challenge_id", challenge);
                request.addProperty("nonce", nonce);
                request.addProperty("server_public_key", serverKey);
                request.addProperty("client_public_key", keys.publicKey());
                InetSocketAddress remote = (InetSocketAddress) context.connection().getRemoteAddress();
                request.addProperty("remote_host", remote.getAddress().getHostAddress());
                request.addProperty("remote_port", remote.getPort());
                JsonObject result = ipc(request);
                // The launcher's reply must echo the same server key, client key, connection and
                // challenge ids, which ties the proof to this handshake.
                Protocol.check("proved".equals(Protocol.text(result, "status", 20))
                        && serverKey.equals(Protocol.text(result, "server_public_key", 64))
                        && keys.publicKey().equals(Protocol.text(result, "client_public_key", 64))
                        && connection.equals(Protocol.text(result, "connection_id", 43))
                        && challenge.equals(Protocol.text(result, "challenge_id", 43)));
                JsonObject identity = result.getAsJsonObject("identity");
                String nickname = Protocol.text(identity, "nickname", 16);
                // Nicknames must be 3 to 16 characters of letters, digits or underscore. For
                // example, `ab` or `a-b` fails.
                Protocol.check(nickname.matches("[A-Za-z0-9_]{3,16}"));
                state.identity = new GameProfile(
                        UUID.fromString(Protocol.text(identity, "game_uuid", 36)), nickname);
                // This fails if the state moved on in the meantime, so a proof is never sent
                // twice.
                Protocol.check(state.stage.compareAndSet("request", "proved"));
                JsonObject proof = Protocol.object("proved");
                proof.addProperty("connection_id", connection);
                proof.addProperty("challenge_id", challenge);
                proof.addProperty("client_public_key", keys.publicKey());
                // The barrier is installed on the channel's event loop before the `proved` reply
                // goes out, so it is in place before the server can answer.
                context.connection().channel().eventLoop().execute(() -> {
                    state.barrier = UpgradeBarrier.install(context.connection().channel());
                    context.reply(Protocol.Payload.of(proof));
                });
            } catch (Exception e) {
                STATES.remove(context.connection());
                if (state.barrier != null) state.barrier.abort();
                context.disconnect(Component.literal(
                        "United: лаунчер недоступен, сессия завершена или подключение не подтверждено. Запустите игру через United Launcher."));
            }
        });
    }

    /**
     * Sends one JSON request to the launcher and returns its JSON reply. On macOS it delegates to
     * `UnixGameAuth`; elsewhere it uses a named pipe whose name comes from
     * `UNITED_GAME_AUTH_PIPE`.
     */
    static JsonObject ipc(JsonObject request) throws Exception {
        if (UnixGameAuth.onMac()) {
            byte[] body = Protocol.JSON.toJson(request).getBytes(StandardCharsets.UTF_8);
            byte[] response = UnixGameAuth.exchange(body, TIMER, 12);
            return JsonParser.parseString(new String(response, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
        String pipe = System.getenv("UNITED_GAME_AUTH_PIPE");
        // The pipe name must be exactly `united-game-auth-` followed by 64 lowercase hex
        // characters; otherwise no IPC is attempted.
        if (pipe == null || !pipe.matches("united-game-auth-[a-f0-9]{64}")) {
            throw new IllegalStateException("Launcher IPC unavailable");
        }
        try (var file = new java.io.RandomAccessFile("\\\\.\\pipe\\" + pipe, "rw")) {
            // After 12 seconds the pipe is closed from the timer thread, which makes a blocked
            // read or write fail with an exception.
            var timeout = TIMER.schedule(() -> {
                try { file.close(); } catch (Exception ignored) {}
            }, 12, TimeUnit.SECONDS);
            try {
                byte[] body = Protocol.JSON.toJson(request).getBytes(StandardCharsets.UTF_8);
                if (body.length > 8192) throw new IllegalArgumentException("IPC request too large");
                // Framing: a 4-byte big-endian length, as written by `writeInt`, then the UTF-8
                // JSON. Requests over 8192 bytes are refused.
                file.writeInt(body.length);
                file.write(body);
                int length = file.readInt();
                // A reply length outside 1–16384 is rejected before allocating the buffer.
                if (length < 1 || length > 16384) throw new IllegalStateException("Invalid IPC frame");
                byte[] response = new byte[length];
                file.readFully(response);
                // A single byte 1 is written after the full reply has been read, before parsing.
                file.writeByte(1);
                return JsonParser.parseString(new String(response, StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } finally {
                // The timeout is cancelled on every path so a finished exchange is not closed
                // again later.
                timeout.cancel(false);
            }
        }
    }
}
