// Stand-in for RxPermissions 2 (com.tbruyelle), which no registry serves: runtime permissions
// through the support library. request asks the framework on subscription: true when every
// permission is already granted; otherwise the missing ones are requested with
// ActivityCompat.requestPermissions and the granted state after that request is emitted (the
// real library waits for the request's result; here the state is read right after).
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class RxPermissions {
    /** Request code used for ActivityCompat.requestPermissions. */
    public static final int REQUEST_CODE = 42;

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Emits once whether all permissions are granted, requesting the missing ones first. */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.fromCallable(() -> {
            List<String> missing = missing(permissions);
            if (missing.isEmpty()) {
                return true;
            }
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
            return missing(permissions).isEmpty();
        });
    }

    private List<String> missing(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
