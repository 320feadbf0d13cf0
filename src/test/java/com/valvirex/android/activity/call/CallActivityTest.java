/*
 * Drives CallActivity under Robolectric the way a real call starts it. A MakeCallManager built on
 * a plain host activity places the call. The intent that host records is replayed into an
 * ActivityController, and each test waits until the video grid holds its one peer view. The tests
 * then press the screen's buttons, leave the activity so the call floats as a FloatCellView in the
 * shadow window manager, and drive the MediaEngine instance and audio focus to see what the screen
 * and the cell show. setUp grants overlay permission, and tearDown winds down whatever controller
 * place() built before closing AppTestSupport, so place() must run before any helper that reads
 * call or controller.
 */
package com.valvirex.android.activity.call;

import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalrovik.app.module.floatwindow.FloatCellView;
import com.jalrovik.app.module.floatwindow.FloatWindowManager;
import com.jalrovik.app.module.floatwindow.FloatWindowPresenter;
import com.jalrovik.app.module.floatwindow.FloatWindowService;
import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;
import com.valvirex.android.activity.call.view.svc.VideoGridView;
import com.valvirex.android.business.MakeCallManager;
import com.valvirex.android.intent.IntentActions;
import com.valvirex.media.MediaEngine;
import com.valvirex.shared.call.CallMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.function.Consumer;

import vulture.call.CallModeChecker;

