/*
 * A stand-in for the United backend (a sign-in service) and the United launcher's IPC, which are
 * not available here. It plays both on this machine only (HTTPS on 127.0.0.1, Unix sockets under
 * /tmp) and keeps real state: challenges, proofs and leases.
 *
 * UnitedServices --config DIR [--address HOST:PORT] [--mode identity|local-test|skin-fixture]
 *     --account NICKNAME:UUID[:SKIN.png[:default|slim]] [--account ...]
 * --address, the server granted, is needed in identity mode (the default). Prints "backend URL",
 * "account NICKNAME socket PATH" per account, "ready", then a line per request, until killed.
 */
package dev.united.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class UnitedServices {
    static final String SERVER_ID = "united-local";
    static final long LEASE = 30_000_000_000L;
    static final SecureRandom RANDOM = new SecureRandom();
    static final Gson GSON = new Gson();

    record Account(String nickname, String uuid, byte[] png, String model, String sha256) {}
    /** An issued challenge; clientKey and account are set once the launcher proves it. */
    record Challenge(String connection, String nonce, String login, String serverKey,
                     String clientKey, Account account) {}
    record Lease(String connection, Account account, long deadline) {}

    // Keyed by challenge_id or lease, and used only under the class lock.
    static final Map<String, Challenge> challenges = new HashMap<>();
    static final Map<String, Lease> leases = new HashMap<>();
    static final List<Account> accounts = new ArrayList<>();
    static String mode = "identity", address, serverKey;

    public static void main(String[] args) throws Exception {
        Path config = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--config" -> config = Path.of(args[i + 1]);
                case "--address" -> address = args[i + 1];
                case "--mode" -> mode = args[i + 1];
                case "--account" -> accounts.add(account(args[i + 1]));
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (args.length % 2 != 0 || config == null || accounts.isEmpty()
                || !List.of("identity", "local-test", "skin-fixture").contains(mode)
                || mode.equals("identity") && address == null) {
            throw new IllegalArgumentException("Usage: see the top of UnitedServices.java");
        }

        // A new self-signed certificate on every start; the mod trusts its PEM as backend_ca.
        Files.createDirectories(config);
        Path store = config.resolve("united-local-backend.p12");
        Path pem = config.resolve("united-local-backend.pem");
        Files.deleteIfExists(store);
        String password = random();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "365", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", password);
        run(keytool, "-exportcert", "-rfc", "-alias", "backend", "-keystore", store.toString(),
                "-storepass", password, "-file", pem.toString());
        // The default SSL context takes its key from these properties when first made.
        System.setProperty("javax.net.ssl.keyStore", store.toString());
        System.setProperty("javax.net.ssl.keyStorePassword", password);
        serverKey = random();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/v1/game/server/", UnitedServices::backend);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        String origin = "https://127.0.0.1:" + https.getAddress().getPort();
        JsonObject settings = json("format", 1, "server_id", SERVER_ID, "server_key", serverKey,
                "backend_url", origin, "backend_ca", pem.getFileName().toString());
        Files.writeString(config.resolve("united-auth-server.json"),
                new GsonBuilder().setPrettyPrinting().create().toJson(settings));
        log("backend " + origin);

        for (Account account : accounts) {
            byte[] name = new byte[8];
            RANDOM.nextBytes(name);
            Path folder = Path.of("/tmp/ul-auth-" + HexFormat.of().formatHex(name));
            Files.createDirectory(folder, PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rwx------")));
            Path socket = folder.resolve("s");
            ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
                    .bind(UnixDomainSocketAddress.of(socket));
            // Deleted on exit in reverse order: the socket, then its folder.
            folder.toFile().deleteOnExit();
            socket.toFile().deleteOnExit();
            new Thread(() -> {
                try {
                    while (true) {
                        SocketChannel client = server.accept();
                        new Thread(() -> serve(account, client)).start();
                    }
                } catch (IOException e) {
                    log("launcher " + account.nickname() + " socket closed");
                }
            }).start();
            log("account " + account.nickname() + " socket " + socket);
        }
        log("ready");
    }

    static Account account(String value) throws Exception {
        String[] parts = value.split(":");
        String model = parts.length > 3 ? parts[3] : "default";
        if (parts.length < 2 || parts.length > 4 || !List.of("default", "slim").contains(model)) {
            throw new IllegalArgumentException("Invalid account " + value);
        }
        byte[] png = parts.length > 2 ? Files.readAllBytes(Path.of(parts[2])) : null;
        String sha = png == null ? null
                : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
        // UUID.toString gives the canonical lowercase form with hyphens.
        return new Account(parts[0], UUID.fromString(parts[1]).toString(), png, model, sha);
    }

    static void run(String... command) throws Exception {
        if (new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + command[1]);
        }
    }

    static void backend(HttpExchange exchange) throws IOException {
        String operation = exchange.getRequestURI().getPath().substring(16);
        JsonObject answer;
        try {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody()
                    .readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            answer = ("UnitedServer " + serverKey).equals(authorization)
                    && SERVER_ID.equals(text(request, "server_id"))
                    ? backend(operation, request) : json("error", "unauthorized");
        } catch (RuntimeException e) {
            // A body that is not a JSON object, or a missing field.
            answer = json("error", "bad_request");
        }
        String code = answer.has("error") ? text(answer, "error") : null;
        log("backend " + operation + " " + (code == null ? "ok" : code));
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code == null ? 200 : code.equals("unauthorized") ? 401 : 400,
                bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static synchronized JsonObject backend(String operation, JsonObject request) {
        long now = System.nanoTime();
        if (operation.equals("challenge")) {
            String id = random();
            challenges.put(id, new Challenge(text(request, "connection_id"), text(request, "nonce"),
                    text(request, "login_name"), text(request, "server_public_key"), null, null));
            return mode.equals("identity") ? json("challenge_id", id)
                    : json("challenge_id", id, "private_test", true);
        }
        if (operation.equals("consume")) {
            String id = text(request, "challenge_id");
            Challenge c = challenges.get(id);
            // Only a challenge the launcher proved, with this connection, nonce and client key.
            if (c == null || c.account() == null
                    || !c.connection().equals(text(request, "connection_id"))
                    || !c.nonce().equals(text(request, "nonce"))
                    || !c.clientKey().equals(text(request, "client_public_key"))) {
                return json("error", "invalid_challenge");
            }
            // Removed first, so a challenge is consumed at most once.
            challenges.remove(id);
            if (leases.values().stream().anyMatch(
                    l -> l.account() == c.account() && l.deadline() - now > 0)) {
                return json("error", "already_connected");
            }
            String lease = random();
            leases.put(lease, new Lease(c.connection(), c.account(), now + LEASE));
            return json("client_public_key", c.clientKey(), "server_public_key", c.serverKey(),
                    "identity", identity(c.account()), "lease", lease);
        }
        if (operation.equals("heartbeat") || operation.equals("release")) {
            String token = text(request, "lease");
            Lease lease = leases.get(token);
            if (lease == null || !lease.connection().equals(text(request, "connection_id"))) {
                return json("error", "unknown_lease");
            }
            if (operation.equals("release") || lease.deadline() - now < 0) {
                leases.remove(token);
                return operation.equals("release") ? json() : json("error", "lease_expired");
            }
            leases.put(token, new Lease(lease.connection(), lease.account(), now + LEASE));
            return json();
        }
        if (!operation.equals("skins")) return json("error", "unknown_operation");
        JsonArray skins = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("game_uuids")) {
            String id = element.getAsString();
            Account account = accounts.stream().filter(a -> a.uuid().equals(id) && a.png() != null)
                    .findFirst().orElse(null);
            skins.add(account == null ? json("game_uuid", id, "unavailable", true)
                    : json("game_uuid", id, "revision", 1, "model", account.model(),
                            "sha256", account.sha256(),
                            "png_base64", Base64.getEncoder().encodeToString(account.png())));
        }
        return json("skins", skins);
    }

    /** One framed request and answer on an account's socket, then the client's 1-byte ack. */
    static void serve(Account account, SocketChannel client) {
        try (client) {
            DataInputStream in = new DataInputStream(Channels.newInputStream(client));
            DataOutputStream out = new DataOutputStream(Channels.newOutputStream(client));
            byte[] request = new byte[in.readInt()];
            in.readFully(request);
            String operation = "unknown";
            JsonObject answer;
            try {
                JsonObject json = JsonParser.parseString(
                        new String(request, StandardCharsets.UTF_8)).getAsJsonObject();
                operation = text(json, "operation");
                answer = launcher(account, operation, json);
            } catch (RuntimeException e) {
                answer = json("status", "rejected");
            }
            log("launcher " + account.nickname() + " " + operation + " " + text(answer, "status"));
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
            in.readByte();
        } catch (Exception e) {
            log("launcher " + account.nickname() + " connection failed: " + e);
        }
    }

    static synchronized JsonObject launcher(Account account, String operation, JsonObject request) {
        if (operation.equals("launch_identity")) {
            return mode.equals("local-test") ? json("status", "united_local_test",
                    "server_address", "127.0.0.1:25579",
                    "technical_value", "UNITED_LOCAL_TEST_NOT_A_MINECRAFT_CREDENTIAL")
                : mode.equals("skin-fixture") ? json("status", "united_skin_fixture",
                    "server_address", "127.0.0.1:25580",
                    "technical_value", "UNITED_SKIN_FIXTURE_NOT_A_MINECRAFT_CREDENTIAL")
                : json("status", "united_identity", "nickname", account.nickname(),
                    "game_uuid", account.uuid(), "server_address", address);
        }
        if (!operation.equals("prove")) return json("status", "unknown_operation");
        String id = text(request, "challenge_id");
        String clientKey = text(request, "client_public_key");
        Challenge c = challenges.get(id);
        // Only a challenge this backend issued to this server and that no one has proved yet.
        if (c == null || c.account() != null || !SERVER_ID.equals(text(request, "server_id"))
                || !c.connection().equals(text(request, "connection_id"))
                || !c.nonce().equals(text(request, "nonce"))
                || !c.serverKey().equals(text(request, "server_public_key"))) {
            return json("status", "rejected");
        }
        challenges.put(id, new Challenge(c.connection(), c.nonce(), c.login(), c.serverKey(),
                clientKey, account));
        return json("status", "proved", "server_public_key", c.serverKey(),
                "client_public_key", clientKey, "connection_id", c.connection(),
                "challenge_id", id, "identity", identity(account));
    }

    static JsonObject identity(Account account) {
        return json("nickname", account.nickname(), "game_uuid", account.uuid());
    }

    /** An object given as name, value, name, value... */
    static JsonObject json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    /** A missing field fails, because Gson returns null. */
    static String text(JsonObject o, String name) {
        return o.get(name).getAsString();
    }

    /** 32 random bytes as 43 unpadded base64url characters. */
    static String random() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** System.out flushes on every println. */
    static void log(String line) {
        System.out.println(line);
    }
}
