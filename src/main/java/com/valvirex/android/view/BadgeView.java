/*
 * Hangs a red rounded text badge on another view. The constructor styles the badge and hides it.
 * The first show() wraps the target in a new FrameLayout in the target's place and adds the badge
 * to that frame with a gravity taken from the chosen position. Later show() calls only make the
 * badge visible and fade it to full opacity.
 */
package com.valvirex.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red label shown over a target view: show() puts the target and the badge into a frame
 * in the target's place.
 */
public class BadgeView extends TextView {

    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private final View target;
    private int position = POSITION_TOP_RIGHT;

    /** animate: whether show() fades the badge in. */
    public BadgeView(Context context, View target, boolean animate) {
        super(context);
        this.target = target;
        setTextColor(Color.WHITE);
        setTextSize(10);
        setPadding(12, 2, 12, 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(24);
        setBackground(background);
        // Starts GONE. With animate, alpha starts at 0 so show()'s alpha animation fades the badge
        // in; without it, alpha is already 1 and the animation changes nothing.
        setVisibility(GONE);
        if (animate) {
            setAlpha(0f);
        }
    }

    /**
     * Read only when show() first attaches the badge, so it must be set before then; changing it
     * later does not move a badge already placed.
     */
    public void setBadgePosition(int position) {
        this.position = position;
    }

    public void show() {
        // Wrapping happens only once, because afterwards the badge has the frame as its parent. A
        // target without a ViewGroup parent is left where it is.
        if (getParent() == null && target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            // The target is removed first because a view can have only one parent. The frame takes
            // the target's index and layout params, so the parent lays the frame out exactly where
            // the target was.
            parent.removeView(target);
            FrameLayout frame = new FrameLayout(getContext());
            parent.addView(frame, index, params);
            frame.addView(target);
            frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, gravity()));
        }
        setVisibility(VISIBLE);
        animate().alpha(1f);
    }

    /**
     * Maps the position constants to frame gravity; any unknown value falls back to top-right, the
     * same as the default.
     */
    private int gravity() {
        switch (position) {
            case POSITION_TOP_LEFT:
                return Gravity.TOP | Gravity.START;
            case POSITION_BOTTOM_LEFT:
                return Gravity.BOTTOM | Gravity.START;
            case POSITION_BOTTOM_RIGHT:
                return Gravity.BOTTOM | Gravity.END;
            case POSITION_CENTER:
                return Gravity.CENTER;
            default:
                return Gravity.TOP | Gravity.END;
        }
    }
}
