package com.valvirex.media;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the vendor's media engine: the call signalling, the microphone and camera and the
 * video renderer, a device-side library that no registry serves. It places a call to a number,
 * reports on the main thread that the other side joined, keeps the microphone, camera and hold
 * switches, and hangs up. The other side is another device, so what it does (its camera, its
 * hang-up) is given by the peer* helpers.
 */
public final class MediaEngine {

    /** Reports of the call in progress, on the main thread. */
    public interface Listener {
        void onPeerJoined(String number);

        void onPeerVideoChanged(boolean muted);

        void onCallEnded(boolean byPeer);
    }

    private static final MediaEngine INSTANCE = new MediaEngine();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Listener listener;
    private String number;
    private boolean micMuted;
    private boolean cameraOff;
    private boolean hold;

    private MediaEngine() {
    }

    public static MediaEngine getInstance() {
        return INSTANCE;
    }

    /** Connects to the number; a call in progress is hung up first. */
    public void dial(String number, boolean micMuted, boolean cameraOff, Listener listener) {
        hangup();
        this.number = number;
        this.micMuted = micMuted;
        this.cameraOff = cameraOff;
        this.hold = false;
        this.listener = listener;
        report(() -> listener.onPeerJoined(number));
    }

    public boolean isInCall() {
        return listener != null;
    }

    public String getNumber() {
        return number;
    }

    public void setMicMuted(boolean micMuted) {
        this.micMuted = micMuted;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void setCameraOff(boolean cameraOff) {
        this.cameraOff = cameraOff;
    }

    public boolean isCameraOff() {
        return cameraOff;
    }

    /** A held call sends and plays no media until it is resumed. */
    public void setHold(boolean hold) {
        this.hold = hold;
    }

    public boolean isHold() {
        return hold;
    }

    public void hangup() {
        end(false);
    }

    /** The other side turns its camera on or off. */
    public void peerSetCamera(boolean on) {
        Listener current = listener;
        if (current != null) {
            report(() -> current.onPeerVideoChanged(!on));
        }
    }

    /** The other side hangs up. */
    public void peerHangup() {
        end(true);
    }

    private void end(boolean byPeer) {
        Listener current = listener;
        listener = null;
        number = null;
        if (current != null) {
            handler.post(() -> current.onCallEnded(byPeer));
        }
    }

    private void report(Runnable event) {
        Listener current = listener;
        handler.post(() -> {
            if (listener == current) {
                event.run();
            }
        });
    }
}
