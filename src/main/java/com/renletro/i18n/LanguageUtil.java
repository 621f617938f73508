/*
 * Singleton that forwards each choice to LanguageManager's singleton, so the language follows
 * whatever LanguageManager.init last set.
 */
package com.renletro.i18n;

import com.renletro.language.LanguageManager;

/** LanguageManager's choice of text under the name the serial port uses. */
public class LanguageUtil {
    private static final LanguageUtil INSTANCE = new LanguageUtil();

    public static LanguageUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Chinese for a zh locale, English otherwise.
     */
    public String select(String chinese, String english) {
        return LanguageManager.getInstance().getText(chinese, english);
    }
}
