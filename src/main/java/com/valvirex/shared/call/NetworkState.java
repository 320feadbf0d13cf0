package com.valvirex.shared.call;

/**
 * The kind of network the device is on.
 */
public class NetworkState {

    public enum NetworkType {
        NONE, WIFI, MOBILE, OTHER
    }

    private final NetworkType type;

    public NetworkState(NetworkType type) {
        this.type = type;
    }

    public NetworkType getType() {
        return type;
    }
}
