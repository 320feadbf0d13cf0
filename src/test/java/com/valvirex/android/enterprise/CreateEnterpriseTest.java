/*
 * Robolectric tests of CreateEnterpriseActivity as it is opened from the "me" tab, from NC20
 * device intents and from scanned NC20 codes. They cover the name suggestions in a popup, the name
 * rules, creating or joining an enterprise, the search limit, binding an NC20 terminal and the
 * guide's invite paths. Each test builds a fresh Accounts fixture and signs a user in before
 * opening the screen. Results are checked through EnterprisePreferences, the test server, toasts
 * and the intents that the screens start.
 */
package com.valvirex.android.enterprise;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.activity.business.NemoTestSupport;
import com.valvirex.android.activity.business.actions.InvitationActivity;
import com.valvirex.android.activity.login.InviteMsgActivity;
import com.valvirex.android.activity.login.OtherLoginActivity;
import com.valvirex.android.data.EnterpriseSearchState;
import com.valvirex.android.preferences.EnterprisePreferences;
import com.valvirex.android.preferences.GuidePreferenceHelper;
import com.valvirex.android.rest.model.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

/** Creating an enterprise from the "me" tab's entry: name suggestions, create, share, NC20 binding. */
@RunWith(RobolectricTestRunner.class)
public class CreateEnterpriseTest {

    /**
     * A new fixture for each test, created in setUp and closed in tearDown.
     */
    private Accounts users;

    @Before
    public void setUp() throws Exception {
        users = new Accounts();
        // The search state is a process-wide singleton, so its counter is reset here; otherwise
        // searches from earlier tests would count toward the limit.
        EnterpriseSearchState.getInstance().searchCount = 0;
    }

    @After
    public void tearDown() {
        users.close();
    }

    /**
     * Signs in before opening, because the screen reads the current user when it starts. setClass
     * keeps any extras already on the intent.
     */
    private CreateEnterpriseActivity openAs(String phone, Intent intent) throws Exception {
        users.signIn(phone);
        return Accounts.open(CreateEnterpriseActivity.class, intent.setClass(RuntimeEnvironment.getApplication(),
                CreateEnterpriseActivity.class));
    }

    /**
     * Advances the main looper clock by 500 ms, so work the text change scheduled with a delay,
     * such as the name search, has run.
     */
    private static void type(CreateEnterpriseActivity screen, String name) {
        ((EditText) screen.findViewById(R.id.et_enterprise_name)).setText(name);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Typing first means the name is in the field, and its delayed search has run, before create
     * is tapped.
     */
    private static void create(CreateEnterpriseActivity screen, String name) {
        type(screen, name);
        screen.findViewById(R.id.bt_create_enterprise).performClick();
    }

    /**
     * Both the taken-name question and the NC20 binding question are shown under the tag "Exist";
     * the helper waits until the fragment is added.
     */
    private static DialogFragment dialog(CreateEnterpriseActivity screen) {
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("Exist") != null);
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Exist");
    }

