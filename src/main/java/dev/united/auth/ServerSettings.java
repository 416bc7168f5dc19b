/*
 * Reads the backend settings from united-auth-server.json in the config directory. It checks the
 * format version, server id, key and URL, then builds the Backend that ServerAuth uses for every
 * call.
 */
package dev.united.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

final class ServerSettings {
    final Backend backend;
    ServerSettings() throws Exception {
        Path path = FMLPaths.CONFIGDIR.get().resolve("united-auth-server.json");
        // Files over 8192 bytes are rejected before they are read; a missing file makes Files.size
        // throw.
        if (Files.size(path) > 8192) throw new IllegalArgumentException("Oversized server config");
        JsonObject j = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        Protocol.check(j.get("format").getAsInt() == 1);
        String id = Protocol.text(j, "server_id", 64), key = Protocol.text(j, "server_key", 43);
        String origin = Protocol.text(j, "backend_url", 300);
        Protocol.check(id.matches("[a-z0-9_-]{1,64}") && key.matches("[A-Za-z0-9_-]{43}"));
        // A non-blank backend_ca resolves against the config directory; if it is absent or blank,
        // the value is null.
        Path ca = j.has("backend_ca") && !j.get("backend_ca").getAsString().isBlank()
            ? path.getParent().resolve(j.get("backend_ca").getAsString()).normalize() : null;
        backend = new Backend(origin, id, key, ca);
    }
}
