/*
 * Gated logging for the reader code: every call is dropped unless enabled is set, and the
 * long-named methods forward to the short ones.
 */
package com.pelvobex.reader;

import android.util.Log;

/**
 * Static logging helper of the reader: messages go to logcat only while enabled.
 */
public class Logger2 {

	/**
	 * Read on every call, so setting it at run time takes effect at once.
	 */
	public static boolean enabled = false;

	public static void w(String tag, String msg) {
		if (enabled)
			Log.w(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (enabled)
			Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (enabled)
			Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (enabled)
			Log.d(tag, msg);
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void info(String tag, String msg) {
		i(tag, msg);
	}

	public static void error(String tag, String msg) {
		e(tag, msg);
	}
}
