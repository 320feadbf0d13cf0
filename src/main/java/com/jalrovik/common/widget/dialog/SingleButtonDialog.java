/*
 * Shows a dialog fragment with a title, a message and one button. Builder collects the texts into
 * a Bundle that becomes the fragment's arguments, and onCreateView reads them back and wires the
 * button. showDialog chains Builder, setListener and show, and makes the dialog non-cancelable.
 * onStart then gives the window its background and a fixed width.
 */
package com.jalrovik.common.widget.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalrovik.common.R;
import com.jalrovik.common.util.DimenUtil;
import com.jalrovik.common.widget.ViewClickListener;

/**
 * Title, message and one button, the sibling of DoubleButtonDialog.
 */
public class SingleButtonDialog extends DialogFragment {

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_BUTTON = "button";

    /**
     * Lives only in this instance and not in the arguments, so a dialog the system recreates has a
     * null listener and its button only dismisses.
     */
    private OnButtonClickListener listener;

    public interface OnButtonClickListener {
        void onButtonClicked(View view);
    }

    public void setListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a dialog that only its button closes, as DoubleButtonDialog.showDialog does.
     */
    public static void showDialog(FragmentManager fragmentManager, String title, String content, String buttonText,
        OnButtonClickListener listener, String tag) {
        SingleButtonDialog dialog = new Builder().setTitle(title).setMessage(content).setButtonText(buttonText).build();
        dialog.setListener(listener);
        // Back key and outside taps are ignored, so the button is the only way out.
        dialog.setCancelable(false);
        dialog.show(fragmentManager, tag);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_button_dialog, container, false);
        // Without arguments an empty Bundle makes every text null, and setText then keeps the
        // layout's defaults.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        setText((TextView) view.findViewById(R.id.dialog_title_tv), args.getString(KEY_TITLE));
        // The message is read as a CharSequence, unlike the title and button text, so styled text
        // passed to Builder.setMessage keeps its spans.
        setText((TextView) view.findViewById(R.id.dialog_content_tv), args.getCharSequence(KEY_MESSAGE));
        Button button = (Button) view.findViewById(R.id.dialog_primary_button);
        setText(button, args.getString(KEY_BUTTON));
        // ViewClickListener drops a second tap within 500 ms, so a double tap cannot call the
        // listener twice.
        button.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                // Dismissing with state loss allowed works even after the activity has saved its
                // state. The dialog closes before the listener runs, so the listener can open the
                // next dialog.
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onButtonClicked(v);
                }
            }
        });
        return view;
    }

    private static void setText(TextView view, CharSequence text) {
        // A null text leaves whatever the layout defines.
        if (text != null) {
            view.setText(text);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is only non-null while this fragment shows as a dialog, which is how
        // showDialog presents it.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.bg_dialog);
            // The width is fixed at 288 dp; at density 3.0 that is 864 px. The height follows the
            // content.
            window.setLayout(DimenUtil.dp2px(getContext(), 288), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder setTitle(String title) {
            args.putString(KEY_TITLE, title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            args.putCharSequence(KEY_MESSAGE, message);
            return this;
        }

        public Builder setButtonText(String buttonText) {
            args.putString(KEY_BUTTON, buttonText);
            return this;
        }

        public SingleButtonDialog build() {
            SingleButtonDialog dialog = new SingleButtonDialog();
            // The args are copied, so setting more texts on this Builder afterwards does not
            // change a dialog already built.
            dialog.setArguments(new Bundle(args));
            return dialog;
        }
    }
}
