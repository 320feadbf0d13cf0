package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class GuideAfterRegisterPrimaryClickListener implements View.OnClickListener {
    private final GuideAfterRegisterActivity activity;

    GuideAfterRegisterPrimaryClickListener(GuideAfterRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to VdsAgent first, then calls the guide screen's join-meeting click
        // handler.
        VdsAgent.onClick(this, v);
        activity.onJoinMeetingClick(v);
    }
}
