/*
 * Makes a GridView measure itself tall enough for all of its rows and report a finger lifted over
 * empty space to an optional listener.
 */
package com.valvirex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * A grid as tall as all its rows (for use inside a ScrollView) that tells its listener when a
 * touch ends where no tile is.
 */
public class ExpandGridView extends GridView {

    public interface OnTouchBlankPositionListener {
        boolean onTouchBlankPosition();
    }

    private OnTouchBlankPositionListener blankListener;

    public ExpandGridView(Context context) {
        super(context);
    }

    public ExpandGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchBlankPositionListener(OnTouchBlankPositionListener listener) {
        blankListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec with a huge size makes GridView measure every row and take their total
        // height, so a surrounding scroll view sees the full grid. The shift keeps the size within
        // the bits MeasureSpec leaves beside the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On ACTION_UP where pointToPosition finds no tile, the listener's return value becomes
        // this event's result and GridView's own handling is skipped. Every other event goes to
        // GridView as usual.
        if (blankListener != null && event.getActionMasked() == MotionEvent.ACTION_UP
                && pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION) {
            return blankListener.onTouchBlankPosition();
        }
        return super.onTouchEvent(event);
    }
}
