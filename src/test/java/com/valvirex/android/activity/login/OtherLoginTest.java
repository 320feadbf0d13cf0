/*
 * Tests OtherLoginActivity, the third-party sign-in screen, against two platforms registered on
 * the test server. The first test picks the second platform and checks the authorize URL it opens.
 * It then replays the server's redirect as a browsable VIEW intent and follows the sign-in to the
 * guide, and on the next launch straight to the main screen. The second test covers a code the
 * server refuses, leaving after a sign-out, and a stopped server.
 */
package com.valvirex.android.activity.login;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.start;
import static com.valvirex.android.AppTestSupport.waitFor;
import static com.valvirex.android.activity.login.Screens.click;
import static com.valvirex.android.activity.login.Screens.started;
import static com.valvirex.android.activity.login.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import aidl.RemoteService;

import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.preferences.GuidePreferenceHelper;
import com.valvirex.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Third-party sign-in: the platform picked, its page opened, the redirect back signing in. */
@RunWith(RobolectricTestRunner.class)
public class OtherLoginTest {

    private AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        // Registered in this order, so the screen first shows the first platform's name and the
        // picker's second row is the second platform.
        app.server.addOauthPlatform("corp", "Corp ID");
        app.server.addOauthPlatform("campus", "Campus ID");
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void pickedPlatformsPageSignsInAndAFirstSignInGetsTheGuideThenGoesStraightOn() throws Exception {
        ActivityController<OtherLoginActivity> picking = Robolectric.buildActivity(OtherLoginActivity.class, new Intent()).setup();
        OtherLoginActivity screen = picking.get();
        waitFor(() -> "Corp ID".equals(text(screen, R.id.tv_platform)));
        // Clicked twice, then the looper is idled; the picker fragment is then found by its tag,
        // and position 1 of its list selects the second platform.
        click(screen, R.id.ll_chose_orgnaize);
        click(screen, R.id.ll_chose_orgnaize);
        shadowOf(Looper.getMainLooper()).idle();
        ListView platforms = (ListView) screen.getSupportFragmentManager().findFragmentByTag("IndustryPickerDialogFragment").getView();
        platforms.performItemClick(null, 1, 1);
        assertEquals("Campus ID", text(screen, R.id.tv_platform));
        click(screen, R.id.bt_continue);
        // Continue opens the server's authorize page for the chosen type as a VIEW intent.
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith(app.server.getBaseUrl() + "oauth/authorize?type=campus"));
        picking.pause().stop();

        // The server's redirect for this platform and user, sent as a BROWSABLE VIEW intent, must
        // resolve to this screen so the browser can hand it back.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(app.server.issueOauthCode("campus", "alice")))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(OtherLoginActivity.class.getName(),
            screen.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        OtherLoginActivity back = start(OtherLoginActivity.class, redirect);
        // While signing in, the loading view shows and back does not finish the screen.
        assertEquals(View.VISIBLE, back.findViewById(R.id.view_loading).getVisibility());
        back.onBackPressed();
        assertFalse(back.isFinishing());
        // The guide preference reads loginModeOther once sign-in is done; 500 ms more looper time
        // lets the guide screen start.
        waitFor(() -> "loginModeOther".equals(new GuidePreferenceHelper(back).getString("loginOther")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The meeting number is read by binding the app's service through its AIDL interface and
        // must match the m_cmr_number extra given to the guide.
        String number = RemoteService.Stub.asInterface(app.service().onBind(new Intent())).getCloudMeetingRoom().getMeetingNumber();
        assertNotNull(number);
        assertEquals(number, started(back, GuideAfterRegisterActivity.class.getName()).getStringExtra("m_cmr_number"));

        // Once signed in, opening the screen again finishes it and starts the main screen.
        OtherLoginActivity again = start(OtherLoginActivity.class, new Intent());
        assertTrue(again.isFinishing());
        started(again, MainActivity.class.getName());
    }

    @Test
    public void anUnknownCodeOrNoServerIsShownAndLeavingGoesBackWhereItCameFrom() {
        // A redirect carrying a code the server never issued.
        Uri forged = Uri.parse(CloudServer.OAUTH_REDIRECT_URI + "?code=forged&personId=alice&type=corp");
        ActivityController<OtherLoginActivity> refusing = Robolectric.buildActivity(OtherLoginActivity.class,
            new Intent(Intent.ACTION_VIEW, forged)).setup();
        OtherLoginActivity screen = refusing.get();
        String refused = screen.getString(R.string.login_failure_accound_pwd_no_match);
        // The refusal dialog is a fragment tagged with its own message text; once it appears,
        // loading is hidden and stays hidden through a stop and restart.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(refused) != null);
        assertEquals(View.GONE, screen.findViewById(R.id.view_loading).getVisibility());
        refusing.pause().stop().restart().resume();
        assertEquals(View.GONE, screen.findViewById(R.id.view_loading).getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // With the other_logout action, back starts LoginActivity with CLEAR_TASK set.
        OtherLoginActivity signedOut = start(OtherLoginActivity.class, new Intent().putExtra("action", "other_logout"));
        signedOut.onBackPressed();
        assertTrue((started(signedOut, LoginActivity.class.getName()).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // With the server stopped, opening the screen alone brings the connection-failure toast.
        app.server.stop();
        OtherLoginActivity offline = start(OtherLoginActivity.class, new Intent());
        waitFor(() -> offline.getString(R.string.http_connect_failure_exception).equals(latestToast()));
    }
}
