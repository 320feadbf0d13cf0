package com.valvirex.android.business;

import android.app.Activity;
import android.content.Intent;

import com.jalrovik.net.manager.UrlHelper;
import com.valvirex.android.R;
import com.valvirex.android.activity.business.WebPageActivity;

/**
 * The app's H5 pages, served by the cloud server under "page/".
 */
public final class H5PageManager {

    /** The version of the H5 pages this app is built for. */
    private static final String H5_VERSION = "1.0";

    private static final H5PageManager INSTANCE = new H5PageManager();

    private H5PageManager() {
    }

    public static H5PageManager getInstance() {
        return INSTANCE;
    }

    public String getCurrentVersion() {
        return H5_VERSION;
    }

    /** Opens the page of the given cloud meeting room. */
    public void gotoCloudMeeting(Activity activity, String roomId) {
        Intent intent = new Intent(activity, WebPageActivity.class);
        intent.putExtra("webpageactivity.key.url", UrlHelper.buildPageUrl("page/cloud-meeting?roomId=" + roomId));
        intent.putExtra("webpageactivity.key.title", activity.getString(R.string.cloud_meeting_room));
        activity.startActivity(intent);
    }
}
