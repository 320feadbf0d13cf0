/*
 * A draggable overlay view for an ongoing call. It inflates one layout holding both a video form
 * and an audio form and shows one of them by window type, with setters for the name, video mute
 * reason, microphone icon, hold label and call time. Its own touch handling moves the window
 * through WindowManager.updateViewLayout on the shared LayoutParams, clamped to the sizes in
 * FloatWindowParams. A touch that never passed the touch slop becomes a click for the listener.
 */
package com.jalrovik.app.module.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.shared.SDKLayoutInfo;

/**
 * The call's float cell over other apps: the other side's video cell, or in audio form an icon
 * with the call time; the microphone and hold state on top. It can be dragged within the screen,
 * and a tap calls the click listener.
 */
public class FloatCellView extends FrameLayout {

    /** A tap on the cell. */
    public interface OnFloatWindowClickListener {
        void onFloatWindowClick();
    }

    private final FloatWindowParams params;
    private final WindowManager.LayoutParams wmParams;
    private final WindowManager windowManager;
    private final int touchSlop;

    private final View videoLayout;
    private final TextView videoName;
    private final TextView videoMuteText;
    private final View audioLayout;
    private final TextView callTime;
    private final ImageView micState;
    private final TextView holdText;

    private int layoutId;
    private OnFloatWindowClickListener clickListener;

    /**
     * These record the raw screen position at touch start and the window position at that moment.
     * Moves are applied as offsets from both.
     */
    private float downX;
    private float downY;
    private int downWindowX;
    private int downWindowY;
    private boolean dragging;

    public FloatCellView(Activity activity, FloatWindowParams params, WindowManager.LayoutParams wmParams) {
        super(activity);
        this.params = params;
        this.wmParams = wmParams;
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        LayoutInflater.from(activity).inflate(R.layout.layout_float_cell, this, true);
        videoLayout = findViewById(R.id.float_video_layout);
        videoName = findViewById(R.id.float_video_name);
        videoMuteText = findViewById(R.id.float_video_mute_text);
        audioLayout = findViewById(R.id.float_audio_layout);
        callTime = findViewById(R.id.float_call_time);
        micState = findViewById(R.id.float_mic_state);
        holdText = findViewById(R.id.float_hold_text);
        // The window's start position is copied into wmParams. Drags then change these same
        // fields.
        wmParams.x = params.startX;
        wmParams.y = params.startY;
        updateLayout(params.windowType);
        // performClick from ACTION_UP lands here, so the listener hears of taps only, never drags.
        setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onFloatWindowClick();
            }
        });
    }

    public void setFloatWindowClickListener(OnFloatWindowClickListener listener) {
        clickListener = listener;
    }

    /** The form shown: FloatWindowManager.WINDOW_TYPE_VIDEO or WINDOW_TYPE_AUDIO. */
    public int getLayoutId() {
        return layoutId;
    }

    public void updateLayout(int windowType) {
        layoutId = windowType;
        boolean video = windowType == FloatWindowManager.WINDOW_TYPE_VIDEO;
        videoLayout.setVisibility(video ? VISIBLE : GONE);
        audioLayout.setVisibility(video ? GONE : VISIBLE);
    }

    public void setSDKLayoutInfo(SDKLayoutInfo info) {
        if (info == null) {
            videoName.setText(null);
            updateVideoState(false, null);
        } else {
            videoName.setText(info.getParticipant());
            updateVideoState(info.isVideoMute(), info.getMuteReason());
        }
    }

    public void updateVideoState(boolean mute, SDKLayoutInfo.MuteReason reason) {
        videoMuteText.setVisibility(mute ? VISIBLE : GONE);
        // The text is set even while hidden. MuteByUser shows camera-off; any other reason, null
        // included, shows waiting.
        videoMuteText.setText(reason == SDKLayoutInfo.MuteReason.MuteByUser
                ? R.string.float_video_camera_off : R.string.float_video_waiting);
    }

    public void updateMicState(boolean mute) {
        micState.setImageResource(mute ? R.drawable.ic_float_mic_mute : R.drawable.ic_float_mic);
    }

    public void updateHoldState(boolean hold, boolean mute) {
        holdText.setVisibility(hold ? VISIBLE : GONE);
        // A hold change also refreshes the mic icon, so one call brings both up to date.
        updateMicState(mute);
    }

    public void setCallTime(String time) {
        callTime.setText(time);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                downWindowX = wmParams.x;
                downWindowY = wmParams.y;
                dragging = false;
                // Returning true for DOWN is what makes the view receive the following MOVE and UP
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // The window stays put until the finger is touchSlop px from the start. Once
                // dragging begins it lasts until the next DOWN, even if the finger returns.
                if (!dragging && Math.hypot(dx, dy) < touchSlop) {
                    return true;
                }
                dragging = true;
                // Example: screen 1080 wide, window 300 wide, window at x 700 on DOWN, finger
                // moved 200 right. The result 900 is clamped to 780. The y range starts at the
                // status bar height.
                wmParams.x = clamp(downWindowX + (int) dx, 0, params.screenWidth - wmParams.width);
                wmParams.y = clamp(downWindowY + (int) dy, params.statusBarHeight, params.screenHeight - wmParams.height);
                // updateViewLayout needs a view that has been added to the WindowManager, so moves
                // are skipped while detached.
                if (isAttachedToWindow()) {
                    windowManager.updateViewLayout(this, wmParams);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private static int clamp(int value, int min, int max) {
        // When the upper bound is below the lower one, the lower bound wins. For a window wider
        // than the screen, min 0 and max -20 give 0.
        return Math.max(min, Math.min(value, Math.max(min, max)));
    }
}
