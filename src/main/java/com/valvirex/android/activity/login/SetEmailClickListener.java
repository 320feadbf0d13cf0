/*
 * Sends clicks on the set-email screen's next button, after VdsAgent reports them, to
 * SetEmailActivity.onSubmitClick, which validates and submits the typed email.
 */
package com.valvirex.android.activity.login;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class SetEmailClickListener implements View.OnClickListener {
    private final SetEmailActivity activity;

    SetEmailClickListener(SetEmailActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        activity.onSubmitClick(v);
    }
}
