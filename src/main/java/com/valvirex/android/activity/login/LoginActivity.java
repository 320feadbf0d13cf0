/*
 * Sign-in screen. Account and password go to the app's service through LoginRequests.callService,
 * and the result comes back to onMessage in two stages: a successful login reply starts a
 * server-configuration fetch, and a configuration reply with status 200 opens the main screen.
 * Failures are turned into dialogs or toasts by server error code. The other buttons start
 * anonymous sign-in, joining by meeting number, server settings, WeChat consent, other sign-in
 * methods, registration or password reset.
 */
package com.valvirex.android.activity.login;

import android.app.Dialog;
import android.content.Intent;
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
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.activity.SettingServerActivity;
import com.jalrovik.analytics.Analytics;
import com.jalrovik.analytics.AnalyticsEvents;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.rest.model.RestMessage;
import com.valvirex.android.service.NemoService;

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
        accountView.setOnFocusChangeListener(LoginSecondaryFocusChangeListener.INSTANCE);
        passwordView.setOnFocusChangeListener(LoginPrimaryFocusChangeListener.INSTANCE);
        findViewById(R.id.login_anonymous).setOnClickListener(new LoginPrimaryClickListener(this));
        findViewById(R.id.login_join).setOnClickListener(new LoginSecondaryClickListener(this));
        findViewById(R.id.login_set_server).setOnClickListener(new LoginTertiaryClickListener(this));
        findViewById(R.id.login_wechat).setOnClickListener(new LoginQuaternaryClickListener(this));
        findViewById(R.id.login_other).setOnClickListener(new LoginQuinaryClickListener(this));
        findViewById(R.id.login_register).setOnClickListener(new LoginSixthClickListener(this));
        findViewById(R.id.login_forgot_password).setOnClickListener(new LoginSeventhClickListener(this));
    }

    void onLoginClick(View view) {
        String account = accountView.getText().toString().trim();
        String password = passwordView.getText().toString();
        // The account is trimmed before the check but the password is not, so a password of spaces
        // passes and is sent as typed.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            XYToast.show(this, R.string.login_input_empty);
            return;
        }
        LoginRequests.callService(this, service -> service.login(account, password));
    }

    @Override
    protected void onMessage(Message msg) {
        // A sign-in made on a screen above this one (registration, third party) is not ours.
        if (!isActive()) {
            return;
        }
        if (msg.what == NemoService.MSG_LOGIN_RESPONSE) {
            // Success keeps the loading dialog open; it is closed only when the configuration
            // reply arrives.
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
        } else if (msg.what == NemoService.MSG_SERVER_CONFIG) {
            // Any status other than 200 leaves the user here with the failure toast.
            hideDialog();
            if (msg.arg1 == 200) {
                goMainActivity();
            } else {
                XYToast.show(this, R.string.http_connect_failure_exception);
            }
        }
    }

    private void showLoginError(int errorCode) {
        // 2001, 2004, 4104 and 4103 open a dialog; only 4103 has its own text, and the other three
        // share the account-and-password mismatch text.
        if (errorCode == 2001 || errorCode == 2004 || errorCode == 4104 || errorCode == 4103) {
            SingleButtonDialog.showDialog(getSupportFragmentManager(), getString(R.string.dialog_alert_title),
                getString(errorCode == 4103 ? R.string.login_failure_4103 : R.string.login_failure_accound_pwd_no_match),
                getString(R.string.sure), null, "login_error");
        } else if (errorCode == 2009) {
            // Code 2009 reuses the e-mail-binding dialog layout, with its title and text replaced
            // by the login-conflict texts.
            Dialog dialog = new Dialog(this, R.style.bind_email_dialog);
            dialog.setContentView(R.layout.set_email_dialog_layout);
            ((TextView) dialog.findViewById(R.id.set_dialog_title)).setText(R.string.conflict_login_title);
            ((TextView) dialog.findViewById(R.id.set_email_dialog_text)).setText(R.string.conflict_login_text);
            // The confirm button only closes the dialog; the user stays on this screen.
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

    void onAnonymousLoginClick(View view) {
        // A method reference fits ServiceCall because loginAnonymous is called on the service; its
        // reply reaches onMessage like a normal sign-in.
        LoginRequests.callService(this, RemoteService::loginAnonymous);
    }

    void onAnonymousJoinClick(View view) {
        Analytics.onEvent(this, AnalyticsEvents.PageEventKeys.ANONYMOUS_MEETING_JOIN);
        // Shows the meeting-number dialog; a confirmed number starts the call without signing in.
        LoginRequests.askMeetingNumber(this);
    }

    void onSetServerClick(View view) {
        Analytics.onEvent(this, AnalyticsEvents.PageEventKeys.LOGIN_PAGE_SET_SERVER);
        startActivity(new Intent(this, SettingServerActivity.class));
    }

    /** Asks WeChat for the user's consent; its answer comes back to the app's WeChat entry screen. */
    void onWechatLoginClick(View view) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, MainActivity.WECHAT_APP_ID);
        // Without WeChat installed no request is sent, and the user is told so.
        if (!api.isWXAppInstalled()) {
            XYToast.show(this, R.string.weixin_not_installed);
            return;
        }
        // The app id is registered before the request, as the WeChat SDK requires for sendReq.
        api.registerApp(MainActivity.WECHAT_APP_ID);
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        // The state is the current nanoTime in hex, so it differs from request to request.
        request.state = Long.toHexString(System.nanoTime());
        // sendReq returns false when the request could not be handed to WeChat, and only then is a
        // failure shown here.
        if (!api.sendReq(request)) {
            XYToast.show(this, R.string.weixin_login_failed);
        }
    }

    void onOtherLoginClick(View view) {
        startActivity(new Intent(this, OtherLoginActivity.class));
    }

    void onRegisterClick(View view) {
        Analytics.onEvent(this, AnalyticsEvents.PageEventKeys.LOGIN_PAGE_REGISTER);
        startActivity(new Intent(this, RegisterActivity.class));
    }

    void onForgotPasswordClick(View view) {
        Analytics.onEvent(this, AnalyticsEvents.PageEventKeys.LOGIN_PAGE_FORGOT_PWD);
        startActivity(new Intent(this, ResetPwdActivity.class));
    }

    /** The focused field is drawn selected (its background tells the states apart). */
    static void onPasswordFocusChanged(View view, boolean hasFocus) {
        view.setSelected(hasFocus);
    }

    /**
     * Same behaviour as the password field: selection follows focus.
     */
    static void onAccountFocusChanged(View view, boolean hasFocus) {
        view.setSelected(hasFocus);
    }
}
