// Stand-in for the WeCom (WeChat Work) SDK's WWAPIFactory, which no registry serves:
// createWWAPI(Context) gives an IWWAPI that asks the PackageManager whether the WeCom app
// (package "com.tencent.wework") is installed; it supports the API whenever it is installed.
// (On Android 11+ the manifest needs <queries><package android:name="com.tencent.wework"/></queries>.)
package com.tencent.wework.api;

import android.content.Context;
import android.content.pm.PackageManager;

public final class WWAPIFactory {
    /** The WeCom app's package name. */
    public static final String WEWORK_PACKAGE = "com.tencent.wework";

    private WWAPIFactory() {
    }

    public static IWWAPI createWWAPI(Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new IWWAPI() {
            private String schema;

            @Override
            public boolean registerApp(String schema) {
                if (schema == null || schema.isEmpty()) {
                    return false;
                }
                this.schema = schema;
                return true;
            }

            @Override
            public boolean isWWAppInstalled() {
                try {
                    appContext.getPackageManager().getPackageInfo(WEWORK_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isWWAppSupportAPI() {
                return isWWAppInstalled();
            }
        };
    }
}
