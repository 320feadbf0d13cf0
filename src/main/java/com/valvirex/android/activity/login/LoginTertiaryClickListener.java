/*
 * Routes a click to LoginActivity's set-server handler after reporting it to VdsAgent, using the
 * activity instance passed to the constructor.
 */
package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class LoginTertiaryClickListener implements View.OnClickListener {
    private final LoginActivity activity;

    LoginTertiaryClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        activity.onSetServerClick(v);
    }
}
