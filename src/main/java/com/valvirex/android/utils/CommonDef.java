/*
 * Gives the app's version name by delegating to VersionUtil with the given context.
 */
package com.valvirex.android.utils;

import android.content.Context;

import android.utils.VersionUtil;

public final class CommonDef {

    private CommonDef() {
    }

    public static String getAppVersionName(Context context) {
        return VersionUtil.getVersionName(context);
    }
}
