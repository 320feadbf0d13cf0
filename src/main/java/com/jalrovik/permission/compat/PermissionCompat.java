package com.jalrovik.permission.compat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The overlay ("float window") permission across Android versions.
 */
public final class PermissionCompat {

    private static final PermissionCompat INSTANCE = new PermissionCompat();

    private PermissionCompat() {
    }

    public static PermissionCompat getInstance() {
        return INSTANCE;
    }

    public boolean checkFloatPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public void requestFloatPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