    /**
     * The latest popup window of the application, or null if none has been shown.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void typedNameSuggestsEnterprisesAndATapFillsIt() throws Exception {
        // Bob owns "Acme Robotics" before Alice searches.
        users.create("13800000002", "Acme Robotics");
        CreateEnterpriseActivity screen = openAs("13800000001", new Intent());
        // The lowercase fragment "robo" still finds "Acme Robotics".
        type(screen, "robo");
        waitFor(() -> popup() != null && popup().isShowing());
        View row = Accounts.row((RecyclerView) popup().getContentView().findViewById(R.id.recy_enterprise), 0);
        assertEquals("Acme Robotics", ((TextView) row).getText().toString());
        // Tapping the suggestion copies its text into the field and dismisses the popup.
        row.performClick();
        assertEquals("Acme Robotics", ((EditText) screen.findViewById(R.id.et_enterprise_name)).getText().toString());
        assertFalse(popup().isShowing());
    }

    @Test
    public void createdEnterpriseIsStoredAndSharedToWeChat() throws Exception {
        CreateEnterpriseActivity screen = openAs("13800000001", new Intent());
        // The hint is the display name plus "'s enterprise": "Alice" gives "Alice's enterprise".
        assertEquals("Alice's enterprise", ((EditText) screen.findViewById(R.id.et_enterprise_name)).getHint().toString());
        create(screen, "Acme Labs");
        waitFor(() -> screen.findViewById(R.id.liner_enterprise_success).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.enterprise_create_success_tip), latestToast());
        assertEquals("Invite your colleagues to join Acme Labs",
                ((TextView) screen.findViewById(R.id.tv_join_enterprise_name)).getText().toString());
        EnterprisePreferences enterprise = EnterprisePreferences.getInstance();
        // The creator is stored as the enterprise's creator and admin under her own id.
        assertTrue(enterprise.hasEnterprise(users.alice));
        assertEquals("Alice", enterprise.getCreatorName(users.alice));
        assertTrue(enterprise.isEnterpriseAdmin(users.alice));

        // Sharing first records the analytics event, then reports that WeChat is missing and
        // closes the screen.
        screen.findViewById(R.id.bt_share_join_enterprise).performClick();
        assertEquals("create_enterprise_finish_share", MobclickAgent.getRecentEvents()
                .get(MobclickAgent.getRecentEvents().size() - 1).id);
        assertEquals(screen.getString(R.string.vod_share_no_weixin), latestToast());
        assertTrue(screen.isFinishing());

        // A user signed in through a third party has no phone number, and the screen opens too.
        Uri redirect = Uri.parse(users.app.server.issueOauthCode("corp", "Dana"));
        users.service.loginOauth(OtherLoginActivity.oauthLoginParams(screen, "corp", redirect.getQueryParameter("code"), "Dana"));
        waitFor(NemoTestSupport.when(() -> "Dana".equals(users.service.getLoginResponse().getUserProfile().getDisplayName())));
        // An OAuth user has a display name but no phone number, and the hint is still built from
        // the display name.
        CreateEnterpriseActivity dana = Accounts.open(CreateEnterpriseActivity.class, new Intent(screen, CreateEnterpriseActivity.class));
        assertEquals("Dana's enterprise", ((EditText) dana.findViewById(R.id.et_enterprise_name)).getHint().toString());
    }

    @Test
    public void takenNameOffersToApplyAndTheUserJoins() throws Exception {
        users.create("13800000002", "Acme Robotics");
        CreateEnterpriseActivity screen = openAs("13800000001", new Intent());
        // A name that differs only in case from an existing one counts as taken, and the question
        // repeats the name as typed.
        create(screen, "acme robotics");
        DialogFragment apply = dialog(screen);
        assertEquals("The enterprise acme robotics already exists. Apply to join it?",
                ((TextView) apply.getView().findViewById(R.id.dialog_content_tv)).getText().toString());
        // The primary button applies to join; the test then waits for the screen to finish.
        apply.getView().findViewById(R.id.dialog_primary_button).performClick();
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.user_apply_success_tip), latestToast());
        // After joining, Alice's preferences hold the existing enterprise's own casing, with Bob
        // as creator.
        waitFor(() -> "Acme Robotics".equals(EnterprisePreferences.getInstance().getEnterpriseName(users.alice)));
        assertEquals("Bob", EnterprisePreferences.getInstance().getCreatorName(users.alice));

        CreateEnterpriseActivity again = Accounts.open(CreateEnterpriseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateEnterpriseActivity.class));
        // A user who already belongs to an enterprise gets a toast instead of a second one.
        create(again, "Alice Again");
        waitFor(() -> again.getString(R.string.user_have_enterprise_tip).equals(latestToast()));
    }

    @Test
    public void nameRulesOfTheScreenAndTheServer() throws Exception {
        CreateEnterpriseActivity screen = openAs("13800000001", new Intent());
        // "abc" is refused with the length tip at once, with no wait.
        create(screen, "abc");
        assertEquals(screen.getString(R.string.limit_char_tip), latestToast());
        // Angle brackets pass the screen's own check but are refused later, hence the wait. The
        // create form stays shown.
        create(screen, "<Acme> Labs");
        waitFor(() -> screen.getString(R.string.enterprise_name_fail).equals(latestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_create_enterprise).getVisibility());
        // An empty field creates the hint's default name.
        create(screen, "");
        // The empty name goes through, and the stored name is the hint "Alice's enterprise".
        waitFor(() -> screen.findViewById(R.id.liner_enterprise_success).getVisibility() == View.VISIBLE);
        assertEquals("Alice's enterprise", EnterprisePreferences.getInstance().getEnterpriseName(users.alice));
    }

    @Test
    public void searchesStopAtTheLimitUntilTwelveHoursHavePassed() throws Exception {
        users.create("13800000002", "Acme Robotics");
        CreateEnterpriseActivity screen = openAs("13800000001", new Intent());
        // The searches so far have used up the limit.
        EnterpriseSearchState.getInstance().searchCount = EnterpriseSearchState.SEARCH_LIMIT - 1;
        type(screen, "ro");
        waitFor(() -> popup() != null && popup().isShowing());
        popup().dismiss();
        // The next search marks the user as limited in the preferences, and no popup appears.
        type(screen, "robo");
        waitFor(() -> EnterprisePreferences.getInstance().isSearchLimited(users.alice));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup() != null && popup().isShowing());
        type(screen, "robot");
        // Three names were typed here, but the count ends only two above where it started.
        assertEquals(EnterpriseSearchState.SEARCH_LIMIT + 1, EnterpriseSearchState.getInstance().searchCount);

        // A window that began 30 hours ago is over (the whole hours count, not their rest after days).
        EnterprisePreferences.getInstance().setSearchTime(users.alice, System.currentTimeMillis() - 30 * 3600_000L);
        // With the window's start moved back 30 hours, the same search runs again, shows
        // suggestions and clears the limited flag.
        type(screen, "robo");
        waitFor(() -> popup() != null && popup().isShowing());
        assertFalse(EnterprisePreferences.getInstance().isSearchLimited(users.alice));
    }

    /**
     * An intent as an NC20 device would send it: the source flag, a device id and a device type.
     * The guide variant also carries the guide flag.
     */
    private Intent nc20(boolean guide) {
        Intent intent = new Intent().putExtra("flag_intent_from", "flag_intent_nc20")
                .putExtra("flag_intent_NC20DevieId", "NC20-0001").putExtra("flag_intent_NC20DeviceType", "NC20");
        return guide ? intent.putExtra("flag_intent_guide_from", "flag_intent_guide") : intent;
    }

