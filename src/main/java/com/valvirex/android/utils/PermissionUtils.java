/*
 * Requests runtime permissions through RxPermissions, creating a new RxPermissions bound to the
 * given activity on every call. The calendar request subscribes at once and passes the single
 * granted flag to a callback. The camera and storage requests return the observable for the caller
 * to subscribe to.
 */
package com.valvirex.android.utils;

import android.Manifest;
import android.app.Activity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;

/**
 * Runtime permission requests.
 */
public final class PermissionUtils {

    public interface PermissionRequestCallback {
        void onResult(boolean isGranted);
    }

    private PermissionUtils() {
    }

    /** Asks for one calendar permission and hands whether it is granted to the callback. */
    public static void requestCalendarPermission(Activity activity, String permission,
                                                 PermissionRequestCallback callback) {
        new RxPermissions(activity).request(permission).subscribe(callback::onResult);
    }

    public static Observable<Boolean> requestCameraPermission(Activity activity) {
        return new RxPermissions(activity).request(Manifest.permission.CAMERA);
    }

    public static Observable<Boolean> requestExternalStoragePermission(Activity activity) {
        // Both storage permissions are asked for together, and the single emitted boolean is true
        // only when every one of them is granted.
        return new RxPermissions(activity).request(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
