/*
 * Routes a click to LoginActivity's anonymous-login handler after reporting it to VdsAgent, using
 * the activity instance passed to the constructor.
 */
package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class LoginPrimaryClickListener implements View.OnClickListener {
    private final LoginActivity activity;

    LoginPrimaryClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        activity.onAnonymousLoginClick(v);
    }
}
