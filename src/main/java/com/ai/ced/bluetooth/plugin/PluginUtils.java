/*
 * Static helpers: one computes an MD5 digest as lowercase hex, and one reads the "wss" flag from
 * the default shared preferences.
 */
package com.ai.ced.bluetooth.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.MessageDigest;

public class PluginUtils {
    /**
     * Each of the 16 digest bytes becomes two lowercase hex characters, high nibble first, so 0xA3
     * becomes "a3". The & 0xf is needed because the byte is sign-extended before the shift.
     * Returns null if the digest fails.
     */
    public static String md5Hex(byte[] bytes) {
        char[] hex = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes);
            byte[] md5bytes = digest.digest();
            char[] chars = new char[32];
            int chars_index = 0;
            for (int i = 0; i < 16; i++) {
                byte b = md5bytes[i];
                chars[chars_index++] = hex[(b >>> 4) & 0xf];
                chars[chars_index++] = hex[b & 0xf];
            }

            result = new String(chars);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public static boolean isWssEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns true when "wss" has never been stored.
        return preferences.getBoolean("wss", true);
    }
}
