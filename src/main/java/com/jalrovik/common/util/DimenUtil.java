/*
 * Converts density-independent pixels to whole pixels, rounded, so 16 dp at density 2.0 gives 32.
 */
package com.jalrovik.common.util;

import android.content.Context;

public final class DimenUtil {

    private DimenUtil() {
    }

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
