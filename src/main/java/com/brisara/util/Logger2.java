/*
 * Writes each message to logcat and appends it, timestamped, to a log file in the public Downloads
 * folder named after the tag.
 */
package com.brisara.util;

import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger2
{
	private static String tag = "com.cyrelio.sdk";
	private static boolean debugEnabled = true;

	public Logger2() {
		super();
	}

	public static void info(String text) {
		log(tag, text, 0);
	}

	public static void log(String logTag, String text,
								  int level) {
		// A level above 0 reaches logcat even when debugEnabled is false; the file line is written
		// either way.
		if (debugEnabled || level > 0) {
			Log.i(logTag, text);
		}

		writeToFile(dateFormat.format(new Date()) + ":" + text + "\n");
	}

	private static void writeToFile(String line) {
		try {
            // The first write opens with append false, truncating a file left by an earlier
            // process; afterwards fileStarted makes writes append, and failures are silently
            // dropped.
            FileOutputStream fileOutStr = new FileOutputStream(logPath, fileStarted);
            fileOutStr.write(line.getBytes());
            fileOutStr.close();
			if (!fileStarted) {
				fileStarted = true;
			}
		} catch (Exception ignored) {
		}
	}

	private static String logPath = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DOWNLOADS) + "/" + tag + ".log";
	public static boolean fileStarted = false;

	public static String message = "程序出现异常,我们会尽快修"+"\ufffd?!";
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
}
