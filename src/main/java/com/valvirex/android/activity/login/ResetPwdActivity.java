/*
 * Lets a user set a new password by phone number: the send-code button checks the number and asks
 * the server for a code with the purpose "reset", and the submit button sends number, code and new
 * password together. Both requests go through LoginRequests.run with a success and an error
 * callback, and every failure is shown as a toast text built by LoginRequests.messageFor. A
 * successful reset closes the screen, as Cancel does.
 */
package com.valvirex.android.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalrovik.common.widget.toast.XYToast;
import com.jalrovik.net.manager.HttpManager;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;

/**
 * Password reset: a verification code sent to the account's number, then the code and the new
 * password; Cancel goes back to sign-in.
 */
public class ResetPwdActivity extends BaseMobileActivity {

    private EditText phoneView;
    private EditText codeView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        phoneView = (EditText) findViewById(R.id.reset_phone);
        codeView = (EditText) findViewById(R.id.reset_code);
        passwordView = (EditText) findViewById(R.id.reset_password);
        // Each button gets its own listener object holding this activity; the click methods below
        // are package-private, so those listeners in the same package can reach them.
        findViewById(R.id.reset_send_code).setOnClickListener(new ResetPwdPrimaryClickListener(this));
        findViewById(R.id.reset_submit).setOnClickListener(new ResetPwdSecondaryClickListener(this));
        findViewById(R.id.reset_cancel).setOnClickListener(new ResetPwdTertiaryClickListener(this));
    }

    void onSendCodeClick(View view) {
        String phone = phoneView.getText().toString().trim();
        if (!LoginRequests.isPhone(phone)) {
            XYToast.show(this, R.string.register_phone_invalid);
            return;
        }
        LoginRequests.run(HttpManager.getInstance().requestVerificationCode(phone, "reset"),
                () -> XYToast.show(this, R.string.verify_code_resent),
                error -> XYToast.show(this, LoginRequests.messageFor(error)));
    }

    void onSubmitClick(View view) {
        String phone = phoneView.getText().toString().trim();
        String code = codeView.getText().toString().trim();
        // The password is not trimmed, so leading and trailing spaces are kept as typed.
        String password = passwordView.getText().toString();
        if (phone.isEmpty() || code.isEmpty() || password.isEmpty()) {
            XYToast.show(this, R.string.fill_user_input_empty);
            return;
        }
        // The loading dialog shown here is hidden in both callbacks, before their toast.
        popupDialog(R.string.loading);
        LoginRequests.run(HttpManager.getInstance().resetPassword(phone, code, password), () -> {
            hideDialog();
            XYToast.show(this, R.string.reset_pwd_done);
            finish();
        }, error -> {
            hideDialog();
            XYToast.show(this, LoginRequests.messageFor(error));
        });
    }

    void onCancelClick(View view) {
        finish();
    }
}
