/*
 * Writes united-auth-server.json into ./config and checks what new ServerSettings() accepts. VALID
 * leaves off its closing brace so tests can append fields, and write always adds it back. Every
 * file in config is deleted after each test.
 */
package dev.united.auth;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerSettingsTest {
    // FMLPaths.CONFIGDIR is ./config, under Surefire's working directory.
    private static final Path CONFIG = Path.of("config");
    /**
     * A 43-character key made of letters, digits, underscore and hyphen.
     */
    private static final String KEY = "Ab0_-".repeat(8) + "xyz";
    private static final String VALID = "{\"format\":1,\"server_id\":\"srv-1\",\"server_key\":\"" + KEY
            + "\",\"backend_url\":\"https://auth.example\"";

    private static void write(String json) throws IOException {
        Files.createDirectories(CONFIG);
        Files.writeString(CONFIG.resolve("united-auth-server.json"), json + "}");
    }

    @AfterEach
    void clean() throws IOException {
        try (var files = Files.list(CONFIG)) {
            for (Path file : files.toList()) Files.delete(file);
        }
    }

    @Test
    void validFileLoadsAndCaIsReadFromConfig() throws Exception {
        write(VALID);
        assertEquals("srv-1", new ServerSettings().backend.serverId);
        // A CA file next to the config is read: a broken one fails as a certificate, not as missing.
        Files.writeString(CONFIG.resolve("ca.pem"), "not a certificate");
        write(VALID + ",\"backend_ca\":\"ca.pem\"");
        assertThrows(CertificateException.class, ServerSettings::new);
    }

    @Test
    void invalidFilesAreRefused() throws Exception {
        // Each pair changes one piece of VALID: format 2, a server id with a capital letter and a
        // space, the key one character shorter, and an http backend. Each one must be refused.
        for (String[] change : new String[][] {{":1", ":2"}, {"srv-1", "Srv 1"}, {KEY, KEY.substring(1)},
                {"https", "http"}}) {
            write(VALID.replace(change[0], change[1]));
            assertThrows(IllegalArgumentException.class, ServerSettings::new, change[1]);
        }
        // Only whitespace is added, 8192 spaces, so the JSON stays well formed and the refusal can
        // only come from the added length.
        write(VALID + " ".repeat(8192));
        assertThrows(IllegalArgumentException.class, ServerSettings::new);
    }
}
