package com.valvirex.shared;

/**
 * What the call's video cell shows, as the media engine lays it out: whose video it is, whether
 * that video is muted and why, and whether the local microphone is muted.
 */
public class SDKLayoutInfo {

    /** Why a cell shows no video. */
    public enum MuteReason {
        /** No video received yet: the other side has not joined. */
        MuteByNoInput,
        /** The other side turned its camera off. */
        MuteByUser
    }

    private final String participant;
    private final boolean audioMute;
    private final boolean videoMute;
    private final MuteReason muteReason;

    public SDKLayoutInfo(String participant, boolean audioMute, boolean videoMute, MuteReason muteReason) {
        this.participant = participant;
        this.audioMute = audioMute;
        this.videoMute = videoMute;
        this.muteReason = muteReason;
    }

    public String getParticipant() {
        return participant;
    }

    public boolean isAudioMute() {
        return audioMute;
    }

    public boolean isVideoMute() {
        return videoMute;
    }

    public MuteReason getMuteReason() {
        return muteReason;
    }

    @Override
    public String toString() {
        return "SDKLayoutInfo{" + participant + ", audioMute=" + audioMute + ", videoMute=" + videoMute
                + ", reason=" + muteReason + "}";
    }
}
