package com.jalrovik.common.widget.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's primary button; its look comes from the layouts (blue background, white text).
 */
public class BlueButton extends Button {

    public BlueButton(Context context) {
        super(context);
    }

    public BlueButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
