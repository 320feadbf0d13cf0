package com.valvirex.android.rest.model;

/**
 * The request to create an enterprise, sent as JSON.
 */
public class EnterpriseParams {

    private String name;

    private long adminUserProfileId;

    private String adminName;

    private String phone;

    /** "app", "nc20" or an NC20 device type. */
    private String source;

    /** Whether the name is exactly one picked from the search suggestions. */
    private boolean nameRegistered;

    public void setName(String name) {
        this.name = name;
    }

    public void setAdminUserProfileId(long adminUserProfileId) {
        this.adminUserProfileId = adminUserProfileId;
    }

    public void setAdminName(String adminName) {
        this.adminName = adminName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setNameRegistered(boolean nameRegistered) {
        this.nameRegistered = nameRegistered;
    }
}
