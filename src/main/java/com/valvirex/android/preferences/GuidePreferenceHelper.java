package com.valvirex.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The guides' flags and this install's device facts. Keys "loginOther" and "loginMode" hold
 * "loginModeOther" after a third-party sign-in; logout clears "loginOther".
 */
public class GuidePreferenceHelper {

    private static final String NAME = "guide_preferences";
    private static final String KEY_GUIDE_SHOWN = "guide_shown";
    private static final String KEY_LAUNCH_GUIDE_SHOWN = "launch_guide_shown";
    private static final String KEY_DEVICE_ID = "device_id";

    private final SharedPreferences preferences;

    public GuidePreferenceHelper(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    /** Stores the value; null removes the key. */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** Whether the guide after a first sign-in (the new user's meeting room) is under way. */
    public boolean isGuideShown() {
        return preferences.getBoolean(KEY_GUIDE_SHOWN, false);
    }

    public void setGuideShown(boolean shown) {
        preferences.edit().putBoolean(KEY_GUIDE_SHOWN, shown).apply();
    }

    /** Whether the first-launch guide has been seen. */
    public boolean isLaunchGuideShown() {
        return preferences.getBoolean(KEY_LAUNCH_GUIDE_SHOWN, false);
    }

    public void setLaunchGuideShown(boolean shown) {
        preferences.edit().putBoolean(KEY_LAUNCH_GUIDE_SHOWN, shown).apply();
    }

    /** This install's id, made once. */
    public synchronized String getDeviceId() {
        String id = preferences.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
