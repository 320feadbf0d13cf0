/*
 * Last registration step: checks the name and password, then asks the app's service to register
 * with the phone number and verification code passed in as extras. Replies come to onMessage in
 * two stages. First a login reply: on success it starts a server-configuration fetch, and on
 * failure it shows a refusal text. Then the configuration reply picks the main screen or the guide
 * for the new user's meeting room. The loading dialog opened by LoginRequests.callService stays up
 * until the configuration reply arrives or a failure ends the flow.
 */
package com.valvirex.android.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;

import com.jalrovik.analytics.Analytics;
import com.jalrovik.analytics.AnalyticsEvents;
import com.jalrovik.common.widget.toast.XYToast;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.preferences.GuidePreferenceHelper;
import com.valvirex.android.rest.model.CloudMeetingRoom;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.rest.model.RestMessage;
import com.valvirex.android.service.NemoService;

/**
 * Registration, last step: the user's name and password. The account is created with the
 * verification code (extras "phone", "code") and signed in; the new user's meeting room is then
 * introduced.
 */
public class FillUserInfoActivity extends BaseMobileActivity {

    private EditText nameView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fill_user_info);
        nameView = (EditText) findViewById(R.id.fill_user_name);
        passwordView = (EditText) findViewById(R.id.fill_user_password);
        findViewById(R.id.fill_user_next).setOnClickListener(new FillUserInfoClickListener(this));
    }

    void onNextClick(View view) {
        Analytics.onEvent(this, AnalyticsEvents.PageEventKeys.REGISTER_SET_INFO_NEXT);
        // Only the name is trimmed, so a name of only spaces counts as empty, while a password of
        // only spaces is accepted as typed.
        String name = nameView.getText().toString().trim();
        String password = passwordView.getText().toString();
        if (name.isEmpty() || password.isEmpty()) {
            XYToast.show(this, R.string.fill_user_input_empty);
            return;
        }
        LoginRequests.callService(this, service -> service.register(getIntent().getStringExtra(LoginRequests.EXTRA_PHONE),
                getIntent().getStringExtra(LoginRequests.EXTRA_CODE), name, password));
    }

    @Override
    protected void onMessage(Message msg) {
        // Messages that arrive while this screen is not active are ignored, so another screen's
        // sign-in does not drive this flow.
        if (!isActive()) {
            return;
        }
        try {
            // A LoginResponse means the account exists and is signed in; returning here skips
            // hideDialog, so the dialog stays up while the configuration loads.
            if (msg.what == NemoService.MSG_LOGIN_RESPONSE && msg.obj instanceof LoginResponse) {
                getAIDLService().fetchServerConfig(true, true);
                return;
            }
            if (msg.what == NemoService.MSG_LOGIN_RESPONSE || msg.what == NemoService.MSG_SERVER_CONFIG) {
                hideDialog();
            }
            if (msg.what == NemoService.MSG_LOGIN_RESPONSE) {
                // When the reply carries no RestMessage, the code is 0, which messageFor maps to
                // the generic connection-failure text. For example, 2031 shows the wrong-code
                // text.
                int code = msg.obj instanceof RestMessage ? ((RestMessage) msg.obj).getErrorCode() : 0;
                XYToast.show(this, LoginRequests.messageFor(code));
            } else if (msg.what == NemoService.MSG_SERVER_CONFIG && msg.arg1 != 200) {
                XYToast.show(this, R.string.http_connect_failure_exception);
            } else if (msg.what == NemoService.MSG_SERVER_CONFIG) {
                CloudMeetingRoom room = getAIDLService().getCloudMeetingRoom();
                // Without a cloud meeting room there is nothing to introduce, so the user goes
                // straight to the main screen.
                if (room == null) {
                    goMainActivity();
                    return;
                }
                // The guide flag is set before the guide opens; its join and skip buttons set it
                // back to false.
                new GuidePreferenceHelper(this).setGuideShown(true);
                Intent guide = new Intent(this, GuideAfterRegisterActivity.class);
                guide.putExtra("m_cmr_number", room.getMeetingNumber());
                // Clearing the task removes the registration screens, so Back from the guide
                // cannot return to them.
                guide.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(guide);
                finish();
            }
        } catch (RemoteException e) {
            hideDialog();
            XYToast.show(this, R.string.http_connect_failure_exception);
        }
    }
}
