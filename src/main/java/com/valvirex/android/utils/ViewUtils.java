/*
 * Sets a TextView's text only when the view is not null, so callers may pass an absent view.
 */
package com.valvirex.android.utils;

import android.widget.TextView;

/**
 * Small view helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void showText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }
}
