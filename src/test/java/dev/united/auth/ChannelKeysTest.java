/*
 * Checks that two ChannelKeys ends get matching ciphers when each derives from the other's public
 * key with the same nonce, server id and connection id, one passing true and the other false.
 */
package dev.united.auth;

import static org.junit.jupiter.api.Assertions.*;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ChannelKeysTest {
    private static final byte[] TEXT = "united channel".getBytes();

    @Test
    void endsTalkOnlyWithTheSameBindingAndValidKey() throws Exception {
        ChannelKeys server = new ChannelKeys(), client = new ChannelKeys();
        var s = server.derive(client.publicKey(), "n", "srv", "c1", true);
        var c = client.derive(server.publicKey(), "n", "srv", "c1", false);
        // Each end encrypts the same text, and the opposite end's decrypt cipher must recover it.
        byte[] up = c.encrypt().update(TEXT), down = s.encrypt().update(TEXT);
        assertArrayEquals(TEXT, s.decrypt().update(up));
        assertArrayEquals(TEXT, c.decrypt().update(down));
        // Each direction has a key stream of its own.
        assertFalse(Arrays.equals(up, down));
        // Another server id or connection id gives other keys.
        for (String[] ids : new String[][] {{"srv2", "c1"}, {"srv", "c2"}}) {
            var other = client.derive(server.publicKey(), "n", ids[0], ids[1], false);
            // A fresh server derivation in each round gives a decrypt cipher in its initial stream
            // state, so only the changed server id or connection id can explain a wrong result.
            var fresh = server.derive(client.publicKey(), "n", "srv", "c1", true);
            assertFalse(Arrays.equals(TEXT, fresh.decrypt().update(other.encrypt().update(TEXT))));
        }
        // A malformed peer key is refused.
        String truncated = client.publicKey().substring(0, 40);
        assertThrows(GeneralSecurityException.class, () -> server.derive(truncated, "n", "srv", "c1", true));
    }
}
