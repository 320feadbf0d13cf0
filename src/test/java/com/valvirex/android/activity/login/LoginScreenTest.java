/*
 * Exercises LoginActivity and SettingServerActivity through AppTestSupport and the Screens
 * helpers, which type, click, follow the next started screen and wait for toasts. setUp adds one
 * account to the app's test server and starts a fresh sign-in screen for each test, and tearDown
 * closes the support. The tests cover an unreachable server address and storing a valid one, guest
 * sign-in, joining by number, the Weixin path driven through its SDK's own intent, the links to
 * other screens, and the signed-in-elsewhere dialog.
 */
package com.valvirex.android.activity.login;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.start;
import static com.valvirex.android.AppTestSupport.waitFor;
import static com.valvirex.android.activity.login.Screens.click;
import static com.valvirex.android.activity.login.Screens.next;
import static com.valvirex.android.activity.login.Screens.started;
import static com.valvirex.android.activity.login.Screens.text;
import static com.valvirex.android.activity.login.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.google.gson.Gson;
import com.jalrovik.net.config.ServerConfig;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.activity.SettingServerActivity;
import com.valvirex.android.business.DatabaseAccessor;
import com.valvirex.android.rest.model.RestMessage;
import com.valvirex.android.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The sign-in screen's buttons and the server address screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    private AppTestSupport app;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        // The only account here; signIn() types these credentials.
        app.server.addAccount("13800000001", "secret", "Alice");
        login = start(LoginActivity.class, new Intent());
    }

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * Whether this reaches the main screen depends on the base URL stored in ServerConfig at that
     * moment.
     */
    private void signIn() {
        type(login, R.id.login_account, "13800000001");
        type(login, R.id.login_password, "secret");
        click(login, R.id.login_button);
    }

    @Test
    public void serverAddressIsStoredAndTheNextSignInGoesThere() {
        // The first sign-in must end in the connection-failure toast against this address.
        ServerConfig.setBaseUrl("http://127.0.0.1:1/");
        signIn();
        waitFor(() -> login.getString(R.string.http_connect_failure_exception).equals(latestToast()));

        // The server screen opens showing the stored address. An address with a space is refused
        // by toast, and cancel finishes without changing the stored one.
        click(login, R.id.login_set_server);
        SettingServerActivity server = next(login, SettingServerActivity.class);
        assertEquals("http://127.0.0.1:1/", text(server, R.id.setting_server_address));
        type(server, R.id.setting_server_address, "http://bad host/");
        click(server, R.id.setting_server_confirm);
        assertEquals(server.getString(R.string.setting_server_invalid), latestToast());
        click(server, R.id.setting_server_cancel);
        assertTrue(server.isFinishing());
        assertEquals("http://127.0.0.1:1/", ServerConfig.getBaseUrl());

        // A fresh server screen takes the test server's URL; confirming stores it, and the same
        // sign-in now reaches the main screen.
        server = start(SettingServerActivity.class, new Intent());
        type(server, R.id.setting_server_address, app.server.getBaseUrl());
        click(server, R.id.setting_server_confirm);
        assertTrue(server.isFinishing());
        assertEquals(app.server.getBaseUrl(), ServerConfig.getBaseUrl());
        signIn();
        waitFor(login::isFinishing);
        started(login, MainActivity.class.getName());

        // Opened with from_inner_page, the screen shows an up arrow in its action bar.
        SettingServerActivity inner = start(SettingServerActivity.class, new Intent().putExtra("from_inner_page", true));
        assertTrue((inner.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void guestSignsInAndLandsOnTheMainScreen() {
        // Guest sign-in finishes the screen, opens the main screen and stores a profile whose
        // display name starts with Guest.
        click(login, R.id.login_anonymous);
        waitFor(login::isFinishing);
        started(login, MainActivity.class.getName());
        assertTrue(new DatabaseAccessor().getLoginResponse().getUserProfile().getDisplayName().startsWith("Guest"));
    }

    @Test
    public void joiningByNumberStartsTheCallScreenWithIt() {
        // Runs the shared join check from Screens with meeting 9001.
        click(login, R.id.login_join);
        Screens.joinMeeting(login, "9001");
    }

    @Test
    public void weixinSignInSaysWhenWeixinIsMissingAndElseAsksWeixin() throws Exception {
        click(login, R.id.login_wechat);
        // With no Weixin package installed, the button only shows a toast.
        assertEquals(login.getString(R.string.weixin_not_installed), latestToast());

        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        // The SDK's WX_APP_SIGNATURE field is read by reflection and given to the fake package, so
        // the SDK's install check accepts it.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        weixin.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(login.getPackageManager()).installPackage(weixin);
        // The button now starts the Weixin entry activity with the snsapi_userinfo scope.
        click(login, R.id.login_wechat);
        Intent request = started(login, "com.tencent.mm.plugin.base.stub.WXEntryActivity");
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));

        // WeChat answers with a code the server issued for its user: signed in, the main screen opens.
        SendAuth.Resp answer = new SendAuth.Resp();
        // The test server returns a redirect URL; only its code query parameter becomes the
        // answer's code.
        answer.code = Uri.parse(app.server.issueOauthCode("wechat", "Wendy")).getQueryParameter("code");
        WXEntryActivity entry = start(WXEntryActivity.class, weixinAnswer(answer));
        waitFor(entry::isFinishing);
        started(entry, MainActivity.class.getName());
        assertEquals("Wendy", new DatabaseAccessor().getLoginResponse().getUserProfile().getDisplayName());

        // The same answer with an auth-denied error makes the entry screen finish at once and
        // toast the failure.
        answer.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        assertTrue(start(WXEntryActivity.class, weixinAnswer(answer)).isFinishing());
        assertEquals(login.getString(R.string.weixin_login_failed), latestToast());
    }

    /** What WeChat sends back, made with its SDK: the intent that starts the app's WeChat entry screen. */
    private Intent weixinAnswer(SendAuth.Resp answer) {
        // The answer is written into a bundle with the wx_token_key entry, and MMessageActV2.send
        // starts the app's WXEntryActivity; that started intent is returned for the test to
        // replay.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = login.getPackageName();
        args.targetClassName = login.getPackageName() + ".wxapi.WXEntryActivity";
        args.bundle = new Bundle();
        answer.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(login, args);
        return started(login, WXEntryActivity.class.getName());
    }

    @Test
    public void linksOpenTheirScreensAndTheFocusedFieldIsMarked() {
        // Each link starts its own screen; started() checks the class of the next started
        // activity.
        click(login, R.id.login_other);
        started(login, OtherLoginActivity.class.getName());
        click(login, R.id.login_register);
        started(login, RegisterActivity.class.getName());
        click(login, R.id.login_forgot_password);
        started(login, ResetPwdActivity.class.getName());

        // Focus marks a field as selected and unmarks the other.
        View account = login.findViewById(R.id.login_account);
        View password = login.findViewById(R.id.login_password);
        password.requestFocus();
        assertTrue(password.isSelected());
        account.requestFocus();
        assertTrue(account.isSelected());
        assertFalse(password.isSelected());
    }

    @Test
    public void signedInElsewhereDialogClosesWithItsButton() {
        // A RestMessage parsed with errorCode 2009 goes to onMessage as message 4080; the latest
        // dialog must show the conflict title and close on its confirm button.
        RestMessage conflict = new Gson().fromJson("{\"errorCode\":2009}", RestMessage.class);
        login.onMessage(Message.obtain(null, 4080, conflict));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.conflict_login_title), ((android.widget.TextView) dialog.findViewById(R.id.set_dialog_title)).getText().toString());
        dialog.findViewById(R.id.bind_email_confirm).performClick();
        assertFalse(dialog.isShowing());
    }
}
