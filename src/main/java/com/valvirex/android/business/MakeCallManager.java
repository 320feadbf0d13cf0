package com.valvirex.android.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jalrovik.common.widget.toast.XYToast;
import com.valvirex.android.R;
import com.valvirex.android.activity.call.CallActivity;
import com.valvirex.shared.call.CallMode;

import vulture.call.CallModeChecker;

/**
 * Places the calls every screen makes: a telephone call through the phone's dialer, any other
 * call on the call screen, which needs a data network.
 */
public class MakeCallManager {

    private final Context context;

    public MakeCallManager(Context context) {
        this.context = context;
    }

    public void call(String number, CallMode mode) {
        if (mode == CallMode.CallMode_Tel) {
            if (!TextUtils.isEmpty(number)) {
                start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
            } else {
                XYToast.show(context, R.string.call_no_number);
            }
            return;
        }
        startCall(number, mode, false, mode == CallMode.CallMode_Observer, false);
    }

    /**
     * An audio and video call with the given start: audio only, microphone muted, and whether the
     * number is a meeting room being joined.
     */
    public void callWithSettings(String number, boolean audioOnly, boolean muteMic, boolean meetingRoom) {
        startCall(number, CallMode.CallMode_AudioVideo, audioOnly, muteMic, meetingRoom);
    }

    private void startCall(String number, CallMode mode, boolean audioOnly, boolean muteMic, boolean meetingRoom) {
        if (TextUtils.isEmpty(number)) {
            XYToast.show(context, R.string.call_no_number);
        } else if (!CallModeChecker.isNetworkConnected(context)) {
            XYToast.show(context, R.string.call_no_network);
        } else {
            start(new Intent(context, CallActivity.class)
                    .putExtra(CallActivity.EXTRA_NUMBER, number)
                    .putExtra(CallActivity.EXTRA_MODE, mode.name())
                    .putExtra(CallActivity.EXTRA_AUDIO_ONLY, audioOnly)
                    .putExtra(CallActivity.EXTRA_MUTE_MIC, muteMic)
                    .putExtra(CallActivity.EXTRA_MEETING_ROOM, meetingRoom));
        }
    }

    private void start(Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
