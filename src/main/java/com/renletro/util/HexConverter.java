/*
 * Passes the call straight to the reader library's HexUtil.toHexString and adds nothing.
 */
package com.renletro.util;

import com.pelvobex.reader.HexUtil;

public final class HexConverter {

    private HexConverter() {
    }

    /** len bytes from off in lower-case hex, no separators; null when the range is out of data. */
    public static String toHexString(byte[] data, int off, int len) {
        return HexUtil.toHexString(data, off, len);
    }
}
