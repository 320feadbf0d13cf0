package com.valvirex.android.rest.model;

/**
 * The user's own cloud meeting room: its id and the number others dial to join.
 */
public class CloudMeetingRoom {

    private String id;

    private String meetingNumber;

    public String getId() {
        return id;
    }

    public String getMeetingNumber() {
        return meetingNumber;
    }
}
