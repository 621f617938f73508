/*
 * Static wrappers that write info, debug and error lines to Android's log, tagged with the prefix
 * and the source class's simple name, e.g. "renletro.Reader".
 */
package com.renletro.log;

import android.util.Log;

/** The device SDK's log, written to Android's log under the calling class's name. */
public class LogUtil {
    private static final String PREFIX = "renletro.";

    /** Nothing to prepare: Android's log is always open. */
    public static void init() {
    }

    public static void info(Class<?> source, String msg) {
        // valueOf keeps a null message from reaching Log; source must not be null.
        Log.i(PREFIX + source.getSimpleName(), String.valueOf(msg));
    }

    public static void debug(Class<?> source, String msg) {
        Log.d(PREFIX + source.getSimpleName(), String.valueOf(msg));
    }

    public static void error(Class<?> source, String msg) {
        Log.e(PREFIX + source.getSimpleName(), String.valueOf(msg));
    }
}
