package com.valvirex.android.rest.model;

/**
 * Whether a user let into a device's circle sees the circle's other members.
 */
public class NemoPrivacy {

    private final boolean privacy;

    public NemoPrivacy(boolean privacy) {
        this.privacy = privacy;
    }

    public boolean isPrivacy() {
        return privacy;
    }
}
