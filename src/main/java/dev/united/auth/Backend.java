/*
 * Talks to the backend over HTTPS on behalf of one game server, posting JSON for a named operation
 * and returning the parsed JSON reply. The constructor checks the origin and builds one shared
 * `HttpClient`, optionally trusting only the certificates from a given CA file. `call` streams
 * each response through a `LimitedBody` subscriber that enforces a size cap. A non-200 status
 * becomes a `Rejected` exception carrying the backend's error code.
 */
package dev.united.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;

final class Backend {
    final HttpClient http;
    final URI base;
    private final String serverKey;
    final String serverId;

    Backend(String origin, String serverId, String serverKey, Path ca) throws Exception {
        base = URI.create(origin);
        if (!"https".equals(base.getScheme()) || base.getUserInfo() != null
                || base.getQuery() != null || base.getFragment() != null
                || !(base.getPath().isEmpty() || base.getPath().equals("/"))) {
            throw new IllegalArgumentException("Backend requires an HTTPS origin");
        }
        this.serverId = serverId;
        this.serverKey = serverKey;
        // Redirects are never followed, so the `Authorization` header carrying the server key is
        // only ever sent to the configured origin.
        HttpClient.Builder builder = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(4))
                .followRedirects(HttpClient.Redirect.NEVER);
        // With a CA file, the client trusts only the certificates in that file instead of the
        // JVM's default trust store. Without one, the platform defaults apply.
        if (ca != null) {
            java.security.KeyStore store = java.security.KeyStore.getInstance(
                    java.security.KeyStore.getDefaultType());
            // Loading with null stream and password initialises an empty key store that the file's
            // certificates are then added to.
            store.load(null, null);
            try (java.io.InputStream in = Files.newInputStream(ca)) {
                int index = 0;
                for (java.security.cert.Certificate cert
                        : java.security.cert.CertificateFactory.getInstance("X.509")
                        .generateCertificates(in)) {
                    // Every certificate in the file, not just the first, gets its own alias:
                    // united-ca-0, united-ca-1, and so on.
                    store.setCertificateEntry("united-ca-" + index++, cert);
                }
            }
            javax.net.ssl.TrustManagerFactory trust =
                    javax.net.ssl.TrustManagerFactory.getInstance(
                            javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            builder.sslContext(tls);
        }
        this.http = builder.build();
    }

    /**
     * Posts `body` to `/v1/game/server/<operation>` authenticated with the server key. It returns
     * the JSON object only on status 200 and otherwise throws `Rejected`. Network, timeout,
     * oversize and parse failures propagate as exceptions.
     */
    JsonObject call(String operation, JsonObject body) throws Exception {
        // This mutates the caller's object, so every request body carries this server's id.
        body.addProperty("server_id", serverId);
        HttpRequest request = HttpRequest.newBuilder(base.resolve(
                        "/v1/game/server/" + operation))
                .timeout(Duration.ofSeconds(5))
                .header("Content-Type", "application/json")
                .header("Authorization", "UnitedServer " + serverKey)
                .POST(HttpRequest.BodyPublishers.ofString(Protocol.JSON.toJson(body)))
                .build();
        // Skin responses may be up to 192 KiB; every other operation is capped at 16 KiB.
        LimitedBody subscriber = new LimitedBody(operation.equals("skins")
                ? 192 * 1024 : 16 * 1024);
        CompletableFuture<HttpResponse<byte[]>> future = http.sendAsync(request, info -> subscriber);
        try {
            // This five-second wait covers the whole exchange, including reading the body, on top
            // of the request's own five-second timeout.
            HttpResponse<byte[]> response = future.get(5, TimeUnit.SECONDS);
            byte[] bytes = response.body();
            // The body is parsed before the status is checked, so an error reply that is not a
            // JSON object surfaces as a parse exception rather than `Rejected`.
            JsonObject json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (response.statusCode() != 200) {
                throw new Rejected(json.has("error") ? json.get("error").getAsString()
                        : "backend_rejected");
            }
            return json;
        } finally {
            subscriber.cancel();
            future.cancel(true);
        }
    }

    /**
     * Collects a response body into memory up to `limit` bytes, completing `result` with the bytes
     * on normal completion or exceptionally on error or overflow.
     */
    static final class LimitedBody implements HttpResponse.BodySubscriber<byte[]> {
        private final int limit;
        LimitedBody() {
            this(16 * 1024);
        }
        LimitedBody(int limit) { this.limit = limit; }
        final CompletableFuture<byte[]> result = new CompletableFuture<>();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        volatile Flow.Subscription subscription;
        @Override public CompletionStage<byte[]> getBody() { return result; }
        @Override public void onSubscribe(Flow.Subscription s) {
            subscription = s;
            // Requesting one batch at a time means no more data arrives until the current batch
            // has been checked against the limit.
            s.request(1L);
        }
        @Override public void onNext(List<ByteBuffer> buffers) {
            try {
                for (ByteBuffer b : buffers) {
                    // The check runs before copying. With the 16384-byte limit, 16000 bytes held
                    // and a 500-byte buffer, 16500 exceeds the limit and the body fails without
                    // storing the extra bytes.
                    if (bytes.size() + b.remaining() > limit) {
                        throw new IllegalStateException("Oversized backend response");
                    }
                    byte[] part = new byte[b.remaining()];
                    b.get(part);
                    bytes.writeBytes(part);
                }
                subscription.request(1L);
            } catch (Exception e) {
                // The upstream subscription is cancelled so no further data is delivered once the
                // body has failed.
                cancel();
                result.completeExceptionally(e);
            }
        }
        @Override public void onError(Throwable error) { result.completeExceptionally(error); }
        @Override public void onComplete() { result.complete(bytes.toByteArray()); }
        /**
         * The field is read once into a local so a concurrent change cannot cause a null
         * dereference. Calling before `onSubscribe` does nothing.
         */
        void cancel() {
            Flow.Subscription s = subscription;
            if (s != null) s.cancel();
        }
    }

    /**
     * Signals a non-200 backend reply. `code` holds the backend's `error` string, or
     * `backend_rejected` when the reply has none.
     */
    static final class Rejected extends Exception {
        final String code;
        Rejected(String code) {
            super("United auth rejected connection");
            this.code = code;
        }
    }
}
