package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class LaunchUserGuideTertiaryClickListener implements View.OnClickListener {
    private final LaunchUserGuideActivity activity;

    LaunchUserGuideTertiaryClickListener(LaunchUserGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to VdsAgent first, then calls the launch guide's skip click
        // handler.
        VdsAgent.onClick(this, v);
        activity.onSkipClick(v);
    }
}
