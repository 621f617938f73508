/*
 * Parent of the bridge hardware modules. Subclasses set context themselves and call checkParam to
 * reject an int below its minimum with a localized IllegalArgumentException.
 */
package com.tormerix.core.module;

import android.content.Context;

import com.renletro.language.LanguageManager;

/** A hardware module of the bridge: its context and the checks of its parameters. */
public class BaseModule {
    protected Context context;

    /** Refuses a value below min. */
    protected void checkParam(int value, String name, int min) {
        if (value < min) {
            throw new IllegalArgumentException(LanguageManager.getInstance().getText(
                    "参数" + name + "不能小于" + min, "Parameter " + name + " must not be less than " + min));
        }
    }
}
