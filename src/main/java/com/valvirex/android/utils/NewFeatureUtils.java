package com.valvirex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrovik.net.manager.ServerConfigManager;

/**
 * Whether the "what's new" page has news the user has not opened: the server configuration names
 * the newest feature version; the last version opened is kept here.
 */
public class NewFeatureUtils {

    private static final String KEY_READ_VERSION = "new_feature_read_version";

    private final SharedPreferences preferences;

    public NewFeatureUtils(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("new_feature", Context.MODE_PRIVATE);
    }

    public boolean hasNewFeature() {
        return ServerConfigManager.getInstance().getNewFeatureVersion() > preferences.getInt(KEY_READ_VERSION, 0);
    }

    public void updateNewfeature2Read() {
        preferences.edit().putInt(KEY_READ_VERSION, ServerConfigManager.getInstance().getNewFeatureVersion()).apply();
    }
}
