/*
 * Steps through parallel arrays of guide titles and texts, one page at a time. showPage keeps the
 * current index and switches Next for Start on the last page. Start and Skip both go through
 * leave, which records that the guide was shown and opens the join-or-sign-in choice.
 */
package com.valvirex.android.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrovik.analytics.Analytics;
import com.jalrovik.analytics.AnalyticsEvents;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.preferences.GuidePreferenceHelper;

/**
 * The first-launch guide, shown once: its pages one after the other (Next), then "Start now";
 * Skip leaves at once. Both go on to the join-or-sign-in choice.
 */
public class LaunchUserGuideActivity extends BaseMobileActivity {

    private String[] titles;
    private String[] texts;
    /**
     * Index into both arrays; the texts array needs at least as many entries as titles.
     */
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_user_guide);
        titles = getResources().getStringArray(R.array.launch_guide_titles);
        texts = getResources().getStringArray(R.array.launch_guide_texts);
        findViewById(R.id.launch_guide_start).setOnClickListener(new LaunchUserGuidePrimaryClickListener(this));
        findViewById(R.id.launch_guide_next).setOnClickListener(new LaunchUserGuideSecondaryClickListener(this));
        findViewById(R.id.launch_guide_skip).setOnClickListener(new LaunchUserGuideTertiaryClickListener(this));
        showPage(0);
    }

    void onStartClick(View view) {
        Analytics.onEvent(this, AnalyticsEvents.PageEventKeys.WELCOME_PAGE_USE_BUTTON);
        leave();
    }

    void onNextClick(View view) {
        showPage(page + 1);
    }

    void onSkipClick(View view) {
        leave();
    }

    private void showPage(int index) {
        // Clamping keeps Next from moving past the end. With three titles, pages 0 and 1 show
        // Next, and page 2 shows Start. With no titles the index becomes -1 and the array read
        // throws.
        page = Math.min(index, titles.length - 1);
        ((TextView) findViewById(R.id.launch_guide_title)).setText(titles[page]);
        ((TextView) findViewById(R.id.launch_guide_text)).setText(texts[page]);
        boolean last = page == titles.length - 1;
        findViewById(R.id.launch_guide_next).setVisibility(last ? View.GONE : View.VISIBLE);
        findViewById(R.id.launch_guide_start).setVisibility(last ? View.VISIBLE : View.GONE);
    }

    private void leave() {
        // The flag is stored before moving on, so the guide is not shown again on later launches.
        new GuidePreferenceHelper(this).setLaunchGuideShown(true);
        startActivity(new Intent(this, LoginOrMeetingActivity.class));
        // Finishing removes the guide from the back stack.
        finish();
    }
}
