package com.valvirex.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The update state: whether the server offers a newer version, and the "update over Wi-Fi only"
 * switch.
 */
public class AppVersionPreference {

    private static final String NAME = "app_version";
    private static final String KEY_HAS_NEW_VERSION = "has_new_version";
    private static final String KEY_WIFI_UPDATE = "wifi_update";

    private final SharedPreferences preferences;

    public AppVersionPreference(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public boolean hasNewVersion() {
        return preferences.getBoolean(KEY_HAS_NEW_VERSION, false);
    }

    public void setHasNewVersion(boolean hasNewVersion) {
        preferences.edit().putBoolean(KEY_HAS_NEW_VERSION, hasNewVersion).apply();
    }

    /** On (the default): a silent check downloads a new version by itself, on Wi-Fi only. */
    public boolean isWifiUpdateEnabled() {
        return preferences.getBoolean(KEY_WIFI_UPDATE, true);
    }

    public void setWifiUpdateEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_WIFI_UPDATE, enabled).apply();
    }
}
