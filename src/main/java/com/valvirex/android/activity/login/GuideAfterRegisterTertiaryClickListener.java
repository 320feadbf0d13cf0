package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class GuideAfterRegisterTertiaryClickListener implements View.OnClickListener {
    private final GuideAfterRegisterActivity activity;

    GuideAfterRegisterTertiaryClickListener(GuideAfterRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to VdsAgent first, then calls the guide screen's invite click
        // handler.
        VdsAgent.onClick(this, v);
        activity.onInviteClick(v);
    }
}
