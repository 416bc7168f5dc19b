/*
 * Checks a world before a player joins under the new UUID scheme, refusing worlds that still hold
 * player data saved under the older identities.
 */
package dev.united.auth;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;
import java.util.stream.Stream;

final class MigrationGuard {
    static void prepare(Path world, GameProfile profile) throws Exception {
        Path players = world.resolve("playerdata"), marker = world.resolve("data/united-auth-identities-v1");
        Path current = players.resolve(profile.getId() + ".dat");
        // This is the name-based UUID that offline mode gives the same player name.
        UUID legacy = UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.getName()).getBytes(StandardCharsets.UTF_8));
        // Refuses when a file exists under the name-based UUID but none under the new id, so saved
        // progress is not silently ignored.
        if (!Files.exists(current) && !legacy.equals(profile.getId()) && Files.exists(players.resolve(legacy + ".dat")))
            throw new IllegalStateException("legacy_player_migration_required");
        // The first time the guard sees a world, any existing .dat file means old identities;
        // CREATE_NEW throws if the marker appears meanwhile.
        if (!Files.exists(marker)) {
            if (Files.isDirectory(players)) try (Stream<Path> entries = Files.list(players)) {
                if (entries.anyMatch(p -> p.getFileName().toString().endsWith(".dat"))) throw new IllegalStateException("world_identity_migration_required");
            }
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, "United game UUID format 1\n", StandardOpenOption.CREATE_NEW);
        }
    }
}
