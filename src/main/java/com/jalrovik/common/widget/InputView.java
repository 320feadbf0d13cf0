/*
 * An EditText subclass with no behaviour of its own; its constructors serve code and layout
 * inflation.
 */
package com.jalrovik.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of the input dialogs.
 */
public class InputView extends EditText {

    public InputView(Context context) {
        super(context);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
