/*
 * Places one call through MediaEngine and mirrors its state. onCreate reads the extras, wires the
 * controls, dials with this activity as the engine's listener and takes audio focus. The engine's
 * callbacks then drive the screen: a peer join starts the per-second timer, video and mic changes
 * rebuild layoutInfo, and the end of the call tears down and finishes. Hold, mic and video state
 * are passed on to FloatWindowPresenter so the float cell matches the screen. onDestroy releases
 * the binding and audio focus, and hangs up when the activity is finishing during a call.
 */
package com.valvirex.android.activity.call;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrovik.app.module.floatwindow.FloatWindowManager;
import com.jalrovik.app.module.floatwindow.FloatWindowPresenter;
import com.jalrovik.app.module.floatwindow.FloatWindowService;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.activity.base.widget.VolumeController;
import com.valvirex.android.activity.call.view.svc.VideoGridView;
import com.valvirex.media.MediaEngine;
import com.valvirex.shared.SDKLayoutInfo;
import com.valvirex.shared.call.CallMode;

/**
 * The call screen: whom it calls, the call time, the other side's video cell, microphone, camera,
 * speaker and hang-up, and the volume overlay (volume keys or a vertical swipe). Leaving it during
 * a call puts the call in the float cell; coming back removes the cell.
 */
public class CallActivity extends BaseMobileActivity implements MediaEngine.Listener, VolumeController.VolumeListener {

    /** The call to place, as MakeCallManager gives it. */
    public static final String EXTRA_NUMBER = "call_number";
    /**
     * Holds a CallMode name; only CallMode_Observer changes anything here, and together with
     * EXTRA_AUDIO_ONLY it sets the third argument to dial.
     */
    public static final String EXTRA_MODE = "call_mode";
    public static final String EXTRA_AUDIO_ONLY = "call_audio_only";
    public static final String EXTRA_MUTE_MIC = "call_mute_mic";
    public static final String EXTRA_MEETING_ROOM = "call_meeting_room";

    /**
     * How long the ended state stays on screen when the other side hung up.
     */
    private static final long END_DELAY_MS = 2000;

