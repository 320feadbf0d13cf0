/*
 * Shows a list of text items in a focusable PopupWindow at the bottom of the anchor's window. Each
 * item's click closes the menu and reports its index. Every dismissal, whether by item, outside
 * tap or back key, reaches onMenuDismiss. Darkening is separate: callers call darkenBackground
 * around show and restoreBackground, for example from onMenuDismiss, or the activity stays dim.
 */
package com.jalrovik.common.widget.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrovik.common.util.DimenUtil;

/**
 * A list of items at the bottom of the screen; the window behind it is darkened while it shows.
 */
public class XYPopupMenu {

    private static final float DARK_ALPHA = 0.5f;

    public interface OnPopupItemClickListener {
        void onItemClick(int position);

        void onMenuDismiss();
    }

    private final PopupWindow popupWindow;

    public XYPopupMenu(Activity activity, String[] items, final OnPopupItemClickListener listener) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        int padding = DimenUtil.dp2px(activity, 16);
        for (int i = 0; i < items.length; i++) {
            // Each lambda needs its own final copy of the index; the loop variable itself changes.
            final int position = i;
            TextView item = new TextView(activity);
            item.setText(items[i]);
            item.setTextColor(Color.BLACK);
            item.setTextSize(16);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(v -> {
                // dismiss also fires the dismiss listener set below, so an item click leads to
                // both onItemClick and onMenuDismiss.
                dismiss();
                if (listener != null) {
                    listener.onItemClick(position);
                }
            });
            list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Being focusable lets the back key and taps outside close the window.
        popupWindow = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            true);
        // PopupWindow needs a background drawable on older platform versions for outside touches
        // to close it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(() -> {
            if (listener != null) {
                listener.onMenuDismiss();
            }
        });
    }

    public void show(View anchor) {
        // Gravity.BOTTOM with zero offsets places the menu flush with the bottom of the anchor's
        // window; any view in that window can serve as anchor.
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public void darkenBackground(Activity activity) {
        setBackgroundAlpha(activity, DARK_ALPHA);
    }

    public void restoreBackground(Activity activity) {
        setBackgroundAlpha(activity, 1f);
    }

    /**
     * The alpha applies to the whole activity window; 0.5 makes it half transparent, and 1
     * restores it.
     */
    private static void setBackgroundAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }
}
