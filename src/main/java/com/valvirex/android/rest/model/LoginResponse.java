package com.valvirex.android.rest.model;

/**
 * The server's answer to a sign-in: the user's id, the session token and the user's profile.
 */
public class LoginResponse {

    private long id;

    private String token;

    private UserProfile userProfile;

    public long getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    private UserDevice userDevice;

    /** The user's device the sign-in answer names; null when the user has none. */
    public UserDevice getUserDevice() {
        return userDevice;
    }
}