    /**
     * Bound to the main looper, so the timer and the delayed finish update views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaEngine engine = MediaEngine.getInstance();

    private FloatWindowPresenter floatWindowPresenter;
    private VolumeController volumeController;
    private AudioManager audioManager;

    private TextView stateText;
    private TextView holdText;
    private VideoGridView videoGrid;
    private ImageView muteButton;
    private ImageView cameraButton;
    private ImageView volumeButton;

    private String number;
    private boolean audioOnly;
    /**
     * elapsedRealtime taken at the peer's join; the call time counts from it and does not jump
     * when the wall clock is changed.
     */
    private long connectedAt;
    /**
     * Where the current swipe went down; every move is measured from it, not from the previous
     * move.
     */
    private float swipeStartY;
    /**
     * What the float cell shows about this call; replaced with a new object on each mic or video
     * change, never changed in place.
     */
    private SDKLayoutInfo layoutInfo;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.elapsedRealtime() - connectedAt;
            // Example: 61,700 ms elapsed shows "01:01", and the next run is posted 300 ms later,
            // at 62,000.
            String time = DateUtils.formatElapsedTime(elapsed / 1000);
            stateText.setText(time);
            floatWindowPresenter.updateCallTime(time);
            // On the next whole second of the call, so late runs do not add up.
            handler.postDelayed(this, 1000 - elapsed % 1000);
        }
    };

    /** The float service listens for the cell's tap only while bound; it hands out no binder. */
    private final ServiceConnection floatConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /** Another app taking the audio (a phone call) holds the call until the audio comes back. */
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        // Only a full gain ends the hold; AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK and any other change
        // are ignored.
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            setHold(false);
        } else if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            setHold(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        Intent intent = getIntent();
        number = intent.getStringExtra(EXTRA_NUMBER);
        if (number == null) {
            // Reopened after the call it showed is gone.
            finish();
            return;
        }
        audioOnly = intent.getBooleanExtra(EXTRA_AUDIO_ONLY, false);
        // A missing mode or any other mode counts as a normal call.
        boolean observer = CallMode.CallMode_Observer.name().equals(intent.getStringExtra(EXTRA_MODE));
        boolean micMuted = intent.getBooleanExtra(EXTRA_MUTE_MIC, false);

        TextView peerText = findViewById(R.id.call_peer_text);
        peerText.setText(intent.getBooleanExtra(EXTRA_MEETING_ROOM, false)
                ? getString(R.string.call_meeting_room, number) : number);
        stateText = findViewById(R.id.call_state_text);
        stateText.setText(R.string.call_connecting);
        holdText = findViewById(R.id.call_hold_text);
        videoGrid = findViewById(R.id.call_video_grid);
        muteButton = findViewById(R.id.call_mute_button);
        cameraButton = findViewById(R.id.call_camera_button);
        volumeButton = findViewById(R.id.call_volume_button);

        floatWindowPresenter = new FloatWindowPresenter(this);
        // BIND_AUTO_CREATE starts the float service if needed; the binding lasts until onDestroy.
        bindService(new Intent(this, FloatWindowService.class), floatConnection, Context.BIND_AUTO_CREATE);

        volumeController = new VolumeController(this, findViewById(R.id.volume_overlay), AudioManager.STREAM_VOICE_CALL);
        volumeController.setListener(this);
        // Sets the speaker button from the current voice-call volume before the controller reports
        // any change.
        onMuteChanged(volumeController.getCurrentVolume() == 0);

        // Toggles from the engine's flag, not from the button's state, so the button follows what
        // the engine holds.
        muteButton.setOnClickListener(v -> setMicMuted(!engine.isMicMuted()));
        cameraButton.setOnClickListener(v -> {
            engine.setCameraOff(!engine.isCameraOff());
            cameraButton.setSelected(engine.isCameraOff());
        });
        cameraButton.setVisibility(audioOnly ? View.GONE : View.VISIBLE);
        volumeButton.setOnClickListener(v -> {
            // Switches between silence and the controller's low level; the level before muting is
            // not restored.
            if (volumeController.isVolumeZero()) {
                volumeController.setVolumeLow();
            } else {
                volumeController.setVolumeZero();
            }
        });
        findViewById(R.id.call_hangup_button).setOnClickListener(v -> engine.hangup());
        videoGrid.setOnTouchListener(this::onSwipe);

        // The video starts as muted with reason MuteByNoInput until a peer joins; number and mic
        // state come from the extras.
        layoutInfo = new SDKLayoutInfo(number, micMuted, true, SDKLayoutInfo.MuteReason.MuteByNoInput);
        // Observer and audio-only calls both pass true as the third argument. The peer, video and
        // end callbacks below come from this dial.
        engine.dial(number, micMuted, observer || audioOnly, this);
        muteButton.setSelected(micMuted);
        cameraButton.setSelected(engine.isCameraOff());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Requested after dialing; it is given back both in onCallEnded and in onDestroy.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Back from the float cell (MAIN/LAUNCHER) or brought forward (IntentActions.Call.INCOMING). */
    @Override
    protected void onResume() {
        super.onResume();
        // floatWindowPresenter stays null when onCreate finished early for a missing number.
        if (floatWindowPresenter != null && floatWindowPresenter.isFloatWindowShowing()) {
            floatWindowPresenter.dismissFloatWindow();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Going home or switching apps moves a running call into the float cell; outside a call,
        // or with the cell already up, nothing happens.
        showFloatWindow();
    }

    @Override
    public void onBackPressed() {
        if (!engine.isInCall()) {
            super.onBackPressed();
            return;
        }
        showFloatWindow();
        // Back during a call keeps the call: the task goes to the background only if the float
        // cell actually appeared, otherwise the screen stays.
        if (floatWindowPresenter.isFloatWindowShowing()) {
            moveTaskToBack(true);
        }
    }

    private void showFloatWindow() {
        if (engine.isInCall() && !floatWindowPresenter.isFloatWindowShowing()) {
            // The cell starts from the current hold, mic and layoutInfo state; later changes reach
            // it through the presenter's update methods.
            floatWindowPresenter.showFloatWindow(engine.isHold(), audioOnly, engine.isMicMuted(), layoutInfo);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes both volume keys, so they change the voice-call stream through
        // the controller and its overlay.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeController.increaseVolume();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeController.decreaseVolume();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** A vertical swipe over the video sets the volume: the whole height is the whole range. */
    private boolean onSwipe(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swipeStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (view.getHeight() > 0) {
                    // A fraction of the view's height, positive upward: in a 1000 px view, a
                    // finger moved from y=800 to y=550 passes 0.25; moving down passes a negative
                    // value.
                    volumeController.adjustVolume((swipeStartY - event.getY()) / view.getHeight());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling the touch lets the overlay hide on the controller's
                // schedule.
                volumeController.scheduleHide();
                break;
            default:
                break;
        }
        // Every event is consumed, ACTION_DOWN included, so the MOVE and UP events that follow
        // keep coming to this listener.
        return true;
    }

    @Override
    public void onMuteChanged(boolean isMute) {
        // The speaker button is selected exactly when the volume is zero.
        volumeButton.setSelected(isMute);
    }

    private void setMicMuted(boolean muted) {
        engine.setMicMuted(muted);
        muteButton.setSelected(muted);
        // Keeps the video flag and mute reason and changes only the mic state, so the float cell's
        // information stays in step.
        layoutInfo = new SDKLayoutInfo(number, muted, layoutInfo.isVideoMute(), layoutInfo.getMuteReason());
        floatWindowPresenter.updateAudioState(muted);
    }

    private void setHold(boolean hold) {
        // Ignored outside a call or when the engine is already in that state, so repeated focus
        // losses do not show the hold hint twice.
        if (!engine.isInCall() || engine.isHold() == hold) {
            return;
        }
        engine.setHold(hold);
        holdText.setVisibility(hold ? View.VISIBLE : View.GONE);
        if (hold) {
            floatWindowPresenter.showHoldHint(engine.isMicMuted());
        } else {
            floatWindowPresenter.hideHoldHint(engine.isMicMuted());
        }
    }

    @Override
    public void onPeerJoined(String peer) {
        connectedAt = SystemClock.elapsedRealtime();
        videoGrid.addRemoteCell(peer);
        // Any pending tick is removed before running one now, so a second join restarts the clock
        // from zero with a single timer.
        handler.removeCallbacks(tick);
        tick.run();
        // A peer that joins is recorded with video on and no mute reason.
        updateLayoutInfo(false, null);
    }

    @Override
    public void onPeerVideoChanged(boolean muted) {
        // Every video change the peer reports is recorded with reason MuteByUser.
        updateLayoutInfo(muted, SDKLayoutInfo.MuteReason.MuteByUser);
        floatWindowPresenter.updateVideoState(muted, SDKLayoutInfo.MuteReason.MuteByUser);
    }

    private void updateLayoutInfo(boolean videoMute, SDKLayoutInfo.MuteReason reason) {
        layoutInfo = new SDKLayoutInfo(number, engine.isMicMuted(), videoMute, reason);
        // The float cell receives layoutInfo only while it shows local video of the video window
        // type; otherwise the value waits in the field for the next showFloatWindow.
        if (floatWindowPresenter.isFloatWindowShowing()
                && floatWindowPresenter.isShowLocalVideo(FloatWindowManager.WINDOW_TYPE_VIDEO)) {
            floatWindowPresenter.updateSDKLayoutInfo(layoutInfo);
        }
    }

    @Override
    public void onCallEnded(boolean byPeer) {
        // The engine can report the end after this activity is destroyed, when its views and audio
        // focus are already released.
        if (isDestroyed()) {
            return;
        }
        handler.removeCallbacks(tick);
        audioManager.abandonAudioFocus(focusListener);
        videoGrid.removeAllCell();
        holdText.setVisibility(View.GONE);
        stateText.setText(R.string.call_ended);
        if (floatWindowPresenter.isFloatWindowShowing()) {
            // Ended while the user was elsewhere: the screen comes back to show it.
            floatWindowPresenter.backToMainActivity();
        }
        // A hang-up by the peer keeps "call ended" on screen for END_DELAY_MS (2 s); a local
        // hang-up closes the screen at once.
        if (byPeer) {
            handler.postDelayed(this::finish, END_DELAY_MS);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the pending tick and any delayed finish, so neither runs on a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        // Everything below is skipped when onCreate finished early, since nothing was bound or
        // requested then.
        if (floatWindowPresenter != null) {
            if (floatWindowPresenter.isFloatWindowShowing()) {
                floatWindowPresenter.dismissFloatWindow();
            }
            unbindService(floatConnection);
            audioManager.abandonAudioFocus(focusListener);
            // A destroy while not finishing, as on a configuration change, does not hang up.
            if (engine.isInCall() && isFinishing()) {
                engine.hangup();
            }
        }
        super.onDestroy();
    }
}
