package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class RegisterPrimaryClickListener implements View.OnClickListener {
    private final RegisterActivity activity;

    RegisterPrimaryClickListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Reports the click to VdsAgent before passing it to the register screen's next-button
        // handler.
        activity.onNextClick(v);
    }
}
