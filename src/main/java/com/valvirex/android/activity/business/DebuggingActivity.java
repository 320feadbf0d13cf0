/*
 * Shows a debug screen that fills the debug_info format string with the app version name, the
 * current H5 page version and the server base URL. It also has a button that opens TestActivity.
 */
package com.valvirex.android.activity.business;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.utils.VersionUtil;
import android.widget.TextView;

import com.jalrovik.net.config.ServerConfig;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.activity.TestActivity;
import com.valvirex.android.business.H5PageManager;

/**
 * Debug facts: app version, H5 page version and server address; the video-grid test screen.
 */
public class DebuggingActivity extends BaseMobileActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debugging);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The three values are read once in onCreate, so a server change made later appears only
        // when this screen is created again.
        enableHomeButton(true);
        ((TextView) findViewById(R.id.debug_info)).setText(getString(R.string.debug_info,
                VersionUtil.getVersionName(this), H5PageManager.getInstance().getCurrentVersion(), ServerConfig.getBaseUrl()));
        findViewById(R.id.debug_video_grid).setOnClickListener(v -> startActivity(new Intent(this, TestActivity.class)));
    }
}
