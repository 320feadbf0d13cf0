package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class ActivationCodeInputClickListener implements View.OnClickListener {
    private final ActivationCodeInputActivity activity;

    ActivationCodeInputClickListener(ActivationCodeInputActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to VdsAgent first, then hands it to the activity's next-button handler.
        VdsAgent.onClick(this, v);
        activity.onNextClick(v);
    }
}
