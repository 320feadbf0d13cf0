/*
 * Builds the download page link once, shows it in a text view and, on the share button, sends it
 * as plain text through the system chooser.
 */
package com.valvirex.android.activity.business.actions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.jalrovik.net.manager.UrlHelper;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;

/**
 * Recommends the app to others: its download page, shared as text.
 */
public class RecommendDownloadActivity extends BaseMobileActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_download);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        enableHomeButton(true);
        // The same string is shown in the view and captured by the click listener, so the link on
        // screen and the link shared always agree.
        String url = UrlHelper.buildPageUrl("page/download");
        ((TextView) findViewById(R.id.recommend_download_url)).setText(url);
        findViewById(R.id.recommend_download_share).setOnClickListener(v -> {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_download_text, url));
            // The chooser asks for the target app on each share instead of using a default.
            startActivity(Intent.createChooser(share, getString(R.string.main_share)));
        });
    }
}
