/*
 * Confirms that a device was added to an enterprise. The confirmation text names the device type
 * from the intent and falls back to NC20 when none is given. An optional one-button dialog shows
 * the cloud meeting room details passed as intent extras. The Done button and the toolbar
 * navigation share one click listener, and handleClick decides where leaving goes from the
 * intent's guide flag.
 */
package com.valvirex.android.enterprise;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalrovik.common.widget.dialog.SingleButtonDialog;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;

/**
 * The NC20 device was added to the new enterprise: says so and, when the device came with a cloud
 * meeting room, shows its number, size and end date. Done leaves: to the main screen in the guide
 * flow, else back.
 */
public class AddNC20EnterpriseActivity extends BaseMobileActivity {

    private String guideFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_nc20_enterprise);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.nc20_added);
        // Kept for handleClick; only the value flag_intent_guide sends the user on to the main
        // screen.
        guideFrom = getIntent().getStringExtra("flag_intent_guide_from");
        String deviceType = getIntent().getStringExtra("flag_intent_deviceType");
        ((TextView) findViewById(R.id.tv_nc20_added)).setText(getString(R.string.nc20_added_tip,
                TextUtils.isEmpty(deviceType) ? "NC20" : deviceType));
        // Done and the toolbar navigation share this listener, so both act alike.
        AddEnterpriseClickListener listener = new AddEnterpriseClickListener(this);
        findViewById(R.id.bt_nc20_done).setOnClickListener(listener);
        toolbar.setNavigationOnClickListener(listener);
        // The dialog appears only when this extra is true. The cloud number, count and end time
        // are read as string extras and put into the format string in that order.
        if (getIntent().getBooleanExtra("flag_intent_isShowDialog", false)) {
            new SingleButtonDialog.Builder()
                    .setTitle(getString(R.string.nc20_added))
                    .setMessage(getString(R.string.nc20_cloud_resource,
                            getIntent().getStringExtra("flag_intent_cloudNumber"),
                            getIntent().getStringExtra("flag_intent_count"),
                            getIntent().getStringExtra("flag_intent_limitTime")))
                    .setButtonText(getString(R.string.sure))
                    .build()
                    .show(getSupportFragmentManager(), "nc20_cloud_resource");
        }
    }

    /**
     * In the guide flow, leaving ends on the main screen; from any other entry it just closes this
     * screen.
     */
    void handleClick(View view) {
        if ("flag_intent_guide".equals(guideFrom)) {
            goMainActivity();
        } else {
            finish();
        }
    }
}
