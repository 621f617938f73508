/*
 * Logging entry points whose bodies are empty, so calls to them produce no output.
 */
package com.ai.wsl.js;

public class LogUtil {

    public LogUtil() {
    }

    public static void logInfo(String tag, String msg) {
    }

    public static void logDebug(String tag, String msg) {
    }

    public static void logError(String tag, String msg) {
    }
}
