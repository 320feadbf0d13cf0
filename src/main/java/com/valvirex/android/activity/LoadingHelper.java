package com.valvirex.android.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dyhdyh.widget.loading.bar.LoadingBar;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class LoadingHelper {

    public static void showLoading(View target, final int layoutRes) {
        LoadingBar loadingBar = LoadingBar.a(target, new LoadingViewFactory(layoutRes))
                .a(new View.OnClickListener() {
                    // intercepts clicks while the loading bar is shown
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                    }
                });
        loadingBar.show();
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
        LoadingBar.b(target);
    }


    static class LoadingViewFactory implements com.dyhdyh.widget.loading.c.b_2 {
        private int layoutRes;

        public LoadingViewFactory(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        @Override
        public View a(ViewGroup viewGroup) {
            return LayoutInflater.from(viewGroup.getContext()).inflate(layoutRes, viewGroup, false);
        }

    }
}
