/*
 * Builds and shows a list dialog straight from the constructor. Each entry is split at its last
 * "::" into a label and an integer id, and a tap passes that id, not the row index, to the
 * listener.
 */
package com.valvirex.android.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * A menu shown at once; each entry is written "label::id" and a tap hands the entry's id on.
 */
public class PopupUpSelect {

    public interface OnSelectListener {
        void onSelect(int id);
    }

    public PopupUpSelect(Activity activity, String[] entries, OnSelectListener listener, DialogInterface.OnCancelListener onCancel) {
        String[] labels = new String[entries.length];
        int[] ids = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            // An entry without "::" keeps its whole text as the label and its row index as the id.
            // For example, "Delete::7" shows "Delete" and reports 7, while a third entry "Rename"
            // reports 2.
            int split = entries[i].lastIndexOf("::");
            labels[i] = split < 0 ? entries[i] : entries[i].substring(0, split);
            ids[i] = split < 0 ? i : Integer.parseInt(entries[i].substring(split + 2));
        }
        new AlertDialog.Builder(activity)
                .setItems(labels, (dialog, which) -> listener.onSelect(ids[which]))
                .setOnCancelListener(onCancel)
                .show();
    }
}
