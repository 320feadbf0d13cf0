/*
 * Shows a one-button message as a dialog fragment. newInstance puts the message and the button's
 * string resource into the fragment's arguments and shows it under TAG. onCreateDialog reads them
 * back to build the alert, so a fragment the system recreates rebuilds the same dialog.
 */
package com.valvirex.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * A message with one button that closes it.
 */
public class NemoAlertDialog extends DialogFragment {

    public static final String TAG = "NemoAlertDialog";

    public static void newInstance(FragmentManager fragmentManager, String message, int buttonRes) {
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("button", buttonRes);
        NemoAlertDialog dialog = new NemoAlertDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null click listener leaves the button with the builder's default action of just
        // dismissing the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(getArguments().getInt("button"), null)
                .create();
    }
}
