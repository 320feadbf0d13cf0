/*
 * Shows a modal fragment with a message that is hidden when absent. Builder puts the message into
 * the fragment's arguments, and onCreateView reads it back from them.
 */
package com.jalrovik.common.widget.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrovik.common.R;

/**
 * Modal spinner with a message.
 */
public class ProgressDialog extends DialogFragment {

    private static final String KEY_MESSAGE = "message";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_progress_dialog, container, false);
        // Arguments are read here rather than kept in a field, so a dialog the system recreates
        // still shows its message.
        CharSequence message = getArguments() == null ? null : getArguments().getCharSequence(KEY_MESSAGE);
        TextView messageTv = (TextView) view.findViewById(R.id.dialog_message_tv);
        messageTv.setText(message);
        // Builder always stores the key, but a null message reads back as null and collapses the
        // view, leaving only the spinner.
        messageTv.setVisibility(message == null ? View.GONE : View.VISIBLE);
        return view;
    }

    public static class Builder {
        private CharSequence message;

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public ProgressDialog build() {
            ProgressDialog dialog = new ProgressDialog();
            Bundle args = new Bundle();
            // A null message is stored as well; onCreateView then hides the text.
            args.putCharSequence(KEY_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }
    }
}
