/*
 * The GBK charset is resolved once when the class loads and is shared with BytesUtil; getGBK
 * passes null through as null.
 */
package com.landicorp.android.eptapi.utils;

import java.nio.charset.Charset;

/**
 * Text as the device service takes it: GBK bytes.
 */
public final class StringUtil {
    static final Charset GBK = Charset.forName("GBK");

    private StringUtil() {
    }

    public static byte[] getGBK(String text) {
        return text == null ? null : text.getBytes(GBK);
    }
}
