/*
 * Static logging facade: info goes through the inherited log with the argument 1, debug lines need
 * setDebug(true), and warn and error always reach Android's log. The one-argument debug and the
 * two-argument error use the fixed tag renletro.
 */
package com.renletro.reader;

import android.util.Log;

/**
 * The readers' log, on top of com.brisara.util.Logger2 (info(String)): debug lines only in debug
 * mode, the rest always.
 */
public class Logger2 extends com.brisara.util.Logger2 {
    private static final String TAG = "renletro";
    private static boolean debug = false;

    public static void setDebug(boolean open) {
        debug = open;
    }

    public static void info(String tag, String text) {
        log(tag, text, 1);
    }

    public static void debug(String text) {
        debug(TAG, text);
    }

    /**
     * Off by default, so nothing prints until setDebug(true).
     */
    public static void debug(String tag, String text) {
        if (debug) {
            Log.d(tag, text);
        }
    }

    /**
     * Log.d writes the throwable's stack trace after the text.
     */
    public static void debug(String tag, String text, Throwable err) {
        if (debug) {
            Log.d(tag, text, err);
        }
    }

    public static void warn(String tag, String text) {
        Log.w(tag, text);
    }

    public static void error(String tag, String text) {
        Log.e(tag, text);
    }

    /**
     * DeviceHolder.init calls this form, so "init" is the text here, not the tag.
     */
    public static void error(String text, Throwable err) {
        error(TAG, text, err);
    }

    public static void error(String tag, String text, Throwable err) {
        Log.e(tag, text, err);
    }
}
