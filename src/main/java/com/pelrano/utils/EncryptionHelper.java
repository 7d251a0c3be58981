/*
 * Turns request JsonObjects into encrypted Base64 strings and turns server strings back into JSON
 * text. Every public method goes through encrypt or decrypt. The key and IV come from sha256,
 * applied either to the stored intellicode and salt, to a pair the caller passes, or to the
 * check-in phrases. The random-IV variant sends its IV alongside the ciphertext. encrypt and
 * decrypt print failures and return null instead of throwing, so StopitResponse treats a wrong key
 * like a missing payload.
 */
package com.pelrano.utils;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.pelrano.db.DBHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding over the UTF-8 JSON text, as Base64 without line breaks. The user's key is
 * SHA-256(intellicode + salt) and its IV the first 16 bytes of SHA-256(salt + intellicode); the
 * check-in uses fixed key and IV phrases, since it runs without a stored user.
 */
public final class EncryptionHelper {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Each phrase is hashed on every call. The key phrase gives all 32 digest bytes, and the IV
     * phrase is cut to 16.
     */
    private static final String CHECKIN_KEY = "pelrano-checkin";
    private static final String CHECKIN_IV = "pelrano-checkin-iv";

    private EncryptionHelper() {
    }

    public static String getEncryptedData(JsonObject data) {
        // Reads the stored intellicode and salt on each call, so it follows whichever user is
        // saved at that moment.
        return getEncryptedData(data, DBHelper.getIntellicode(), DBHelper.getSalt());
    }

    public static String getEncryptedData(JsonObject data, String intellicode, String salt) {
        // Both the key and the IV derive from the same pair, hashed with the two strings joined in
        // opposite orders. A null intellicode or salt is joined as the text "null" rather than
        // failing.
        return encrypt(data.toString(), userKey(intellicode, salt), userIv(intellicode, salt));
    }

    public static String getEncryptedDataForCheckin(JsonObject data) {
        return encrypt(data.toString(), sha256(CHECKIN_KEY), Arrays.copyOf(sha256(CHECKIN_IV), 16));
    }

    /**
     * Returns {"data": encrypted json, "iv": Base64 of the random IV}, with the stored user's key.
     */
    public static JsonObject getEncryptedRandomIVRequestData(JsonObject data) {
        // One AES block is 16 bytes. The receiver cannot decrypt without the iv field added below.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        JsonObject payload = new JsonObject();
        payload.addProperty("data", encrypt(data.toString(),
                userKey(DBHelper.getIntellicode(), DBHelper.getSalt()), iv));
        payload.addProperty("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        return payload;
    }

    /**
     * The decrypt methods return the JSON text, or null when the data can't be decrypted.
     */
    public static String getDecryptedData(String data) {
        return getDecryptedData(data, DBHelper.getIntellicode(), DBHelper.getSalt());
    }

    public static String getDecryptedData(String data, String intellicode, String salt) {
        return decrypt(data, userKey(intellicode, salt), userIv(intellicode, salt));
    }

    public static String getDecryptedDataForCheckin(String data) {
        return decrypt(data, sha256(CHECKIN_KEY), Arrays.copyOf(sha256(CHECKIN_IV), 16));
    }

    /**
     * SHA-256 yields 32 bytes, so the cipher runs as AES-256.
     */
    private static byte[] userKey(String intellicode, String salt) {
        return sha256(intellicode + salt);
    }

    private static byte[] userIv(String intellicode, String salt) {
        // Trims the 32-byte digest to the 16-byte IV that AES/CBC needs.
        return Arrays.copyOf(sha256(salt + intellicode), 16);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            // SHA-256 must exist on every Java platform, so this only wraps a checked exception
            // that is not expected at runtime.
            throw new IllegalStateException(e);
        }
    }

    private static String encrypt(String text, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // NO_WRAP keeps the Base64 on one line, matching the decode flag in decrypt.
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decrypt(String data, byte[] key, byte[] iv) {
        // Null input returns at once. A wrong key usually surfaces from doFinal as a padding
        // error, which the catch below turns into null.
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