/**
 * A call placed as the screens place it, on the call screen, in the float cell and its return.
 */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    /**
     * The instance returned by getInstance, fetched when the test object is built, not in setUp;
     * the tests read mute, camera, hold and in-call state back from it after clicking.
     */
    private final MediaEngine engine = MediaEngine.getInstance();
    private AppTestSupport app;
    /**
     * Plain host activity that MakeCallManager works from; its shadow records the intent that
     * place() hands to the call screen and the dialer intent in the dialing test.
     */
    private Activity from;
    /**
     * Stays null in the dialing-rules test, which never opens the call screen; tearDown checks for
     * that.
     */
    private ActivityController<CallActivity> controller;
    private CallActivity call;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        // Overlay permission is on unless a test turns it off itself before placing the call, as
        // the permission test does; with it off, leaving shows a dialog instead of a float cell.
        ShadowSettings.setCanDrawOverlays(true);
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Finishes the call screen's lifecycle in order before AppTestSupport is closed.
            controller.pause().stop().destroy();
        }
        app.close();
    }

    /**
     * Lets each test choose how MakeCallManager dials, then builds CallActivity from the exact
     * intent the host recorded, so the screen gets whatever extras the manager put there.
     */
    private void place(Consumer<MakeCallManager> how) {
        how.accept(new MakeCallManager(from));
        controller = Robolectric.buildActivity(CallActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        call = controller.get();
        // Waiting for one child in the grid means the peer's view exists before any assertion
        // reads it.
        waitFor(() -> videoGrid().getChildCount() == 1);
    }

    private VideoGridView videoGrid() {
        return call.findViewById(R.id.call_video_grid);
    }

    /**
     * Reads a TextView under any root: the call screen's decor view, a float cell or a dialog's
     * view. A wrong id fails with an exception rather than yielding an empty string.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock and runs whatever comes due, which is how the call clocks
     * tick: 3000 ms shows as 00:03 and 2000 ms as 00:02.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the first FloatCellView among the views added to the window manager; null means no
     * cell is showing, which tests assert after the call returns, ends or cannot float.
     */
    private FloatCellView cell() {
        ShadowWindowManagerImpl windows = Shadow.extract(call.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof FloatCellView) {
                return (FloatCellView) view;
            }
        }
        return null;
    }

    private void leave() {
        // userLeaving comes before pause so the activity gets the user-leave callback the floating
        // tests rely on; pause and stop then put it in the background.
        controller.userLeaving().pause().stop();
    }

    @Test
    public void placedCallShowsThePeerAndTimeAndHangsUp() {
        // Checks the peer number both in the header and in the grid's single view; after 3000 ms
        // of looper time the state text reads 00:03 as minutes and seconds.
        place(m -> m.call("10086", CallMode.CallMode_AudioVideo));
        assertEquals("10086", text(call.getWindow().getDecorView(), R.id.call_peer_text));
        assertEquals("10086", ((TextView) videoGrid().getChildAt(0)).getText().toString());
        idleFor(3000);
        assertEquals("00:03", text(call.getWindow().getDecorView(), R.id.call_state_text));

        // Mute and camera are toggles on the engine; both are read back from it, and the mute
        // button's selected state must follow.
        call.findViewById(R.id.call_mute_button).performClick();
        call.findViewById(R.id.call_camera_button).performClick();
        assertTrue(engine.isMicMuted() && engine.isCameraOff());
        assertTrue(call.findViewById(R.id.call_mute_button).isSelected());

        call.findViewById(R.id.call_hangup_button).performClick();
        // Hangup's effects may be posted, so the looper is drained before checking that the engine
        // left the call and the screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine.isInCall());
        assertTrue(call.isFinishing());
    }

    @Test
    public void aCallNeedsANumberAndTheNetworkWhileTelGoesToTheDialer() {
        MakeCallManager manager = new MakeCallManager(from);
        // A null number with every flag false is refused with a toast before anything starts.
        manager.callWithSettings(null, false, false, false);
        assertEquals(from.getString(R.string.call_no_number), AppTestSupport.latestToast());

        ConnectivityManager connectivity = (ConnectivityManager) from.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the shadow reports no connection, so the audio-video call starts
        // no activity and shows the no-network toast instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.call("10086", CallMode.CallMode_AudioVideo);
        assertNull(shadowOf(from).getNextStartedActivity());
        assertEquals(from.getString(R.string.call_no_network), AppTestSupport.latestToast());

        // Without data the telephone is the way, and the dialer needs no network.
        shadowOf(from.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // CallModeChecker must see the telephony feature and report tel mode before the Tel call
        // is tried.
        assertTrue(new CallModeChecker(from).isTelMode());
        manager.call("10086", CallMode.CallMode_Tel);
        // A Tel call goes out as ACTION_DIAL with a tel: URI of the number, with the network still
        // off.
        Intent dial = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void leavingTheCallFloatsItAndATapReturns() {
        // The float window service is created and bound before the call is placed; this is the
        // only floating test that binds it.
        Robolectric.buildService(FloatWindowService.class).create().bind();
        place(m -> m.call("10086", CallMode.CallMode_AudioVideo));
        leave();
        FloatCellView cell = cell();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) cell.getLayoutParams();
        // A video call floats as a 160 by 90 window with the video layout, named by the peer
        // number.
        assertEquals(160, params.width);
        assertEquals(90, params.height);
        assertEquals(FloatWindowManager.WINDOW_TYPE_VIDEO, cell.getLayoutId());
        assertEquals("10086", text(cell, R.id.float_video_name));
        // Finds the first broadcast whose action ends in ACTION_SHOW_FLOAT_WINDOW; get() fails the
        // test if none was sent, and its isShow extra must be true.
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
            .filter(i -> i.getAction().endsWith(".ACTION_SHOW_FLOAT_WINDOW")).findFirst().get();
        assertTrue(shown.getBooleanExtra("isShow", false));

        cell.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap's intent is recorded on the application, not an activity, which is why it must
        // carry NEW_TASK alongside its MAIN and LAUNCHER markings.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, back.getAction());
        assertTrue(back.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Replaying that intent into the same controller and resuming removes the cell while the
        // engine's call stays up.
        controller.newIntent(back).restart().resume();
        assertNull(cell());
        assertTrue(engine.isInCall());
    }

    @Test
    public void withoutOverlayPermissionLeavingAsksForIt() {
        // Withdrawn before the call is placed, so leaving cannot float it.
        ShadowSettings.setCanDrawOverlays(false);
        place(m -> m.call("10086", CallMode.CallMode_AudioVideo));
        controller.userLeaving();
        // The user-leave callback alone raises the permission dialog; the looper is drained so the
        // fragment is added before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cell());
        DialogFragment dialog = (DialogFragment) call.getSupportFragmentManager()
            .findFragmentByTag("showRequestPermissionDialog");
        assertEquals(call.getString(R.string.string_float_permission_title),
            text(dialog.getView(), com.jalrovik.common.R.id.dialog_title_tv));

        dialog.getView().findViewById(com.jalrovik.common.R.id.dialog_primary_button).performClick();
        // The primary button opens the system overlay settings for this app, given as a package:
        // URI.
        Intent ask = shadowOf(call).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:" + call.getPackageName(), ask.getDataString());
        // A window never shown is not there to dismiss.
        new FloatWindowPresenter(call).dismissFloatWindow();
    }

    @Test
    public void theVideoCellFollowsThePeerCameraAndTheHold() {
        place(m -> m.call("10086", CallMode.CallMode_AudioVideo));
        leave();
        FloatCellView cell = cell();
        // The peer turning the camera off shows the camera-off text on the floating cell once the
        // looper runs.
        engine.peerSetCamera(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, cell.findViewById(R.id.float_video_mute_text).getVisibility());
        assertEquals(call.getString(R.string.float_video_camera_off), text(cell, R.id.float_video_mute_text));

        // The listener from the call screen's latest audio focus request is called directly to
        // simulate focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) call.getSystemService(
            Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss puts the engine on hold and shows the hold text on the cell; regaining
        // focus hides it again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(engine.isHold());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.float_hold_text).getVisibility());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(View.GONE, cell.findViewById(R.id.float_hold_text).getVisibility());
    }

    @Test
    public void anAudioCallJoiningAMeetingRoomFloatsAsMicAndCallTime() {
        // The number and three true flags give what the assertions show as an audio call into
        // meeting room 9001: the header uses the meeting-room string and the camera button is
        // gone.
        place(m -> m.callWithSettings("9001", true, true, true));
        assertEquals(call.getString(R.string.call_meeting_room, "9001"),
            text(call.getWindow().getDecorView(), R.id.call_peer_text));
        assertEquals(View.GONE, call.findViewById(R.id.call_camera_button).getVisibility());
        leave();
        FloatCellView cell = cell();
        // An audio call floats 64 pixels wide in the audio layout, showing the muted mic icon and
        // its own clock.
        assertEquals(FloatWindowManager.WINDOW_TYPE_AUDIO, cell.getLayoutId());
        assertEquals(64, cell.getLayoutParams().width);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.float_audio_layout).getVisibility());
        assertEquals(R.drawable.ic_float_mic_mute, shadowOf(((android.widget.ImageView) cell.findViewById(
            R.id.float_mic_state)).getDrawable()).getCreatedFromResId());
        idleFor(2000);
        assertEquals("00:02", text(cell, R.id.float_call_time));
    }

    @Test
    public void aCallEndedWhileFloatingRemovesTheCellAndComesBack() {
        place(m -> m.call("10086", CallMode.CallMode_AudioVideo));
        leave();
        // The peer hanging up while the call floats removes the cell and starts the call screen
        // again with the INCOMING action showing the ended text; 2000 ms later the screen
        // finishes.
        engine.peerHangup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cell());
        Intent back = shadowOf(call).getNextStartedActivity();
        assertEquals(IntentActions.Call.INCOMING, back.getAction());
        assertEquals(call.getString(R.string.call_ended), text(call.getWindow().getDecorView(), R.id.call_state_text));
        idleFor(2000);
        assertTrue(call.isFinishing());
    }

    @Test
    public void volumeKeysAndSwipeSetTheCallVolume() {
        place(m -> m.call("10086", CallMode.CallMode_AudioVideo));
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        // Starts the voice-call stream at 5 so each step below can be traced from a known level.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
        View overlay = call.findViewById(R.id.volume_overlay);
        // Volume down through onKeyDown: 5 becomes 4, the overlay shows, and the percent bar is
        // full * 4 / 7 wide in integer arithmetic.
        call.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        int full = call.findViewById(R.id.operation_full).getLayoutParams().width;
        assertEquals(full * 4 / 7, call.findViewById(R.id.operation_percent).getLayoutParams().width);

        // After the fade the speaker button still knows the volume is up, and mutes it.
        idleFor(1000);
        // Muting sets the stream to 0, selects the button and swaps the mute-state icon.
        call.findViewById(R.id.call_volume_button).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertTrue(call.findViewById(R.id.call_volume_button).isSelected());
        assertEquals(R.drawable.ic_volume_mute, shadowOf(((android.widget.ImageView) call.findViewById(
            R.id.volume_mute_state)).getDrawable()).getCreatedFromResId());
        idleFor(1000);
        // The second click after the fade unmutes to 3, not to the 4 it had, and the swipe below
        // starts from that 3.
        call.findViewById(R.id.call_volume_button).performClick();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // Half the screen's height up adds half the range.
        idleFor(1000);
        View grid = videoGrid();
        int height = grid.getHeight();
        // A swipe on the grid with x fixed at 10: down at y = height, move and up at height / 2.
        // It takes the volume from 3 to 6.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, height, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, height / 2f, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, height / 2f, 0));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }
}
