/*
 * Walks the first launch: the launcher intent from AppTestSupport.launch opens the launch guide,
 * then the login-or-meeting choice, registration with a code read from the test server, the user
 * details and the guide after registration. Each step clicks through the Screens helpers and uses
 * next() to reach the screen just started. Other tests check what registration refuses, what the
 * guide's buttons start, and a password reset followed by sign-in with the new password. setUp
 * registers one existing account, which serves as the taken number and the reset target.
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
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import aidl.RemoteService;

import com.jalrovik.net.manager.ServerConfigManager;
import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.business.DatabaseAccessor;
import com.valvirex.android.preferences.GuidePreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** First launch, registration with a texted code, the new user's guide, and password reset. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        app.server.addAccount("13800000001", "secret", "Alice");
    }

    @After
    public void tearDown() {
        app.close();
    }

    private static LaunchUserGuideActivity launchGuide() {
        // On a first launch the launcher intent must target the launch guide; after the guide is
        // skipped the same call targets LoginActivity, as the second test checks.
        Intent first = AppTestSupport.launch();
        assertEquals(LaunchUserGuideActivity.class.getName(), first.getComponent().getClassName());
        return start(LaunchUserGuideActivity.class, first);
    }

    /**
     * Polls until the latest toast equals the string resource, resolved through the given screen.
     */
    private static void waitForToast(Activity screen, int message) {
        waitFor(() -> screen.getString(message).equals(latestToast()));
    }

    @Test
    public void newUserGoesFromTheLauncherThroughRegistrationToTheMainScreen() throws Exception {
        LaunchUserGuideActivity guide = launchGuide();
        String firstPage = text(guide, R.id.launch_guide_title);
        // Start is hidden on the first page; two nexts change the title, and Start then finishes
        // the guide.
        assertEquals(View.GONE, guide.findViewById(R.id.launch_guide_start).getVisibility());
        click(guide, R.id.launch_guide_next);
        click(guide, R.id.launch_guide_next);
        assertNotEquals(firstPage, text(guide, R.id.launch_guide_title));
        click(guide, R.id.launch_guide_start);
        assertTrue(guide.isFinishing());

        LoginOrMeetingActivity choice = next(guide, LoginOrMeetingActivity.class);
        click(choice, R.id.login_or_meeting_register);
        RegisterActivity register = next(choice, RegisterActivity.class);
        // Next stays disabled until the agreement box is clicked; the license link opens the URL
        // from the server config once it has loaded.
        assertFalse(register.findViewById(R.id.register_next).isEnabled());
        click(register, R.id.register_agreement);
        assertTrue(register.findViewById(R.id.register_next).isEnabled());
        waitFor(() -> ServerConfigManager.getInstance().getLicenseUrl() != null);
        click(register, R.id.register_agreement_link);
        assertEquals(ServerConfigManager.getInstance().getLicenseUrl(), shadowOf(register).getNextStartedActivity().getDataString());
        type(register, R.id.register_phone, "13900000002");
        click(register, R.id.register_next);

        ActivationCodeInputActivity activation = next(register, ActivationCodeInputActivity.class);
        // Types the code the test server generated for this phone.
        type(activation, R.id.activation_code, app.server.getVerificationCode("13900000002"));
        click(activation, R.id.activation_next);
        FillUserInfoActivity fill = next(activation, FillUserInfoActivity.class);
        type(fill, R.id.fill_user_name, "Bob");
        type(fill, R.id.fill_user_password, "secret2");
        click(fill, R.id.fill_user_next);

        GuideAfterRegisterActivity after = next(fill, GuideAfterRegisterActivity.class);
        // The guide shows the user's meeting number, read through the app's bound service, and the
        // guide flag stays set until skip clears it.
        assertEquals(RemoteService.Stub.asInterface(app.service().onBind(new Intent())).getCloudMeetingRoom().getMeetingNumber(),
            text(after, R.id.guide_cmr_number));
        assertTrue(new GuidePreferenceHelper(after).isGuideShown());
        click(after, R.id.guide_skip);
        started(after, MainActivity.class.getName());
        assertFalse(new GuidePreferenceHelper(after).isGuideShown());
        // The stored login now belongs to the newly registered user.
        assertEquals("Bob", new DatabaseAccessor().getLoginResponse().getUserProfile().getDisplayName());
    }

    @Test
    public void aSkippedGuideIsNotShownAgainAndTheChoiceJoinsOrSignsIn() {
        LaunchUserGuideActivity guide = launchGuide();
        // Skipping also lands on the choice screen, whose join and sign-in buttons are both
        // checked.
        click(guide, R.id.launch_guide_skip);
        LoginOrMeetingActivity choice = next(guide, LoginOrMeetingActivity.class);
        click(choice, R.id.login_or_meeting_join);
        Screens.joinMeeting(choice, "9002");
        click(choice, R.id.login_or_meeting_login);
        started(choice, LoginActivity.class.getName());
        assertEquals(LoginActivity.class.getName(), AppTestSupport.launch().getComponent().getClassName());
    }

    @Test
    public void registrationRefusesTakenNumbersWrongOrExpiredCodesAndShortPasswords() {
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        click(register, R.id.register_agreement);
        // A two-digit phone is refused at once; the setUp account's number is refused by the
        // server as taken.
        type(register, R.id.register_phone, "12");
        click(register, R.id.register_next);
        assertEquals(register.getString(R.string.register_phone_invalid), latestToast());
        type(register, R.id.register_phone, "13800000001");
        click(register, R.id.register_next);
        waitForToast(register, R.string.register_phone_taken);

        ActivationCodeInputActivity activation = start(ActivationCodeInputActivity.class,
            new Intent().putExtra("phone", "13900000003"));
        click(activation, R.id.activation_resend);
        waitForToast(activation, R.string.verify_code_resent);
        String first = app.server.getVerificationCode("13900000003");
        // Picks a code that cannot match: 111111 if the real one is 000000, otherwise 000000.
        type(activation, R.id.activation_code, first.equals("000000") ? "111111" : "000000");
        click(activation, R.id.activation_next);
        waitForToast(activation, R.string.verify_code_wrong);
        // A resend replaces the code, and the old one is then refused as expired rather than
        // wrong.
        click(activation, R.id.activation_resend);
        waitFor(() -> !first.equals(app.server.getVerificationCode("13900000003")));
        type(activation, R.id.activation_code, first);
        click(activation, R.id.activation_next);
        waitForToast(activation, R.string.verify_code_expired);

        FillUserInfoActivity fill = start(FillUserInfoActivity.class, new Intent().putExtra("phone", "13900000003")
            .putExtra("code", app.server.getVerificationCode("13900000003")));
        type(fill, R.id.fill_user_name, "Carol");
        type(fill, R.id.fill_user_password, "12345");
        click(fill, R.id.fill_user_next);
        waitForToast(fill, R.string.register_password_short);
        assertNull(new DatabaseAccessor().getLoginResponse());
    }

    @Test
    public void newUsersGuideJoinsTheOwnMeetingOrInvitesOthers() {
        // Set first so the test can see that joining clears it.
        new GuidePreferenceHelper(RuntimeEnvironment.getApplication()).setGuideShown(true);
        GuideAfterRegisterActivity guide = start(GuideAfterRegisterActivity.class, new Intent().putExtra("m_cmr_number", "9000007"));
        // Join starts CallActivity with the guide's meeting number, then the main screen.
        click(guide, R.id.guide_join_meeting);
        assertEquals("9000007", started(guide, "com.valvirex.android.activity.call.CallActivity").getStringExtra("call_number"));
        started(guide, MainActivity.class.getName());
        assertFalse(new GuidePreferenceHelper(guide).isGuideShown());

        guide = start(GuideAfterRegisterActivity.class, new Intent().putExtra("m_cmr_number", "9000007"));
        // Invite starts InvitationActivity with the extra that marks it as opened from the guide.
        click(guide, R.id.guide_invite);
        assertEquals("flag_intent_guide", started(guide, "com.valvirex.android.activity.business.actions.InvitationActivity")
            .getStringExtra("flag_intent_guide_from"));
    }

    @Test
    public void passwordResetWithTheTextedCodeLetsTheNewPasswordSignIn() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, R.id.login_forgot_password);
        ResetPwdActivity reset = next(login, ResetPwdActivity.class);
        // An unknown number is refused; the setUp account's number gets a code.
        type(reset, R.id.reset_phone, "13900000009");
        click(reset, R.id.reset_send_code);
        waitForToast(reset, R.string.text_user_not_exist);
        type(reset, R.id.reset_phone, "13800000001");
        click(reset, R.id.reset_send_code);
        waitForToast(reset, R.string.verify_code_resent);
        String code = app.server.getVerificationCode("13800000001");
        // The same non-matching code trick as in registration, with a valid password, is refused
        // as wrong.
        type(reset, R.id.reset_code, code.equals("000000") ? "111111" : "000000");
        type(reset, R.id.reset_password, "newsecret");
        click(reset, R.id.reset_submit);
        waitForToast(reset, R.string.verify_code_wrong);
        type(reset, R.id.reset_code, code);
        // With the right code, a five-letter password is still refused; a valid one finishes the
        // reset screen.
        type(reset, R.id.reset_password, "short");
        click(reset, R.id.reset_submit);
        waitForToast(reset, R.string.register_password_short);
        type(reset, R.id.reset_password, "newsecret");
        click(reset, R.id.reset_submit);
        waitFor(reset::isFinishing);

        // The sign-in screen left underneath now accepts the new password and opens the main
        // screen.
        type(login, R.id.login_account, "13800000001");
        type(login, R.id.login_password, "newsecret");
        click(login, R.id.login_button);
        waitFor(login::isFinishing);
        started(login, MainActivity.class.getName());
    }
}
