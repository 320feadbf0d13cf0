/*
 * Sends the trimmed feedback text through the AIDL service and keeps a loading dialog up until the
 * MSG_FEEDBACK message arrives. Code 200 shows success and closes the screen. Any other code shows
 * a failure toast and leaves the text in place for another try.
 */
package com.valvirex.android.activity.business;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.EditText;

import com.jalrovik.common.widget.toast.XYToast;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.service.NemoService;

/**
 * The user writes feedback and sends it to the server.
 */
public class FeedbackActivity extends BaseMobileActivity {

    private EditText feedbackText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        enableHomeButton(true);
        feedbackText = (EditText) findViewById(R.id.feedback_text);
        findViewById(R.id.feedback_send).setOnClickListener(v -> send());
    }

    private void send() {
        String text = feedbackText.getText().toString().trim();
        // Trimming makes whitespace-only input count as empty, so it never reaches the service.
        if (TextUtils.isEmpty(text)) {
            XYToast.show(this, R.string.feedback_empty);
            return;
        }
        try {
            popupDialog(R.string.loading);
            getAIDLService().sendFeedback(text);
        } catch (RemoteException | NullPointerException e) {
            hideDialog();
            XYToast.show(this, R.string.feedback_failure);
        }
    }

    @Override
    protected void onMessage(Message msg) {
        if (msg.what == NemoService.MSG_FEEDBACK) {
            hideDialog();
            if (msg.arg1 == 200) {
                XYToast.show(this, R.string.feedback_sent);
                finish();
            } else {
                XYToast.show(this, R.string.feedback_failure);
            }
        }
    }
}
