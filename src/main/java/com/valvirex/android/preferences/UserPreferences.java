package com.valvirex.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrovik.net.manager.UserSession;
import com.valvirex.android.activity.MobileApplication;

/**
 * Per-user values: the enterprise news sync key, the time of the last merged news item and the
 * latest news id; and the switches that allow changing or showing profile fields (on unless
 * stored otherwise).
 */
public final class UserPreferences {

    private static final String NAME = "user_preferences";
    private static final String KEY_SYNC = "news_sync_key_";
    private static final String KEY_LAST_TIME = "news_last_time_";
    private static final String KEY_LATEST_ID = "news_latest_id_";

    private static final UserPreferences INSTANCE = new UserPreferences();

    private UserPreferences() {
    }

    public static UserPreferences getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        return MobileApplication.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The signed-in user's id; 0 when nobody is signed in. */
    public long getUserId() {
        return UserSession.getUserId();
    }

    /** The key of the newest news item the app holds; "" before the first sync. */
    public String getSyncKey(long userId) {
        return preferences().getString(KEY_SYNC + userId, "");
    }

    public void setSyncKey(long userId, String syncKey) {
        preferences().edit().putString(KEY_SYNC + userId, syncKey).apply();
    }

    public long getLastTime(long userId) {
        return preferences().getLong(KEY_LAST_TIME + userId, 0L);
    }

    public void setLastTime(long userId, long time) {
        preferences().edit().putLong(KEY_LAST_TIME + userId, time).apply();
    }

    public String getLatestMsgId(long userId) {
        return preferences().getString(KEY_LATEST_ID + userId, null);
    }

    public void setLatestMsgId(String msgId, long userId) {
        preferences().edit().putString(KEY_LATEST_ID + userId, msgId).apply();
    }

    public boolean isChangeDisplayNameEnabled() {
        return preferences().getBoolean("change_display_name_enabled", true);
    }

    public boolean isChangeEmailEnabled() {
        return preferences().getBoolean("change_email_enabled", true);
    }

    public boolean isChangePasswordEnabled() {
        return preferences().getBoolean("change_password_enabled", true);
    }

    public boolean isDisplayNameVisible() {
        return preferences().getBoolean("display_name_visible", true);
    }

    public boolean isEmailVisible() {
        return preferences().getBoolean("email_visible", true);
    }

    public boolean isFaceInfoEnabled() {
        return preferences().getBoolean("face_info_enabled", true);
    }

    public boolean isPasswordVisible() {
        return preferences().getBoolean("password_visible", true);
    }
}
