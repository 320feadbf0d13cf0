package com.valvirex.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.utils.SafeHandler;

import aidl.RemoteService;

import com.valvirex.android.activity.base.BaseActivity;

/**
 * Base of the app's screens: hands them the bound service once, and every service message.
 */
public class BaseMobileActivity extends BaseActivity {

    private final Messenger messenger = new Messenger(new ServiceMessageHandler(this));

    private ProgressDialog dialog;

    private boolean serviceReady;

    @Override
    protected Messenger getMessenger() {
        return messenger;
    }

    @Override
    protected void onServiceConnected(RemoteService rs) {
        super.onServiceConnected(rs);
        if (!serviceReady && !isFinishing()) {
            serviceReady = true;
            onViewAndServiceReady(rs);
        }
    }

    /**
     * Called once, on the main thread, when the service is bound.
     */
    protected void onViewAndServiceReady(RemoteService service) {
    }

    /**
     * Every message the service sends to this screen.
     */
    protected void onMessage(Message msg) {
    }

    public void popupDialog(int resId) {
        popupDialog("", getString(resId));
    }

    public void popupDialog(CharSequence title, CharSequence message) {
        hideDialog();
        dialog = ProgressDialog.show(this, title, message, true, false);
    }

    public void hideDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    public void goMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        hideDialog();
        super.onDestroy();
    }

    private static final class ServiceMessageHandler extends SafeHandler<BaseMobileActivity> {

        ServiceMessageHandler(BaseMobileActivity activity) {
            super(activity);
        }

        @Override
        protected void handleMessage(BaseMobileActivity activity, Message msg) {
            activity.onMessage(msg);
        }
    }
}
