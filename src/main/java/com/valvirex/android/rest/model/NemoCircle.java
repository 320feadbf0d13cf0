/*
 * A device's circle as the server sends it: the circle's id, the device, its manager and its
 * member lists.
 */
package com.valvirex.android.rest.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A device's circle: the device, its manager, and the users and devices in it.
 */
public class NemoCircle {

    private long id;

    private UserDevice nemo;

    private UserProfile manager;

    private List<UserNemoCircle> users;

    private List<DeviceNemoCircle> nemos;

    public long getId() {
        return id;
    }

    public UserDevice getNemo() {
        return nemo;
    }

    public UserProfile getManager() {
        return manager;
    }

    /**
     * A missing list yields a new empty list, so callers can loop without a null check; adding to
     * that empty list changes nothing here.
     */
    public List<UserNemoCircle> getUsers() {
        return users == null ? new ArrayList<>() : users;
    }

    public List<DeviceNemoCircle> getNemos() {
        return nemos == null ? new ArrayList<>() : nemos;
    }
}
