/*
 * Lays out its children, one TextView per remote participant, in a grid that fills the view.
 * columns() and rows() derive the grid from the child count. onMeasure gives every child the same
 * exact cell size, and onLayout places the cells left to right, then top to bottom. The group
 * keeps no state besides its children.
 */
package com.valvirex.android.activity.call.view.svc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvirex.android.R;

/**
 * The call's video cells laid out in an even grid: as many columns as the square root of the
 * count rounded up, rows enough for the rest, every cell the same size.
 */
public class VideoGridView extends ViewGroup {

    public VideoGridView(Context context) {
        super(context);
    }

    public VideoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a cell for another participant, labelled by its place in the grid. */
    public void addRemoteCell() {
        // The label number is the child count before adding plus one, so the third cell added this
        // way is labelled 3.
        addRemoteCell(getContext().getString(R.string.video_cell_remote, getChildCount() + 1));
    }

    public void addRemoteCell(CharSequence label) {
        TextView cell = new TextView(getContext());
        cell.setBackgroundResource(R.drawable.bg_video_cell);
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(Color.WHITE);
        cell.setText(label);
        addView(cell);
    }

    public void removeAllCell() {
        removeAllViews();
    }

    private int columns() {
        // Example: 5 children give ceil(sqrt 5) = 3 columns; no children give 0.
        return (int) Math.ceil(Math.sqrt(getChildCount()));
    }

    private int rows() {
        int columns = columns();
        // Ceiling division: 5 children in 3 columns need (5 + 2) / 3 = 2 rows. The zero check
        // keeps an empty grid from dividing by zero.
        return columns == 0 ? 0 : (getChildCount() + columns - 1) / columns;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the parent's offered size whatever the measure mode, so with UNSPECIFIED the size
        // can be 0.
        setMeasuredDimension(width, height);
        if (getChildCount() > 0) {
            // Integer division: a 1000 px width in 3 columns gives 333 px cells, leaving 1 px
            // unused at the right.
            int cellWidth = MeasureSpec.makeMeasureSpec(width / columns(), MeasureSpec.EXACTLY);
            int cellHeight = MeasureSpec.makeMeasureSpec(height / rows(), MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(cellWidth, cellHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = columns();
        if (columns == 0) {
            return;
        }
        // Positions are relative to this view, so the first cell starts at 0,0 whatever l and t
        // are.
        int cellWidth = (r - l) / columns;
        int cellHeight = (b - t) / rows();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Column from the remainder, row from the quotient: with 3 columns, child 4 goes to
            // column 1, row 1.
            int left = (i % columns) * cellWidth;
            int top = (i / columns) * cellHeight;
            child.layout(left, top, left + cellWidth, top + cellHeight);
        }
    }
}
