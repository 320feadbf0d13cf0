package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class ActivationCodeInputSecondaryClickListener implements View.OnClickListener {
    private final ActivationCodeInputActivity activity;

    ActivationCodeInputSecondaryClickListener(ActivationCodeInputActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to VdsAgent first, then hands it to the activity's resend handler.
        VdsAgent.onClick(this, v);
        activity.onResendClick(v);
    }
}
