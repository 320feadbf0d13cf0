/*
 * Builds a BDLocation from the platform's LocationManager: of the last fixes of all enabled
 * providers, the newest wins, and only its latitude and longitude are copied into the result.
 */
package com.valvirex.android.business;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.location.BDLocation;
import com.valvirex.android.activity.MobileApplication;

/**
 * The device's last known position, as the location SDK's BDLocation; (0, 0) while none is
 * known or the location permission is missing.
 */
public final class BaiduLocationManager {

    private static final BaiduLocationManager INSTANCE = new BaiduLocationManager();

    private BaiduLocationManager() {
    }

    public static BaiduLocationManager instance() {
        return INSTANCE;
    }

    public BDLocation getBdLocation() {
        Context context = MobileApplication.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the coarse location permission is checked; without it, or without a location
        // service, no provider is read.
        if (manager != null && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // The newest fix by its time wins: a GPS fix taken at 1000 ms loses to a network
                // fix taken at 2000 ms.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                return new BDLocation(best.getLatitude(), best.getLongitude());
            }
        }
        return new BDLocation();
    }
}
