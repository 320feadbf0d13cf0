/*
 * A device's place in another device's circle, with a privacy flag, carried between screens as a
 * Parcelable. The Parcel constructor reads the fields in the order writeToParcel writes them: the
 * device first, then privacy as an int (1 true, 0 false).
 */
package com.valvirex.android.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device in another device's circle.
 */
public class DeviceNemoCircle implements Parcelable {

    private UserDevice device;

    private boolean privacy;

    protected DeviceNemoCircle(Parcel in) {
        // The device is read with UserDevice's class loader, and it may come back null when a null
        // was written.
        device = in.readParcelable(UserDevice.class.getClassLoader());
        privacy = in.readInt() != 0;
    }

    public UserDevice getDevice() {
        return device;
    }

    public boolean getPrivacy() {
        return privacy;
    }

    @Override
    public String toString() {
        // Shows only the device's id, or null when there is no device, rather than the whole
        // device.
        return "DeviceNemoCircle{device=" + (device == null ? null : device.getId()) + ", privacy=" + privacy + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeInt(privacy ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceNemoCircle> CREATOR = new Creator<DeviceNemoCircle>() {
        @Override
        public DeviceNemoCircle createFromParcel(Parcel in) {
            return new DeviceNemoCircle(in);
        }

        @Override
        public DeviceNemoCircle[] newArray(int size) {
            return new DeviceNemoCircle[size];
        }
    };
}
