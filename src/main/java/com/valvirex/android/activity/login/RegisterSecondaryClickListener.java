package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class RegisterSecondaryClickListener implements View.OnClickListener {
    private final RegisterActivity activity;

    RegisterSecondaryClickListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Reports the click to VdsAgent before passing it to the register screen's agreement
        // handler.
        activity.onAgreementClick(v);
    }
}
