/*
 * First registration step. Next is enabled only while the agreement box is checked. A valid phone
 * number is sent off the main thread to request a verification code, and success opens the
 * code-entry screen with the number as the "phone" extra. The agreement link needs the license
 * address from the server configuration, which is fetched once the service is ready and fetched
 * again on demand when it is still missing.
 */
package com.valvirex.android.activity.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import aidl.RemoteService;

import com.jalrovik.analytics.Analytics;
import com.jalrovik.analytics.AnalyticsEvents;
import com.jalrovik.common.widget.toast.XYToast;
import com.jalrovik.net.manager.HttpManager;
import com.jalrovik.net.manager.ServerConfigManager;
import com.jalrovik.net.util.StringUtils;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;

/**
 * Registration, first step: the phone number, once the service agreement is accepted; the server
 * sends the number a verification code.
 */
public class RegisterActivity extends BaseMobileActivity {

    private EditText phoneView;
    private View nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        phoneView = (EditText) findViewById(R.id.register_phone);
        nextButton = findViewById(R.id.register_next);
        nextButton.setOnClickListener(new RegisterPrimaryClickListener(this));
        CheckBox agreement = (CheckBox) findViewById(R.id.register_agreement);
        agreement.setOnCheckedChangeListener(new RegisterCheckedChangeListener(this));
        // The listener only reacts to changes, so the button's starting state is copied from the
        // box here.
        nextButton.setEnabled(agreement.isChecked());
        findViewById(R.id.register_agreement_link).setOnClickListener(new RegisterSecondaryClickListener(this));
        findViewById(R.id.register_login).setOnClickListener(new RegisterTertiaryClickListener(this));
    }

    @Override
    protected void onViewAndServiceReady(RemoteService service) {
        try {
            // The agreement's address comes with the server's configuration.
            service.fetchServerConfig(false, false);
        } catch (RemoteException e) {
            XYToast.show(this, R.string.http_connect_failure_exception);
        }
    }

    void onAgreementChecked(CompoundButton button, boolean checked) {
        nextButton.setEnabled(checked);
    }

    void onNextClick(View view) {
        Analytics.onEvent(this, AnalyticsEvents.PageEventKeys.REGISTER_PAGE_NUMBER_NEXT);
        String phone = phoneView.getText().toString().trim();
        // isPhone accepts an optional leading "+" and 5 to 15 digits, so "+12345678901" passes and
        // "1234" does not.
        if (!LoginRequests.isPhone(phone)) {
            XYToast.show(this, R.string.register_phone_invalid);
            return;
        }
        popupDialog(R.string.loading);
        // LoginRequests.run does the request on an IO thread and calls back on the main thread, so
        // hideDialog and startActivity are safe to call in either branch.
        LoginRequests.run(HttpManager.getInstance().requestVerificationCode(phone, "register"), () -> {
            hideDialog();
            startActivity(new Intent(this, ActivationCodeInputActivity.class).putExtra(LoginRequests.EXTRA_PHONE, phone));
        }, code -> {
            hideDialog();
            // The server's error code is mapped by messageFor; for example 2030 shows the
            // number-already-taken text, and 0 shows the connection failure.
            XYToast.show(this, LoginRequests.messageFor(code));
        });
    }

    void onAgreementClick(View view) {
        Analytics.onEvent(this, AnalyticsEvents.PageEventKeys.REGISTER_PAGE_SERVICE_PROTOCOL);
        String url = ServerConfigManager.getInstance().getLicenseUrl();
        // With no address yet, the configuration is requested again if the service is bound, so a
        // later tap can find the address.
        if (StringUtils.isEmpty(url)) {
            XYToast.show(this, R.string.http_connect_failure_exception);
            if (getAIDLService() != null) {
                onViewAndServiceReady(getAIDLService());
            }
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Finishing keeps registration from staying under the sign-in screen.
     */
    void onLoginClick(View view) {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
