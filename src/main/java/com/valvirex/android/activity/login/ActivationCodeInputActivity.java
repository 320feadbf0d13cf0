/*
 * Second registration step, for the phone number passed as an extra. The next button checks the
 * typed code with the server through LoginRequests and, on success, opens FillUserInfoActivity
 * with the phone and the code. The resend button asks for a new code. The two buttons get their
 * own listener classes, each given this activity.
 */
package com.valvirex.android.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrovik.analytics.Analytics;
import com.jalrovik.analytics.AnalyticsEvents;
import com.jalrovik.common.widget.toast.XYToast;
import com.jalrovik.net.manager.HttpManager;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;

/**
 * Registration, second step: the verification code sent to the number (extra "phone"), checked
 * by the server; or a new code sent, which makes the earlier ones expire.
 */
public class ActivationCodeInputActivity extends BaseMobileActivity {

    private String phone;
    private EditText codeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_code_input);
        // Read once and used for the text shown and for both requests.
        phone = getIntent().getStringExtra(LoginRequests.EXTRA_PHONE);
        ((TextView) findViewById(R.id.activation_phone)).setText(getString(R.string.activation_code_sent, phone));
        codeView = (EditText) findViewById(R.id.activation_code);
        findViewById(R.id.activation_next).setOnClickListener(new ActivationCodeInputClickListener(this));
        findViewById(R.id.activation_resend).setOnClickListener(new ActivationCodeInputSecondaryClickListener(this));
    }

    void onNextClick(View view) {
        Analytics.onEvent(this, AnalyticsEvents.PageEventKeys.REGISTER_VERIFY_CODE_NEXT);
        String code = codeView.getText().toString().trim();
        // Only an empty code is rejected here; any other text goes to the server, which decides.
        if (code.isEmpty()) {
            XYToast.show(this, R.string.verify_code_wrong);
            return;
        }
        // The dialog is hidden in both the success and the error callbacks.
        popupDialog(R.string.loading);
        // Checks the code under the same "register" purpose that the resend request uses.
        LoginRequests.run(HttpManager.getInstance().checkVerificationCode(phone, "register", code), () -> {
            hideDialog();
            // The code is passed on with the phone under LoginRequests' extra keys.
            startActivity(new Intent(this, FillUserInfoActivity.class)
                    .putExtra(LoginRequests.EXTRA_PHONE, phone).putExtra(LoginRequests.EXTRA_CODE, code));
        }, error -> {
            hideDialog();
            XYToast.show(this, LoginRequests.messageFor(error));
        });
    }

    void onResendClick(View view) {
        Analytics.onEvent(this, AnalyticsEvents.PageEventKeys.REGISTER_VERIFY_CODE_RESEND);
        // No loading dialog here; the user sees only a toast, for success or with the error's
        // message.
        LoginRequests.run(HttpManager.getInstance().requestVerificationCode(phone, "register"),
                () -> XYToast.show(this, R.string.verify_code_resent),
                error -> XYToast.show(this, LoginRequests.messageFor(error)));
    }
}
