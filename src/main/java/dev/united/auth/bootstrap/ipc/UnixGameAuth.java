/*
 * Sends one length-prefixed request to the launcher over a Unix domain socket and returns the raw
 * reply. The public exchange takes the socket path from UNITED_GAME_AUTH_SOCKET and checks its
 * pattern. The overload then connects, retrying for up to two seconds, writes the frame, reads a
 * bounded reply and sends a one-byte acknowledgement. A task on the caller's timer closes the
 * socket after timeoutSeconds.
 */
package dev.united.auth.bootstrap.ipc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Обмен кадрами с лаунчером через приватный Unix-сокет. */
public final class UnixGameAuth {
    private UnixGameAuth() {}

    public static boolean onMac() {
        // An absent os.name yields the empty string, so the result is false.
        return System.getProperty("os.name", "").equals("Mac OS X");
    }

    public static byte[] exchange(
            byte[] request,
            ScheduledExecutorService timer,
            int timeoutSeconds
    ) throws Exception {
        var endpoint = System.getenv("UNITED_GAME_AUTH_SOCKET");
        // Only /tmp/ul-auth- followed by 16 lowercase hex digits and /s is accepted.
        if (endpoint == null || !endpoint.matches("/tmp/ul-auth-[a-f0-9]{16}/s")) {
            throw new IOException("No private launcher socket");
        }
        return exchange(
                Path.of(endpoint), request, timer, timeoutSeconds);
    }

    static byte[] exchange(
            Path endpoint,
            byte[] request,
            ScheduledExecutorService timer,
            int timeoutSeconds
    ) throws Exception {
        // A request must be 1 to 8192 bytes long before any connection is attempted.
        if (request.length < 1 || request.length > 8192) {
            throw new IOException("Invalid IPC request size");
        }
        // The deadline is fixed once, so all retries share a single two-second budget.
        var connectDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
        while (true) {
            try (var socket = SocketChannel.open(StandardProtocolFamily.UNIX)) {
                // A new timeout is scheduled for each attempt and cancelled in finally, so a retry
                // does not inherit an earlier close task.
                var timeout = timer.schedule(() -> {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }, timeoutSeconds, TimeUnit.SECONDS);
                try {
                    try {
                        socket.connect(UnixDomainSocketAddress.of(endpoint));
                    } catch (IOException unavailable) {
                        // After a 25 ms pause, continue runs finally and closes this socket before
                        // the next attempt opens a new one; once the deadline has passed, the
                        // connect error propagates.
                        if (System.nanoTime() < connectDeadline) {
                            Thread.sleep(25);
                            continue;
                        }
                        throw unavailable;
                    }
                    var output = new DataOutputStream(
                            Channels.newOutputStream(socket));
                    var input = new DataInputStream(Channels.newInputStream(socket));
                    output.writeInt(request.length);
                    output.write(request);
                    int length = input.readInt();
                    // The length is checked before allocation, so a bad header cannot request a
                    // huge buffer.
                    if (length < 1 || length > 16_384) {
                        throw new IOException("Invalid IPC response size");
                    }
                    byte[] response = new byte[length];
                    input.readFully(response);
                    output.writeByte(1);
                    return response;
                } finally {
                    timeout.cancel(false);
                }
            }
        }
    }
}
