/*
 * Shows one enterprise member passed in the parcelable m_enterprise_contact extra. The name is
 * used as the title and as a label, and the cell phone appears inside an online or offline string.
 * A button places an audio-video call to that phone through MakeCallManager.
 */
package com.valvirex.android.activity.business;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.business.MakeCallManager;
import com.valvirex.android.data.DepartmentsMumber;
import com.valvirex.shared.call.CallMode;

/**
 * One member of the user's enterprise ("m_enterprise_contact"), with a call.
 */
public class EnterpriseContactDetailActivity extends BaseMobileActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The extra must be present, because its name is read right away.
        DepartmentsMumber member = getIntent().getParcelableExtra("m_enterprise_contact");
        setTitle(member.getName());
        ((TextView) findViewById(R.id.operation_name)).setText(member.getName());
        ((TextView) findViewById(R.id.operation_number)).setText(getString(member.isOnline()
                ? R.string.contact_member_online : R.string.contact_member_offline, member.getCellPhone()));
        TextView call = (TextView) findViewById(R.id.operation_contact);
        call.setText(R.string.make_call_text);
        // Each tap creates a new MakeCallManager and calls the member's cell phone with the fixed
        // CallMode_AudioVideo.
        call.setOnClickListener(v -> new MakeCallManager(this).call(member.getCellPhone(), CallMode.CallMode_AudioVideo));
    }
}
