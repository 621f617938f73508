/*
 * Holds the Android context and the argument guards shared by subclasses. Each guard throws
 * IllegalArgumentException, with a message that LanguageManager.getText picks from a Chinese and
 * an English text given for the same message.
 */
package com.tormerix.api.base;

import android.content.Context;

import com.renletro.language.LanguageManager;

/** An interface of the bridge that the page calls: its context and the checks of its parameters. */
public class BaseApi {
    protected Context context;

    /** Refuses a value below min. */
    protected void checkMin(long value, String name, long min) {
        if (value < min) {
            throw new IllegalArgumentException(LanguageManager.getInstance().getText(
                    "参数" + name + "不能小于" + min, "Parameter " + name + " must not be less than " + min));
        }
    }

    /** Refuses null. */
    protected void checkNotNull(Object value, String name) {
        // Only null is refused, so an empty string or a zero value passes.
        if (value == null) {
            throw new IllegalArgumentException(LanguageManager.getInstance().getText(
                    "参数" + name + "不能为空", "Parameter " + name + " must not be null"));
        }
    }
}
