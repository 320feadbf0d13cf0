package com.valvirex.android.model;

import com.valvirex.android.rest.model.UserDevice;

/**
 * A row of the device list on the contact screens: one of the user's devices, ticked or not.
 */
public class ContactDetailDeviceModel {

    private final UserDevice device;

    private boolean selected;

    public ContactDetailDeviceModel(UserDevice device, boolean selected) {
        this.device = device;
        this.selected = selected;
    }

    public UserDevice getDevice() {
        return device;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
