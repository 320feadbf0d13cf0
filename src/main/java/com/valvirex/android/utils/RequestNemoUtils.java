package com.valvirex.android.utils;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.jalrovik.common.widget.dialog.SingleButtonDialog;
import com.valvirex.android.R;

/**
 * Alerts of the device requests.
 */
public final class RequestNemoUtils {

    private RequestNemoUtils() {
    }

    /** The device belongs to another region ("world") of the service: it can't be added here. */
    public static void alertDialogForCrossWorld(Context context, FragmentManager fragmentManager, String message) {
        SingleButtonDialog.showDialog(fragmentManager, context.getString(R.string.dialog_alert_title), message,
                context.getString(R.string.sure), null, "cross_world");
    }
}
