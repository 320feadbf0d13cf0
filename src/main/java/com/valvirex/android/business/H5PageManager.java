package com.valvirex.android.business;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jalrovik.net.manager.ServerConfigManager;
import com.jalrovik.net.manager.UrlHelper;

/**
 * The app's H5 pages, served by the cloud server under "page/".
 */
public final class H5PageManager {

    private static final H5PageManager INSTANCE = new H5PageManager();

    private H5PageManager() {
    }

    public static H5PageManager getInstance() {
        return INSTANCE;
    }

    public String getCurrentVersion() {
        return ServerConfigManager.getInstance().getH5Version();
    }

    /** Opens the page of the given cloud meeting room. */
    public void gotoCloudMeeting(Activity activity, String roomId) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(UrlHelper.buildPageUrl("page/cloud-meeting?roomId=" + Uri.encode(roomId)))));
    }
}
