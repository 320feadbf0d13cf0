package com.valvirex.android.rest.model;

import java.io.Serializable;

/**
 * A request the server holds for the signed-in user: a friend request (the requester's state 1)
 * or a request to let the requester into the circle of one of the user's devices (state 8); or
 * a notice that someone accepted his friend request or removed him as a friend.
 */
public class Notification implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How the requester named the device he asks about. */
    public enum NemoRequestType {
        USERID("USERID");

        private final String type;

        NemoRequestType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    private long id;

    /** "friend" or "nemo" for a request; "accepted" or "removed" for a notice, shown until read. */
    private String kind;

    private String title;

    private UserProfile requester;

    private long requesterId;

    private String requesterNemoDisplayName;

    private String requesterNemoNumber;

    private long requesteeNemoDeviceId;

    private String requesteeNemoCircleName;

    private String nemoRequestType;

    public long getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    /** Whether this is a notice rather than a request. */
    public boolean isNotice() {
        return "accepted".equals(kind) || "removed".equals(kind);
    }

    public String getTitle() {
        return title;
    }

    /** The requester, with the state this request gives him. */
    public UserProfile getRequester() {
        return requester;
    }

    public long getRequesterId() {
        return requesterId;
    }

    public String getRequesterNemoDisplayName() {
        return requesterNemoDisplayName;
    }

    public String getRequesterNemoNumber() {
        return requesterNemoNumber;
    }

    public long getRequesteeNemoDeviceId() {
        return requesteeNemoDeviceId;
    }

    public String getRequesteeNemoCircleName() {
        return requesteeNemoCircleName;
    }

    public String getNemoRequestType() {
        return nemoRequestType;
    }
}
