/*
 * Tests the Backend constructor's check of the backend origin and the LimitedBody subscriber,
 * which collects a response body under a byte limit. The subscriber test feeds two chunks, of 6
 * and 4 bytes, through a subscription that records requests and cancellation. It then checks the
 * joined text, the total requested and whether the body cancelled.
 */
package dev.united.auth;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Flow;

import org.junit.jupiter.api.Test;

class BackendTest {
    @Test
    void acceptsOnlyABareHttpsOrigin() throws Exception {
        new Backend("https://auth.example", "srv", "key", null);
        new Backend("https://auth.example:8443/", "srv", "key", null);
        // Each of these adds one thing to the origin: a plain http scheme, a path, a query, user
        // info or a fragment. The two accepted forms show that a port and a single trailing slash
        // still pass.
        for (String bad : List.of("http://auth.example", "https://auth.example/v1", "https://auth.example/?a=1",
                "https://user@auth.example", "https://auth.example/#f")) {
            assertThrows(IllegalArgumentException.class, () -> new Backend(bad, "srv", "key", null), bad);
        }
    }

    private static final class Subscription implements Flow.Subscription {
        long requested;
        boolean cancelled;
        public void request(long n) { requested += n; }
        public void cancel() { cancelled = true; }
    }

    private static Backend.LimitedBody feed(int limit, Subscription subscription) {
        var body = new Backend.LimitedBody(limit);
        body.onSubscribe(subscription);
        body.onNext(List.of(ByteBuffer.wrap("abcdef".getBytes())));
        body.onNext(List.of(ByteBuffer.wrap("ghij".getBytes())));
        body.onComplete();
        return body;
    }

    @Test
    void limitedBodyCompletesUpToTheLimitAndFailsPastIt() {
        var under = new Subscription();
        assertEquals("abcdefghij", new String(feed(10, under).getBody().toCompletableFuture().join()));
        // The sum of every request call the body made, over subscribing and the two chunks, is 3.
        assertEquals(3, under.requested);
        var over = new Subscription();
        // With a limit of 9, the 6 bytes fit but the next 4 reach 10, so the body cancels the
        // subscription. Its future then fails, which join reports as a CompletionException.
        var body = feed(9, over);
        assertTrue(over.cancelled);
        assertThrows(CompletionException.class, () -> body.getBody().toCompletableFuture().join());
    }
}
