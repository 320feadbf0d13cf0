package com.valvirex.android.rest.model;

/**
 * The server's current promotion: a text, a thumbnail and the page it links to.
 */
public class Promotion {

    private String id;

    private String text;

    private String thumbnail;

    private String activityUrl;

    private boolean hasRead;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getActivityUrl() {
        return activityUrl;
    }

    public boolean isHasRead() {
        return hasRead;
    }

    public void setHasRead(boolean hasRead) {
        this.hasRead = hasRead;
    }
}
