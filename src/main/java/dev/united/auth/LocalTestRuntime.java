package dev.united.auth;

import java.net.InetSocketAddress;

public final class LocalTestRuntime {
    private LocalTestRuntime() {}

    public static boolean enabled() {
        return "1".equals(System.getProperty("united.auth.localTest"));
    }

    /**
     * The property is read first, but it only matters when local test mode is on.
     */
    public static void checkDestination(InetSocketAddress target) {
        String port = System.getProperty("united.auth.localPort", "25579");
        if (!enabled()) return;
        if (!(port.equals("25579") || port.equals("25580")) || target == null || target.isUnresolved()
                || target.getAddress() == null || !"127.0.0.1".equals(target.getAddress().getHostAddress())
                || target.getPort() != Integer.parseInt(port)) {
            throw new IllegalStateException("United Local Test: разрешён только назначенный bootstrap loopback-сервер; внешние подключения запрещены.");
        }
    }
}
