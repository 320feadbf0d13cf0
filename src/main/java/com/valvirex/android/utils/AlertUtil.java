package com.valvirex.android.utils;

import com.jalrovik.common.widget.toast.XYToast;
import com.valvirex.android.R;
import com.valvirex.android.activity.MobileApplication;

/**
 * Alerts shown where no screen is at hand.
 */
public final class AlertUtil {

    private AlertUtil() {
    }

    public static void alertNoNetwork() {
        XYToast.show(MobileApplication.getContext(), R.string.network_unavailable);
    }
}
