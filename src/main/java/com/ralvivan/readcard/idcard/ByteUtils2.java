/*
 * Byte helpers: uppercase hex dumps, little-endian integers and two-byte lengths in both
 * directions, and array concatenation.
 */
package com.ralvivan.readcard.idcard;

/** 字节工具: 十六进制串、小端长度字段、数组拼接 */
public final class ByteUtils2 {

    private ByteUtils2() {
    }

    /** 大写十六进制串, 每字节两位, 无分隔 */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF makes negative bytes print as two digits, so -1 gives "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** 小端: bytes[0] 为最低字节 */
    public static int toInt(byte[] bytes) {
        int value = 0;
        // Walks from the last byte down, so {0x34, 0x12} gives 0x1234. With more than four bytes,
        // the highest ones are shifted out.
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /** 两字节小端无符号长度 */
    public static int bytesToShort(byte[] bytes) {
        // `<<` binds tighter than `|`, so this is low | (high << 8). For example, {0x2C, 0x01}
        // gives 300.
        return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8;
    }

    /** 四字节小端整数 */
    public static int bytesToInt(byte[] bytes) {
        return toInt(bytes);
    }

    /** 长度转两字节小端 */
    public static byte[] shortToBytes(int value) {
        // Keeps only the low 16 bits, so 300 gives {0x2C, 0x01}.
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] out = new byte[first.length + second.length];
        System.arraycopy(first, 0, out, 0, first.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }
}
