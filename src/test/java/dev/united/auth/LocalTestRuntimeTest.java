/*
 * Checks LocalTestRuntime.checkDestination under the properties united.auth.localTest and
 * united.auth.localPort. Both are cleared after each test, so the next one starts with the check
 * off.
 */
package dev.united.auth;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LocalTestRuntimeTest {
    @AfterEach
    void clear() {
        System.clearProperty("united.auth.localTest");
        System.clearProperty("united.auth.localPort");
    }

    private static InetSocketAddress loopback(int port) {
        return new InetSocketAddress("127.0.0.1", port);
    }

    private static void refused(InetSocketAddress target) {
        assertThrows(IllegalStateException.class, () -> LocalTestRuntime.checkDestination(target));
    }

    @Test
    void onlyTheGrantedLoopbackPortOnceEnabled() {
        // Off: any destination passes.
        LocalTestRuntime.checkDestination(new InetSocketAddress("10.1.2.3", 25565));
        System.setProperty("united.auth.localTest", "1");
        LocalTestRuntime.checkDestination(loopback(25579));
        for (InetSocketAddress bad : Arrays.asList(loopback(25580), new InetSocketAddress("127.0.0.2", 25579),
                InetSocketAddress.createUnresolved("127.0.0.1", 25579), null)) {
            refused(bad);
        }
        // Setting localPort moves the allowed port: 25580 now passes and 25579 no longer does.
        System.setProperty("united.auth.localPort", "25580");
        LocalTestRuntime.checkDestination(loopback(25580));
        refused(loopback(25579));
        // A granted value of 25581 is still refused, so not every port value is taken.
        System.setProperty("united.auth.localPort", "25581");
        refused(loopback(25581));
    }
}
