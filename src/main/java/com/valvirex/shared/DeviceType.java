package com.valvirex.shared;

/**
 * Kinds of meeting endpoints; SOFT is this app on a phone.
 */
public enum DeviceType {
    SOFT("SOFT");

    private final String value;

    DeviceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
