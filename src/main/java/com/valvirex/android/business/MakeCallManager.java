package com.valvirex.android.business;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valvirex.shared.call.CallMode;

/**
 * Places calls: a telephone call through the dialer; any other call through the app's own
 * "jalrovik://joinMeeting" link, which the call screen takes.
 */
public class MakeCallManager {

    private final Context context;

    public MakeCallManager(Context context) {
        this.context = context;
    }

    public void call(String number, CallMode mode) {
        if (mode == CallMode.CallMode_Tel) {
            context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        } else {
            callWithSettings(number, false, mode == CallMode.CallMode_Observer, false);
        }
    }

    /** A call with its start: audio only, microphone muted, and whether it joins a meeting room. */
    public void callWithSettings(String number, boolean audioOnly, boolean muteMic, boolean meetingRoom) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("jalrovik://joinMeeting?number="
                + Uri.encode(number) + "&audioOnly=" + audioOnly + "&muteMic=" + muteMic + "&meetingRoom=" + meetingRoom)));
    }
}
