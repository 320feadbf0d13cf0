/*
 * Shows one circle member from the intent. A user (m_user) shows his name and cell phone;
 * otherwise a device (m_nemo) shows its name, number and a device icon. The title copies the name.
 * The contact button appears only for a user when m_is_self is not true, and it opens
 * ContactDetailActivity with the user field. Once the service is ready, the user field is replaced
 * by the matching user from the circle of the m_requestNemo device.
 */
package com.valvirex.android.activity.business;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.rest.model.NemoCircle;
import com.valvirex.android.rest.model.UserDevice;
import com.valvirex.android.rest.model.UserNemoCircle;
import com.valvirex.android.rest.model.UserProfile;

import aidl.RemoteService;

/**
 * A member of a device's circle: a user ("m_user", "m_requestType" 5), who can be opened as a
 * contact, or a device ("m_nemo", 6). "m_requestNemo" is the circle's device.
 */
public class OperationDetailActivity extends BaseMobileActivity {

    /**
     * The contact button reads this field at tap time, so the replacement made in
     * onViewAndServiceReady is what ContactDetailActivity receives.
     */
    private UserProfile user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        user = getIntent().getParcelableExtra("m_user");
        UserDevice nemo = getIntent().getParcelableExtra("m_nemo");
        TextView name = (TextView) findViewById(R.id.operation_name);
        TextView number = (TextView) findViewById(R.id.operation_number);
        // A user wins when both extras are present; with neither, the name and number views keep
        // their layout text.
        if (user != null) {
            name.setText(user.getDisplayName());
            number.setText(user.getCellPhone());
        } else if (nemo != null) {
            name.setText(nemo.getDisplayName());
            number.setText(nemo.getNemoNumber());
            ((ImageView) findViewById(R.id.operation_icon)).setImageResource(R.drawable.ic_nemo_big);
        }
        setTitle(name.getText());
        View contact = findViewById(R.id.operation_contact);
        contact.setVisibility(user != null && !getIntent().getBooleanExtra("m_is_self", false) ? View.VISIBLE : View.GONE);
        contact.setOnClickListener(v -> {
            Intent intent = new Intent(this, ContactDetailActivity.class);
            intent.putExtra(ContactDetailActivity.M_CONTACT, (java.io.Serializable) user);
            startActivity(intent);
        });
    }

    /** The user as the circle has him now, with how the signed-in user stands with him. */
    @Override
    protected void onViewAndServiceReady(RemoteService service) {
        UserDevice circleNemo = getIntent().getParcelableExtra("m_requestNemo");
        try {
            // No lookup happens without a user or a circle device, and the loop then runs over an
            // empty list.
            NemoCircle circle = user == null || circleNemo == null ? null : service.getCircleByDevice(circleNemo.getId());
            for (UserNemoCircle member : circle == null ? new java.util.ArrayList<UserNemoCircle>() : circle.getUsers()) {
                // If more than one member matches, the last one wins.
                if (member.getUser().getId() == user.getId()) {
                    user = member.getUser();
                }
            }
        } catch (RemoteException ignored) {
        }
    }
}
