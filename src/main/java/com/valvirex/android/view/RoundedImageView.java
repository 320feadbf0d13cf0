/*
 * Extends ImageView so setOval can switch it between clipping to an oval that fills its bounds and
 * the default background outline.
 */
package com.valvirex.android.view;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * An ImageView that can be clipped to an oval.
 */
public class RoundedImageView extends ImageView {

    private boolean oval;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOval() {
        return oval;
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        setClipToOutline(oval);
        setOutlineProvider(oval ? new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Uses the current width and height each time the outline is rebuilt, so an oval
                // set before layout still matches the final size.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        } : ViewOutlineProvider.BACKGROUND);
    }
}
