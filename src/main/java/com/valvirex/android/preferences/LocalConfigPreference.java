package com.valvirex.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Call settings of one user: the auto-observe mode (0 auto, 1 on Wi-Fi, 2 manual), the data
 * saver and the automatic echo cancel. Values belong to the user set with setUserId (0 until then).
 */
public class LocalConfigPreference {

    private static final String NAME = "local_config";

    private final SharedPreferences preferences;
    private long userId;

    public LocalConfigPreference(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    private String key(String name) {
        return name + "_" + userId;
    }

    public int getAutoObserverType() {
        return preferences.getInt(key("auto_observer"), 0);
    }

    public void setAutoObserverType(int type) {
        preferences.edit().putInt(key("auto_observer"), type).apply();
    }

    public boolean isSaveNetMode() {
        return preferences.getBoolean(key("save_net_mode"), false);
    }

    public void setSaveNetMode(boolean saveNetMode) {
        preferences.edit().putBoolean(key("save_net_mode"), saveNetMode).apply();
    }

    public boolean isAutoEchoCancel() {
        return preferences.getBoolean(key("auto_echo_cancel"), false);
    }

    public void setAutoEchoCancel(boolean autoEchoCancel) {
        preferences.edit().putBoolean(key("auto_echo_cancel"), autoEchoCancel).apply();
    }
}
