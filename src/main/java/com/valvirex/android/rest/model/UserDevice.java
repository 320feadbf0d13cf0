package com.valvirex.android.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device ("nemo") of a user, as the server gives it. Passed between screens as a Parcelable.
 */
public class UserDevice implements Parcelable {

    private long id;

    private String displayName;

    private String nemoNumber;

    private String avatar;

    private long userProfileID;

    public UserDevice() {
    }

    protected UserDevice(Parcel in) {
        id = in.readLong();
        displayName = in.readString();
        nemoNumber = in.readString();
        avatar = in.readString();
        userProfileID = in.readLong();
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNemoNumber() {
        return nemoNumber;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /** The owner's user id. */
    public long getUserProfileID() {
        return userProfileID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(displayName);
        dest.writeString(nemoNumber);
        dest.writeString(avatar);
        dest.writeLong(userProfileID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserDevice> CREATOR = new Creator<UserDevice>() {
        @Override
        public UserDevice createFromParcel(Parcel in) {
            return new UserDevice(in);
        }

        @Override
        public UserDevice[] newArray(int size) {
            return new UserDevice[size];
        }
    };

    // ---- contacts: what the signed-in user may do with this device, as the server computes it ----

    private Config config;

    /** Never null: a device the server (or a Parcel) gave without one allows nothing extra. */
    public Config getConfig() {
        return config == null ? new Config() : config;
    }
}
