package com.valvirex.android.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the signed-in user may do with one device, as the server computes it for that user.
 */
public class Config implements Parcelable {

    private long deviceId;

    /** Whether the user may watch the device without anyone answering there. */
    private boolean hasObserverPermission;

    public Config() {
    }

    protected Config(Parcel in) {
        deviceId = in.readLong();
        hasObserverPermission = in.readInt() != 0;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public boolean isHasObserverPermission() {
        return hasObserverPermission;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(deviceId);
        dest.writeInt(hasObserverPermission ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Config> CREATOR = new Creator<Config>() {
        @Override
        public Config createFromParcel(Parcel in) {
            return new Config(in);
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };
}
