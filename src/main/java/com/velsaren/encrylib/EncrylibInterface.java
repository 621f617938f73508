/*
 * Wraps a native encryption routine loaded from a bundled library when the class is first used.
 * encryptData turns key and data into GBK bytes, encrypts them natively, and returns the result as
 * Base64 text.
 */
package com.velsaren.encrylib;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.nio.charset.Charset;

public class EncrylibInterface {
	
	public static final Charset GBK_CHARSET = Charset
			.forName("GBK");

	public static final Charset UTF8_CHARSET = Charset
			.forName("UTF-8");
	
	static {
		System.loadLibrary("VelsaRenEncry");
	}

	private native byte[] Id2DataEncryInn(byte[] bufDIDSKey, byte[] bufData);

	@SuppressLint("NewApi")
    public String encryptData(String key, String data){
		String result = null;
		try {
			
			byte[] dataBytes = data.getBytes(GBK_CHARSET); // data数据;
		       
	        byte[] keyBytes = key.getBytes(GBK_CHARSET); // 加密密钥；

	        byte[] encryData = Id2DataEncryInn(keyBytes, dataBytes);
	        
	        // Base64.DEFAULT inserts line breaks and ends with a newline, so the returned string
	        // contains them.
	        encryData = Base64.encode(encryData, Base64.DEFAULT);
	        
	        String str = new String(encryData);
	        str = new String(str.getBytes("UTF-8"), GBK_CHARSET);
	        result = str;
	        
		} catch (Exception e) {
		}
		
		// Null when any step throws, including a null key or data.
		return result;
	}
	
	
}
