package com.valvirex.android.rest.model;

/**
 * A user in a device's circle; privacy tells whether the user sees the circle's other members.
 */
public class UserNemoCircle {

    private UserProfile user;

    private Boolean privacy;

    public UserProfile getUser() {
        return user;
    }

    public Boolean getPrivacy() {
        return privacy;
    }
}
