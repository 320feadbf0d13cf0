/*
 * Lists the users who invited the new account, one row per parcelled UserProfile from the intent.
 * Done, toolbar navigation and Back all lead to the main screen instead of returning to earlier
 * screens.
 */
package com.valvirex.android.activity.login;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.rest.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * The people who invited the new user (extra "invitation_list", their friend requests' message
 * ids in extend); Done or Back goes on to the main screen.
 */
public class InviteMsgActivity extends BaseMobileActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_msg);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.invite_msg_title);
        toolbar.setNavigationOnClickListener(v -> goMainActivity());
        // A missing extra leaves the list empty instead of failing.
        ArrayList<UserProfile> invitations = getIntent().getParcelableArrayListExtra("invitation_list");
        List<String> rows = new ArrayList<>();
        if (invitations != null) {
            for (UserProfile profile : invitations) {
                // Each row is the display name and cell phone, separated by two spaces.
                rows.add(profile.getDisplayName() + "  " + profile.getCellPhone());
            }
        }
        ((ListView) findViewById(R.id.invite_msg_list)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        findViewById(R.id.bt_invite_msg_done).setOnClickListener(v -> goMainActivity());
    }

    /**
     * Back is overridden so the user cannot step back into the sign-up screens.
     */
    @Override
    public void onBackPressed() {
        goMainActivity();
    }
}
