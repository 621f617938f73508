package com.cyrelio.sdk.utils;

import com.comm.HexUtil;

public class Base16Utils {

    public static String encode(byte[] data) {
        return HexUtil.bytesToHex(data, data.length);
    }
}
