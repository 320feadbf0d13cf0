package com.valvirex.android.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrovik.analytics.Analytics;
import com.jalrovik.analytics.AnalyticsEvents;
import com.valvirex.android.R;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.business.MakeCallManager;
import com.valvirex.android.preferences.GuidePreferenceHelper;
import com.valvirex.android.activity.BaseMobileActivity;

/**
 * After a first sign-in: the new user's own meeting number (extra "m_cmr_number"); join that
 * meeting now, skip to the main screen, or invite others to it (the invitation screen in guide
 * mode, which ends the guide when left).
 */
public class GuideAfterRegisterActivity extends BaseMobileActivity {

    private String meetingNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_after_register);
        meetingNumber = getIntent().getStringExtra("m_cmr_number");
        ((TextView) findViewById(R.id.guide_cmr_number)).setText(meetingNumber);
        findViewById(R.id.guide_join_meeting).setOnClickListener(new GuideAfterRegisterPrimaryClickListener(this));
        findViewById(R.id.guide_skip).setOnClickListener(new GuideAfterRegisterSecondaryClickListener(this));
        findViewById(R.id.guide_invite).setOnClickListener(new GuideAfterRegisterTertiaryClickListener(this));
    }

    void onJoinMeetingClick(View view) {
        Analytics.onEvent(this, AnalyticsEvents.PageEventKeys.CMR_FIRST_INTRODUCTION_JOIN_MEETING);
        new GuidePreferenceHelper(this).setGuideShown(false);
        // The main screen stays below the call.
        startActivity(new Intent(this, MainActivity.class));
        new MakeCallManager(this).callWithSettings(meetingNumber, false, false, true);
        finish();
    }

    void onSkipClick(View view) {
        Analytics.onEvent(this, AnalyticsEvents.PageEventKeys.CMR_FIRST_INTRODUCTION_SKIP);
        new GuidePreferenceHelper(this).setGuideShown(false);
        goMainActivity();
    }

    void onInviteClick(View view) {
        Intent invite = new Intent().setClassName(this, "com.valvirex.android.activity.business.actions.InvitationActivity");
        invite.putExtra("flag_intent_guide_from", "flag_intent_guide");
        startActivity(invite);
        finish();
    }
}
