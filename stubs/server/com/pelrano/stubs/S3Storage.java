package com.pelrano.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for S3 (which can't be had): takes the SDK's path-style PUT Object
 * (/bucket/key, its body plain or in signed chunks) and keeps the bytes by bucket and key. It
 * answers after a network's round trip: AmazonHelper attaches its transfer listener only after the
 * upload has started, and the SDK does not replay a state reached before that.
 */
public class S3Storage {
    private static final long ROUND_TRIP_MS = 500;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    /** Every stored object as "bucket/key". */
    public Map<String, byte[]> objects() {
        return objects;
    }

    /**
     * Every request is stored as a PUT whatever its method, and chunk signatures go unchecked. S3
     * serves GET and rejects a bad signature.
     */
    void handle(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(ex.getRequestHeaders().getFirst("x-amz-content-sha256"))) {
            body = dechunk(body);
        }
        objects.put(ex.getRequestURI().getPath().substring(1), body);
        try {
            Thread.sleep(ROUND_TRIP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
        ex.sendResponseHeaders(200, -1);
        ex.close();
    }

    /** Signed chunks: "hex-size;chunk-signature=...\r\n" data "\r\n", up to a chunk of size 0. */
    private static byte[] dechunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int eol = pos;
            while (in[eol] != '\r') eol++;
            String header = new String(in, pos, eol - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) break;
            out.write(in, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
