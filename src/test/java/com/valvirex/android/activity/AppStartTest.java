/*
 * End-to-end tests of the start, sign-in and main screen, with the app's real service and a local
 * server from AppTestSupport. setUp adds one account and marks the launch guide as shown, so a
 * launcher start leads to LoginActivity, which signInScreen asserts. Sign-in runs off the main
 * thread, so tests wait with waitFor, which idles the main looper until a condition holds.
 * Main-screen tests open menu items by id and drive the dialogs they show, reading results from
 * the next started intent or the latest toast.
 */
package com.valvirex.android.activity;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.start;
import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import aidl.RemoteService;

import com.jalrovik.common.widget.dialog.SingleButtonDialog;
import com.umeng.commonsdk.UMConfigure;
import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;
import com.valvirex.android.activity.login.LoginActivity;
import com.valvirex.android.business.DatabaseAccessor;
import com.valvirex.android.preferences.GuidePreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's start, sign-in and main screen, through the real service and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        app.server.addAccount("13800000001", "secret", "Alice");
        new GuidePreferenceHelper(RuntimeEnvironment.getApplication()).setLaunchGuideShown(true);
    }

    @After
    public void tearDown() {
        // Destroys the service and stops the server so the next test starts with fresh ones.
        app.close();
    }

    private LoginActivity signInScreen() {
        Intent next = AppTestSupport.launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return start(LoginActivity.class, next);
    }

    private void submit(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // Only starts the sign-in; the result arrives later through the service.
        login.findViewById(R.id.login_button).performClick();
    }

    private MainActivity signIn() {
        LoginActivity login = signInScreen();
        submit(login, "13800000001", "secret");
        // The sign-in screen finishes itself once login succeeds.
        waitFor(login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return start(MainActivity.class, main);
    }

    @Test
    public void signedOutUserSignsInAndLandsOnTheMainScreenWithTheBrandNoticeOnce() {
        // The analytics configuration is already initialised by the time a test runs.
        assertTrue(UMConfigure.isInit());
        MainActivity main = signIn();
        assertFalse(main.isFinishing());
        // The static instance points at the activity just created.
        assertSame(main, MainActivity.getInstance());
        // The stored login response carries the profile name set when the account was added.
        assertEquals("Alice", new DatabaseAccessor().getLoginResponse().getUserProfile().getDisplayName());

        // The first main screen after sign-in opens the brand notice.
        Intent brand = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateBrandGuideActivity.class.getName(), brand.getComponent().getClassName());
        UpdateBrandGuideActivity notice = start(UpdateBrandGuideActivity.class, brand);
        notice.findViewById(R.id.update_brand_confirm).performClick();
        assertTrue(notice.isFinishing());

        MainActivity again = start(MainActivity.class, new Intent());
        // A second main screen opens nothing, so the notice is shown once.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void signInErrorsAreShownAsTheServerGivesThem() {
        LoginActivity login = signInScreen();
        submit(login, "13800000001", "wrong");
        // A wrong password comes back as a SingleButtonDialog tagged login_error, carrying the
        // mismatch message.
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("login_error") != null);
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("login_error");
        assertTrue(dialog instanceof SingleButtonDialog);
        assertEquals(login.getString(R.string.login_failure_accound_pwd_no_match),
            ((TextView) dialog.getView().findViewById(R.id.dialog_content_tv)).getText().toString());

        submit(login, "13900000000", "secret");
        // An unknown number is reported only as a toast.
        waitFor(() -> login.getString(R.string.text_user_not_exist).equals(latestToast()));

        // With the server stopped, the next request cannot connect, and the connection-failure
        // toast appears.
        app.server.stop();
        submit(login, "13800000001", "secret");
        waitFor(() -> login.getString(R.string.http_connect_failure_exception).equals(latestToast()));
        assertFalse(login.isFinishing());
        // After the failures the screen stays open and no login response is stored.
        assertNull(new DatabaseAccessor().getLoginResponse());
    }

    @Test
    public void aScreenThatLeftIsDroppedAndTheOthersStillGetTheirReplies() throws Exception {
        // Every transaction on this binder throws DeadObjectException, as a binder of a process
        // that has died would.
        Messenger gone = new Messenger(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        });
        // Registered before sign-in, so the service's first replies hit the dead messenger; the
        // sign-in still finishing shows the other clients keep getting their replies.
        RemoteService.Stub.asInterface(app.service().onBind(new Intent())).registerMessenger(gone);
        assertFalse(signIn().isFinishing());
    }

    @Test
    public void weixinDialogClosesAndSaysWhenWeixinIsMissing() {
        MainActivity main = signIn();
        // The first pass checks the close button, the second the confirm button, which also
        // reports the missing app by toast.
        main.onOptionsItemSelected(new RoboMenuItem(MENU_WEIXIN));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.weixin_dialog_close).performClick();
        assertFalse(dialog.isShowing());

        main.onOptionsItemSelected(new RoboMenuItem(MENU_WEIXIN));
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.weixin_dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(main.getString(R.string.weixin_not_installed), latestToast());
    }

    /**
     * Item ids the main screen's options handler responds to.
     */
    private static final int MENU_WEIXIN = android.view.Menu.FIRST + 1;
    private static final int MENU_ACTIONS = android.view.Menu.FIRST;

    @Test
    public void quickActionsCloseTheirDialogAndInviteShareAndScan() {
        MainActivity main = signIn();
        // Consumes the brand notice intent, so later lookups return what the actions start.
        shadowOf(main).getNextStartedActivity();
        AtomicBoolean invited = new AtomicBoolean();
        // Replaced so the invite action can be observed without leaving the test.
        main.setWeixinCallback(() -> invited.set(true));

        main.onOptionsItemSelected(new RoboMenuItem(MENU_ACTIONS));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.main_action_invite).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(invited.get());

        main.onOptionsItemSelected(new RoboMenuItem(MENU_ACTIONS));
        // Share starts a chooser that wraps a text intent holding the share text.
        ShadowDialog.getLatestDialog().findViewById(R.id.main_action_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.main_share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        main.onOptionsItemSelected(new RoboMenuItem(MENU_ACTIONS));
        dialog = ShadowDialog.getLatestDialog();
        // No camera activity is registered here, so scan only dismisses and shows the unavailable
        // toast.
        dialog.findViewById(R.id.main_action_scan).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(main.getString(R.string.main_scan_unavailable), latestToast());
    }

    @Test
    public void scanOpensTheLinkOfTheQrCodeInThePicture() throws Exception {
        MainActivity main = signIn();
        shadowOf(main).getNextStartedActivity();
        // AppTestSupport.scan registers a camera and returns a picture of the QR code; the main
        // screen then opens the decoded link with ACTION_VIEW.
        Intent open = AppTestSupport.scan(main, "https://meet.example/join?number=9001");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://meet.example/join?number=9001", open.getDataString());

        // A picture with no code starts nothing and shows the no-code toast.
        assertNull(AppTestSupport.scan(main, null));
        assertEquals(main.getString(R.string.main_scan_no_code), latestToast());
    }
}
