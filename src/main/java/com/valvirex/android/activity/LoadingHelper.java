/*
 * Shows and hides a LoadingBar over a target view, built from a layout resource the caller
 * supplies. showLoading wraps that layout in LoadingViewFactory, which the bar calls to inflate
 * its content. It then attaches a click listener, shows the bar and reports the show to the
 * VdsAgent analytics hooks. hideLoading cancels the bar attached to the same target, so callers
 * pair the two calls on one view.
 */
package com.valvirex.android.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dyhdyh.widget.loading.bar.LoadingBar;
import com.dyhdyh.widget.loading.factory.LoadingFactory;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class LoadingHelper {

    public static void showLoading(View target, final int layoutRes) {
        // A new bar is made on each call, and its listener does nothing beyond reporting the
        // click.
        LoadingBar loadingBar = LoadingBar.make(target, new LoadingViewFactory(layoutRes))
                .setOnClickListener(new View.OnClickListener() {
                    // intercepts clicks while the loading bar is shown
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                    }
                });
        loadingBar.show();
        // handled records whether a VdsAgent report was sent. Each later check runs only while it
        // is still 0, so at most one show report goes out, tried in the order Dialog, Toast,
        // TimePickerDialog, PopupMenu.
        int handled;
        if (VdsAgent.isRightClass("com/dyhdyh/widget/loading/bar/LoadingBar", "show", "()V", "android/app/Dialog")) {
            VdsAgent.showDialog((Dialog) (Object) loadingBar);
            handled = 1;
        } else {
            handled = 0;
        }
        if (handled == 0 && VdsAgent.isRightClass("com/dyhdyh/widget/loading/bar/LoadingBar", "show", "()V",
                "android/widget/Toast")) {
            VdsAgent.showToast((Toast) (Object) loadingBar);
            handled = 1;
        }
        if (handled == 0 && VdsAgent.isRightClass("com/dyhdyh/widget/loading/bar/LoadingBar", "show", "()V",
                "android/app/TimePickerDialog")) {
            VdsAgent.showDialog((TimePickerDialog) (Object) loadingBar);
            handled = 1;
        }
        if (handled == 0 && VdsAgent.isRightClass("com/dyhdyh/widget/loading/bar/LoadingBar", "show", "()V",
                "android/widget/PopupMenu")) {
            VdsAgent.showPopupMenu((PopupMenu) (Object) loadingBar);
        }
    }


    public static void hideLoading(View target) {
        LoadingBar.cancel(target);
    }


    static class LoadingViewFactory implements LoadingFactory {
        private int layoutRes;

        public LoadingViewFactory(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        @Override
        public View onCreateView(ViewGroup viewGroup) {
            // Passing false inflates with the parent's layout parameters but leaves attaching the
            // returned view to the caller.
            return LayoutInflater.from(viewGroup.getContext()).inflate(layoutRes, viewGroup, false);
        }

    }
}
