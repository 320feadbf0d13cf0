package com.valvirex.android.rest.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What the signed-in user sees of devices and people: the devices whose circles he is in, those
 * circles, his friends and the requests waiting for him.
 */
public class NemoRelations {

    private List<UserDevice> devices = new ArrayList<>();

    private List<NemoCircle> circles = new ArrayList<>();

    private List<UserProfile> friends = new ArrayList<>();

    private List<Notification> notifications = new ArrayList<>();

    public List<UserDevice> getDevices() {
        return devices == null ? new ArrayList<>() : devices;
    }

    public List<NemoCircle> getCircles() {
        return circles == null ? new ArrayList<>() : circles;
    }

    public List<UserProfile> getFriends() {
        return friends == null ? new ArrayList<>() : friends;
    }

    public List<Notification> getNotifications() {
        return notifications == null ? new ArrayList<>() : notifications;
    }
}
