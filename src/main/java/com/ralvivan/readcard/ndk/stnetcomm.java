/*
 * Links a native library to a Java CardReader. The native methods handle connecting, closing,
 * version queries and data exchange. The static On* methods hand each call to one static
 * CardReader. setCommonControl must run before any of them is invoked, because every callback
 * dereferences control without a null check.
 */
package com.ralvivan.readcard.ndk;

import com.ralvivan.readcard.reader.CardReader;

public class stnetcomm {
    public native boolean Connect(int serverType, String host, int port,
    		String user, String pass, String token, int hestDeviceType,
    		byte[] key, boolean encrypt, int operateType);
    public native void Close();
    public native String getVersion();
    public native int getXXX(byte[] in, byte[] out);
    public native void getFirst();
    public native boolean ConnectYiTiJi(String serial, int terminalID, byte[] key);
    public native void  setJNIEnv();
    
	static {
		// Runs once when the class is initialized, so the library is loaded before any native
		// method can be called.
		System.loadLibrary("STReadCard");
	}

	/**
	 * Shared by all instances and all callbacks; each setCommonControl call replaces it, so the
	 * last reader set receives every later callback.
	 */
	private static CardReader control;

	/**
	 * inlen is not passed on; only the buffer and the requested output length reach onSendData.
	 */
	static public byte[] OnReceiveCallBack(byte[] inbuff, int inlen, int outlen) {
		return control.onSendData(inbuff, outlen);
	}

	static public byte[] OnGetFileCallBack(int filenum) {
		return control.readFile(filenum);
	}
	
	static public byte[] OnGetFileCallBackAll() {
		return control.getFileAll();
	}

	static public void OnReceiveResult(byte[] pUserData, int serverErrCode, byte[] info, byte[] extra) {
		control.onAesData(pUserData, serverErrCode, info, extra);
	}

	static public void OnReceiveError(int procStep, int errorCode) {
		control.reportError(procStep, errorCode);
	}

	static public boolean OnSetVersion(int versionType) {
		return control.checkVersion(versionType);
	}

	public static void setCommonControl(CardReader control) {
		stnetcomm.control = control;
	}
}
