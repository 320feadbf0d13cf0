package com.jalrovik.analytics;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

/**
 * 统计配置
 */
public class AnalyticsInit {

    private static final String TAG = "BigDataConfigure";

    private static final String UMENG_APP_KEY = "UMENG_APP_KEY_PLACEHOLDER";

    private static final String CHANNEL = "official";

    /**
     * Registers the app with Umeng analytics; called once by the Application at start.
     */
    public static void init(Context context) {
        UMConfigure.init(context, UMENG_APP_KEY, CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, null);
    }
}
