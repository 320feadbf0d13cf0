/*
 * Robolectric tests of the settings screen run as a signed-in user: version checks against the
 * server, the information pages and feedback, long presses that open debug entries, and rows that
 * start hidden. Time is driven by idling the main looper, so a press held for seconds is two touch
 * events with the looper advanced between them. Each screen reached from a row is checked through
 * the intent the settings screen started.
 */
package com.valvirex.android.activity.business;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.start;
import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.android.SignedInTest;
import com.valvirex.android.activity.business.actions.RecommendDownloadActivity;
import com.valvirex.android.activity.business.actions.WebBusinessActivity;
import com.valvirex.android.activity.call.CallActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The "about" screen; its own clock is the looper's, so holding a row takes no real time. */
@Config(instrumentedPackages = "com.valvirex.android.activity.business")
public class SettingActivityTest extends SignedInTest {

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs everything that falls due, so
        // delayed posts such as press timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void hold(View view, long millis) {
        // Both events share the same down time; UP is stamped millis later, e.g. hold(view, 2100)
        // sends DOWN at t and UP at t+2100.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, 1, 1, 0));
        // The extra 100 ms lets work posted by the release run before the caller checks toasts or
        // intents.
        idle(100);
    }

    private static String page(SettingActivity screen, int row) {
        screen.findViewById(row).performClick();
        // The intent started by the row carries the page URL as an extra, which is what the page
        // tests compare.
        return next(screen).getStringExtra(WebPageActivity.KEY_URL);
    }

    @Test
    public void checksForUpdatesAndInstallsANewerVersion() {
        SettingActivity screen = start(SettingActivity.class, new Intent());
        assertEquals("Valvirex 1.0.0", text(screen, R.id.setting_version_label));
        screen.findViewById(R.id.setting_version_layout).performClick();
        // The first click toasts the checking hint at once, before any answer from the server.
        assertEquals(screen.getString(R.string.string_chekc_new_version_hint), latestToast());
        waitFor(() -> {
            // The looper is advanced in half-second steps inside the wait so the check's posted
            // work can finish and toast that the version is the newest.
            idle(500);
            return screen.getString(R.string.string_version_newest).equals(latestToast());
        });

        // Once the server offers 1.1.0, the same click ends in an intent with the package-archive
        // MIME type, which is the install.
        app.server.publishVersion("1.1.0", 2);
        screen.findViewById(R.id.setting_version_layout).performClick();
        waitFor(() -> {
            Intent install = next(screen);
            return install != null && "application/vnd.android.package-archive".equals(install.getType());
        });
        // A freshly started screen shows the current-version text empty, and the view next to it
        // in the same parent shows NEW.
        TextView current = (TextView) start(SettingActivity.class, new Intent()).findViewById(R.id.setting_version_current);
        assertEquals("", current.getText().toString());
        assertEquals("NEW", ((TextView) ((ViewGroup) current.getParent()).getChildAt(1)).getText().toString());
    }

    @Test
    public void informationPagesAndFeedback() {
        // Permission and a last known location are set before the screen starts, so the
        // live-service URL carries longitude 121.5 and latitude 31.25 with version 1.0.0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.25);
        here.setLongitude(121.5);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SettingActivity screen = start(SettingActivity.class, new Intent());
        String base = app.server.getBaseUrl();
        assertEquals(base + "page/live-service?longitude=121.5&latitude=31.25&version=1.0.0",
            page(screen, R.id.layout_live_service));
        assertEquals(base + "page/license", page(screen, R.id.settting_service_lisence));
        assertEquals(base + "page/privacy-policy", page(screen, R.id.setting_service_privacy));
        assertEquals(base + "page/nemo-web", page(screen, R.id.settting_nemo_web));

        screen.findViewById(R.id.setting_layout_feedback).performClick();
        FeedbackActivity feedback = start(FeedbackActivity.class, next(screen));
        // Sending with empty text only toasts the empty hint and the screen stays open.
        feedback.findViewById(R.id.feedback_send).performClick();
        assertEquals(feedback.getString(R.string.feedback_empty), latestToast());
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("Calls are clear");
        feedback.findViewById(R.id.feedback_send).performClick();
        // With text entered, the screen finishes and the server keeps the feedback prefixed with
        // the user id and ": ".
        waitFor(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feedback_sent), latestToast());
        assertEquals(userId + ": Calls are clear", app.server.getFeedback().get(0));
    }

    @Test
    public void holdingFeedbackOrTheLogoOpensTheDebugEntries() {
        SettingActivity screen = start(SettingActivity.class, new Intent());
        // A touch that scrolls away opens nothing.
        long now = SystemClock.uptimeMillis();
        View feedback = screen.findViewById(R.id.setting_layout_feedback);
        // DOWN followed by CANCEL at 100 ms, then 2100 ms of idling: the test expects no toast,
        // since the press did not stay down.
        feedback.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        feedback.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        idle(2100);
        assertNull(latestToast());
        // A real 2100 ms hold shows the audio debug toast and starts no screen.
        hold(feedback, 2100);
        assertEquals(screen.getString(R.string.audio_debug_open_aeconfig), latestToast());
        assertNull(next(screen));

        View logo = screen.findViewById(R.id.nemo_logo);
        // A long click on the logo toasts a page version text; a 5100 ms hold then leads to a log
        // archive named after the app version being uploaded.
        logo.performLongClick();
        assertEquals("当前h5页面版本号：2.0", latestToast());
        hold(logo, 5100);
        waitFor(() -> app.server.getUploadedLogs().containsKey("Android_feedback_1.0.0.zip"));
    }

    @Test
    public void rowsHiddenAtStartStillLeadToTheirScreens() {
        SettingActivity screen = start(SettingActivity.class, new Intent());
        // Both rows start GONE, yet performClick still runs their listeners, because it does not
        // check visibility.
        assertEquals(View.GONE, screen.findViewById(R.id.action_item_faq).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_profile_debug).getVisibility());
        screen.findViewById(R.id.action_item_faq).performClick();
        Intent faq = next(screen);
        assertEquals(WebBusinessActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals(screen.getString(R.string.nemo_faq), faq.getStringExtra("web_business_title"));
        screen.findViewById(R.id.action_recommend_download).performClick();
        assertEquals(RecommendDownloadActivity.class.getName(), next(screen).getComponent().getClassName());
        screen.findViewById(R.id.layout_profile_debug).performClick();
        assertEquals(DebuggingActivity.class.getName(), next(screen).getComponent().getClassName());

        // The hotline row shows a prompt tagged "Call HotLine"; confirming it starts a tel: intent
        // with the service number.
        screen.findViewById(R.id.layout_service_phone).performClick();
        confirm(screen, "Call HotLine");
        assertEquals("tel://+15550100", next(screen).getDataString());
        screen.findViewById(R.id.layout_service_vidoe).performClick();
        // The video row's prompt, once confirmed, starts the call screen.
        confirm(screen, "Call Video");
        assertEquals(CallActivity.class.getName(), next(screen).getComponent().getClassName());
    }

    private static void confirm(SettingActivity screen, String tag) {
        // Idling first lets the dialog fragment be added; unlike the shared helper, the primary
        // button is found inside the fragment's own view, not as an AlertDialog button.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getView().findViewById(R.id.dialog_primary_button).performClick();
    }
}
