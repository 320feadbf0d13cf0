/*
 * Click listener that reports each click to VdsAgent and then calls onCancelClick on the
 * SettingServerActivity it was constructed with, passing the clicked view through unchanged.
 */
package com.valvirex.android.activity;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class SettingServerCancelClickListener implements View.OnClickListener {
    private final SettingServerActivity settingServerActivity;

    SettingServerCancelClickListener(SettingServerActivity settingServerActivity) {
        this.settingServerActivity = settingServerActivity;
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        settingServerActivity.onCancelClick(view);
    }
}
