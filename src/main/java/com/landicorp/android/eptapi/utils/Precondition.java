/*
 * Static helpers whose failures throw unchecked exceptions with fixed messages.
 */
package com.landicorp.android.eptapi.utils;

import android.text.TextUtils;

/**
 * Argument checks: each throws when its condition fails, except checkNotInRange, which answers.
 */
public final class Precondition {

    private Precondition() {
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    public static void checkNotEmpty(String value) {
        // TextUtils.isEmpty fails both null and zero-length text.
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException("empty string");
        }
    }

    public static void checkArgument(boolean condition) {
        // The one-argument form uses the generic message.
        checkArgument(condition, "illegal argument");
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** True when value lies outside min..max. */
    public static boolean checkNotInRange(long value, long min, long max) {
        // Both bounds count as inside: with min 5 and max 10, value 5 returns false and 11 returns
        // true.
        return value < min || value > max;
    }
}
