/*
 * Covers contacts and requests between accounts that share one NemoTestSupport server, through
 * ContactDetailActivity, NemoNotificationDetailActivity and the nemo-binding screens. setUp
 * creates Alice and Bob, gives Alice a nemo named Home with number 900001, and signs Alice in. The
 * tests switch sides with t.signIn, so each screen is opened as the account whose view is being
 * checked. t.phone changes server state as a named user without going through the screen under
 * test, which lets a later tap on the screen meet the server's refusal message as a toast. find
 * and request open a contact or notification screen for the test to drive.
 */
package com.valvirex.android.activity.business;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.start;
import static com.valvirex.android.AppTestSupport.waitFor;
import static com.valvirex.android.activity.business.NemoTestSupport.confirm;
import static com.valvirex.android.activity.business.NemoTestSupport.find;
import static com.valvirex.android.activity.business.NemoTestSupport.input;
import static com.valvirex.android.activity.business.NemoTestSupport.next;
import static com.valvirex.android.activity.business.NemoTestSupport.request;
import static com.valvirex.android.activity.business.NemoTestSupport.text;
import static com.valvirex.android.activity.business.NemoTestSupport.when;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.valvirex.android.R;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.activity.business.actions.AddNemoByNemoIdActivity;
import com.valvirex.android.activity.call.CallActivity;
import com.valvirex.android.utils.SlipButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * People found from the user's devices screen as contacts (friend requests, shared nemos, circles,
 * calls, deleting) and the requests as the other side opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {

    /**
     * Full account ids carry the 86- prefix; find and the bind screen are given the number without
     * it.
     */
    private static final String ALICE = "86-13800000001";
    private static final String BOB = "86-13800000002";
    private NemoTestSupport t;
    /**
     * Server ids returned by account, used in raw API paths and friend checks.
     */
    private long alice;
    private long bob;
    /**
     * Id of Alice's Home nemo, used to look up its circle and to delete it through the API.
     */
    private long home;

    @Before
    public void setUp() throws Exception {
        t = new NemoTestSupport();
        alice = t.account(ALICE, "Alice");
        bob = t.account(BOB, "Bob");
        home = t.app.server.addNemo(ALICE, "Home", "900001");
        t.signIn(ALICE);
    }

    @After
    public void tearDown() {
        t.close();
    }

    /**
     * Builds a new row view from the adapter, not the ListView's checked state, so the check reads
     * what the adapter renders; each row must be a CheckedTextView.
     */
    private static boolean ticked(ListView list, int row) {
        return ((CheckedTextView) list.getAdapter().getView(row, null, list)).isChecked();
    }

    @Test
    public void friendRequestIsSentUnlessAlreadyFriends() throws Exception {
        ContactDetailActivity contact = find("13800000002", 0);
        assertEquals("Bob 13800000002", text(contact, R.id.contact_detail_user_name_text) + " " + text(contact, R.id.contact_detail_user_phone_text));
        // With find's second argument at 0, the nemo list is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, contact.findViewById(R.id.nemo_list_layout).getVisibility());
        contact.findViewById(R.id.contact_detail_add_button).performClick();
        input(contact, "I am Alice");
        waitFor(() -> contact.getString(R.string.prompt_add_friend_request_sent).equals(latestToast()));
        // After a request is sent, the contact screen moves on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
        // Opened now, while Alice is still signed in, so it can be reused after Bob has agreed.
        ContactDetailActivity again = find("13800000002", 0);

        t.signIn(BOB);
        NemoNotificationDetailActivity asked = request(0, "Alice wants to be your friend");
        // Bob agrees through the API first, so the on-screen agree finds no pending request and
        // shows the server's message.
        t.phone(BOB, "POST", "api/v1/friends/" + alice + "/agree", "{}");
        asked.findViewById(R.id.contact_detail_agree_button).performClick();
        waitFor(() -> "No valid friend request.".equals(latestToast()));

        t.signIn(ALICE);
        // A second request to someone who is already a friend is refused, with the server's text
        // shown as the toast.
        again.findViewById(R.id.contact_detail_add_button).performClick();
        input(again, "Again");
        waitFor(() -> "Already be friends".equals(latestToast()));
    }

    @Test
    public void nemoIsSharedAndTheNewFriendPutIntoCircles() throws Exception {
        ContactDetailActivity contact = find("13800000002", 1);
        assertEquals(contact.getString(R.string.prompt_send_requst_bind_nemo_title), contact.getTitle().toString());
        assertEquals(contact.getString(R.string.prompt_bind_nemo_msg, "Bob"), text(contact, R.id.requst_bind_nemo_prompt));
        // The first row of Alice's nemo list starts ticked, so the request shares Home.
        assertTrue(ticked((ListView) contact.findViewById(R.id.nemo_list), 0));
        contact.findViewById(R.id.contact_detail_request_bind_nemo_button).performClick();
        input(contact, "Use my nemo");
        waitFor(() -> contact.getString(R.string.prompt_add_friend_request_sent).equals(latestToast()));

        t.signIn(BOB);
        NemoNotificationDetailActivity asked = request(0, "Alice wants to be your friend");
        // Bob's request screen names the nemo that Alice offered.
        assertEquals("Home", text(asked, R.id.prompt_nemo_name_text));
        asked.findViewById(R.id.contact_detail_agree_button).performClick();
        waitFor(asked::isFinishing);
        // Once Bob agrees, Home shows up among his circle devices.
        assertEquals("Home", t.rs.getCircleDevices().get(0).getDisplayName());

        t.signIn(ALICE);
        // Office is added after the request, so it only appears in the circle list that Alice sees
        // later.
        long office = t.app.server.addNemo(ALICE, "Office", "900002");
        NemoNotificationDetailActivity accepted = request(0, "Bob accepted your friend request");
        ListView circles = (ListView) accepted.findViewById(R.id.nemocircle_list);
        circles.getAdapter().getView(0, null, circles).performClick();
        // Clicking rows 0 and 1 toggles each; by the checks below, Home's circle ends with one
        // user and Office's with two.
        circles.getAdapter().getView(1, null, circles).performClick();
        accepted.findViewById(R.id.contact_detail_sure_button).performClick();
        waitFor(() -> accepted.getString(R.string.prompt_nemocircle_opt_done).equals(latestToast()));
        assertEquals(2, t.rs.getCircleByDevice(office).getUsers().size());
        assertEquals(1, t.rs.getCircleByDevice(home).getUsers().size());
        // Handling the accepted request leaves no notifications in the repository.
        waitFor(when(() -> t.rs.getNotifications().isEmpty()));

        ContactDetailActivity friend = find("13800000002", 1);
        ListView mine = (ListView) friend.findViewById(R.id.nemocircle_list);
        assertFalse(ticked(mine, 0));
        // Bob's contact screen mirrors the server: Home is unticked and Office is ticked, and
        // ticking Home again brings its circle back to two users.
        assertTrue(ticked(mine, 1));
        mine.getAdapter().getView(0, null, mine).performClick();
        friend.findViewById(R.id.contact_detail_sure_button).performClick();
        waitFor(friend::isFinishing);
        assertEquals(2, t.rs.getCircleByDevice(home).getUsers().size());
    }

    @Test
    public void friendIsCalledDeletedAndAskedBack() throws Exception {
        // Makes Alice and Bob friends directly, skipping the request screens.
        t.friends(ALICE, alice, BOB, bob);
        ContactDetailActivity friend = find("13800000002", 0);
        friend.findViewById(R.id.contact_detail_call_button).performClick();
        Intent call = shadowOf(friend).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The call uses Bob's full account id as the number and audio-video mode.
        assertEquals(BOB + " CallMode_AudioVideo", call.getStringExtra(CallActivity.EXTRA_NUMBER) + " " + call.getStringExtra(CallActivity.EXTRA_MODE));
        // With no active network the call button only shows a toast and starts nothing.
        shadowOf((ConnectivityManager) friend.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        friend.findViewById(R.id.contact_detail_call_button).performClick();
        assertEquals(friend.getString(R.string.network_unavailable), latestToast());
        assertNull(shadowOf(friend).getNextStartedActivity());

        // The friendship is deleted through the API first, so the menu removal below fails on the
        // server.
        t.phone(ALICE, "DELETE", "api/v1/friends/" + bob, null);
        // Menu item 1, followed by the confirm dialog, asks to remove the friend.
        friend.onOptionsItemSelected(new RoboMenuItem(1));
        confirm(friend);
        waitFor(() -> friend.getString(R.string.prompt_friend_removed_failed).equals(latestToast()));

        t.signIn(BOB);
        NemoNotificationDetailActivity removed = request(1, "Alice removed you from the contacts");
        removed.findViewById(R.id.contact_detail_add_button).performClick();
        input(removed, "Friends again?");
        waitFor(() -> removed.getString(R.string.prompt_add_friend_request_sent).equals(latestToast()));

        t.signIn(ALICE);
        // Bob's request is still pending, and the contact screen shows an agree button for it.
        ContactDetailActivity asking = find("13800000002", -1);
        asking.findViewById(R.id.contact_detail_agree_button).performClick();
        waitFor(asking::isFinishing);
        ContactDetailActivity again = find("13800000002", 0);
        again.onOptionsItemSelected(new RoboMenuItem(1));
        confirm(again);
        waitFor(() -> again.getString(R.string.prompt_friend_removed).equals(latestToast()));
        // The second removal succeeds, and the server no longer links the two accounts.
        assertFalse(t.app.server.areFriends(alice, bob));

        // A request that came since sign-in shows on the first open of the devices screen.
        t.phone(BOB, "POST", "api/v1/friends/requests", "{\"userId\":" + alice + "}");
        // Waits for the request to appear on a fresh devices screen, with no other refresh in
        // between.
        ListView requests = (ListView) start(NemosActivity.class, new Intent()).findViewById(R.id.nemos_requests);
        waitFor(() -> requests.getCount() > 0 && "Bob wants to be your friend".equals(requests.getItemAtPosition(0)));
    }

    /** The asker binds a nemo by its owner's number, after the refusals the server gives. */
    private void ask(String asker, String noNemo) throws Exception {
        t.signIn(asker);
        // Binding starts from the devices screen, through BindNemoActivity, to the by-owner-number
        // screen.
        NemosActivity nemos = start(NemosActivity.class, new Intent());
        nemos.findViewById(R.id.nemos_bind).performClick();
        BindNemoActivity bind = next(nemos, BindNemoActivity.class);
        bind.findViewById(R.id.bind_nemo_by_sn).performClick();
        // Tapping bind-by-SN starts no activity here.
        assertNull(shadowOf(bind).getNextStartedActivity());
        bind.findViewById(R.id.bind_nemo_by_owner_phone).performClick();
        AddNemoByNemoIdActivity add = next(bind, AddNemoByNemoIdActivity.class);
        // The by-owner-number screen is opened with request type "USERID".
        assertEquals("USERID", add.getIntent().getStringExtra("m_request_type"));
        // Each number is paired with the toast it must produce: an empty field, a number with no
        // account, an account with no nemo, and Alice's number, which sends the request.
        int[] refusals = {R.string.add_nemo_phone_empty, R.string.add_nemo_no_user, R.string.add_nemo_no_device, R.string.add_nemo_request_sent};
        String[] numbers = {"", "13700000000", noNemo, "13800000001"};
        for (int i = 0; i < numbers.length; i++) {
            ((EditText) add.findViewById(R.id.add_nemo_phone)).setText(numbers[i]);
            add.findViewById(R.id.add_nemo_send).performClick();
            String expected = add.getString(refusals[i]);
            waitFor(() -> expected.equals(latestToast()));
        }
    }

    @Test
    public void ownerLetsNemoRequestersIntoTheCircle() throws Exception {
        t.account("86-13800000003", "Carol");
        // Carol asks using Bob, who has no nemo, as her no-device number; Bob then does the same
        // with Carol.
        ask("86-13800000003", "13800000002");
        ask(BOB, "13800000003");
        t.signIn(ALICE);
        NemoNotificationDetailActivity request = request(0, "Carol asks to join the circle of Home");
        assertEquals(request.getString(R.string.new_invite_msg2, "Home"), text(request, R.id.layout_new_invite_msg2));
        SlipButton slip = (SlipButton) request.findViewById(R.id.add_someone_home);
        // Unticking the slip button hides the agree button and shows back instead.
        slip.setChecked(false);
        assertEquals(View.VISIBLE, request.findViewById(R.id.contact_detail_back).getVisibility());
        assertEquals(View.GONE, request.findViewById(R.id.contact_detail_agree_nemo_button).getVisibility());
        slip.setChecked(true);
        request.findViewById(R.id.contact_detail_agree_nemo_button).performClick();
        // Agreeing lets Carol into Home's circle, bringing it to two users.
        waitFor(when(() -> t.rs.getCircleByDevice(home).getUsers().size() == 2));
        request.findViewById(R.id.contact_detail_agree_nemo_button).performClick();
        // Agreeing a second time to the same request gets the failure toast.
        waitFor(() -> request.getString(R.string.prompt_friend_removed_failed).equals(latestToast()));

        // Bob's pending request to join is handled from his contact screen, bringing Home's circle
        // to three users.
        ContactDetailActivity contact = find("13800000002", -1);
        assertEquals(contact.getString(R.string.prompt_nemo_list, "Bob"), text(contact, R.id.nemo_prompt_of_nemo_number));
        contact.findViewById(R.id.contact_detail_agree_nemo_button).performClick();
        waitFor(when(() -> t.rs.getCircleByDevice(home).getUsers().size() == 3));

        // Home unbound since: both requests, opened again, tell that the agree failed.
        t.phone(ALICE, "DELETE", "api/v1/nemos/" + home, null);
        start(NemosActivity.class, new Intent());
        waitFor(when(() -> t.rs.getUserDevices().isEmpty()));
        // Clears earlier toasts, so latestToast reads only the toast from the next click.
        ShadowToast.reset();
        // Reopens the earlier request from its saved intent after Home has been deleted.
        start(NemoNotificationDetailActivity.class, request.getIntent()).findViewById(R.id.contact_detail_agree_nemo_button).performClick();
        assertEquals(contact.getString(R.string.prompt_friend_removed_failed), latestToast());
        ShadowToast.reset();
        start(ContactDetailActivity.class, contact.getIntent()).findViewById(R.id.contact_detail_agree_nemo_button).performClick();
        assertEquals(contact.getString(R.string.prompt_friend_removed_failed), latestToast());
    }
}
