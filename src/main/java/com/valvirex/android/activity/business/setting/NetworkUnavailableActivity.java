/*
 * A static screen: the layout with a toolbar whose home button is enabled. It reads no extras,
 * keeps no state and reacts to no events besides the toolbar's.
 */
package com.valvirex.android.activity.business.setting;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;

/** Says the network test could not reach its server. */
public class NetworkUnavailableActivity extends BaseMobileActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_unavailable);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        enableHomeButton(true);
    }
}
