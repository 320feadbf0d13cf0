package com.valvirex.shared.call;

/**
 * How a call is made.
 */
public enum CallMode {
    CallMode_AudioVideo,
    CallMode_Tel,
    CallMode_Observer
}
