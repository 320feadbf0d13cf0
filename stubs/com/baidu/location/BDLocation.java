// Stand-in for the Baidu location SDK's BDLocation, which no registry serves: a position holder
// filled by the app's location manager. d() and e() are the scrambled names the code calls for
// the latitude and longitude getters.
package com.baidu.location;

public class BDLocation {
    private double latitude;
    private double longitude;

    public BDLocation() {
    }

    public BDLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** getLatitude. */
    public double d() {
        return latitude;
    }

    /** getLongitude. */
    public double e() {
        return longitude;
    }
}
