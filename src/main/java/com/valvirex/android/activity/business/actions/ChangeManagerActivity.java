/*
 * Lists the users of the circle of the key_device_id device, leaving out its current manager. A
 * tap asks the service to make the tapped user the manager, and a loading dialog covers the call
 * until MSG_MANAGER_CHANGED arrives. Code 200 shows success and closes the screen. Anything else
 * shows an error and keeps the list so another user can be picked.
 */
package com.valvirex.android.activity.business.actions;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalrovik.common.widget.toast.XYToast;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.rest.model.NemoCircle;
import com.valvirex.android.rest.model.UserNemoCircle;
import com.valvirex.android.rest.model.UserProfile;
import com.valvirex.android.service.ContactsBackend;

import aidl.RemoteService;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a device's circle ("key_device_id") over to another of its users: a tap picks him.
 */
public class ChangeManagerActivity extends BaseMobileActivity {

    /**
     * Same order as the rows, so the tapped position picks the user sent to changeManager.
     */
    private final List<UserProfile> users = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_member);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.change_manager);
        findViewById(R.id.select_done).setVisibility(android.view.View.GONE);
        ((ListView) findViewById(R.id.select_list)).setOnItemClickListener((parent, view, position, id) -> {
            try {
                popupDialog(R.string.loading);
                // A missing key_device_id extra sends device id 0.
                getAIDLService().changeManager(getIntent().getLongExtra("key_device_id", 0), users.get(position).getId());
            } catch (RemoteException e) {
                hideDialog();
            }
        });
    }

    @Override
    protected void onViewAndServiceReady(RemoteService service) {
        // Rows are collected first and the adapter is set after the try, so after a
        // RemoteException the members gathered so far are still shown.
        List<String> rows = new ArrayList<>();
        try {
            NemoCircle circle = service.getCircleByDevice(getIntent().getLongExtra("key_device_id", 0));
            // A null circle gives an empty list, so the loop body, which reads the manager from
            // circle, runs only when circle is non-null.
            for (UserNemoCircle member : circle == null ? new ArrayList<UserNemoCircle>() : circle.getUsers()) {
                if (member.getUser().getId() != circle.getManager().getId()) {
                    users.add(member.getUser());
                    rows.add(member.getUser().getDisplayName());
                }
            }
        } catch (RemoteException ignored) {
        }
        ((ListView) findViewById(R.id.select_list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    protected void onMessage(Message msg) {
        if (msg.what == ContactsBackend.MSG_MANAGER_CHANGED) {
            hideDialog();
            XYToast.show(this, msg.arg1 == 200 ? R.string.manager_changed : R.string.error_op);
            if (msg.arg1 == 200) {
                finish();
            }
        }
    }
}
