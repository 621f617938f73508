/*
 * Builds and tests string keys; createKey joins its parts in the order given.
 */
package com.landicorp.android.eptapi.utils;

import android.text.TextUtils;

/**
 * Keys of the per-package instance maps: the parts joined by '#', the package name first.
 */
public final class DeviceKeys {
    private static final String SEPARATOR = "#";

    private DeviceKeys() {
    }

    public static String createKey(String... parts) {
        return TextUtils.join(SEPARATOR, parts);
    }

    public static boolean matchPackageName(String key, String packageName) {
        // The separator is part of the prefix, so package "com.a" matches "com.a#1" but not
        // "com.ab#1".
        return key.startsWith(packageName + SEPARATOR);
    }
}
