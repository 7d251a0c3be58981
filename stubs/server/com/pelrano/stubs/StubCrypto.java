package com.pelrano.stubs;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Server side of the app's request and response encryption: AES/CBC/PKCS5Padding over UTF-8 JSON
 * text, standard Base64. User key = SHA-256(intellicode + salt), IV = SHA-256(salt + intellicode)[0..16].
 */
final class StubCrypto {
    static final byte[] CHECKIN_KEY = sha256("pelrano-checkin");
    static final byte[] CHECKIN_IV = Arrays.copyOf(sha256("pelrano-checkin-iv"), 16);

    private StubCrypto() {
    }

    static byte[] userKey(String intellicode, String salt) {
        return sha256(intellicode + salt);
    }

    static byte[] userIv(String intellicode, String salt) {
        return Arrays.copyOf(sha256(salt + intellicode), 16);
    }

    static String encrypt(String json, byte[] key, byte[] iv) {
        return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, key, iv,
                json.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String base64, byte[] key, byte[] iv) {
        return new String(run(Cipher.DECRYPT_MODE, key, iv, Base64.getDecoder().decode(base64)),
                StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] key, byte[] iv, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cipher: " + e.getMessage(), e);
        }
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
