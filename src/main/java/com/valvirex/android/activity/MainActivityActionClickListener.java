/*
 * Click listener that reports each click to VdsAgent and then hands the clicked view to
 * onWeixinDialogClose on the MainActivity it was built with.
 */
package com.valvirex.android.activity;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class MainActivityActionClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;

    MainActivityActionClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    @Instrumented
    public void onClick(View action) {
        VdsAgent.onClick(this, action);
        mainActivity.onWeixinDialogClose(action);
    }
}
