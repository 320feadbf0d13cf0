package com.valvirex.android.rest.model;

/**
 * The server's unread advice on a device's network, from what the device reported.
 */
public class NemoNettoolAdvice {

    private String id;

    private int adviceType;

    public String getId() {
        return id;
    }

    public int getAdviceType() {
        return adviceType;
    }
}
