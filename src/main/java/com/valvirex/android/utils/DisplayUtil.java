package com.valvirex.android.utils;

import android.content.res.Resources;

/**
 * Screen units.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    /** dp to pixels on this screen, rounded. */
    public static int dip2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
