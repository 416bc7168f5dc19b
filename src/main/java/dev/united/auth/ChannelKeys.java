/*
 * Holds one ephemeral X25519 key pair and turns a peer's public key into a pair of AES/CFB8
 * ciphers for a connection. `derive` performs the key agreement and then an HMAC-SHA256
 * extract-and-expand (the HKDF pattern) to produce 64 bytes of key material. The two sides pick
 * opposite halves, so one side's encrypt cipher matches the other's decrypt cipher. Intermediate
 * secrets are zeroed once used.
 */
package dev.united.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class ChannelKeys {
    final KeyPair pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();

    ChannelKeys() throws GeneralSecurityException {}

    /**
     * Exports the X.509-encoded public key as unpadded URL-safe Base64, the same form `derive`
     * accepts from the peer.
     */
    String publicKey() {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(pair.getPublic().getEncoded());
    }

    record Ciphers(Cipher decrypt, Cipher encrypt) {}

    Ciphers derive(String peer, String nonce, String server, String connection, boolean serverSide)
            throws GeneralSecurityException {
        byte[] der = Base64.getUrlDecoder().decode(peer);
        // An X.509-encoded X25519 public key is a 12-byte header plus the 32-byte key, 44 bytes in
        // total. Any other length is refused before parsing.
        if (der.length != 44) throw new InvalidKeyException("Invalid X25519 key");
        PublicKey key = KeyFactory.getInstance("X25519")
                .generatePublic(new X509EncodedKeySpec(der));
        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(pair.getPrivate());
        agreement.doPhase(key, true);
        byte[] shared = agreement.generateSecret();
        // The salt is the SHA-256 of the nonce, so a 32-byte HMAC key is used whatever length the
        // nonce has.
        byte[] salt = MessageDigest.getInstance("SHA-256").digest(nonce.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        // Extract step: the pseudo-random key is HMAC(salt, shared secret).
        byte[] prk = mac.doFinal(shared);
        java.util.Arrays.fill(shared, (byte) 0);
        byte[] info = ("UnitedGameAuth/1/" + server + "/" + connection)
                .getBytes(StandardCharsets.UTF_8);
        byte[] material = new byte[64];
        byte[] previous = new byte[0];
        // Expand step: block i is HMAC(prk, previous block || info || i). Two 32-byte blocks fill
        // `material`, and `info` binds the keys to this server and connection id.
        for (int i = 1; i <= 2; i++) {
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update(previous);
            mac.update(info);
            mac.update((byte) i);
            previous = mac.doFinal();
            System.arraycopy(previous, 0, material, (i - 1) * 32, 32);
        }
        java.util.Arrays.fill(prk, (byte) 0);
        java.util.Arrays.fill(previous, (byte) 0);
        try {
            // Each 32-byte half is one direction. The client (`serverSide` false) decrypts with
            // bytes 32–63 and encrypts with 0–31; the server does the reverse, so the directions
            // line up.
            return new Ciphers(cipher(material, serverSide ? 0 : 32, Cipher.DECRYPT_MODE),
                    cipher(material, serverSide ? 32 : 0, Cipher.ENCRYPT_MODE));
        } finally {
            java.util.Arrays.fill(material, (byte) 0);
        }
    }

    private static Cipher cipher(byte[] material, int offset, int mode)
            throws GeneralSecurityException {
        // Within a half, the first 16 bytes are the AES-128 key and the next 16 the IV. CFB8 with
        // no padding works byte by byte on the stream.
        Cipher c = Cipher.getInstance("AES/CFB8/NoPadding");
        c.init(mode, new SecretKeySpec(material, offset, 16, "AES"),
                new IvParameterSpec(material, offset + 16, 16));
        return c;
    }
}
