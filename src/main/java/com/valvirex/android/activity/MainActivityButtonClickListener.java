/*
 * Click listener that reports the click to VdsAgent first and then passes the clicked view to
 * onWeixinDialogConfirm on the MainActivity given to the constructor.
 */
package com.valvirex.android.activity;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class MainActivityButtonClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;

    MainActivityButtonClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    @Instrumented
    public void onClick(View button) {
        VdsAgent.onClick(this, button);
        mainActivity.onWeixinDialogConfirm(button);
    }
}
