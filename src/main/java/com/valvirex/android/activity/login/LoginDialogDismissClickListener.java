/*
 * Closes a dialog on click: reports the click to GrowingIO's VdsAgent, then passes the captured
 * dialog and the clicked view to LoginActivity's static dismissDialog.
 */
package com.valvirex.android.activity.login;

import android.app.Dialog;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class LoginDialogDismissClickListener implements View.OnClickListener {
    private final Dialog dialog;

    LoginDialogDismissClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        LoginActivity.dismissDialog(dialog, v);
    }
}
