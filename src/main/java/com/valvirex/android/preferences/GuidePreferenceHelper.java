package com.valvirex.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The first-login guide flag and the sign-in mode keys ("loginOther", "loginMode"). Putting null
 * removes a key.
 */
public class GuidePreferenceHelper {

    private static final String NAME = "guide";
    private static final String KEY_GUIDE_SHOWN = "guide_shown";

    private final SharedPreferences preferences;

    public GuidePreferenceHelper(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean isGuideShown() {
        return preferences.getBoolean(KEY_GUIDE_SHOWN, false);
    }

    public void setGuideShown(boolean shown) {
        preferences.edit().putBoolean(KEY_GUIDE_SHOWN, shown).apply();
    }
}
