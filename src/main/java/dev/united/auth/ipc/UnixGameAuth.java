/*
 * Runs one request/response exchange with a local process over a Unix domain socket and returns
 * the response bytes. The public entry point reads the socket path from the
 * UNITED_GAME_AUTH_SOCKET environment variable and checks its shape before delegating to the
 * package-level overload. That overload retries connecting for up to two seconds, then sends one
 * length-prefixed request, reads one length-prefixed response and writes one trailing byte. A task
 * on the caller's scheduler closes the socket if the exchange outlasts the given number of
 * seconds.
 */
package dev.united.auth.ipc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class UnixGameAuth {

  private UnixGameAuth() {}

  public static boolean onMac() {
    // Exact string match, so an absent property (defaulted to "") or any other os.name value
    // yields false.
    return System.getProperty("os.name", "").equals("Mac OS X");
  }

  public static byte[] exchange(byte[] request, ScheduledExecutorService timer, int seconds) throws Exception {
    var endpoint = System.getenv("UNITED_GAME_AUTH_SOCKET");
    // Only accepts a path of the form /tmp/ul-auth- followed by exactly 16 lowercase hex digits
    // and then /s; anything else fails before any socket is opened.
    if (endpoint == null || !endpoint.matches("/tmp/ul-auth-[a-f0-9]{16}/s")) {
      throw new IOException("No private launcher socket");
    }
    return exchange(Path.of(endpoint), request, timer, seconds);
  }

  static byte[] exchange(Path endpoint, byte[] request, ScheduledExecutorService timer, int seconds) throws Exception {
    // Requests must be 1 to 8192 bytes.
    if (request.length < 1 || request.length > 8192) {
      throw new IOException("Invalid IPC request size");
    }
    // This two-second connect window is fixed and separate from the caller's per-attempt timeout
    // in seconds.
    var connectDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
    // Retry connecting until the deadline; each attempt is bounded by the timeout.
    while (true) {
      try (var socket = SocketChannel.open(StandardProtocolFamily.UNIX)) {
        // Closing the channel from the timer thread makes a blocked connect, read or write fail
        // with an IOException, which bounds each attempt to the given seconds.
        var timeout = timer.schedule(() -> {
          try {
            socket.close();
          } catch (IOException ignored) {
          }
        }, seconds, TimeUnit.SECONDS);
        try {
          try {
            socket.connect(UnixDomainSocketAddress.of(endpoint));
          } catch (IOException unavailable) {
            // Before the deadline a failed connect sleeps 25 ms and loops; the continue still runs
            // the finally block and the try-with-resources close, so each retry gets a fresh
            // socket and a fresh timeout.
            if (System.nanoTime() >= connectDeadline) throw unavailable;
            Thread.sleep(25);
            continue;
          }
          var out = new DataOutputStream(Channels.newOutputStream(socket));
          var in = new DataInputStream(Channels.newInputStream(socket));
          // Frame is a 4-byte big-endian length and then the bytes, e.g. a 10-byte request goes
          // out as 0,0,0,10 followed by those 10 bytes.
          out.writeInt(request.length);
          out.write(request);
          int size = in.readInt();
          // Responses outside 1 to 16384 bytes are rejected before the buffer is allocated.
          if (size < 1 || size > 16384) throw new IOException("Invalid IPC response size");
          var response = new byte[size];
          in.readFully(response);
          // One byte of value 1 is written only after the whole response has been read.
          out.writeByte(1);
          return response;
        } finally {
          // Cancelled on every exit path so the timer cannot close a socket already handled.
          timeout.cancel(false);
        }
      }
    }
  }
}
