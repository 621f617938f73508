/*
 * Static pass-through to Android's hidden SystemProperties.set; it adds no checks of its own.
 */
package com.renletro.data;

import android.os.SystemProperties;

public final class PropertyUtil {

    private PropertyUtil() {
    }

    /** Sets an Android system property. */
    public static void set(String key, String value) {
        SystemProperties.set(key, value);
    }
}
