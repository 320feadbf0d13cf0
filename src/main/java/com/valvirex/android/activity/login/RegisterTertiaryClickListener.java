package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class RegisterTertiaryClickListener implements View.OnClickListener {
    private final RegisterActivity activity;

    RegisterTertiaryClickListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to VdsAgent before passing it to the register screen's login
        // handler.
        VdsAgent.onClick(this, v);
        activity.onLoginClick(v);
    }
}
