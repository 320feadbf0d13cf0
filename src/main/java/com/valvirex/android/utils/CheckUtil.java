package com.valvirex.android.utils;

import android.content.Context;

import com.valvirex.android.activity.base.BaseActivity;

public final class CheckUtil {

    private CheckUtil() {
    }

    /** True while the screen named (package-relative, as getLocalClassName gives it) is in front. */
    public static boolean isForeground(Context context, String localClassName) {
        return context instanceof BaseActivity && ((BaseActivity) context).isActive()
                && ((BaseActivity) context).getLocalClassName().equals(localClassName);
    }
}
