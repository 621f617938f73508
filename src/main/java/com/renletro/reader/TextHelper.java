/*
 * Passes the call on to Android's TextUtils.isEmpty, which is true for null or zero length.
 */
package com.renletro.reader;

import android.text.TextUtils;

public final class TextHelper {

    private TextHelper() {
    }

    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }
}
