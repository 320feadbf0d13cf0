package com.valvirex.android.activity.business;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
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

import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;
import com.valvirex.android.SignedIn;
import com.valvirex.android.activity.business.actions.RecommendDownloadActivity;
import com.valvirex.android.activity.business.actions.WebBusinessActivity;
import com.valvirex.android.activity.call.CallActivity;
import com.valvirex.android.view.BadgeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The "about" screen: version and updates, what's new, information pages, feedback, the hidden
 * debug entries and the rows hidden at start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valvirex.android.activity.business")
public class SettingActivityTest {

    private AppTestSupport app;
    private SignedIn user;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        user = new SignedIn(app, "86-13800000001", "Alice");
    }

    @After
    public void tearDown() {
        app.close();
    }

    private static SettingActivity open() {
        return AppTestSupport.start(SettingActivity.class, new Intent());
    }

    private static Intent next(SettingActivity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void checksForUpdatesAndInstallsANewerVersion() {
        SettingActivity screen = open();
        assertEquals("Valvirex 1.0.0", ((TextView) screen.findViewById(R.id.setting_version_label)).getText().toString());
        screen.findViewById(R.id.setting_version_layout).performClick();
        assertEquals(screen.getString(R.string.string_chekc_new_version_hint), latestToast());
        waitFor(() -> {
            idle(500);
            return screen.getString(R.string.string_version_newest).equals(latestToast());
        });

        app.server.publishVersion("1.1.0", 2);
        screen.findViewById(R.id.setting_version_layout).performClick();
        waitFor(() -> {
            Intent install = next(screen);
            return install != null && "application/vnd.android.package-archive".equals(install.getType());
        });
        TextView current = (TextView) open().findViewById(R.id.setting_version_current);
        assertEquals("", current.getText().toString());
        BadgeView badge = (BadgeView) ((ViewGroup) current.getParent()).getChildAt(1);
        assertEquals("NEW", badge.getText().toString());
    }

    @Test
    public void whatsNewOpensOnceMarked() {
        app.server.publishNewFeature();
        SignedIn.call(() -> {
            user.service.fetchServerConfig(true, false);
            return null;
        });
        waitFor(() -> com.jalrovik.net.manager.ServerConfigManager.getInstance().getNewFeatureVersion() == 1);
        SettingActivity screen = open();
        View redTip = screen.findViewById(R.id.newfeature_redtip);
        assertEquals(View.VISIBLE, redTip.getVisibility());
        screen.findViewById(R.id.layout_newfeature).performClick();
        assertEquals(View.GONE, redTip.getVisibility());
        Intent page = next(screen);
        assertEquals(app.server.getBaseUrl() + "page/new-feature", page.getStringExtra(WebPageActivity.KEY_URL));
        assertEquals(screen.getString(R.string.newfeature), page.getStringExtra(WebPageActivity.KEY_TITLE));
        WebPageActivity web = AppTestSupport.start(WebPageActivity.class, page);
        assertEquals(app.server.getBaseUrl() + "page/new-feature", shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(View.GONE, open().findViewById(R.id.newfeature_redtip).getVisibility());
    }

    @Test
    public void informationPagesOpenTheirAddresses() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.25);
        here.setLongitude(121.5);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SettingActivity screen = open();
        String base = app.server.getBaseUrl();
        screen.findViewById(R.id.layout_live_service).performClick();
        assertEquals(base + "page/live-service?longitude=121.5&latitude=31.25&version=1.0.0",
            next(screen).getStringExtra(WebPageActivity.KEY_URL));
        screen.findViewById(R.id.settting_service_lisence).performClick();
        assertEquals(base + "page/license", next(screen).getStringExtra(WebPageActivity.KEY_URL));
        screen.findViewById(R.id.setting_service_privacy).performClick();
        assertEquals(base + "page/privacy-policy", next(screen).getStringExtra(WebPageActivity.KEY_URL));
        screen.findViewById(R.id.settting_nemo_web).performClick();
        assertEquals(base + "page/nemo-web", next(screen).getStringExtra(WebPageActivity.KEY_URL));
    }

    @Test
    public void feedbackReachesTheServer() {
        SettingActivity screen = open();
        screen.findViewById(R.id.setting_layout_feedback).performClick();
        FeedbackActivity feedback = AppTestSupport.start(FeedbackActivity.class, next(screen));
        feedback.findViewById(R.id.feedback_send).performClick();
        assertEquals(feedback.getString(R.string.feedback_empty), latestToast());
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("Calls are clear");
        feedback.findViewById(R.id.feedback_send).performClick();
        waitFor(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feedback_sent), latestToast());
        assertEquals(user.userId + ": Calls are clear", app.server.getFeedback().get(0));
    }

    @Test
    public void holdingFeedbackOrTheLogoOpensTheDebugEntries() {
        SettingActivity screen = open();
        View feedback = screen.findViewById(R.id.setting_layout_feedback);
        touch(feedback, MotionEvent.ACTION_DOWN);
        idle(2100);
        touch(feedback, MotionEvent.ACTION_UP);
        idle(100);
        assertEquals(screen.getString(R.string.audio_debug_open_aeconfig), latestToast());
        assertNull(next(screen));

        View logo = screen.findViewById(R.id.nemo_logo);
        logo.performLongClick();
        assertEquals("当前h5页面版本号：1.0", latestToast());
        touch(logo, MotionEvent.ACTION_DOWN);
        idle(5100);
        touch(logo, MotionEvent.ACTION_UP);
        waitFor(() -> app.server.getUploadedLogs().containsKey("Android_feedback_1.0.0.zip"));
    }

    @Test
    public void rowsHiddenAtStartStillLeadToTheirScreens() {
        SettingActivity screen = open();
        for (int id : new int[]{R.id.action_item_faq, R.id.layout_service_phone, R.id.layout_service_vidoe,
            R.id.action_recommend_download, R.id.layout_profile_debug}) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }
        screen.findViewById(R.id.action_item_faq).performClick();
        Intent faq = next(screen);
        assertEquals(WebBusinessActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals(screen.getString(R.string.nemo_faq), faq.getStringExtra("web_business_title"));
        screen.findViewById(R.id.action_recommend_download).performClick();
        assertEquals(RecommendDownloadActivity.class.getName(), next(screen).getComponent().getClassName());
        screen.findViewById(R.id.layout_profile_debug).performClick();
        assertEquals(DebuggingActivity.class.getName(), next(screen).getComponent().getClassName());

        screen.findViewById(R.id.layout_service_phone).performClick();
        confirm(screen, "Call HotLine");
        Intent call = next(screen);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel://+15550100", call.getDataString());
        screen.findViewById(R.id.layout_service_vidoe).performClick();
        confirm(screen, "Call Video");
        assertEquals(CallActivity.class.getName(), next(screen).getComponent().getClassName());
    }

    private static void confirm(SettingActivity screen, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getView().findViewById(R.id.dialog_primary_button).performClick();
    }
}
