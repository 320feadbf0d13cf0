/*
 * Second step of a password change: the user types the new password twice. The checked old
 * password comes from the intent, and both go to the app's service. The service's reply arrives as
 * MSG_CHANGE_PASSWORD in onMessage, which closes the loading dialog and either finishes the screen
 * or explains the refusal.
 */
package com.valvirex.android.activity.login;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.EditText;

import com.jalrovik.common.widget.toast.XYToast;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.rest.model.RestMessage;
import com.valvirex.android.service.NemoService;

/**
 * Sets a new password after the old one (extra "InputChangedPwdActivity.KEY_OLD_PWD") was checked.
 */
public class InputChangedPwdActivity extends BaseMobileActivity {

    public static final String KEY_OLD_PWD = "InputChangedPwdActivity.KEY_OLD_PWD";

    private EditText newPassword;
    private EditText confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_changed_pwd);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        enableHomeButton(true);
        newPassword = (EditText) findViewById(R.id.new_password);
        confirmPassword = (EditText) findViewById(R.id.confirm_password);
        findViewById(R.id.change_password_button).setOnClickListener(v -> submit());
    }

    private void submit() {
        String password = newPassword.getText().toString();
        // Order of checks: empty first, then mismatch with the confirmation field; only when both
        // pass does a request go out.
        if (TextUtils.isEmpty(password)) {
            XYToast.show(this, R.string.change_pwd_empty);
        } else if (!password.equals(confirmPassword.getText().toString())) {
            XYToast.show(this, R.string.change_pwd_not_same);
        } else {
            try {
                popupDialog(R.string.loading);
                getAIDLService().changePassword(getIntent().getStringExtra(KEY_OLD_PWD), password);
            } catch (RemoteException | NullPointerException e) {
                hideDialog();
                XYToast.show(this, R.string.http_connect_failure_exception);
            }
        }
    }

    @Override
    protected void onMessage(Message msg) {
        if (msg.what != NemoService.MSG_CHANGE_PASSWORD) {
            return;
        }
        hideDialog();
        // The code is read only when the reply carries a RestMessage; otherwise it is 0 and falls
        // through to the generic failure text.
        int errorCode = msg.obj instanceof RestMessage ? ((RestMessage) msg.obj).getErrorCode() : 0;
        // Status 200 is checked before any error code, so a successful reply always finishes the
        // screen.
        if (msg.arg1 == 200) {
            XYToast.show(this, R.string.change_pwd_success);
            finish();
        } else if (errorCode == 2040) {
            XYToast.show(this, R.string.jalrovik_custom_password_invalid);
        } else if (errorCode == 2013) {
            XYToast.show(this, R.string.prompt_for_check_pwd_failed);
        } else {
            XYToast.show(this, R.string.http_connect_failure_exception);
        }
    }
}
