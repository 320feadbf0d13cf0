/*
 * Routes a click to OtherLoginActivity's organize handler after reporting it to VdsAgent, using
 * the activity instance passed to the constructor.
 */
package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class OtherLoginSecondaryClickListener implements View.OnClickListener {
    private final OtherLoginActivity activity;

    OtherLoginSecondaryClickListener(OtherLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        activity.onOrganizeClick(v);
    }
}
