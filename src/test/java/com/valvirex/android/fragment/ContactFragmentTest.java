/*
 * Drives the main screen's contacts tab under Robolectric against a test server seeded with one
 * enterprise, Acme Inc, that Alice creates and that Bob and Carol join. Each test signs a user in
 * through contacts(), which starts MainActivity and waits for loading to end. It then reads list
 * rows through row() and follows the activities that clicks start. The controller and main fields
 * hold the screen built by the latest contacts() call, so contacts() must run before a test
 * touches them.
 */
package com.valvirex.android.fragment;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.waitFor;
import static com.valvirex.android.activity.business.NemoTestSupport.next;
import static com.valvirex.android.activity.business.NemoTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.activity.business.ContactListActivity;
import com.valvirex.android.activity.business.ContactSearchActivity;
import com.valvirex.android.activity.business.EnterpriseContactDetailActivity;
import com.valvirex.android.activity.business.EnterpriseContactGroupActivity;
import com.valvirex.android.activity.business.NemoTestSupport;
import com.valvirex.android.activity.business.NemosActivity;
import com.valvirex.android.activity.call.CallActivity;
import com.valvirex.android.enterprise.CreateEnterpriseActivity;
import com.valvirex.android.preferences.EnterprisePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/**
 * The contacts tab of the main screen: the user's enterprise address book and where it leads.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {

    /**
     * Alice's number creates the enterprise and is listed with Bob's in Sales, which gives the "2
     * members" the first test reads.
     */
    private static final String ALICE = "86-13800000001";
    private NemoTestSupport t;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        t = new NemoTestSupport();
        t.account(ALICE, "Alice");
        t.account("86-13800000002", "Bob");
        t.account("86-13800000003", "Carol");
        t.phone(ALICE, "POST", "api/v1/enterprises", "{\"name\":\"Acme Inc\"}");
        // Bob and Carol join with the enterprise name as the key.
        join("86-13800000002");
        join("86-13800000003");
        // Carol logs out, so the list later shows her offline while Bob shows online.
        t.phone("86-13800000003", "POST", "api/v1/logout", null);
        // Sales gets Alice and Bob, read as "Sales | 2 members" and as two rows in the department
        // list.
        t.app.server.addDepartment(ALICE, "Sales", ALICE, "86-13800000002");
    }

    @After
    public void tearDown() {
        t.close();
    }

    private void join(String phone) throws Exception {
        t.phone(phone, "POST", "api/v1/enterprises/join", "{\"key\":\"Acme Inc\"}");
    }

    private ListView contacts(String phone) throws Exception {
        t.signIn(phone);
        // setup() runs create, start and resume, so the tab starts loading at once.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        main = controller.get();
        // Rows are read only after loading_layout is gone, since the assertions need the loaded
        // data.
        waitFor(() -> main.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        // Drops one activity start left over from startup, so later next() and
        // getNextStartedActivity() calls see only what the test's clicks start.
        shadowOf(main).getNextStartedActivity();
        return (ListView) main.findViewById(R.id.sortlist);
    }

    /**
     * Renders the row through the adapter rather than the visible children, so rows off screen can
     * be read too, and joins its two lines with " | ", e.g. "Bob | 86-13800000002 · online".
     */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    @Test
    public void addressBookListsTheEnterpriseAndOpensItsEntries() throws Exception {
        ListView list = contacts(ALICE);
        assertEquals("Acme Inc", text(main, R.id.ent_name));
        // Sales is at position 1, and Bob and Carol are at 3 and 4; positions 0 and 2 are not read
        // here.
        assertEquals("Sales | 2 members", row(list, 1));
        assertEquals("Bob | 86-13800000002 · online", row(list, 3));
        assertEquals("Carol | 86-13800000003 · offline", row(list, 4));
        // With no nemos added, the self_nemo block stays hidden; the paging test adds two and sees
        // it shown.
        assertEquals(View.GONE, main.findViewById(R.id.linear_self_nemo).getVisibility());

        // A null view still reaches the item listener; the position and id are both the row index.
        list.performItemClick(null, 1, 1);
        ContactListActivity sales = next(main, ContactListActivity.class);
        // The department list fills with its two members, Alice and Bob.
        waitFor(() -> ((ListView) sales.findViewById(R.id.select_list)).getCount() == 2);
        main.findViewById(R.id.self_group).performClick();
        EnterpriseContactGroupActivity group = next(main, EnterpriseContactGroupActivity.class);
        waitFor(() -> "Sales".equals(group.getTitle().toString()));
        list.performItemClick(null, 3, 3);
        EnterpriseContactDetailActivity bob = next(main, EnterpriseContactDetailActivity.class);
        bob.findViewById(R.id.operation_contact).performClick();
        // The contact button on Bob's detail starts a call whose number extra is Bob's number.
        assertEquals("86-13800000002", shadowOf(bob).getNextStartedActivity().getStringExtra(CallActivity.EXTRA_NUMBER));

        main.findViewById(R.id.text_search_keyword).performClick();
        ContactSearchActivity search = next(main, ContactSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_keyword)).setText("car");
        // Typing "car" narrows the results to Carol alone.
        waitFor(() -> ((ListView) search.findViewById(R.id.search_results)).getCount() == 1);
        // The options item with id Menu.FIRST + 2 leads to NemosActivity, as the next line checks.
        main.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 2));
        next(main, NemosActivity.class);
    }

    @Test
    public void membersComePageByPageWithTheirOnlineState() throws Exception {
        // Adds twenty members, 86-13900000010 to 86-13900000029, so the enterprise has 23 members
        // with Alice, Bob and Carol.
        for (int i = 10; i < 30; i++) {
            t.account("86-139000000" + i, "Member " + i);
            join("86-139000000" + i);
        }
        // Two nemos on Alice's account make the self_nemo block visible.
        t.app.server.addNemo(ALICE, "Home", "900001");
        t.app.server.addNemo(ALICE, "Office", "900002");
        ListView list = contacts(ALICE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.linear_self_nemo).getVisibility());
        // Only the first page of 20 members is listed, plus two rows above them.
        assertEquals(1 + 1 + 20, list.getCount());
        // The tab's scroll listener is read from the ListView's private mOnScrollListener field,
        // so the test can feed it scroll positions directly.
        AbsListView.OnScrollListener scrolling = ReflectionHelpers.getField(list, "mOnScrollListener");
        // First visible 10 plus 12 visible reaches the total of 22, the end of the list; the next
        // page brings the last three members, for 25 rows.
        scrolling.onScroll(list, 10, 12, 22);
        waitFor(() -> list.getCount() == 1 + 1 + 23);
        // Row 24, the last of 25, is Member 29, online until the logout below.
        assertEquals("Member 29 | 86-13900000029 · online", row(list, 24));
        t.phone("86-13900000029", "POST", "api/v1/logout", null);
        // A scroll followed by the idle state makes the tab refresh the shown rows, so Member 29's
        // logout appears as offline.
        scrolling.onScroll(list, 20, 5, 25);
        scrolling.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> row(list, 24).endsWith("offline"));
    }

    @Test
    public void inviteGoesToWeixinAsAMiniProgramCard() throws Exception {
        contacts(ALICE);
        // The tab fragment sits in main_container; onInviteRequested shows the invite dialog in
        // its child fragment manager under the tag read below.
        ContactFragment tab = (ContactFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Two rounds: the first, with no Weixin installed, must only toast; the second, after
        // installing it, must send the card.
        for (int tries = 0; tries < 2; tries++) {
            tab.onInviteRequested();
            DialogFragment invite = (DialogFragment) tab.getChildFragmentManager().findFragmentByTag("invitedJoinEnterprise");
            ((AlertDialog) invite.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (tries == 0) {
                waitFor(() -> main.getString(R.string.vod_share_no_weixin).equals(latestToast()));
                PackageInfo weixin = new PackageInfo();
                weixin.packageName = "com.tencent.mm";
                // The fake package carries the signature that the SDK's WXApiImplComm holds, read
                // by reflection, so the SDK takes Weixin as installed.
                weixin.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(
                        Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
                shadowOf(main.getPackageManager()).installPackage(weixin);
            }
        }
        Intent[] card = new Intent[1];
        // The one-element array lets the lambda hand back the intent; waitFor polls until an
        // activity start appears.
        waitFor(() -> (card[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", card[0].getComponent().getClassName());
        // The extras carry referral code ent1, the URL-encoded enterprise name and the admin's
        // name.
        assertTrue(String.valueOf(card[0].getExtras()).contains("referCode=ent1&name=Acme%20Inc&admin=Alice"));
    }

    @Test
    public void joiningAndLeavingAnEnterpriseSwitchesTheTab() throws Exception {
        contacts("86-13800000003");
        // The signed-in user's id keys the enterprise preference checks below.
        long carol = t.rs.getUserProfile().getId();
        t.app.server.removeFromEnterprise("86-13800000003");
        // Pausing and resuming makes the tab load again, which shows the empty view once Carol is
        // removed.
        controller.pause().resume();
        waitFor(() -> main.findViewById(R.id.empty_enterprise_view).getVisibility() == View.VISIBLE);
        // The stored enterprise flag is cleared too, not only the view.
        assertTrue(!EnterprisePreferences.getInstance().isUserEnterprise(carol));
        main.findViewById(R.id.bt_create_enterprise).performClick();
        assertEquals(CreateEnterpriseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Rejoining and resuming brings back the enterprise view, the stored flag and the name.
        join("86-13800000003");
        controller.pause().resume();
        waitFor(() -> main.findViewById(R.id.has_enterprise_view).getVisibility() == View.VISIBLE);
        assertTrue(EnterprisePreferences.getInstance().isUserEnterprise(carol));
        assertEquals("Acme Inc", text(main, R.id.ent_name));
    }
}
