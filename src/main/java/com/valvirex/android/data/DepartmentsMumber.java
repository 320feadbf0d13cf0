/*
 * Holds one enterprise member's id, name, phone, picture, department and online flag, and carries
 * them between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * keep the same field order, or values land in the wrong fields.
 */
package com.valvirex.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member of the user's enterprise, with his department and whether he is online.
 */
public class DepartmentsMumber implements Parcelable {

    private long id;

    private String name;

    private String cellPhone;

    private String profilePicture;

    private String departmentName;

    private boolean online;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any non-zero int comes back
     * as online.
     */
    protected DepartmentsMumber(Parcel in) {
        id = in.readLong();
        name = in.readString();
        cellPhone = in.readString();
        profilePicture = in.readString();
        departmentName = in.readString();
        online = in.readInt() != 0;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * The only setter, so online is the one field that can change after the object is read from a
     * parcel.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(cellPhone);
        dest.writeString(profilePicture);
        dest.writeString(departmentName);
        // The flag goes out as the int 1 or 0, which the constructor turns back into a boolean.
        dest.writeInt(online ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild single instances through the protected constructor and make typed
     * arrays of them.
     */
    public static final Creator<DepartmentsMumber> CREATOR = new Creator<DepartmentsMumber>() {
        @Override
        public DepartmentsMumber createFromParcel(Parcel in) {
            return new DepartmentsMumber(in);
        }

        @Override
        public DepartmentsMumber[] newArray(int size) {
            return new DepartmentsMumber[size];
        }
    };
}
