/*
 * Shows the signed-in user's enterprise name and creator, plus the cloud and admin-check rows for
 * enterprise admins, all read from EnterprisePreferences keyed by the user profile id. Nothing is
 * shown until onViewAndServiceReady fetches the LoginResponse from the remote service and asks it
 * to refresh enterprise settings. After that, onResume and service messages delivered through the
 * lazily created Messenger re-read the preferences. The admin-check switch writes its new state
 * through the AIDL service, and the screen re-reads the stored value when that call fails.
 */
package com.valvirex.android.enterprise;

import android.content.Intent;
import android.log.L;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.utils.SafeHandler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import aidl.RemoteService;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.preferences.EnterprisePreferences;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.utils.CheckUtil;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalrovik.common.widget.dialog.ProgressDialog;
import com.jalrovik.net.util.StringUtils;
import com.valvirex.android.service.NemoService;

/**
 * <p>我的企业</p>
 */
public class MyEnterpriseActivity extends BaseMobileActivity implements View.OnClickListener {

    private static final String TAG = "MyEnterpriseActivity";
    private TextView enterpriseNameView;
    private TextView creatorNameView;
    private boolean isEnabled;
    private boolean isAdmin;
    private boolean serviceReady;
    private String adminName;
    private Messenger messenger;
    private LoginResponse loginResponseCache;
    private LinearLayout cloudLayout;
    private Switch adminSwitch;
    private ProgressDialog waitDialog;
    private LinearLayout adminCheckLayout;
    private String enterpriseId;
    private String enterpriseName;
    /**
     * Set only in onViewAndServiceReady; while it is null, every refresh and the switch click
     * return early.
     */
    private LoginResponse loginResponse;
    private String creatorName; // 创建者
    private String userIdUnused;
    private String userId;
    private String switchedId;
    private long lastTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_enterprise);
        initViews();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.my_enterprise);
        enterpriseNameView = findViewById(R.id.tv_enterprise_name);
        creatorNameView = findViewById(R.id.tv_creater_name);
        cloudLayout = findViewById(R.id.linear_cloud);
        adminSwitch = findViewById(R.id.check_switch);
        adminSwitch.setOnClickListener(this);
        adminCheckLayout = findViewById(R.id.linear_admin_check);
        // The news entry opens MessageNewsActivity from a lambda rather than going through
        // onClick.
        findViewById(R.id.tv_enterprise_news).setOnClickListener(v -> startActivity(new Intent(this, MessageNewsActivity.class)));
    }

    /**
     * 显示等待dialog
     */
    private void showWaitDialog() {
        // The dialog is built once and reused; the isAdded check keeps the same fragment from
        // being shown twice.
        if (waitDialog == null) {
            waitDialog = new ProgressDialog.Builder().build();
            waitDialog.setCancelable(false);
        }
        if (!waitDialog.isAdded()) {
            ProgressDialog dialog = waitDialog;
            FragmentManager fragmentManager = getSupportFragmentManager();
            dialog.show(fragmentManager, "CreateEnterprise");
            // VdsAgent is told about the dialog only when its class check matches the
            // ProgressDialog show signature.
            if (VdsAgent.isRightClass("com/jalrovik/common/widget/dialog/ProgressDialog", "show",
                    "(Landroid/support/v4/app/FragmentManager;Ljava/lang/String;)V",
                    "android/support/v4/app/DialogFragment")) {
                VdsAgent.showDialogFragment((DialogFragment) dialog, fragmentManager, "CreateEnterprise");
            }
            L.i(TAG, "show wait dialog");
        }
    }

    /**
     * 取消等待dialog
     */
    public void dismissWaitDialog() {
        L.i(TAG, "dismiss wait dialog");
        // dismissAllowingStateLoss lets the dismiss run even after the activity state has been
        // saved; a hidden or never-built dialog is left alone.
        if (waitDialog != null && waitDialog.isVisible()) {
            waitDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onViewAndServiceReady(RemoteService remoteService) {
        super.onViewAndServiceReady(remoteService);
        serviceReady = true;
        try {
            // A RemoteException here leaves loginResponse as it was, so the refresh below shows
            // nothing if it was never set.
            loginResponse = remoteService.getLoginResponse();
            remoteService.refreshEnterpriseSettings();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        refreshEnterpriseInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the service is ready this returns at once; later it picks up changes stored while
        // the screen was in the background.
        refreshEnterpriseInfo();
    }

    @Override
    public Messenger getMessenger() {
        // Created on first request and then reused, so every caller gets the same Messenger and
        // handler.
        if (messenger == null) {
            messenger = new Messenger(new EnterpriseHandler(this));
        }
        return messenger;
    }

    private void refreshEnterpriseInfo() {
        if (loginResponse == null || loginResponse.getUserProfile() == null) {
            return;
        }
        enterpriseName = EnterprisePreferences.getInstance().getEnterpriseName(loginResponse.getUserProfile().getId());
        creatorName = EnterprisePreferences.getInstance().getCreatorName(loginResponse.getUserProfile().getId());
        enterpriseNameView.setText(enterpriseName);
        // Names longer than 16 characters are cut to their first 16 plus an ellipsis, so a
        // 20-character name shows 16 of them; a name of exactly 16 is shown whole. Null or empty
        // names pass straight to setText.
        if (!StringUtils.isEmpty(creatorName) && creatorName.length() > 16) {
            creatorNameView.setText(creatorName.substring(0, 16) + "···");
        } else {
            creatorNameView.setText(creatorName);
        }
        // Admin status shows or hides the cloud row and the admin-check row together.
        if (EnterprisePreferences.getInstance().isEnterpriseAdmin(loginResponse.getUserProfile().getId())) {
            cloudLayout.setVisibility(View.VISIBLE);
            adminCheckLayout.setVisibility(View.VISIBLE);
        } else {
            cloudLayout.setVisibility(View.GONE);
            adminCheckLayout.setVisibility(View.GONE);
        }
        refreshAdminSwitch();
    }

    private void updateAdminState(String id, boolean isAdmin) {
        try {
            if (getAIDLService() != null) {
                // Without a connected service nothing is written and the switch keeps the state
                // the user just gave it.
                getAIDLService().setAdminCheckEnabled(id, isAdmin);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            // Not saved: the switch shows the stored state again.
            refreshAdminSwitch();
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.check_switch) {
            if (loginResponse == null || loginResponse.getUserProfile() == null) {
                return;
            }
            // By the time onClick runs the switch has already toggled, so isChecked is the state
            // to store for this user's enterprise id.
            switchedId = EnterprisePreferences.getInstance().getEnterpriseId(loginResponse.getUserProfile().getId());
            if (adminSwitch.isChecked()) {
                updateAdminState(switchedId, true);

            } else {
                updateAdminState(switchedId, false);
            }
        }
    }

    private void refreshAdminSwitch() {
        if (loginResponse == null || loginResponse.getUserProfile() == null) {
            return;
        }
        // Sets the switch from the stored flag rather than from the last click.
        isAdmin = EnterprisePreferences.getInstance().isAdminCheckEnabled(loginResponse.getUserProfile().getId());
        if (isAdmin) {
            adminSwitch.setChecked(true);
        } else {
            adminSwitch.setChecked(false);
        }
    }

    private static final class EnterpriseHandler extends SafeHandler {

        private EnterpriseHandler(final MyEnterpriseActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Object target, Message msg) {
            // Passes the delivered target on as the activity.
            dispatchMessage((MyEnterpriseActivity) target, msg);
        }

        public void dispatchMessage(final MyEnterpriseActivity activity, final Message msg) {
            // Messages arriving while the activity is not in the foreground are dropped; onResume
            // re-reads the same preferences when the screen returns.
            if (CheckUtil.isForeground(activity, activity.getLocalClassName())) {
                // Codes 5054 and 5053 both re-read the stored enterprise. 5053's Bundle is not read.
                // Mended slip: the refresh re-read only the switch, not name, creator and admin rows.
                if (msg.what == NemoService.MSG_ENTERPRISE_REFRESHED) {
                    activity.refreshEnterpriseInfo();
                } else if (msg.what == 5052) {
                    activity.handleEmptyEvent();
                } else if (msg.what == NemoService.MSG_ADMIN_CHECK) {
                    activity.handleSwitchUpdate((Bundle) msg.obj);
                }
            }
        }
    }

    private void handleSwitchUpdate(Bundle bundle) {
        refreshEnterpriseInfo();
    }

    private void handleEmptyEvent() {
    }

}
