/*
 * A one-call wrapper over android.os.SystemProperties.get that reads a system property by key.
 */
package com.renletro.util;

import android.os.SystemProperties;

public final class SysPropUtil {

    private SysPropUtil() {
    }

    /** The Android system property, or def when it is unset. */
    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
