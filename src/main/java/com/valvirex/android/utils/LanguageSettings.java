package com.valvirex.android.utils;

import android.content.Context;

import java.util.Locale;

/**
 * The language the app shows.
 */
public final class LanguageSettings {

    private static final LanguageSettings INSTANCE = new LanguageSettings();

    private LanguageSettings() {
    }

    public static LanguageSettings getInstance() {
        return INSTANCE;
    }

    /** The current language's code, such as "en"; never null. */
    public String getCurrentLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale == null ? "en" : locale.getLanguage();
    }
}
