/*
 * Searches users as the keyword changes and opens a chosen one in ContactDetailActivity, with a
 * request type that fits his relation to the signed-in user. Each non-empty edit sends searchUsers
 * to the AIDL service. The MSG_USERS_FOUND reply rebuilds the found list and the rows together, so
 * list positions match found. On a tap, a pending notification from that user comes first.
 * Otherwise his state, and whether the signed-in user owns any device, decide between opening the
 * contact directly and a two-choice dialog.
 */
package com.valvirex.android.activity.business;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.rest.model.Notification;
import com.valvirex.android.rest.model.UserProfile;
import com.valvirex.android.service.ContactsBackend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds people by name or number as the user types; a tap opens the person as a contact, in the
 * way his state allows (a friend: details or circles; anyone else: a friend request or a nemo to
 * share; a pending request: the request).
 */
public class ContactSearchActivity extends BaseMobileActivity {

    /**
     * Kept in step with the adapter rows: each reply clears and refills it, and taps index into
     * it.
     */
    private final List<UserProfile> found = new ArrayList<>();

    private ListView results;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.contact_search);
        results = (ListView) findViewById(R.id.search_results);
        results.setOnItemClickListener((parent, view, position, id) -> open(found.get(position)));
        ((EditText) findViewById(R.id.search_keyword)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString().trim();
                // Blank keywords send nothing, and nothing is sent while the service is not bound;
                // in both cases the previous results stay on screen.
                if (!keyword.isEmpty() && getAIDLService() != null) {
                    try {
                        getAIDLService().searchUsers(keyword);
                    } catch (RemoteException ignored) {
                    }
                }
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onMessage(Message msg) {
        if (msg.what != ContactsBackend.MSG_USERS_FOUND) {
            return;
        }
        // The list is cleared even on a failed reply, so a failed search shows the empty view
        // instead of old rows.
        found.clear();
        List<String> rows = new ArrayList<>();
        if (msg.arg1 == 200) {
            for (UserProfile user : (List<UserProfile>) msg.obj) {
                found.add(user);
                // Each row is the display name and the cell phone, separated by two spaces.
                rows.add(user.getDisplayName() + "  " + user.getCellPhone());
            }
        }
        results.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        findViewById(R.id.search_empty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void open(UserProfile user) {
        try {
            // A notification whose requester id equals this user's id takes priority. The contact
            // then opens with that request attached and request type -1.
            for (Notification request : getAIDLService().getNotifications()) {
                if (request.getRequesterId() == user.getId()) {
                    startActivity(contact(request.getRequester(), -1).putExtra(ContactDetailActivity.M_NOTIFICATION, request));
                    return;
                }
            }
            boolean hasNemo = !getAIDLService().getUserDevices().isEmpty();
            // For state 4 the dialog offers the plain contact (details) or REQUEST_TYPE_NEMO_OPT
            // (circles, with hasNemo). For any other state, a user who owns a device chooses the
            // plain contact (add friend) or REQUEST_BIND_NEMO (share). A user without devices gets
            // the plain contact directly.
            if (user.getState() == 4) {
                choose(contact(user, -1), contact(user, ContactDetailActivity.REQUEST_TYPE_NEMO_OPT)
                        .putExtra(ContactDetailActivity.M_HASNEMO, hasNemo), R.string.contact_details, R.string.contact_circles);
            } else if (hasNemo) {
                choose(contact(user, -1), contact(user, ContactDetailActivity.REQUEST_BIND_NEMO),
                        R.string.contact_add_friend, R.string.contact_share_nemo);
            } else {
                startActivity(contact(user, -1));
            }
        } catch (RemoteException ignored) {
        }
    }

    /**
     * Builds the ContactDetailActivity intent; -1 is the request type used for the plain contact
     * view.
     */
    private Intent contact(UserProfile user, int requestType) {
        return new Intent(this, ContactDetailActivity.class)
                .putExtra(ContactDetailActivity.M_CONTACT, (Serializable) user)
                .putExtra(ContactDetailActivity.M_REQUEST_TYPE, requestType);
    }

    /**
     * Item 0 starts the first intent and item 1 starts the second; dismissing the dialog starts
     * neither.
     */
    private void choose(Intent first, Intent second, int firstLabel, int secondLabel) {
        new AlertDialog.Builder(this)
                .setItems(new String[]{getString(firstLabel), getString(secondLabel)},
                        (dialog, which) -> startActivity(which == 0 ? first : second))
                .show();
    }
}
