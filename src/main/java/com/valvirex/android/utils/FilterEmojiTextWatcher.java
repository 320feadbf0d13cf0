package com.valvirex.android.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.jalrovik.common.R;
import com.jalrovik.common.widget.toast.XYToast;

/**
 * Removes emoji (characters outside the basic plane, and the symbol and dingbat blocks) from the
 * text as it is typed and says that they are not supported.
 */
public class FilterEmojiTextWatcher implements TextWatcher {

    private final Context context;

    public FilterEmojiTextWatcher(Context context) {
        this.context = context;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean removed = false;
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (Character.isSurrogate(c) || (c >= 0x2600 && c <= 0x27BF)) {
                s.delete(i, i + 1);
                removed = true;
            }
        }
        if (removed) {
            XYToast.show(context, R.string.no_support_emotion, Toast.LENGTH_SHORT);
        }
    }
}
