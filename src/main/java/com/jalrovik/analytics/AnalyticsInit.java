package com.jalrovik.analytics;

import android.content.Context;

/**
 * 统计配置
 */
public class AnalyticsInit {

    private static final String TAG = "BigDataConfigure";

    /**
     * Empty body, so calling init configures nothing.
     */
    public static void init(Context context) {
    }
}
