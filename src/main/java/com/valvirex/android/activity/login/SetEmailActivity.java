/*
 * Lets the user set or re-submit the account's email address through a remote service. Once the
 * service is ready, the screen reads the user profile to choose one of three states (no email,
 * validated, not validated) and sets the input, state text and button label to match. A button
 * click checks the address against a regex, disables the button and asks the service from
 * getAIDLService() to bind the email together with the profile's cell phone. The reply arrives
 * later through onMessage, which re-enables the button, stores the email in the service and shows
 * a confirmation dialog on success, or toasts known error codes.
 */
package com.valvirex.android.activity.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.log.L;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.rest.model.BindEmailParam;
import com.valvirex.android.rest.model.RestMessage;
import com.valvirex.android.rest.model.UserProfile;
import com.growingio.android.sdk.agent.VdsAgent;
import com.jalrovik.common.widget.toast.ToastUtils;
import com.jalrovik.net.util.StringUtils;
import com.valvirex.android.service.NemoService;

import aidl.RemoteService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetEmailActivity extends BaseMobileActivity {

    private static final String TAG = SetEmailActivity.class.getSimpleName();
    private EditText emailInput;
    private TextView emailStateView;
    private ProgressDialog progressDialog;
    private RemoteService remoteService;
    /**
     * Address sent in the last bind request; onMessage stores this value, not the current input,
     * once the bind succeeds.
     */
    private String pendingEmail = "";
    private Button nextButton;
    /**
     * Selects the reset-hint text in the success dialog; it is cleared only when the profile had
     * no email, so it stays true if reading the profile fails.
     */
    private boolean showResetHint = true;
    public static final String VALIDATE_EMAIL_SUCCESS = "VALIDATE_ENVNT_MAIL_SUCCESS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onViewAndServiceReady(RemoteService remoteService) {
        // Views are looked up here rather than in onCreate, so the view fields stay null until the
        // service is connected.
        this.remoteService = remoteService;
        setContentView(R.layout.jalrovik_activity_set_email);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        emailInput = (EditText) findViewById(R.id.email_address);
        emailStateView = (TextView) findViewById(R.id.email_validate_state);
        nextButton = (Button) findViewById(R.id.set_email_next_button);
        nextButton.setOnClickListener(new SetEmailClickListener(this));
        // Example: a profile with a validated email fills the input and shows the complete state
        // but keeps the layout's button label; a failed profile read leaves every label as the
        // layout defines it.
        try {
            UserProfile userProfile = this.remoteService.getUserProfile();
            if (StringUtils.isEmpty(userProfile.getEmail())) {
                showResetHint = false;
                emailStateView.setText(getResources().getString(R.string.jalrovik_set_email_state_not_set));
                nextButton.setText(getResources().getString(R.string.action_settings));
            } else {
                if (userProfile.isValidate()) {
                    emailInput.setText(userProfile.getEmail());
                    emailStateView.setText(getResources().getString(R.string.jalrovik_set_email_state_complete));
                } else {
                    emailInput.setText(userProfile.getEmail());
                    nextButton.setText(getResources().getString(R.string.jalrovik_set_email_dialog_title));
                    emailStateView.setText(getResources().getString(R.string.jalrovik_set_email_state_not_validate));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    final void onSubmitClick(View view) {
        String inputEmail = emailInput.getText().toString();
        if (!isValidEmail(inputEmail)) {
            ToastUtils.show(this, R.string.jalrovik_set_email_error_email_address);
            return;
        }
        try {
            // The button stays unclickable until onMessage handles the bind reply or the remote
            // call throws, which blocks duplicate submissions.
            nextButton.setClickable(false);
            // Captured before the request so the success handler stores exactly the address that
            // was sent, even if the input changes meanwhile.
            pendingEmail = emailInput.getText().toString();
            getAIDLService().bindEmail(new BindEmailParam(remoteService.getUserProfile().getCellPhone(), emailInput.getText().toString()));
        } catch (RemoteException e) {
            nextButton.setClickable(true);
            ToastUtils.show(this, "can not get user info");
        }
    }

    @Override
    public void popupDialog(int titleresID) {
        CharSequence title = getResources().getString(titleresID);
        popupDialog("", title);
    }

    @Override
    public void popupDialog(CharSequence title, CharSequence message) {
        // Dismisses any earlier progress dialog first, so repeated calls replace the dialog rather
        // than stacking them.
        if (progressDialog != null)
            progressDialog.dismiss();

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(null);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.show();
        // GrowingIO tracking of the shown dialog
        boolean tracked = false;
        // The tracked flag stops checking after the first isRightClass test that passes, so
        // VdsAgent is told about the dialog at most once.
        if (VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V", "android/app/Dialog")) {
            VdsAgent.showDialog((Dialog) progressDialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V", "android/widget/Toast")) {
            VdsAgent.showToast((Toast) (Object) progressDialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V", "android/app/TimePickerDialog")) {
            VdsAgent.showDialog((TimePickerDialog) (Object) progressDialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("android/app/ProgressDialog", "show", "()V", "android/widget/PopupMenu")) {
            VdsAgent.showPopupMenu((PopupMenu) (Object) progressDialog);
        }
    }

    /**
     * Builds a centered, wrap-content dialog from set_email_dialog_layout; with forEmailReset true
     * the text becomes the reset hint, otherwise the layout's own text stays.
     */
    private void showBindSuccessDialog(boolean forEmailReset) {
        final Dialog dialog = new Dialog(this, R.style.bind_email_dialog);
        View dialogContentView = getLayoutInflater().inflate(R.layout.set_email_dialog_layout, null);
        TextView textView = (TextView) dialogContentView.findViewById(R.id.set_email_dialog_text);
        if(forEmailReset) {
            textView.setText(R.string.jalrovik_set_email_dialog_email_text_reset_hint);
        }
        dialog.setContentView(dialogContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        dialogContentView.findViewById(R.id.bind_email_confirm).setOnClickListener(new BindEmailDialogConfirmListener(dialog));
        dialog.show();
        if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
            VdsAgent.showDialog((Dialog) dialog);
        }
    }

    /**
     * Static and taking the dialog explicitly, so a listener that holds only the dialog can close
     * it; the view argument is ignored.
     */
    static final void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private boolean isValidEmail(String email) {
        String regex = "^[a-zA-Z0-9_-][+.a-zA-Z0-9_-]*@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            // bind email response
            case NemoService.MSG_BIND_EMAIL:
                L.i(TAG, "on bind email response, code is " + msg.arg1 );
                // Re-enabled before any branch, so every bind reply, including failures, lets the
                // user try again.
                nextButton.setClickable(true);
                // An arg1 of 500 is only logged; the user sees no message.
                if (msg.arg1 == 500) {
                    L.e(TAG, "on bind email error");
                    return;
                }
                if(msg.arg1 == 200) {
                    try {
                        // The service's copy of the email is updated with the sent address before
                        // the dialog appears; if this call fails, the error is printed and the
                        // dialog still shows.
                        remoteService.updateEmail(pendingEmail, false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    showBindSuccessDialog(showResetHint);
                } else {
                    // Any other arg1 expects a RestMessage in obj; error codes other than the two
                    // checked below produce no feedback.
                    RestMessage error = (RestMessage)msg.obj;
                    // email already exists
                    if (error.getErrorCode() == 600001) {
                        ToastUtils.show(this, R.string.jalrovik_set_email_reponse_email_exist);
                    }
                    // phone number must be set first
                    if (error.getErrorCode() == 8000017) {
                        ToastUtils.show(this, R.string.jalrovik_set_email_reponse_set_phone);
                    }
                }
        }
    }

}