    @Test
    public void nc20DeviceIsBoundToTheNewEnterprise() throws Exception {
        // The test server must know the device for the binding to succeed.
        users.app.server.addNc20Device("NC20-0001");
        CreateEnterpriseActivity screen = openAs("13800000001", nc20(false));
        assertEquals(screen.getString(R.string.nc_big_screen_enterprise_tips),
                ((TextView) screen.findViewById(R.id.tv_nc20_enterprise)).getText().toString());
        create(screen, "Acme Labs");
        // After creating, the "Exist" dialog asks about binding the device; its primary button
        // binds it.
        dialog(screen).getView().findViewById(R.id.dialog_primary_button).performClick();
        waitFor(screen::isFinishing);
        String id = EnterprisePreferences.getInstance().getEnterpriseId(users.alice);
        // The server now links the device to the enterprise id stored for Alice.
        assertEquals(id, users.app.server.getNc20Enterprise("NC20-0001"));
        Intent added = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddNC20EnterpriseActivity.class.getName(), added.getComponent().getClassName());
        // The add screen is asked to show its dialog, which is opened below.
        assertTrue(added.getBooleanExtra("flag_intent_isShowDialog", false));

        AddNC20EnterpriseActivity done = Accounts.open(AddNC20EnterpriseActivity.class, added);
        DialogFragment resource = (DialogFragment) done.getSupportFragmentManager().findFragmentByTag("nc20_cloud_resource");
        // The resource dialog names the cloud number passed in the intent, together with a
        // 25-participant allowance.
        assertTrue(((TextView) resource.getView().findViewById(R.id.dialog_content_tv)).getText().toString()
                .contains(added.getStringExtra("flag_intent_cloudNumber") + " for 25 participants"));
        done.findViewById(R.id.bt_nc20_done).performClick();
        assertTrue(done.isFinishing());
    }

    @Test
    public void scannedNc20CodeBindsTheTerminalOrInTheGuideAppliesToJoin() throws Exception {
        users.app.server.addNc20Device("NC20-0001");
        users.create("13800000002", "Acme Robotics");
        users.signIn("13800000001");
        MainActivity main = Accounts.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Takes the intent that MainActivity started when it opened, so it is not read later as a
        // test's started activity.
        shadowOf(main).getNextStartedActivity();
        String code = "nc20://bind?id=NC20-0001&type=NC20&name=Room%201";
        new GuidePreferenceHelper(main).setGuideShown(true);
        // With the guide marked as shown, the scan's create screen sends a taken name straight to
        // the apply screen, with no dialog tapped.
        CreateEnterpriseActivity guide = Accounts.open(CreateEnterpriseActivity.class, AppTestSupport.scan(main, code));
        create(guide, "acme robotics");
        waitFor(guide::isFinishing);
        assertEquals(ApplyToJoinEnterpriseActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        new GuidePreferenceHelper(main).setGuideShown(false);
        Intent scanned = AppTestSupport.scan(main, code);
        // The code's URL-encoded name "Room%201" reaches the screen decoded as "Room 1".
        assertEquals("Room 1", scanned.getStringExtra(CreateEnterpriseActivity.EXTRA_NC20_DISPLAY_NAME));
        CreateEnterpriseActivity screen = Accounts.open(CreateEnterpriseActivity.class, scanned);
        create(screen, "Acme Labs");
        // Without the guide, a new name goes through the same "Exist" binding question as the
        // device intent does.
        dialog(screen).getView().findViewById(R.id.dialog_primary_button).performClick();
        waitFor(screen::isFinishing);
        assertEquals(EnterprisePreferences.getInstance().getEnterpriseId(users.alice), users.app.server.getNc20Enterprise("NC20-0001"));
        assertEquals(AddNC20EnterpriseActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The same scanned intent opens the screen again; its invite button leads to the
        // invitation screen, whose time row opens a date-time picker.
        CreateEnterpriseActivity invite = Accounts.open(CreateEnterpriseActivity.class, scanned);
        invite.findViewById(R.id.bt_invitate_meeting).performClick();
        InvitationActivity invitation = Accounts.open(InvitationActivity.class, shadowOf(invite).getNextStartedActivity());
        invitation.findViewById(R.id.layoutTime).performClick();
        assertNotNull(invitation.getSupportFragmentManager().findFragmentByTag("dateTimePicker"));
    }

    @Test
    public void deviceOfAnotherEnterpriseIsRefused() throws Exception {
        users.app.server.addNc20Device("NC20-0001");
        users.create("13800000002", "Acme Robotics");
        // Bob is still signed in after create, so the service binds the device to his enterprise
        // before Alice tries.
        users.service.bindNc20ToEnterprise("NC20-0001", EnterprisePreferences.getInstance().getEnterpriseId(users.bob));
        waitFor(() -> users.app.server.getNc20Enterprise("NC20-0001") != null);
        CreateEnterpriseActivity screen = openAs("13800000001", nc20(false));
        create(screen, "Acme Labs");
        dialog(screen).getView().findViewById(R.id.dialog_primary_button).performClick();
        // Binding a device that already belongs to another enterprise gives a toast, and the
        // screen stays open.
        waitFor(() -> screen.getString(R.string.nc20_device_exist_enterprise).equals(latestToast()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void guideFlowInvitesOrShowsTheFriendRequestsThatCame() throws Exception {
        // Bob sends Alice a friend request over REST before she opens the guide flow.
        users.post("13800000002", "api/v1/friend-requests", "{\"userId\":" + users.alice + "}");
        CreateEnterpriseActivity screen = openAs("13800000001", nc20(true));
        create(screen, "Acme Labs");
        // The secondary button skips binding and leaves the screen open, with the invite button
        // showing.
        dialog(screen).getView().findViewById(R.id.dialog_second_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bt_invitate_meeting).getVisibility());
        screen.findViewById(R.id.tv_skip).performClick();
        // Skip opens the invite-message screen with the friend requests that came, Bob first.
        Intent invites = shadowOf(screen).getNextStartedActivity();
        assertEquals(InviteMsgActivity.class.getName(), invites.getComponent().getClassName());
        ArrayList<UserProfile> list = invites.getParcelableArrayListExtra("invitation_list");
        assertEquals("Bob", list.get(0).getDisplayName());
        // Entries that came from friend requests carry an extend value starting with "fr".
        assertTrue(list.get(0).getExtend().startsWith("fr"));
        InviteMsgActivity inviteMsg = Accounts.open(InviteMsgActivity.class, invites);
        inviteMsg.findViewById(R.id.bt_invite_msg_done).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(inviteMsg).getNextStartedActivity().getComponent().getClassName());

        // A second guide screen, opened without creating anything, still shows the invite button.
        CreateEnterpriseActivity other = Accounts.open(CreateEnterpriseActivity.class, nc20(true)
                .setClass(RuntimeEnvironment.getApplication(), CreateEnterpriseActivity.class));
        other.findViewById(R.id.bt_invitate_meeting).performClick();
        Intent invitation = shadowOf(other).getNextStartedActivity();
        assertEquals(InvitationActivity.class.getName(), invitation.getComponent().getClassName());
        // The invitation screen receives the guide flag, and nothing else is started after it.
        assertEquals("flag_intent_guide", invitation.getStringExtra("flag_intent_guide_from"));
        assertNull(shadowOf(other).getNextStartedActivity());
    }
}
