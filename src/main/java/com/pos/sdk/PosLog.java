/*
 * Static wrappers over android.util.Log using the caller's tag; they log unconditionally.
 */
package com.pos.sdk;

import android.util.Log;

/** The SDK's log, written to Android's log. */
public class PosLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
