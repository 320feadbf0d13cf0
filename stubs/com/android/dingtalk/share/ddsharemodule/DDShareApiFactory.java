// Stand-in for the DingTalk share SDK's DDShareApiFactory, which no registry serves:
// createDDShareApi gives an IDDShareApi that asks the PackageManager whether the DingTalk app
// (package "com.alibaba.android.rimet") is installed; it supports sharing whenever it is installed.
// (On Android 11+ the manifest needs <queries><package android:name="com.alibaba.android.rimet"/></queries>.)
package com.android.dingtalk.share.ddsharemodule;

import android.content.Context;
import android.content.pm.PackageManager;

public final class DDShareApiFactory {
    /** The DingTalk app's package name. */
    public static final String DINGTALK_PACKAGE = "com.alibaba.android.rimet";

    private DDShareApiFactory() {
    }

    /** appId and checkSignature are what the SDK would register; only the install check is done here. */
    public static IDDShareApi createDDShareApi(Context context, String appId, boolean checkSignature) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new IDDShareApi() {
            @Override
            public boolean isDDAppInstalled() {
                try {
                    appContext.getPackageManager().getPackageInfo(DINGTALK_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isDDSupportAPI() {
                return isDDAppInstalled();
            }
        };
    }
}
