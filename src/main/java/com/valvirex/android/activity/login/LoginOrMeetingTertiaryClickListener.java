package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class LoginOrMeetingTertiaryClickListener implements View.OnClickListener {
    private final LoginOrMeetingActivity activity;

    LoginOrMeetingTertiaryClickListener(LoginOrMeetingActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to VdsAgent first, then calls the login-or-meeting screen's register
        // handler.
        VdsAgent.onClick(this, v);
        activity.onRegisterClick(v);
    }
}
