/*
 * Sets an AudioManager stream's volume and shows an overlay view with a bar sized to the level and
 * a mute icon. Changes come from single steps (increaseVolume, decreaseVolume), fixed levels
 * (setVolumeLow, setVolumeZero), or a gesture fraction (adjustVolume), and each passes through
 * applyVolume, which clamps to 0 to maxVolume, writes the stream, tells the listener and resizes
 * the bar. The volume field holds the value shown while the overlay is up; Integer.MIN_VALUE means
 * no overlay session. scheduleHide posts a delayed message whose callback ends the session and
 * fades the view out; a gesture calls adjustVolume repeatedly and then scheduleHide when it ends.
 */
package com.valvirex.android.activity.base.widget;

import android.content.Context;
import android.log.L;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.valvirex.android.R;

/**
 * vol controller.
 */
public class VolumeController {

    private static final int WHAT_WINDOW_VIEW_HIDE = 0;

    private View view;
    private VolumeListener listener;

    private ImageView percentView;
    private ImageView muteView;
    private ImageView fullView;

    private AudioManager audioManager;

    /**
     * Integer.MIN_VALUE is the "no session" marker tested by isVolumeZero, adjustVolume and
     * scheduleHide.
     */
    private int volume = Integer.MIN_VALUE;
    private int maxVolume;

    private int streamType = AudioManager.STREAM_VOICE_CALL;

    private AlphaAnimation fadeAnimation;

    /**
     * Runs on the handler after the delay: ends the session and fades the view only if it is not
     * GONE and its alpha property is 1.
     */
    private Handler.Callback fadeCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            volume = Integer.MIN_VALUE;
            if (view.getVisibility() != View.GONE && view.getAlpha() == 1f) {
                view.startAnimation(fadeAnimation);
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    };

    /**
     * Created during construction with no Looper argument, so the controller must be built on a
     * thread that has a Looper.
     */
    private Handler handler = new Handler(fadeCallback);

    public VolumeController(Context context, View view, int streamType) {
        this.streamType = streamType;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(streamType);
        this.view = view;
        percentView = (ImageView) this.view.findViewById(R.id.operation_percent);
        muteView = (ImageView) this.view.findViewById(R.id.volume_mute_state);
        fullView = (ImageView) this.view.findViewById(R.id.operation_full);

        fadeAnimation = new AlphaAnimation(1f, 0f);
        fadeAnimation.setDuration(300);
        // Fill-after keeps the view transparent once faded; showVolumeView and adjustVolume clear
        // the animation to make it visible again.
        fadeAnimation.setFillAfter(true);
    }

    public void setListener(VolumeListener listener) {
        this.listener = listener;
    }

    public void increaseVolume() {
        // Steps from the stream's real level, not from the last shown value; with the stream at 5
        // this shows and sets 6, clamped at maxVolume.
        volume = audioManager.getStreamVolume(streamType);
        volume++;
        showVolumeView(volume);
    }

    private void showVolumeView(int volume) {
        // Cancels a pending hide so the overlay stays up while changes keep arriving; scheduleHide
        // below posts a new one.
        handler.removeMessages(WHAT_WINDOW_VIEW_HIDE);
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        applyVolume(volume);
        scheduleHide();
    }

    public void decreaseVolume() {
        volume = audioManager.getStreamVolume(streamType);
        volume--;
        showVolumeView(volume);
    }

    public void setVolumeLow() {
        // A fixed level of 3, which applyVolume lowers to maxVolume if the stream's maximum is
        // smaller.
        volume = 3;
        showVolumeView(volume);
    }

    public void setVolumeZero() {
        volume = 0;
        showVolumeView(volume);
    }

    public int getCurrentVolume() {
        return audioManager.getStreamVolume(streamType);
    }

    public void setSystemVolume(int volume) {
        // Writes with FLAG_PLAY_SOUND and bypasses the overlay, the listener and the volume field.
        audioManager.setStreamVolume(streamType, volume, AudioManager.FLAG_PLAY_SOUND);
    }

    public boolean isVolumeZero() {
        // Uses the last shown value while the view shows it, else the stream.
        return (volume == Integer.MIN_VALUE ? getCurrentVolume() : volume) <= 0;
    }

    /**
     * percent is the total change since the gesture began, as a fraction of maxVolume, since
     * volume keeps the starting level; with maxVolume 15 and a start at 5, 0.2 gives 3 + 5 = 8 and
     * -0.5 gives -7 + 5 = -2, clamped to 0.
     */
    public void adjustVolume(float percent) {
        // A hide pending from a key press would end the gesture midway; scheduleHide follows it.
        handler.removeMessages(WHAT_WINDOW_VIEW_HIDE);
        if (volume == Integer.MIN_VALUE) {
            volume = audioManager.getStreamVolume(streamType);
            // A negative stream level is treated as 0 before the offset is added.
            if (volume < 0)
                volume = 0;
            int index = (int) (percent * maxVolume) + volume;
            // A change under one step, such as 0.05 × 15 = 0.75 truncated to 0, ends the call
            // without showing the view and resets the marker, so the next call reads the stream
            // again.
            if (index == volume) {
                volume = Integer.MIN_VALUE;
                return;
            }
            view.setVisibility(View.VISIBLE);
        }
        view.clearAnimation();
        int index = (int) (percent * maxVolume) + volume;
        applyVolume(index);
    }

    private void applyVolume(int volume) {
        if (volume > maxVolume) {
            volume = maxVolume;
        } else if (volume < 0) {
            volume = 0;
        }
        // Flags 0: the stream changes without the system playing a sound.
        audioManager.setStreamVolume(streamType, volume, 0);
        boolean mute = volume == 0;

        if (null != listener) {
            // Called on every apply, not only when the mute state actually changes.
            listener.onMuteChanged(mute);
        }

        ViewGroup.LayoutParams subParams = percentView.getLayoutParams();
        int fullWidth = fullView.getLayoutParams().width;

        // Multiplies before dividing to keep integer precision: a full width of 300 at volume 5 of
        // 15 gives 1500 / 15 = 100.
        subParams.width = fullWidth * volume / maxVolume;
        percentView.setLayoutParams(subParams);
        muteView.setImageResource(volume == 0 ? R.drawable.ic_volume_mute : R.drawable.ic_volume_un_mute);
    }

    public void scheduleHide() {
        L.i("volume slide end volume = " + volume + "MIN_VALUE" + Integer.MIN_VALUE);
        // No session means there is nothing to hide, for example after a gesture that never moved
        // a full step.
        if (volume == Integer.MIN_VALUE) {
            return;
        }
        handler.removeMessages(WHAT_WINDOW_VIEW_HIDE);
        // Hides after 500 ms; any earlier pending hide is dropped first, so only the latest one
        // fires.
        handler.sendEmptyMessageDelayed(WHAT_WINDOW_VIEW_HIDE, 500);
    }

    public static interface VolumeListener {
        void onMuteChanged(boolean isMute);
    }
}
