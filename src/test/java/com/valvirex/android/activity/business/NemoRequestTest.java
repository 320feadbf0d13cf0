package com.valvirex.android.activity.business;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.start;
import static com.valvirex.android.AppTestSupport.waitFor;
import static com.valvirex.android.activity.business.NemoTestSupport.next;
import static com.valvirex.android.activity.business.NemoTestSupport.when;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.android.activity.business.actions.AddNemoByNemoIdActivity;
import com.valvirex.android.utils.SlipButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Asking a device's owner to be let into its circle, and the owner letting the requester in.
 */
@RunWith(RobolectricTestRunner.class)
public class NemoRequestTest {

    private NemoTestSupport t;
    private long home;

    @Before
    public void setUp() throws Exception {
        t = new NemoTestSupport();
        t.account("86-13800000001", "Alice");
        t.account("86-13800000002", "Bob");
        t.account("86-13800000003", "Carol");
        home = t.app.server.addNemo("86-13800000001", "Home", "900001");
    }

    @After
    public void tearDown() {
        t.close();
    }

    private void ask(String asker) throws Exception {
        t.signIn(asker);
        NemosActivity nemos = start(NemosActivity.class, new Intent());
        nemos.findViewById(R.id.nemos_bind).performClick();
        BindNemoActivity bind = next(nemos, BindNemoActivity.class);
        bind.findViewById(R.id.bind_nemo_by_sn).performClick();
        assertNull(shadowOf(bind).getNextStartedActivity());
        bind.findViewById(R.id.bind_nemo_by_owner_phone).performClick();
        AddNemoByNemoIdActivity add = next(bind, AddNemoByNemoIdActivity.class);
        assertEquals(t.rs.getUserProfile().getId(), add.getIntent().getLongExtra("m_requester_id", 0));
        assertEquals("USERID", add.getIntent().getStringExtra("m_request_type"));
        for (String[] tried : new String[][]{{"", "add_nemo_phone_empty"}, {"13700000000", "add_nemo_no_user"},
                {asker.endsWith("2") ? "13800000003" : "13800000002", "add_nemo_no_device"}, {"13800000001", "add_nemo_request_sent"}}) {
            ((EditText) add.findViewById(R.id.add_nemo_phone)).setText(tried[0]);
            add.findViewById(R.id.add_nemo_send).performClick();
            String expected = add.getString(add.getResources().getIdentifier(tried[1], "string", add.getPackageName()));
            waitFor(() -> expected.equals(latestToast()));
        }
        waitFor(add::isFinishing);
    }

    @Test
    public void ownerLetsTheRequesterIntoTheCircle() throws Exception {
        ask("86-13800000003");
        t.signIn("86-13800000001");
        NemosActivity nemos = start(NemosActivity.class, new Intent());
        ListView requests = (ListView) nemos.findViewById(R.id.nemos_requests);
        assertEquals("Carol asks to join the circle of Home", requests.getItemAtPosition(0));
        requests.performItemClick(null, 0, 0);
        NemoNotificationDetailActivity request = next(nemos, NemoNotificationDetailActivity.class);
        assertEquals(request.getString(R.string.new_invite_msg2, "Home"),
                ((TextView) request.findViewById(R.id.layout_new_invite_msg2)).getText().toString());
        SlipButton slip = (SlipButton) request.findViewById(R.id.add_someone_home);
        slip.setChecked(false);
        assertEquals(View.VISIBLE, request.findViewById(R.id.contact_detail_back).getVisibility());
        assertEquals(View.GONE, request.findViewById(R.id.contact_detail_agree_nemo_button).getVisibility());
        slip.setChecked(true);
        request.findViewById(R.id.contact_detail_agree_nemo_button).performClick();
        waitFor(when(() -> t.rs.getCircleByDevice(home).getUsers().size() == 2));
        request.findViewById(R.id.contact_detail_agree_nemo_button).performClick();
        waitFor(() -> request.getString(R.string.prompt_friend_removed_failed).equals(latestToast()));
    }

    @Test
    public void requesterFoundByNumberIsLetIn() throws Exception {
        ask("86-13800000002");
        t.signIn("86-13800000001");
        NemosActivity nemos = start(NemosActivity.class, new Intent());
        nemos.findViewById(R.id.nemos_find).performClick();
        ContactSearchActivity search = next(nemos, ContactSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_keyword)).setText("13800000002");
        ListView results = (ListView) search.findViewById(R.id.search_results);
        waitFor(() -> results.getAdapter() != null && results.getCount() == 1);
        results.performItemClick(null, 0, 0);
        ContactDetailActivity contact = next(search, ContactDetailActivity.class);
        assertEquals(contact.getString(R.string.prompt_nemo_list, "Bob"),
                ((TextView) contact.findViewById(R.id.nemo_prompt_of_nemo_number)).getText().toString());
        contact.findViewById(R.id.contact_detail_agree_nemo_button).performClick();
        waitFor(when(() -> t.rs.getCircleByDevice(home).getUsers().size() == 2));
        contact.findViewById(R.id.contact_detail_agree_nemo_button).performClick();
        waitFor(() -> contact.getString(R.string.prompt_friend_removed_failed).equals(latestToast()));
    }
}
