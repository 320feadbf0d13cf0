package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class LaunchUserGuideSecondaryClickListener implements View.OnClickListener {
    private final LaunchUserGuideActivity activity;

    LaunchUserGuideSecondaryClickListener(LaunchUserGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to VdsAgent first, then calls the launch guide's next-button click
        // handler.
        VdsAgent.onClick(this, v);
        activity.onNextClick(v);
    }
}
