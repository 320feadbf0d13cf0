/*
 * Keeps one flag per user in a private SharedPreferences file named red_point, with keys of the
 * form clicked_ followed by the user id, through one shared instance.
 */
package com.valvirex.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvirex.android.activity.MobileApplication;

/**
 * Whether each user has tapped the invite red dot.
 */
public final class RedPointPreferences {

    private static final RedPointPreferences INSTANCE = new RedPointPreferences();

    private RedPointPreferences() {
    }

    public static RedPointPreferences getInstance() {
        return INSTANCE;
    }

    public boolean isRedPointClicked(long userId) {
        // Returns false until the flag is set for that user id, e.g. key clicked_42 for user 42.
        return store().getBoolean("clicked_" + userId, false);
    }

    public void setRedPointClicked(long userId, boolean clicked) {
        store().edit().putBoolean("clicked_" + userId, clicked).apply();
    }

    private static SharedPreferences store() {
        return MobileApplication.getContext().getSharedPreferences("red_point", Context.MODE_PRIVATE);
    }
}
