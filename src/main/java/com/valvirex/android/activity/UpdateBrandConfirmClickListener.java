/*
 * Click listener that reports the click to VdsAgent and then calls dismissDialog on its
 * UpdateBrandGuideActivity, which finishes that activity.
 */
package com.valvirex.android.activity;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class UpdateBrandConfirmClickListener implements View.OnClickListener {
    private final UpdateBrandGuideActivity updateBrandGuideActivity;

    UpdateBrandConfirmClickListener(UpdateBrandGuideActivity updateBrandGuideActivity) {
        this.updateBrandGuideActivity = updateBrandGuideActivity;
    }

    @Override
    @Instrumented
    public void onClick(View button) {
        VdsAgent.onClick(this, button);
        updateBrandGuideActivity.dismissDialog(button);
    }
}
