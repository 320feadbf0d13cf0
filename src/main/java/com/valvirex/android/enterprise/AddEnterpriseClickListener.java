/*
 * Reports each click to VdsAgent first and then passes the clicked view to the activity's
 * handleClick; the listener keeps no state beyond that activity reference.
 */
package com.valvirex.android.enterprise;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class AddEnterpriseClickListener implements View.OnClickListener {

    private final AddNC20EnterpriseActivity activity;

    AddEnterpriseClickListener(final AddNC20EnterpriseActivity activity) {
        this.activity = activity;
    }

    @Override
    @Instrumented
    public void onClick(final View v) {
        VdsAgent.onClick(this, v);
        activity.handleClick(v);
    }
}
