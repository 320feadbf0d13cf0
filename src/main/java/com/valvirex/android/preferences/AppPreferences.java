/*
 * Reads and writes app-wide values in one private SharedPreferences file through a single shared
 * instance, looking the file up from the application context on each call. Writes use apply: they
 * are saved in the background, and later reads in this process see them at once.
 */
package com.valvirex.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvirex.android.activity.MobileApplication;

/**
 * The app's own key/value store.
 */
public final class AppPreferences {

    private static final String NAME = "app_preferences";
    private static final String KEY_BRAND_GUIDE_SHOWN = "brand_guide_shown";

    private static final AppPreferences INSTANCE = new AppPreferences();

    private AppPreferences() {
    }

    public static AppPreferences getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        return MobileApplication.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // Returns null when the key was never stored.
        return preferences().getString(key, null);
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public boolean isBrandGuideShown() {
        // Stays false until setBrandGuideShown(true) is called.
        return preferences().getBoolean(KEY_BRAND_GUIDE_SHOWN, false);
    }

    public void setBrandGuideShown(boolean shown) {
        preferences().edit().putBoolean(KEY_BRAND_GUIDE_SHOWN, shown).apply();
    }

    /**
     * Lives in the same file as the generic getString keys, so a caller passing this key name
     * would read or overwrite the face URL.
     */
    private static final String KEY_FACE_IMAGE_URL = "face_image_url";

    /** The signed-in user's face photo URL as last fetched or uploaded; null when unknown. */
    public String getFaceImageUrl() {
        return preferences().getString(KEY_FACE_IMAGE_URL, null);
    }

    public void saveFaceImageUrl(String url) {
        preferences().edit().putString(KEY_FACE_IMAGE_URL, url).apply();
    }
}
