/*
 * Click listener bound to one MainActivity and one Dialog, both fixed at construction. Each click
 * is reported to VdsAgent and then forwarded to onScanClicked along with the stored dialog.
 */
package com.valvirex.android.activity;

import android.app.Dialog;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class MainActivityScanClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;
    private final Dialog dialog;

    MainActivityScanClickListener(MainActivity mainActivity, Dialog dialog) {
        this.mainActivity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        mainActivity.onScanClicked(dialog, view);
    }
}
