/*
 * Keeps a phone number and a version string in the private "token" shared preferences under
 * ACCOUNT and VERSION, and reads them back as a two-element array. A null argument leaves the
 * stored value unchanged.
 */
package com.evberia.wsl.woxingxiao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 登录信息存储,提供给我行销使用
 */
public class TokenStore {
	
	public static void saveAccount( Context context, String phoneNum, String version ) {
		SharedPreferences.Editor editor = context.getSharedPreferences("token", Context.MODE_PRIVATE).edit();
		
		if (phoneNum != null) {
			editor.putString("ACCOUNT", phoneNum);
		}
		if (version != null) {
			editor.putString("VERSION", version);
		}
		
		// commit writes synchronously, so a following loadAccount sees the new values.
		editor.commit();
	}
	
	public static String[] loadAccount( Context context ) {
		SharedPreferences preferences = context.getSharedPreferences("token", Context.MODE_PRIVATE);
		// Missing keys read back as empty strings, so nothing saved gives ["", ""].
		String phoneNum = preferences.getString("ACCOUNT", "");
		String version = preferences.getString("VERSION", "");
		String[] resultArray = new String[2];
		if (phoneNum != null) {
			resultArray[0] = phoneNum;
		}
		if (version != null) {
			resultArray[1] = version;
		}
		return resultArray;
	}

}
