package com.cyrelio.sdk.utils;

import com.comm.HexUtil;

public class ByteUtils {

    public static String byteToHexString(byte[] data) {
        return HexUtil.bytesToHex(data, data.length);
    }

    /** Hex of the first max bytes at most; "" for none. */
    public static String formatData(byte[] data, int max) {
        return data == null ? "" : HexUtil.bytesToHex(data, Math.min(max, data.length));
    }
}
