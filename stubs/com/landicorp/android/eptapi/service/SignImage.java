// Part of the stand-in for the terminal's device service (hardware): the signature images of its
// sign panel, 1 bit a pixel (1 = ink). It reads and writes them as PBM (P4) and 1-bit BMP, turns
// them into a printer's raster image (ESC/POS GS v 0), and stands in for the panel's JBIG codec with
// its own reversible encoding ("SJ", width, height, then the deflated rows).
package com.landicorp.android.eptapi.service;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final class SignImage {
    final int width;
    final int height;
    /** Rows top-down, (width + 7) / 8 bytes each, the leftmost pixel in the high bit. */
    final byte[] rows;

    private SignImage(int width, int height, byte[] rows) {
        this.width = width;
        this.height = height;
        this.rows = rows;
    }

    private int stride() {
        return (width + 7) / 8;
    }

    /** A PBM (P4) or 1-bit BMP image; null when data is neither. */
    static SignImage parse(byte[] data) {
        try {
            if (data[0] == 'P' && data[1] == '4') {
                String[] header = new String(data, 0, Math.min(data.length, 64), StandardCharsets.US_ASCII)
                        .split("\\s+", 4);
                int width = Integer.parseInt(header[1]);
                int height = Integer.parseInt(header[2]);
                int size = (width + 7) / 8 * height;
                return new SignImage(width, height, Arrays.copyOfRange(data, data.length - size, data.length));
            }
            ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            if (data[0] != 'B' || data[1] != 'M' || in.getShort(28) != 1) {
                return null;
            }
            int offset = in.getInt(10);
            int width = in.getInt(18);
            int height = in.getInt(22);
            int palette = 14 + in.getInt(14);
            // Each palette colour is B, G, R, 0; a dark one is ink.
            boolean zeroIsInk = (data[palette] & 0xFF) + (data[palette + 1] & 0xFF) + (data[palette + 2] & 0xFF) < 384;
            SignImage image = new SignImage(width, Math.abs(height), new byte[(width + 7) / 8 * Math.abs(height)]);
            int padded = (image.stride() + 3) & ~3;
            for (int y = 0; y < image.height; y++) {
                int source = offset + (height > 0 ? image.height - 1 - y : y) * padded;
                for (int x = 0; x < image.stride(); x++) {
                    image.rows[y * image.stride() + x] = (byte) (zeroIsInk ? ~data[source + x] : data[source + x]);
                }
            }
            image.clearPadding();
            return image;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void clearPadding() {
        int mask = 0xFF << (stride() * 8 - width);
        for (int y = 0; y < height; y++) {
            rows[y * stride() + stride() - 1] &= (byte) mask;
        }
    }

    byte[] pbm() {
        byte[] header = ("P4\n" + width + " " + height + "\n").getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, header.length);
        out.write(rows, 0, rows.length);
        return out.toByteArray();
    }

    /** A bottom-up 1-bit BMP whose palette is white, then black. */
    byte[] bmp() {
        int padded = (stride() + 3) & ~3;
        ByteBuffer out = ByteBuffer.allocate(62 + padded * height).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 'B').put((byte) 'M').putInt(out.capacity()).putInt(0).putInt(62);
        out.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 1);
        out.putInt(0).putInt(padded * height).putInt(2835).putInt(2835).putInt(2).putInt(0);
        out.putInt(0x00FFFFFF).putInt(0);
        for (int y = height - 1; y >= 0; y--) {
            out.put(rows, y * stride(), stride()).position(out.position() + padded - stride());
        }
        return out.array();
    }

    /** ESC/POS "GS v 0": 1D 76 30 00, bytes a row and rows (little-endian), then the rows. */
    byte[] printer() {
        ByteBuffer out = ByteBuffer.allocate(8 + rows.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put(new byte[]{0x1D, 0x76, 0x30, 0}).putShort((short) stride()).putShort((short) height).put(rows);
        return out.array();
    }

    byte[] jbig() {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(rows);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('S');
        out.write('J');
        out.write(ByteBuffer.allocate(8).putInt(width).putInt(height).array(), 0, 8);
        byte[] chunk = new byte[1024];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        return out.toByteArray();
    }

    /** The image that jbig() encoded; null when data is not such an encoding. */
    static SignImage fromJbig(byte[] data) {
        if (data.length < 10 || data[0] != 'S' || data[1] != 'J') {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(data, 2, 8);
        SignImage image = new SignImage(in.getInt(), in.getInt(), null);
        Inflater inflater = new Inflater();
        inflater.setInput(data, 10, data.length - 10);
        try {
            byte[] rows = new byte[image.stride() * image.height];
            return inflater.inflate(rows) == rows.length ? new SignImage(image.width, image.height, rows) : null;
        } catch (DataFormatException | RuntimeException e) {
            return null;
        } finally {
            inflater.end();
        }
    }
}
