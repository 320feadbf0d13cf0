package com.valvirex.android.rest.model;

/**
 * A pending friend request to the signed-in user: who sent it and the request's message id.
 */
public class FriendReqData {

    private long id;

    private String cellPhone;

    private String displayName;

    private String profilePicture;

    private String msgId;

    public long getId() {
        return id;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public String getMsgId() {
        return msgId;
    }

    @Override
    public String toString() {
        return "FriendReqData{id=" + id + ", displayName=" + displayName + ", msgId=" + msgId + "}";
    }
}
