/*
 * getLogger makes a new Logger on every call, with its tag fixed at creation.
 */
package com.landicorp.android.eptapi.log;

import android.util.Log;

/**
 * Logs through android.util.Log under the simple name of the class that asked for it.
 */
public final class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    public void error(String message) {
        // error and warn go to Log.e and Log.w under that one tag.
        Log.e(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }
}
