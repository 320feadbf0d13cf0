package com.valvirex.shared.call;

/**
 * How a call is placed: an audio and video call, a telephone call through the phone's dialer, or
 * watching a device (observer: microphone and camera off).
 */
public enum CallMode {
    CallMode_AudioVideo,
    CallMode_Tel,
    CallMode_Observer
}
