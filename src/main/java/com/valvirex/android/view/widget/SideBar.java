/*
 * Draws the 27 index characters evenly down a vertical strip. On touch, it maps the finger's
 * height to one of them and shows that character in the attached TextView while the finger is
 * down.
 */
package com.valvirex.android.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The A-Z index beside a list: touching a letter shows it large in the given TextView.
 */
public class SideBar extends View {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextView letterView;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xFF666666);
    }

    public void setTextView(TextView letterView) {
        this.letterView = letterView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each character gets an equal slice of the height and is drawn with its baseline at the
        // slice's bottom. For example, at 540 px each slice is 20 px and "A" sits at y 20.
        float step = getHeight() / (float) LETTERS.length();
        for (int i = 0; i < LETTERS.length(); i++) {
            canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, step * (i + 1), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Scales y to an index and clamps it to 0..26, so a finger dragged past either end shows
        // "A" or "#". For example, y 250 on a 540 px strip gives 12.5, which truncates to 12, "M".
        int index = Math.max(0, Math.min((int) (event.getY() / getHeight() * LETTERS.length()), LETTERS.length() - 1));
        boolean up = event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL;
        if (letterView != null) {
            letterView.setText(LETTERS.substring(index, index + 1));
            // Up and cancel hide the letter view but leave the last character as its text; every
            // other action shows it.
            letterView.setVisibility(up ? INVISIBLE : VISIBLE);
        }
        // Returning true claims the whole gesture, so moves and the final up event keep arriving
        // here.
        return true;
    }
}
