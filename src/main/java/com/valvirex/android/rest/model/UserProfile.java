package com.valvirex.android.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A user's profile. Passed between screens both as Serializable and as Parcelable.
 */
public class UserProfile implements Serializable, Parcelable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String cellPhone;

    private String displayName;

    private String email;

    private boolean validate;

    private String profilePicture;

    public UserProfile() {
    }

    protected UserProfile(Parcel in) {
        id = in.readLong();
        cellPhone = in.readString();
        displayName = in.readString();
        email = in.readString();
        validate = in.readInt() != 0;
        profilePicture = in.readString();
        extend = in.readString();
    }

    public long getId() {
        return id;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** Whether the email address is confirmed. */
    public boolean isValidate() {
        return validate;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(cellPhone);
        dest.writeString(displayName);
        dest.writeString(email);
        dest.writeInt(validate ? 1 : 0);
        dest.writeString(profilePicture);
        dest.writeString(extend);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    // Enterprise and invitation screens: a profile built from a friend request, whose message id
    // rides in extend.

    private String extend;

    public void setId(long id) {
        this.id = id;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    // ---- contacts: how the signed-in user stands with this user ----

    /** 0 not a friend, 1 asked the signed-in user to be friends, 4 a friend, 8 asks to join one of his devices' circles. */
    private int state;

    public int getState() {
        return state;
    }
}
