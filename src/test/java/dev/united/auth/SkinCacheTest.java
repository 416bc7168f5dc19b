/*
 * Covers SkinCache.validate and accept using real PNGs that ImageIO encodes from blank square ARGB
 * images, with their hashes taken by SkinCache.hash. validate must take both models with a
 * matching lowercase hash and refuse each bad input. accept must leave the latest bytes as
 * <uuid>.png in the scope folder and leave no temporary file after a failed move.
 */
package dev.united.auth;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class SkinCacheTest {
    private static byte[] png(int side) throws IOException {
        var out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    @Test
    void validateChecksModelHashAndPng() throws Exception {
        // The known SHA-256 of "abc", which pins the lowercase hex form that validate's pattern
        // requires.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SkinCache.hash("abc".getBytes()));
        // big is the 8-pixel PNG padded with zeros to MAX_PNG + 1, which is 33001 bytes. It still
        // starts with the PNG signature and has its own matching hash, so only its size can refuse
        // it.
        byte[] png = png(8), text = "not a png".getBytes(), big = Arrays.copyOf(png, SkinCache.MAX_PNG + 1);
        String sha = SkinCache.hash(png);
        SkinCache.validate("default", sha, png);
        SkinCache.validate("slim", sha, png);
        // In order: an unknown model, an uppercase hash, a hash of other bytes, text that matches
        // its hash but lacks the PNG signature, and the oversized file.
        for (Executable bad : List.<Executable>of(() -> SkinCache.validate("wide", sha, png),
                () -> SkinCache.validate("default", sha.toUpperCase(), png),
                () -> SkinCache.validate("default", SkinCache.hash(text), png),
                () -> SkinCache.validate("default", SkinCache.hash(text), text),
                () -> SkinCache.validate("default", SkinCache.hash(big), big))) {
            assertThrows(IllegalArgumentException.class, bad);
        }
    }

    @Test
    void acceptReplacesThePlayerFile(@TempDir Path root) throws Exception {
        UUID id = UUID.randomUUID();
        SkinCache cache = new SkinCache(root, "scope");
        byte[] first = png(8), second = png(9);
        cache.accept(id, 1, "default", SkinCache.hash(first), first);
        // The second call replaces the first player's file and returns the bytes it stored.
        assertArrayEquals(second, cache.accept(id, 2, "slim", SkinCache.hash(second), second));
        assertArrayEquals(second, Files.readAllBytes(root.resolve("scope/" + id + ".png")));
        // A failed write (a folder in the way) throws and leaves no temporary file behind.
        UUID other = UUID.randomUUID();
        Files.createDirectories(root.resolve("scope/" + other + ".png"));
        assertThrows(IOException.class, () -> cache.accept(other, 1, "default", "", first));
        try (var files = Files.list(root.resolve("scope"))) {
            // Two entries remain, the first player's PNG and the folder in the way, so the
            // temporary file was removed in the finally block.
            assertEquals(2, files.count());
        }
    }
}
