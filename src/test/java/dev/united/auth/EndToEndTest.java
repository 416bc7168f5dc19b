/*
 * Runs a full join across separate JVMs: a services process in the temporary folder, the dedicated
 * server, then two clients. Each one is awaited by polling its own log for a pattern. Alice is
 * registered with a slim PNG skin and Bob_2 with none, so the checks cover both a verified skin
 * and the default texture. The second client must list both players with their skin locations, and
 * the server log must show both joins and no rejection. Every started process is force-killed
 * after the test.
 */
package dev.united.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the services stand-in, the dedicated server and two clients as the README does, and
 * checks the verified join and the skins.
 */
class EndToEndTest {
    static final String ALICE = "3f1c2a4e-8b6d-4c1e-9a7f-0d2b5e6c7a81", BOB = "7b9e4d2c-1a3f-4e5b-8c6d-9f0a1b2c3d4e";
    /**
     * Taken as two parents up from the working directory; the children's classpath and the test
     * skin resolve from it.
     */
    static final Path ROOT = Path.of(System.getProperty("user.dir")).getParent().getParent();
    final List<Process> processes = new ArrayList<>();
    @TempDir Path dir;

    @AfterEach void stop() { processes.forEach(Process::destroyForcibly); }

    Path start(String name, Path folder, Map<String, String> env, String... args) throws Exception {
        // Each child runs the same Java binary as the test, with the compiled classes and every
        // jar in target/lib on its classpath. The main class and its own arguments follow.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", ROOT.resolve("target/classes") + File.pathSeparator + ROOT.resolve("target/lib") + "/*"));
        command.addAll(List.of(args));
        Path log = dir.resolve(name + ".log");
        // Output and errors go to one log per process, which await re-reads. The file may not
        // exist yet when polling starts.
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).redirectOutput(log.toFile());
        builder.environment().putAll(env);
        processes.add(builder.start());
        return log;
    }

    static String await(Path log, String pattern) throws Exception {
        Pattern wanted = Pattern.compile(pattern, Pattern.DOTALL);
        // Polls up to 600 times at 100 ms, about one minute in all. DOTALL lets one pattern span
        // several log lines, as the client checks need.
        for (int i = 0; i < 600; i++, Thread.sleep(100)) {
            String text = Files.exists(log) ? Files.readString(log) : "";
            if (wanted.matcher(text).find()) return text;
        }
        throw new AssertionError("No " + pattern + " in " + log + ":\n" + Files.readString(log));
    }

    Path client(String name, String uuid, String socket, String address) throws Exception {
        // The uuid is passed without hyphens, and the access token stays the literal
        // ${auth_access_token}, which LaunchBootstrap swaps for the granted token. The account's
        // socket, read from the services log, arrives in UNITED_GAME_AUTH_SOCKET.
        return start(name, ROOT, Map.of("UNITED_GAME_AUTH_SOCKET", socket), "-Dos.name=Mac OS X",
                "dev.united.auth.bootstrap.LaunchBootstrap", "--launchTarget", "forgeclient", "--username", name,
                "--uuid", uuid.replace("-", ""), "--accessToken", "${auth_access_token}",
                "--gameDir", dir.resolve(name).toString(), "--quickPlayMultiplayer", address);
    }

    @Test
    void verifiedJoinWithSkins() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which the server is then told to use.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        String address = "127.0.0.1:" + port;
        Path server = Files.createDirectories(dir.resolve("server"));
        Files.writeString(server.resolve("server.properties"), "server-ip=127.0.0.1\nserver-port=" + port + "\nlevel-name=world\n");
        // The config path is relative to the temp folder, so it is the server's own config folder.
        // Everything the services process logged up to "ready" is kept so the socket lines can be
        // read from it.
        String services = await(start("services", dir, Map.of(), "dev.united.standin.UnitedServices", "--config", "server/config",
                "--address", address, "--account", "Alice:" + ALICE + ":" + ROOT.resolve("src/test/resources/alice.png") + ":slim",
                "--account", "Bob_2:" + BOB), "ready");
        // Each "account NAME socket PATH" line maps an account name to the socket its client must
        // use.
        Matcher sockets = Pattern.compile("account (\\w+) socket (\\S+)").matcher(services);
        Map<String, String> socket = new java.util.HashMap<>();
        while (sockets.find()) socket.put(sockets.group(1), sockets.group(2));
        Path serverLog = start("server", server, Map.of(), "cpw.mods.bootstraplauncher.BootstrapLauncher", "--launchTarget", "forgeserver");
        await(serverLog, "listening");

        // Alice's skin must resolve as united_auth:skins/<her uuid>/<64 word characters> with the
        // slim model.
        String alice = "united_auth:skins/" + ALICE + "/\\w{64} SLIM \\(resolves\\)";
        await(client("Alice", ALICE, socket.get("Alice"), address), "Joined the world as Alice \\(" + ALICE + "\\).*" + alice);
        // Bob_2 joins second, so his list must show Alice's skin, delivered to the new player. It
        // must also show his own default texture with the wide model, since he has no skin.
        String bob = await(client("Bob_2", BOB, socket.get("Bob_2"), address),
                "Player list:\\s+Alice \\(" + ALICE + "\\) skin " + alice
                        + "\\s+Bob_2 \\(" + BOB + "\\) skin united_auth:textures/entity/united-default.png WIDE \\(resolves\\)");
        assertTrue(bob.contains("Joined the world as Bob_2 (" + BOB + ")"));
        String log = await(serverLog, "Bob_2 joined the game as " + BOB);
        assertTrue(log.contains("Alice joined the game as " + ALICE));
        assertFalse(log.contains("rejected"));
    }
}
