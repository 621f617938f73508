/*
 * Static helper that turns bytes into Android Base64 text without line breaks.
 */
package com.renletro.codec;

import android.util.Base64;

public final class ByteEncoder {

    private ByteEncoder() {
    }

    /** Base64, on one line. */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
