/*
 * Both directions use the same charset, so text GBK can encode comes back unchanged; toBytes
 * returns null for null.
 */
package com.landicorp.android.eptapi.utils;

/**
 * Strings to and from the byte fields of CStruct records (GBK, as StringUtil).
 */
public final class BytesUtil {

    private BytesUtil() {
    }

    public static String fromBytes(byte[] data) {
        return new String(data, StringUtil.GBK);
    }

    public static byte[] toBytes(String text) {
        return StringUtil.getGBK(text);
    }
}
