/*
 * Static helpers and one shared instance for device facts: an error-text table for reader codes,
 * the Android ID, a SHA-256 hex digest and build strings. getErrorMap builds a new map on each
 * call, so a caller may change its copy freely.
 */
package com.renletro.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/** Device facts and the readers' error texts (one shared object, INSTANCE, as Kotlin writes it). */
public class DeviceUtils {
    public static final DeviceUtils INSTANCE = new DeviceUtils();

    protected DeviceUtils() {
    }

    /** The text of each error code a reader reports. */
    public static Map<Integer, String> getErrorMap() {
        // Codes -1, -3 and -8 are the ones Reader sets as its failure codes.
        Map<Integer, String> errors = new HashMap<>();
        errors.put(0, "读卡成功");
        errors.put(-1, "连接阅读器失败");
        errors.put(-2, "阅读器未连接");
        errors.put(-3, "未找到身份证");
        errors.put(-8, "读卡失败");
        errors.put(-99, "读卡异常");
        errors.put(-10131, "读取身份证信息无应答");
        errors.put(-10132, "读取身份证信息应答命令错误");
        errors.put(-10133, "读取身份证信息失败");
        errors.put(-10134, "读取DN无应答");
        errors.put(-10135, "读取DN应答命令错误");
        errors.put(-10136, "读取DN失败");
        return errors;
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // getString returns null when the setting is missing, so the result is "" then and never
        // null.
        return id == null ? "" : id;
    }

    /** SHA-256 of the UTF-8 text, in lower-case hex. */
    public static String hash(String text) {
        try {
            // The whole 32-byte digest goes to HexConverter, so 64 hex characters come back; a
            // null text throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return com.renletro.util.HexConverter.toHexString(digest, 0, digest.length);
        } catch (NoSuchAlgorithmException err) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(err);
        }
    }

    @SuppressLint("HardwareIds")
    @SuppressWarnings("deprecation")
    public String getSerialNo(Context context) {
        return Build.SERIAL;
    }

    public String getTerminalInfo(Context context) {
        // Three parts joined by "|", the last prefixed with "Android ".
        return Build.MANUFACTURER + "|" + Build.MODEL + "|Android " + Build.VERSION.RELEASE;
    }
}
