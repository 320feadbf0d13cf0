/*
 * Sends a device request through the AIDL service with the requester id, the request type and the
 * typed phone number. A loading dialog stays up until the MSG_NEMO_REQUESTED reply. Code 200
 * confirms and closes the screen. A failure carrying a RestMessage picks a toast by its error
 * code, and any other failure shows a connection error.
 */
package com.valvirex.android.activity.business.actions;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.jalrovik.common.widget.toast.XYToast;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.rest.model.RestMessage;
import com.valvirex.android.service.ContactsBackend;

/**
 * Asks a device's owner, found by his phone number, to let the requester into his devices' circles.
 * Extras: "m_requester_id" (the requester's user id), "m_request_type".
 */
public class AddNemoByNemoIdActivity extends BaseMobileActivity {

    private EditText phoneText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_nemo_by_id);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.bind_nemo_by_owner_phone);
        phoneText = (EditText) findViewById(R.id.add_nemo_phone);
        findViewById(R.id.add_nemo_send).setOnClickListener(v -> send());
    }

    private void send() {
        String phone = phoneText.getText().toString().trim();
        // Blank input is rejected before any dialog opens.
        if (phone.isEmpty()) {
            XYToast.show(this, R.string.add_nemo_phone_empty);
            return;
        }
        try {
            popupDialog(R.string.loading);
            // A missing m_requester_id extra sends 0, and a missing m_request_type sends null.
            getAIDLService().requestNemo(getIntent().getLongExtra("m_requester_id", 0),
                    getIntent().getStringExtra("m_request_type"), phone);
        } catch (RemoteException e) {
            hideDialog();
        }
    }

    @Override
    protected void onMessage(Message msg) {
        if (msg.what != ContactsBackend.MSG_NEMO_REQUESTED) {
            return;
        }
        hideDialog();
        if (msg.arg1 == 200) {
            XYToast.show(this, R.string.add_nemo_request_sent);
            finish();
        } else if (msg.obj instanceof RestMessage) {
            int code = ((RestMessage) msg.obj).getErrorCode();
            // Error codes 3061, 4003 and 3060 each have their own message; any other code shows
            // the generic error.
            XYToast.show(this, code == 3061 ? R.string.add_nemo_no_user : code == 4003 ? R.string.add_nemo_no_device
                    : code == 3060 ? R.string.add_nemo_already_member : R.string.error_op);
        } else {
            XYToast.show(this, R.string.http_connect_failure_exception);
        }
    }
}
