/*
 * Collects a line of text in a dialog fragment. newInstance stores the initial text, the title and
 * prompt resources, the line count and the length limit as arguments, keeps the listener in a
 * field, and shows the fragment under TAG. onCreateDialog inflates the input layout, applies those
 * arguments, and wires OK to report the trimmed text; Cancel closes as usual.
 */
package com.valvirex.android.view.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valvirex.android.R;

/**
 * A dialog asking for one line of text; OK hands the text to the listener, which dismisses the
 * dialog when it accepts it.
 */
public class NemoInputDialog extends DialogFragment {

    public static final String TAG = "NemoInputDialog";

    public interface OnInputListener {
        void onInput(String text);
    }

    /**
     * Held in a field, not in the arguments, so a fragment the system recreates has no listener
     * and OK then does nothing.
     */
    private OnInputListener listener;

    public static DialogFragment newInstance(FragmentManager fragmentManager, OnInputListener listener, String text,
                                             int titleRes, int promptRes, int lines) {
        // Passes a maxLength of 0, which adds no length filter.
        return newInstance(fragmentManager, listener, text, titleRes, promptRes, lines, 0);
    }

    /** Shows the dialog; a maxLength of 0 leaves the length free. */
    public static DialogFragment newInstance(FragmentManager fragmentManager, OnInputListener listener, String text,
                                             int titleRes, int promptRes, int lines, int maxLength) {
        NemoInputDialog dialog = new NemoInputDialog();
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putInt("title", titleRes);
        args.putInt("prompt", promptRes);
        args.putInt("lines", lines);
        args.putInt("maxLength", maxLength);
        dialog.setArguments(args);
        dialog.listener = listener;
        dialog.show(fragmentManager, TAG);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        View content = View.inflate(getActivity(), R.layout.dialog_nemo_input, null);
        ((TextView) content.findViewById(R.id.nemo_input_prompt)).setText(args.getInt("prompt"));
        EditText input = (EditText) content.findViewById(R.id.nemo_input_text);
        // A lines value of 0 or less still allows one line.
        input.setMaxLines(Math.max(1, args.getInt("lines")));
        if (args.getInt("maxLength") > 0) {
            // setFilters replaces the field's filters with only the length filter; for example,
            // maxLength 20 stops input at 20 characters. It is set before setText, so an initial
            // text longer than the limit is cut by the filter.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(args.getInt("maxLength"))});
        }
        input.setText(args.getString("text"));
        // The positive button gets a null listener here and is rewired in the show listener below,
        // because getButton has no button to return until the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setView(content)
                .setPositiveButton(R.string.sure, null)
                .setNegativeButton(R.string.action_cancel, null)
                .create();
        // OK must not close the dialog by itself: the listener decides.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Runs on every OK tap, even a repeated one, and trims the text, so blank input
            // arrives as an empty string.
            if (listener != null) {
                listener.onInput(input.getText().toString().trim());
            }
        }));
        return dialog;
    }
}
