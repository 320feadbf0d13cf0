/*
 * Reports each check-state change of a compound button to VdsAgent, then passes the button and its
 * new state to RegisterActivity's agreement-checked handler.
 */
package com.valvirex.android.activity.login;

import android.widget.CompoundButton;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class RegisterCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final RegisterActivity activity;

    RegisterCheckedChangeListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Tracking runs before the activity handler, so the change is recorded even if the handler
        // throws.
        VdsAgent.onCheckedChanged(this, buttonView, isChecked);
        activity.onAgreementChecked(buttonView, isChecked);
    }
}
