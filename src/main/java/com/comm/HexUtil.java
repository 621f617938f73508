/*
 * Converts between byte arrays and upper-case hexadecimal text, and fills or copies byte ranges by
 * index.
 */
package com.comm;

public class HexUtil {

    /**
     * Returns the character's position in the upper-case digit string, or (byte) -1 for any other
     * character. Callers upper-case the input first.
     */
    private static byte hexValue(char ch) {
        String s = "0123456789ABCDEF";
        return (byte) s.indexOf(ch);
    }

    /**
     * Shifting a negative byte right keeps its sign bits, so the 0x0f mask is needed. For example,
     * (byte) 0xA5 yields 'a' and '5'.
     */
    static String toHexDigits(byte b) {
        char[] digits = new char[2];
        digits[0] = Character.forDigit((b >> 4) & 0x0f, 16); //取高位
        digits[1] = Character.forDigit(b & 0x0f, 16);        //取低位
        return new String(digits);
    }

    /**
     * forDigit gives lower-case letters, so the finished string is upper-cased once at the end.
     */
    public static String bytesToHex(byte[] packet, int len) {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < len; i++) {
            buff.append(toHexDigits(packet[i]));
        }
        return buff.toString().toUpperCase();
    }

    public static void fillBytes(byte[] buff, int value, int len) {
        for (int i = 0; i < len; i++) {
            buff[i] = (byte) value;
        }
    }

    public static void copyBytes(byte[] desBytes, int outBegin, byte[] srcBytes, int inputBegin, int len) {
        for (int i = 0; i < len; i++) {
            desBytes[outBegin + i] = srcBytes[inputBegin + i];
        }
    }

    /**
     * Decodes pairs of characters. An odd trailing character is ignored because len is length / 2,
     * and null or empty input returns null. For example, "0a" becomes "0A", giving 0 << 4 | 10 =
     * 0x0A.
     */
    public static byte[] hexToBytes(String hexStr) {
        if (null != hexStr && !hexStr.equals("")) {
            String str = hexStr.toUpperCase();
            int len = str.length() / 2;
            char[] hex = str.toCharArray();
            byte[] bytes = new byte[len];
            for (int i = 0; i < len; i++) {
                int pos = i * 2;
                bytes[i] = (byte) ((hexValue(hex[pos]) << 4) | hexValue(hex[pos + 1]));
            }
            return bytes;
        } else {
            return null;
        }
    }
}
