// Stand-in for the Umeng common SDK's set-up (UMConfigure), which no registry serves: init keeps
// the application key and channel in memory instead of registering the app with Umeng.
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static String appKey;
    private static String channel;

    private UMConfigure() {
    }

    public static synchronized void init(Context context, String appKey, String channel, int deviceType,
            String pushSecret) {
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
    }

    public static synchronized boolean isInit() {
        return appKey != null;
    }

    public static synchronized String getAppKey() {
        return appKey;
    }

    public static synchronized String getChannel() {
        return channel;
    }
}
