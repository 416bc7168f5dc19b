/*
 * Checks MigrationGuard.prepare on two temporary worlds. A folder with no player data gets the
 * marker file data/united-auth-identities-v1. A folder that already holds player data is refused
 * and left unmarked.
 */
package dev.united.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationGuardTest {
    @Test
    void marksNewWorldsAndRefusesOldOrLegacyData(@TempDir Path dir) throws Exception {
        GameProfile steve = new GameProfile(UUID.randomUUID(), "Steve");
        Path world = dir.resolve("new"), old = dir.resolve("old");
        MigrationGuard.prepare(world, steve);
        assertTrue(Files.isRegularFile(world.resolve("data/united-auth-identities-v1")));

        Files.createDirectories(old.resolve("playerdata"));
        // A single player file under any UUID is enough for an unmarked world to be refused.
        Files.createFile(old.resolve("playerdata/" + UUID.randomUUID() + ".dat"));
        assertThrows(IllegalStateException.class, () -> MigrationGuard.prepare(old, steve));
        assertFalse(Files.exists(old.resolve("data/united-auth-identities-v1")));

        // In a marked world, a legacy offline file for the nickname blocks until the player has its own.
        Path players = Files.createDirectories(world.resolve("playerdata"));
        // The legacy file is named by the name-based UUID of "OfflinePlayer:" followed by the
        // nickname.
        Files.createFile(players.resolve(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()) + ".dat"));
        assertThrows(IllegalStateException.class, () -> MigrationGuard.prepare(world, steve));
        Files.createFile(players.resolve(steve.getId() + ".dat"));
        MigrationGuard.prepare(world, steve);
    }
}
