/*
 * Reads one string from the app's default SharedPreferences, the same store that
 * ReaderStandIns.serve writes its keys into.
 */
package cn.com.senter.helper;

import android.content.Context;
import android.preference.PreferenceManager;

/** 读取应用的默认设置 (SharedPreferences) */
public final class ShareReferenceSaver {

    private ShareReferenceSaver() {
    }

    /** 未设置时为 "" */
    public static String getData(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }
}
