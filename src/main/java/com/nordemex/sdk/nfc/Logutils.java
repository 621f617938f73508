/*
 * Static debug logging for the NFC code under one fixed tag; no instances are made.
 */
package com.nordemex.sdk.nfc;

import android.util.Log;

/** The NFC SDK's debug log. */
public final class Logutils {
    private static final String TAG = "nordemex-nfc";

    private Logutils() {
    }

    public static void d(String text) {
        Log.d(TAG, text);
    }
}
