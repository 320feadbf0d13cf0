/*
 * Click listener for the success dialog's confirm button: it reports the click to VdsAgent, then
 * passes the dialog and the clicked view to SetEmailActivity.dismissDialog.
 */
package com.valvirex.android.activity.login;

import android.app.Dialog;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Closes the e-mail binding's success dialog.
 */
final class BindEmailDialogConfirmListener implements View.OnClickListener {
    private final Dialog dialog;

    BindEmailDialogConfirmListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        SetEmailActivity.dismissDialog(dialog, v);
    }
}
