package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class FillUserInfoClickListener implements View.OnClickListener {
    private final FillUserInfoActivity activity;

    FillUserInfoClickListener(FillUserInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to VdsAgent before forwarding it to the activity's next-button handler.
        VdsAgent.onClick(this, v);
        activity.onNextClick(v);
    }
}
