/*
 * Builds a two-button alert dialog. The positive button calls the listener, if one was set, and
 * the negative button only dismisses it.
 */
package com.valvirex.android.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.valvirex.android.R;

/**
 * Offers to invite colleagues into the user's enterprise through WeChat.
 */
public class InvitedDialogFragment extends DialogFragment {

    public interface OnInviteJoinEnterpriseListener {
        void onInvaJoinEnterprise();
    }

    /**
     * A plain field that is not saved with the fragment's state, so it stays null after recreation
     * unless it is set again.
     */
    private OnInviteJoinEnterpriseListener listener;

    public void setOnInviteJoinEnterpriseListener(OnInviteJoinEnterpriseListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses getActivity() as the dialog's context, so this only works while the fragment is
        // attached.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.invite_join_enterprise_title)
                .setMessage(R.string.invite_join_enterprise_text)
                .setPositiveButton(R.string.invite_join_enterprise_weixin, (dialog, which) -> {
                    // Without a listener, the positive button just closes the dialog.
                    if (listener != null) {
                        listener.onInvaJoinEnterprise();
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .create();
    }
}
