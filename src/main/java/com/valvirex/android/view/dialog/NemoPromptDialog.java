/*
 * Asks a two-answer question in a dialog fragment. newInstance puts the title, the message and the
 * two button-label resources into the arguments, keeps both listeners in fields, and shows the
 * fragment under TAG. onCreateDialog builds the AlertDialog from those arguments.
 */
package com.valvirex.android.view.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * A question with two answers; each calls its listener (either may be null) and closes the dialog.
 */
public class NemoPromptDialog extends DialogFragment {

    public static final String TAG = "NemoPromptDialog";

    public interface OnClickListener {
        void onClick();
    }

    /**
     * Both listeners live in fields, not in the arguments, so a fragment the system recreates has
     * none and its buttons then only close the dialog.
     */
    private OnClickListener positive;

    private OnClickListener negative;

    public static void newInstance(FragmentManager fragmentManager, OnClickListener positive, OnClickListener negative,
                                   String title, String message, int positiveRes, int negativeRes) {
        NemoPromptDialog dialog = new NemoPromptDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("positive", positiveRes);
        args.putInt("negative", negativeRes);
        dialog.setArguments(args);
        dialog.positive = positive;
        dialog.negative = negative;
        dialog.show(fragmentManager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getInt("positive"), (d, which) -> {
                    // The null checks let either button act as a plain close; AlertDialog
                    // dismisses itself after the handler returns.
                    if (positive != null) {
                        positive.onClick();
                    }
                })
                .setNegativeButton(args.getInt("negative"), (d, which) -> {
                    if (negative != null) {
                        negative.onClick();
                    }
                })
                .create();
    }
}
