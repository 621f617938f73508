package com.cyrelio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, in the app's SharedPreferences "cyrelio_sdk": "protocolType" (0 one operator's
 * protocol, 1 the other's), and the decode server's address, "host" and "port".
 */
public class SharedConfig {

    private final SharedPreferences preferences;

    private SharedConfig(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("cyrelio_sdk", Context.MODE_PRIVATE);
    }

    public static SharedConfig getInstance(Context context) {
        return new SharedConfig(context);
    }

    public int readInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String readString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
