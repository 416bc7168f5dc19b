/*
 * Checks LaunchBootstrap.arguments, which takes launch arguments and a granted LaunchIdentity and
 * returns a copy with only the --accessToken value replaced by the grant's token.
 */
package dev.united.auth.bootstrap;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class LaunchBootstrapTest {
    private static final String UUID = "0123456789abcdef0123456789abcdef";
    private static final String[] LAUNCH = {"--username", "Steve", "--uuid", UUID, "--version", "1.21",
            "--accessToken", "${auth_access_token}", "--quickPlayMultiplayer", "play.example:25565"};

    private static String[] with(int index, String value) {
        String[] args = LAUNCH.clone();
        args[index] = value;
        return args;
    }

    private static String[] plus(String... extra) {
        return Stream.concat(Arrays.stream(LAUNCH), Stream.of(extra)).toArray(String[]::new);
    }

    @Test
    void unitedLaunchReplacesOnlyTheTokenAndRefusesAnyOther() {
        // A grant that matches the launch's server, name and uuid, with port 0 and the token
        // "granted".
        var united = new LaunchBootstrap.LaunchIdentity("play.example:25565", 0, "granted", "Steve", UUID);
        assertArrayEquals(with(7, "granted"), LaunchBootstrap.arguments(LAUNCH, united));
        // Refused: another username, another uuid, a token other than the placeholder, another
        // quick-play server, a missing final value, a repeated --quickPlayMultiplayer or
        // --accessToken, and an added --server option.
        for (String[] args : List.of(with(1, "Alex"), with(3, UUID.replace('0', '1')), with(7, "token"),
                with(9, "other.example:25565"), Arrays.copyOf(LAUNCH, 9), plus(LAUNCH[8], LAUNCH[9]),
                plus(LAUNCH[6], LAUNCH[7]), plus("--server", "play.example"))) {
            assertThrows(IllegalStateException.class, () -> LaunchBootstrap.arguments(args, united));
        }
    }

    @Test
    void localGrantIgnoresNameAndUuid() {
        // The grant's empty name and uuid differ from the ones in the launch.
        var local = new LaunchBootstrap.LaunchIdentity(LAUNCH[9], 25579, "LOCAL", "", "");
        assertArrayEquals(with(7, "LOCAL"), LaunchBootstrap.arguments(LAUNCH, local));
    }
}
