/*
 * Wraps SwitchCompat so callers can receive checked-state changes through an OnChangedListener.
 */
package com.valvirex.android.utils;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * An on/off switch that tells its listener each change.
 */
public class SlipButton extends SwitchCompat {

    public interface OnChangedListener {
        void OnChanged(boolean checkState);
    }

    public SlipButton(Context context) {
        super(context);
    }

    public SlipButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChangedListener(OnChangedListener listener) {
        // This installs an OnCheckedChangeListener of its own, replacing any set earlier, and
        // forwards only the new checked state.
        setOnCheckedChangeListener((button, checked) -> listener.OnChanged(checked));
    }
}
