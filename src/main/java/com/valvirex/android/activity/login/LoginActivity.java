package com.valvirex.android.activity.login;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import aidl.RemoteService;

import com.jalrovik.common.widget.dialog.SingleButtonDialog;
import com.jalrovik.common.widget.toast.XYToast;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.rest.model.RestMessage;

/**
 * Sign-in with account and password.
 */
public class LoginActivity extends BaseMobileActivity {

    private EditText accountView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        accountView = (EditText) findViewById(R.id.login_account);
        passwordView = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(this::onLoginClick);
    }

    void onLoginClick(View view) {
        String account = accountView.getText().toString().trim();
        String password = passwordView.getText().toString();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            XYToast.show(this, R.string.login_input_empty);
            return;
        }
        RemoteService service = getAIDLService();
        if (service == null) {
            XYToast.show(this, R.string.http_connect_failure_exception);
            return;
        }
        try {
            popupDialog(R.string.loading);
            service.login(account, password);
        } catch (RemoteException e) {
            hideDialog();
            XYToast.show(this, R.string.http_connect_failure_exception);
        }
    }

    @Override
    protected void onMessage(Message msg) {
        if (msg.what == 4080) {
            if (msg.obj instanceof LoginResponse) {
                try {
                    getAIDLService().fetchServerConfig(true, true);
                } catch (RemoteException e) {
                    hideDialog();
                    XYToast.show(this, R.string.http_connect_failure_exception);
                }
                return;
            }
            hideDialog();
            if (msg.obj instanceof RestMessage) {
                showLoginError(((RestMessage) msg.obj).getErrorCode());
            } else if (msg.obj instanceof Exception && String.valueOf(((Exception) msg.obj).getMessage())
                .contains("SOCKS : authentication failed")) {
                XYToast.show(this, getString(R.string.socket_agent) + " " + getString(R.string.sock_error_user_password));
            } else {
                XYToast.show(this, R.string.http_connect_failure_exception);
            }
        } else if (msg.what == 4087) {
            hideDialog();
            if (msg.arg1 == 200) {
                goMainActivity();
            } else {
                XYToast.show(this, R.string.http_connect_failure_exception);
            }
        }
    }

    private void showLoginError(int errorCode) {
        if (errorCode == 2001 || errorCode == 2004 || errorCode == 4104 || errorCode == 4103) {
            SingleButtonDialog.a(getSupportFragmentManager(), getString(R.string.dialog_alert_title),
                getString(errorCode == 4103 ? R.string.login_failure_4103 : R.string.login_failure_accound_pwd_no_match),
                getString(R.string.sure), null, "login_error");
        } else if (errorCode == 2009) {
            Dialog dialog = new Dialog(this, R.style.bind_email_dialog);
            dialog.setContentView(R.layout.set_email_dialog_layout);
            ((TextView) dialog.findViewById(R.id.set_dialog_title)).setText(R.string.conflict_login_title);
            ((TextView) dialog.findViewById(R.id.set_email_dialog_text)).setText(R.string.conflict_login_text);
            dialog.findViewById(R.id.bind_email_confirm).setOnClickListener(new LoginDialogDismissClickListener(dialog));
            dialog.show();
        } else if (errorCode == 10300) {
            XYToast.show(this, R.string.text_user_not_exist);
        } else if (errorCode == 2040) {
            XYToast.show(this, R.string.jalrovik_custom_password_invalid);
        } else {
            XYToast.show(this, R.string.http_connect_failure_exception);
        }
    }

    static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }
}
