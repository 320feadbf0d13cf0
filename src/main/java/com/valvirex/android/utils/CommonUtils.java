package com.valvirex.android.utils;

import android.content.Context;
import android.provider.Settings;

public final class CommonUtils {

    private CommonUtils() {
    }

    /** This device's serial as apps may read it: the ANDROID_ID; empty when there is none. */
    public static String getSerialNumber(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
