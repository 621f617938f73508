/*
 * Hex helpers for card replies: bytes to hex with an optional separator, and hex back to bytes,
 * where null passes through.
 */
package com.renletro.util;

public final class ByteArrays {

    private ByteArrays() {
    }

    /** len bytes from off in hex, with the separator character between bytes unless it is 0. */
    public static String toHexString(byte[] data, int separator, int off, int len) {
        String hex = HexConverter.toHexString(data, off, len);
        // The regex puts the separator after every pair except the last, so with ':' the hex
        // "0a1b2c" becomes "0a:1b:2c".
        return separator == 0 || hex == null ? hex : hex.replaceAll("(..)(?!$)", "$1" + (char) separator);
    }

    /** The same as toHexString. */
    public static String convert(byte[] data, int separator, int off, int len) {
        return toHexString(data, separator, off, len);
    }

    public static byte[] hexToBytes(String hex) {
        // Two characters make one byte, so an odd final character is ignored; text that is not hex
        // throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The bytes of a hex reply; null for none. */
    public static byte[] unwrap(String hex) {
        return hex == null ? null : hexToBytes(hex);
    }
}
