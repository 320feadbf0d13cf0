package com.valvirex.android.activity.business;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.start;
import static com.valvirex.android.AppTestSupport.waitFor;
import static com.valvirex.android.activity.business.NemoTestSupport.confirm;
import static com.valvirex.android.activity.business.NemoTestSupport.input;
import static com.valvirex.android.activity.business.NemoTestSupport.next;
import static com.valvirex.android.activity.business.NemoTestSupport.when;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.activity.call.CallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * A person found from the user's devices screen, as a contact: friend requests, shared nemos,
 * circles, calls and deleting; and the requests as the other side opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {

    private NemoTestSupport t;
    private long alice;
    private long bob;
    private long home;

    @Before
    public void setUp() throws Exception {
        t = new NemoTestSupport();
        alice = t.account("86-13800000001", "Alice");
        bob = t.account("86-13800000002", "Bob");
        home = t.app.server.addNemo("86-13800000001", "Home", "900001");
        t.signIn("86-13800000001");
    }

    @After
    public void tearDown() {
        t.close();
    }

    /** Searches the number from the devices screen and opens the person, picking an offer when asked. */
    private ContactDetailActivity find(String number, int offer) {
        NemosActivity nemos = start(NemosActivity.class, new Intent());
        nemos.findViewById(R.id.nemos_find).performClick();
        ContactSearchActivity search = next(nemos, ContactSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_keyword)).setText(number);
        ListView results = (ListView) search.findViewById(R.id.search_results);
        waitFor(() -> results.getAdapter() != null && results.getCount() == 1);
        results.performItemClick(null, 0, 0);
        if (offer >= 0) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, offer, offer);
        }
        return next(search, ContactDetailActivity.class);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void friendRequestIsSentUnlessAlreadyFriends() throws Exception {
        ContactDetailActivity contact = find("13800000002", 0);
        assertEquals("Bob", text(contact, R.id.contact_detail_user_name_text));
        assertEquals("13800000002", text(contact, R.id.contact_detail_user_phone_text));
        assertEquals(View.INVISIBLE, contact.findViewById(R.id.nemo_list_layout).getVisibility());
        contact.findViewById(R.id.contact_detail_add_button).performClick();
        input(contact, "I am Alice");
        waitFor(() -> contact.getString(R.string.prompt_add_friend_request_sent).equals(latestToast()));
        assertEquals(MainActivity.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
        ContactDetailActivity again = find("13800000002", 0);

        t.signIn("86-13800000002");
        NemosActivity nemos = start(NemosActivity.class, new Intent());
        ListView requests = (ListView) nemos.findViewById(R.id.nemos_requests);
        assertEquals("Alice wants to be your friend", requests.getItemAtPosition(0));
        requests.performItemClick(null, 0, 0);
        NemoNotificationDetailActivity request = next(nemos, NemoNotificationDetailActivity.class);
        otherPhone().agreeFriend(alice, new java.util.HashMap<>()).blockingFirst();
        request.findViewById(R.id.contact_detail_agree_button).performClick();
        waitFor(() -> "No valid friend request.".equals(latestToast()));

        t.signIn("86-13800000001");
        again.findViewById(R.id.contact_detail_add_button).performClick();
        input(again, "Again");
        waitFor(() -> "Already be friends".equals(latestToast()));
    }

    @Test
    public void nemoIsSharedAndTheNewFriendPutIntoCircles() throws Exception {
        ContactDetailActivity contact = find("13800000002", 1);
        assertEquals(contact.getString(R.string.prompt_send_requst_bind_nemo_title), contact.getTitle().toString());
        assertEquals(contact.getString(R.string.prompt_bind_nemo_msg, "Bob"), text(contact, R.id.requst_bind_nemo_prompt));
        ListView nemos = (ListView) contact.findViewById(R.id.nemo_list);
        assertTrue(((CheckedTextView) nemos.getAdapter().getView(0, null, nemos)).isChecked());
        contact.findViewById(R.id.contact_detail_request_bind_nemo_button).performClick();
        input(contact, "Use my nemo");
        waitFor(() -> contact.getString(R.string.prompt_add_friend_request_sent).equals(latestToast()));

        t.signIn("86-13800000002");
        NemosActivity bobs = start(NemosActivity.class, new Intent());
        ((ListView) bobs.findViewById(R.id.nemos_requests)).performItemClick(null, 0, 0);
        NemoNotificationDetailActivity request = next(bobs, NemoNotificationDetailActivity.class);
        assertEquals("Home", text(request, R.id.prompt_nemo_name_text));
        request.findViewById(R.id.contact_detail_agree_button).performClick();
        waitFor(request::isFinishing);
        assertEquals("Home", t.rs.getCircleDevices().get(0).getDisplayName());

        t.signIn("86-13800000001");
        long office = t.app.server.addNemo("86-13800000001", "Office", "900002");
        NemosActivity alices = start(NemosActivity.class, new Intent());
        ListView notices = (ListView) alices.findViewById(R.id.nemos_requests);
        assertEquals("Bob accepted your friend request", notices.getItemAtPosition(0));
        notices.performItemClick(null, 0, 0);
        NemoNotificationDetailActivity accepted = next(alices, NemoNotificationDetailActivity.class);
        ListView circles = (ListView) accepted.findViewById(R.id.nemocircle_list);
        assertEquals(View.VISIBLE, accepted.findViewById(R.id.nemocircle_list_layout).getVisibility());
        circles.getAdapter().getView(0, null, circles).performClick();
        circles.getAdapter().getView(1, null, circles).performClick();
        accepted.findViewById(R.id.contact_detail_sure_button).performClick();
        waitFor(() -> accepted.getString(R.string.prompt_nemocircle_opt_done).equals(latestToast()));
        assertEquals(2, t.rs.getCircleByDevice(office).getUsers().size());
        assertEquals(1, t.rs.getCircleByDevice(home).getUsers().size());
        waitFor(when(() -> t.rs.getNotifications().isEmpty()));

        ContactDetailActivity friend = find("13800000002", 1);
        ListView mine = (ListView) friend.findViewById(R.id.nemocircle_list);
        assertFalse(((CheckedTextView) mine.getAdapter().getView(0, null, mine)).isChecked());
        assertTrue(((CheckedTextView) mine.getAdapter().getView(1, null, mine)).isChecked());
        mine.getAdapter().getView(0, null, mine).performClick();
        friend.findViewById(R.id.contact_detail_sure_button).performClick();
        waitFor(() -> friend.isFinishing());
        assertEquals(2, t.rs.getCircleByDevice(home).getUsers().size());
    }

    /** The server as the user's other phone reaches it: its answers reach no screen here. */
    private static com.jalrovik.net.api.CloudApi otherPhone() throws Exception {
        return com.jalrovik.net.manager.HttpManager.getInstance().cloudApi();
    }

    @Test
    public void friendIsCalledDeletedAndAskedBack() throws Exception {
        t.friends("86-13800000001", alice, "86-13800000002", bob);
        ContactDetailActivity friend = find("13800000002", 0);
        friend.findViewById(R.id.contact_detail_call_button).performClick();
        Intent call = shadowOf(friend).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("86-13800000002", call.getStringExtra(CallActivity.EXTRA_NUMBER));
        assertEquals("CallMode_AudioVideo", call.getStringExtra(CallActivity.EXTRA_MODE));
        shadowOf((android.net.ConnectivityManager) friend.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        friend.findViewById(R.id.contact_detail_call_button).performClick();
        assertEquals(friend.getString(R.string.network_unavailable), latestToast());
        assertNull(shadowOf(friend).getNextStartedActivity());

        otherPhone().removeFriend(bob).blockingFirst();
        friend.onOptionsItemSelected(new RoboMenuItem(1));
        confirm(friend);
        waitFor(() -> friend.getString(R.string.prompt_friend_removed_failed).equals(latestToast()));

        t.signIn("86-13800000002");
        NemosActivity nemos = start(NemosActivity.class, new Intent());
        ListView notices = (ListView) nemos.findViewById(R.id.nemos_requests);
        assertEquals("Alice removed you from the contacts", notices.getItemAtPosition(1));
        notices.performItemClick(null, 1, 1);
        NemoNotificationDetailActivity removed = next(nemos, NemoNotificationDetailActivity.class);
        removed.findViewById(R.id.contact_detail_add_button).performClick();
        input(removed, "Friends again?");
        waitFor(() -> removed.getString(R.string.prompt_add_friend_request_sent).equals(latestToast()));

        t.signIn("86-13800000001");
        ContactDetailActivity asking = find("13800000002", -1);
        asking.findViewById(R.id.contact_detail_agree_button).performClick();
        waitFor(asking::isFinishing);
        assertTrue(t.app.server.areFriends(alice, bob));
        ContactDetailActivity again = find("13800000002", 0);
        again.onOptionsItemSelected(new RoboMenuItem(1));
        confirm(again);
        waitFor(() -> again.getString(R.string.prompt_friend_removed).equals(latestToast()));
        assertTrue(again.isFinishing());
        assertFalse(t.app.server.areFriends(alice, bob));
    }
}
