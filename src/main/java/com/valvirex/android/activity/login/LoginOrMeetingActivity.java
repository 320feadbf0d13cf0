/*
 * Entry choice after the first-launch guide, with three buttons. Each logs an analytics event,
 * then opens the meeting-number dialog, the sign-in screen or the registration screen.
 */
package com.valvirex.android.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalrovik.analytics.Analytics;
import com.jalrovik.analytics.AnalyticsEvents;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;

/**
 * The choice after the first-launch guide: join a meeting by its number, sign in, or register.
 */
public class LoginOrMeetingActivity extends BaseMobileActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_or_meeting);
        findViewById(R.id.login_or_meeting_join).setOnClickListener(new LoginOrMeetingPrimaryClickListener(this));
        findViewById(R.id.login_or_meeting_login).setOnClickListener(new LoginOrMeetingSecondaryClickListener(this));
        findViewById(R.id.login_or_meeting_register).setOnClickListener(new LoginOrMeetingTertiaryClickListener(this));
    }

    void onJoinClick(View view) {
        Analytics.onEvent(this, AnalyticsEvents.PageEventKeys.JOIN_OR_LOGIN_JOIN);
        // The number dialog starts the call screen directly, without signing in.
        LoginRequests.askMeetingNumber(this);
    }

    void onLoginClick(View view) {
        Analytics.onEvent(this, AnalyticsEvents.PageEventKeys.JOIN_OR_LOGIN_LOGIN);
        // This screen is not finished, so Back from sign-in returns to the choice.
        startActivity(new Intent(this, LoginActivity.class));
    }

    void onRegisterClick(View view) {
        Analytics.onEvent(this, AnalyticsEvents.PageEventKeys.JOIN_OR_LOGIN_REGISTER);
        // As with sign-in, this screen stays below registration.
        startActivity(new Intent(this, RegisterActivity.class));
    }
}
