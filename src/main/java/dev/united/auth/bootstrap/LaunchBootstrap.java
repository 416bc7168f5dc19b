/*
 * Obtains a launch identity from the launcher over private IPC, checks the game's command-line
 * arguments against it, puts the granted value into the access-token slot, then hands control to
 * BootstrapLauncher's main by reflection. main calls session, which uses UnixGameAuth on macOS and
 * a named pipe elsewhere, with a one-thread timer closing the channel after ten seconds. identity
 * turns the JSON reply into a LaunchIdentity that is either a full identity with localPort 0 or a
 * loopback local grant. arguments validates the array and returns the copy that main passes on.
 */
package dev.united.auth.bootstrap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.united.auth.bootstrap.ipc.UnixGameAuth;

import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class LaunchBootstrap {

    /** @param args исходные аргументы запуска */
    public static void main(String[] args) throws Throwable {
        // Clearing both properties first means a value given on the JVM command line never
        // survives; they are set again only after a local grant has been checked.
        System.clearProperty("united.auth.localTest");
        System.clearProperty("united.auth.localPort");

        LaunchIdentity identity;
        try {
            identity = session();
        } catch (Exception exception) {
            // Any failure in the exchange or the parsing, including timeouts and malformed JSON,
            // becomes this one generic error, and the cause is not attached.
            throw new IllegalStateException(
                    "United: защищённый канал запуска недоступен или сессия United завершена.");
        }
        var actual = arguments(args, identity);
        // localPort is nonzero only for the two loopback grants built at the end of identity.
        if (identity.localPort() != 0) {
            System.setProperty("united.auth.localTest", "1");
            System.setProperty("united.auth.localPort",
                    Integer.toString(identity.localPort()));
            System.out.println("United Local Test: loopback only; technical launch "
                    + "value is not an official Minecraft credential.");
        } else {
            System.out.println("United Accounts: canonical launch identity received "
                    + "through private IPC.");
        }

        try {
            Class.forName("cpw.mods.bootstraplauncher.BootstrapLauncher")
                    .getMethod("main", String[].class)
                    .invoke(null, new Object[]{actual});
        } catch (InvocationTargetException exception) {
            // Unwrapping rethrows whatever the launched main threw, so callers see that exception
            // rather than the reflection wrapper.
            throw exception.getCause();
        }
    }

    /**
     * localPort 0 marks a full identity; for a local grant, nickname and uuid are empty and
     * minecraftArgument holds the marker string.
     */
    record LaunchIdentity(
            String address,
            int localPort,
            String minecraftArgument,
            String nickname,
            String uuid
    ) {}

    /**
     * Сравнивает полный массив запуска с точным обычным или локальным разрешением.
     * @param args исходные аргументы запуска
     * @param identity подтверждённый для этой сессии тип запуска
     * @return скопированный массив с подставленным значением токена доступа
     */
    static String[] arguments(String[] args, LaunchIdentity identity) {
        // Only the clone is changed, and only at the token value's index; every check reads the
        // untouched args.
        var actual = args.clone();
        int targets = 0;
        int tokens = 0;
        int names = 0;
        int uuids = 0;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--quickPlayMultiplayer" -> {
                    // ++i consumes the flag's value, so that value is not examined as a flag on
                    // the next pass.
                    requireValue(args, ++i, identity.address());
                    targets++;
                }
                case "--accessToken" -> {
                    // The token argument must be exactly the unexpanded placeholder; only then is
                    // it replaced in the copy.
                    requireValue(args, ++i, "${auth_access_token}");
                    actual[i] = identity.minecraftArgument();
                    tokens++;
                }
                case "--username" -> {
                    // For a local grant the value after --username or --uuid is not consumed, so
                    // the loop visits it as an argument in its own right.
                    if (identity.localPort() == 0) {
                        requireValue(args, ++i, identity.nickname());
                        names++;
                    }
                }
                case "--uuid" -> {
                    if (identity.localPort() == 0) {
                        requireValue(args, ++i, identity.uuid());
                        uuids++;
                    }
                }
                // Any one of these flags anywhere in the array aborts the launch.
                case "--server", "--port", "--quickPlayRealms",
                        "--quickPlaySingleplayer" ->
                        throw new IllegalStateException(
                                "United: дополнительное назначение запуска запрещено.");
                default -> {}
            }
        }
        // && binds tighter than ||, so names and uuids are counted only for a full identity; a
        // local grant with one target and one token passes with no --username.
        if (targets != 1 || tokens != 1 || identity.localPort() == 0
                && (names != 1 || uuids != 1)) {
            throw new IllegalStateException("United: неверные параметры запуска.");
        }
        return actual;
    }

    private static void requireValue(String[] args, int index, String expected) {
        // A flag that is the last element has no value, so index equals args.length and this check
        // fails before any array access.
        if (index >= args.length || !expected.equals(args[index])) {
            throw new IllegalStateException("United: параметры запуска не совпадают с разрешением.");
        }
    }

    private static LaunchIdentity session() throws Exception {
        // The daemon thread keeps a pending timeout task from holding the JVM open.
        var timeout = Executors.newSingleThreadScheduledExecutor(task -> {
            var thread = new Thread(task, "United bootstrap timeout");
            thread.setDaemon(true);
            return thread;
        });
        try {
            var request = "{\"operation\":\"launch_identity\"}"
                    .getBytes(StandardCharsets.UTF_8);
            if (UnixGameAuth.onMac()) {
                return identity(UnixGameAuth.exchange(request, timeout, 10));
            }
            var pipe = System.getenv("UNITED_GAME_AUTH_PIPE");
            // A pipe path is built only from a name of this exact prefix followed by 64 lowercase
            // hex digits.
            if (pipe == null || !pipe.matches("united-game-auth-[a-f0-9]{64}")) {
                throw new IllegalStateException("No private IPC");
            }
            try (var channel = new RandomAccessFile("\\\\.\\pipe\\" + pipe, "rw")) {
                // If the launcher stalls, closing the channel after ten seconds makes the blocked
                // read or write throw, which main reports as its generic error.
                var guard = timeout.schedule(() -> {
                    try {
                        channel.close();
                    } catch (Exception ignored) {}
                }, 10, TimeUnit.SECONDS);
                try {
                    // Each frame is a 4-byte big-endian length followed by the payload; the reply
                    // length is held to 1 to 16384 before the buffer is allocated.
                    channel.writeInt(request.length);
                    channel.write(request);
                    var length = channel.readInt();
                    if (length < 1 || length > 16_384) {
                        throw new IllegalStateException("Invalid IPC frame");
                    }
                    var response = new byte[length];
                    channel.readFully(response);
                    // A single byte written after the whole reply has been read acknowledges
                    // receipt.
                    channel.writeByte(1);
                    return identity(response);
                } finally {
                    guard.cancel(false);
                }
            }
        } finally {
            // shutdownNow stops the timer thread on every path, including success and early
            // exceptions.
            timeout.shutdownNow();
        }
    }

    private static LaunchIdentity identity(byte[] response) {
        var object = JsonParser.parseString(
                new String(response, StandardCharsets.UTF_8)).getAsJsonObject();
        // A missing field makes get return null and the call then throws, which main turns into
        // its generic error.
        var status = object.get("status").getAsString();
        if ("united_identity".equals(status)) {
            var nickname = object.get("nickname").getAsString();
            var uuid = object.get("game_uuid").getAsString();
            var address = object.get("server_address").getAsString();
            // The round trip through UUID accepts only the lowercase dashed form; uppercase hex
            // fails equals, and the accepted 36 characters shrink to 32 once the dashes are
            // removed.
            if (!nickname.matches("[A-Za-z0-9_]{3,16}")
                    || !UUID.fromString(uuid).toString().equals(uuid)
                    || address.isBlank() || address.length() > 300) {
                throw new IllegalStateException("Invalid United identity");
            }
            return new LaunchIdentity(address, 0, "", nickname, uuid.replace("-", ""));
        }
        // Any other status ends the session with an exception.
        var port = switch (status) {
            case "united_local_test" -> 25579;
            case "united_skin_fixture" -> 25580;
            default -> throw new IllegalStateException("Session rejected");
        };
        var address = "127.0.0.1:" + port;
        var marker = port == 25579
                ? "UNITED_LOCAL_TEST_NOT_A_MINECRAFT_CREDENTIAL"
                : "UNITED_SKIN_FIXTURE_NOT_A_MINECRAFT_CREDENTIAL";
        if (!address.equals(object.get("server_address").getAsString())
                || !marker.equals(object.get("technical_value").getAsString())) {
            throw new IllegalStateException("Invalid local grant");
        }
        return new LaunchIdentity(address, port, marker, "", "");
    }
}
