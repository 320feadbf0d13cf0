/*
 * Forwards focus changes to LoginActivity's static account-focus handler after reporting them to
 * VdsAgent.
 */
package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class LoginSecondaryFocusChangeListener implements View.OnFocusChangeListener {
    /**
     * One shared instance suffices because the listener holds no state, and the private
     * constructor keeps it the only one.
     */
    static final View.OnFocusChangeListener INSTANCE = new LoginSecondaryFocusChangeListener();

    private LoginSecondaryFocusChangeListener() {
    }

    @Override
    @Instrumented
    public void onFocusChange(View v, boolean hasFocus) {
        VdsAgent.onFocusChange(this, v, hasFocus);
        LoginActivity.onAccountFocusChanged(v, hasFocus);
    }
}
