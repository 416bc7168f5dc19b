package dev.united.auth;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

/**
 * Verified skins on disk, one folder per server scope.
 */
final class SkinCache {
    /**
     * ClientSkins accepts at most 44000 base64 characters, which carry 33000 bytes.
     */
    static final int MAX_PNG = 44000 / 4 * 3;
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private final Path folder;

    SkinCache(Path root, String scope) {
        this.folder = root.resolve(scope);
    }

    /**
     * SHA-256 as lowercase hex.
     */
    static String hash(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void validate(String model, String sha256, byte[] png) {
        if (!(model.equals("default") || model.equals("slim")) || !sha256.matches("[0-9a-f]{64}")
                || png.length > MAX_PNG || png.length < PNG_SIGNATURE.length
                || !Arrays.equals(png, 0, PNG_SIGNATURE.length, PNG_SIGNATURE, 0, PNG_SIGNATURE.length)
                || !sha256.equals(hash(png))) {
            throw new IllegalArgumentException("Invalid United skin");
        }
    }

    /**
     * Stores the skin as the player's file in the scope folder, replaced atomically, and returns
     * the bytes to decode.
     */
    byte[] accept(UUID id, long revision, String model, String sha256, byte[] png) throws IOException {
        Files.createDirectories(folder);
        Path temp = Files.createTempFile(folder, id.toString(), ".tmp");
        try {
            Files.write(temp, png);
            Files.move(temp, folder.resolve(id + ".png"), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
        return png;
    }
}
