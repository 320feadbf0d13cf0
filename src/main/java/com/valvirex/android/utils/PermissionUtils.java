package com.valvirex.android.utils;

import android.Manifest;
import android.app.Activity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;

/**
 * Runtime permission requests; each emits whether the permissions are granted.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static Observable<Boolean> requestExternalStoragePermission(Activity activity) {
        return new RxPermissions(activity).request(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static Observable<Boolean> requestCameraPermission(Activity activity) {
        return new RxPermissions(activity).request(Manifest.permission.CAMERA);
    }
}
