package com.pelrano.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Media the stand-in backend serves: small PNGs drawn in code (the colour follows the name) and
 * the header box of an MP4 file.
 */
final class StubImages {
    private StubImages() {
    }

    static byte[] png(String name) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFF000000 | (name.hashCode() & 0xFFFFFF), true));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillOval(24, 24, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * Unlike a real MP4 file, this holds only the 24-byte ftyp box with no moov or mdat box after
     * it, so it carries no playable media.
     */
    static byte[] mp4Header() {
        byte[] box = new byte[24];
        box[3] = 24;
        byte[] text = "ftypisom\0\0\2\0isommp41".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(text, 0, box, 4, 20);
        return box;
    }
}
