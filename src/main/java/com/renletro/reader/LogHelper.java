/*
 * Debug-gated trace: setDebug sets a shared flag, and log and write both print at info level under
 * one tag only while it is on; it starts off.
 */
package com.renletro.reader;

import android.util.Log;

/** The readers' trace of card data and results, written only in debug mode. */
public final class LogHelper {
    private static final String TAG = "LogHelper";
    private static boolean debug = false;

    private LogHelper() {
    }

    public static void setDebug(boolean open) {
        debug = open;
    }

    public static void log(String text) {
        if (debug) {
            Log.i(TAG, String.valueOf(text));
        }
    }

    public static void write(String text) {
        log(text);
    }
}
