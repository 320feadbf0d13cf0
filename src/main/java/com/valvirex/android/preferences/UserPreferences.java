package com.valvirex.android.preferences;

import android.content.Context;

import com.valvirex.android.activity.MobileApplication;

/**
 * Which profile fields the user may see and change: each flag is on unless stored off.
 */
public final class UserPreferences {

    private static final String NAME = "user_preferences";

    private static final UserPreferences INSTANCE = new UserPreferences();

    private UserPreferences() {
    }

    public static UserPreferences getInstance() {
        return INSTANCE;
    }

    private boolean flag(String key) {
        return MobileApplication.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, true);
    }

    public boolean isFaceInfoEnabled() {
        return flag("face_info_enabled");
    }

    public boolean isChangePasswordEnabled() {
        return flag("change_password_enabled");
    }

    public boolean isChangeEmailEnabled() {
        return flag("change_email_enabled");
    }

    public boolean isChangeDisplayNameEnabled() {
        return flag("change_display_name_enabled");
    }

    public boolean isPasswordVisible() {
        return flag("password_visible");
    }

    public boolean isEmailVisible() {
        return flag("email_visible");
    }

    public boolean isDisplayNameVisible() {
        return flag("display_name_visible");
    }
}
