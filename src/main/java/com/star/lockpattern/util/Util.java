/*
 * Stores one login record as two strings in a private preferences file; each save replaces both
 * strings.
 */
package com.star.lockpattern.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login that the gesture lock guards: its data and its time ("yyyy-MM-dd HH:mm:ss"), kept in
 * shared preferences.
 */
public class Util {

    private static final String PREFS = "gesture_login";

    /** {data, time}; {"", ""} when none is stored. */
    public static String[] get_login(Context context) {
        // Missing keys read as empty strings.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new String[] {prefs.getString("data", ""), prefs.getString("time", "")};
    }

    public static void save_login(Context context, String data, String time) {
        // commit writes synchronously, so the caller waits until the file is written.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("data", data).putString("time", time).commit();
    }
}
