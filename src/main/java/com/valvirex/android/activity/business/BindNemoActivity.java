/*
 * A screen offering ways to bind a Nemo. The owner-phone row opens AddNemoByNemoIdActivity,
 * passing the current user id and the USERID request type as extras. The user id is read from the
 * bound service each time the row is clicked.
 */
package com.valvirex.android.activity.business;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.activity.business.actions.AddNemoByNemoIdActivity;
import com.valvirex.android.rest.model.Notification;

public class BindNemoActivity extends BaseMobileActivity {


    private LinearLayout bindNemoByOwnerPhoneLayout;

    private LinearLayout bindNemoByNemoSnLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_nemo);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        bindNemoByOwnerPhoneLayout = (LinearLayout) findViewById(R.id.bind_nemo_by_owner_phone);
        bindNemoByOwnerPhoneLayout.setOnClickListener(view -> {
            Intent intent = new Intent(BindNemoActivity.this, AddNemoByNemoIdActivity.class);
            // These extra keys must match what AddNemoByNemoIdActivity reads on its side.
            intent.putExtra("m_requester_id", getCurrentUserId());
            intent.putExtra("m_request_type", Notification.NemoRequestType.USERID.getType());
            startActivity(intent);
        });
        bindNemoByNemoSnLayout = (LinearLayout) findViewById(R.id.bind_nemo_by_sn);
        bindNemoByNemoSnLayout.setOnClickListener(view -> {

        });
        setTitle(R.string.bind_nemo);
    }

    /**
     * Asks the service for the profile at click time; a RemoteException yields 0 as the requester
     * id.
     */
    private long getCurrentUserId() {
        try {
            return getAIDLService().getUserProfile().getId();
        } catch (RemoteException e) {
            return 0;
        }
    }
}
