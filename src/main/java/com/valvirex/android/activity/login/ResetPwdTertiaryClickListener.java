package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class ResetPwdTertiaryClickListener implements View.OnClickListener {
    private final ResetPwdActivity activity;

    ResetPwdTertiaryClickListener(ResetPwdActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to VdsAgent before passing it to the reset screen's cancel handler.
        VdsAgent.onClick(this, v);
        activity.onCancelClick(v);
    }
}
