package com.valvirex.android.rest.model;

/**
 * What an invitation to a meeting room carries: its link, dial-in numbers and password.
 */
public class CopyLinkContentModel {

    private String shareUrl;

    private String linkNumber;

    private String pstnNumber;

    private String voiceNumber;

    private String password;

    public String getShareUrl() {
        return shareUrl;
    }

    public String getLinkNumber() {
        return linkNumber;
    }

    public String getPstnNumber() {
        return pstnNumber;
    }

    public String getVoiceNumber() {
        return voiceNumber;
    }

    public String getPassword() {
        return password;
    }
}
