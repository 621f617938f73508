/*
 * Singleton that keeps one Locale, the JVM default until init copies the first locale of the app's
 * configuration, and answers getText by its language code.
 */
package com.renletro.language;

import android.content.Context;

import java.util.Locale;

/** Picks the Chinese or the English text of a message by the device's language. */
public class LanguageManager {
    private static final LanguageManager INSTANCE = new LanguageManager();
    private Locale locale = Locale.getDefault();

    public static LanguageManager getInstance() {
        return INSTANCE;
    }

    /** Takes the language of the app's configuration. */
    public void init(Context context) {
        // getLocales needs API 24; entry 0 is the user's first choice.
        locale = context.getResources().getConfiguration().getLocales().get(0);
    }

    public String getText(String chinese, String english) {
        // Any zh locale, zh-CN or zh-TW, picks the Chinese text.
        return "zh".equals(locale.getLanguage()) ? chinese : english;
    }
}
