package com.valvirex.android.db.helper;

import com.valvirex.android.activity.MobileApplication;

/**
 * The app's per-user databases.
 */
public final class DBManager {

    private DBManager() {
    }

    /** The news database of the user. */
    public static NewsDBHelper getNewsDBHelper(long userId) {
        return new NewsDBHelper(MobileApplication.getContext(), userId);
    }
}
