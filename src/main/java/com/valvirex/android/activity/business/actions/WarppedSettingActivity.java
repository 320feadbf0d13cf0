/*
 * Settings screen with switches for data-saving mode, automatic echo cancellation and Wi-Fi-only
 * updates, a label showing the observer mode, and entries that open other setting screens.
 * onCreate binds the views, restores the Wi-Fi update switch and wires the navigation clicks. Once
 * the remote service is ready, onViewAndServiceReady stores the user id, loads the other switch
 * states and attaches their listeners. Each switch change is saved to LocalConfigPreference or
 * AppVersionPreference, and a data-saving change is also sent to the remote service while on a
 * mobile network.
 */
package com.valvirex.android.activity.business.actions;

import android.content.Intent;
import android.log.L;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import aidl.RemoteService;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.activity.business.AutoObserverSettingActivity;
import com.valvirex.android.activity.SettingServerActivity;
import com.valvirex.android.activity.business.setting.NetworkTestingActivity;
import com.valvirex.android.preferences.AppVersionPreference;
import com.valvirex.android.preferences.LocalConfigPreference;
import com.valvirex.android.rest.model.UserProfile;
import com.valvirex.shared.call.NetworkState;

public class WarppedSettingActivity extends BaseMobileActivity {

    private Switch wifiUpdateSb;
    private Switch mSaveNetModeSlip;
    private TextView mObserverModeText;
    private Switch autoEchoCancel;
    private AppVersionPreference appVersionPreference;
    private LocalConfigPreference localConfigPreference;
    public static final int RESULT_CODE = 1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warpped_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mSaveNetModeSlip = findViewById(R.id.save_net_mode_switch);
        mObserverModeText = findViewById(R.id.auto_observer_text);
        appVersionPreference = new AppVersionPreference(this);
        wifiUpdateSb = findViewById(R.id.wifi_update_switch);
        wifiUpdateSb.setChecked(appVersionPreference.isWifiUpdateEnabled());
        autoEchoCancel = findViewById(R.id.auto_echo_cancel_switch);
        // The observer screen changes the stored mode; the label here is refreshed in onResume,
        // not on return from that screen's result.
        this.findViewById(R.id.auto_observer).setOnClickListener(view -> {
            Intent intent = new Intent(WarppedSettingActivity.this, AutoObserverSettingActivity.class);
            startActivity(intent);
        });
        this.findViewById(R.id.set_server_container).setOnClickListener(view -> {
            Intent intent = new Intent(WarppedSettingActivity.this, SettingServerActivity.class);
            // Tells SettingServerActivity it was opened from inside the app rather than as an
            // entry screen.
            intent.putExtra("from_inner_page", true);
            startActivity(intent);
        });
        this.findViewById(R.id.set_agent_container).setOnClickListener(view -> {
            Intent intent = new Intent(WarppedSettingActivity.this, SocketSettingActivity.class);
            startActivity(intent);
        });
        this.findViewById(R.id.net_testing_container).setOnClickListener(view -> {
            Intent intent = new Intent(WarppedSettingActivity.this, NetworkTestingActivity.class);
            startActivity(intent);
        });
        localConfigPreference = new LocalConfigPreference(this);
        // Server and agent settings are shown only for the "ouc" build.
        if ("ouc".equals("ouc")) {
            findViewById(R.id.set_server_container).setVisibility(View.VISIBLE);
            findViewById(R.id.set_agent_container).setVisibility(View.VISIBLE);
            findViewById(R.id.view_divide).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.set_server_container).setVisibility(View.GONE);
            findViewById(R.id.set_agent_container).setVisibility(View.GONE);
            findViewById(R.id.view_divide).setVisibility(View.GONE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading the stored type on every resume keeps the label in step after the user
        // changes it on the observer screen and comes back.
        setObserverMode(localConfigPreference.getAutoObserverType());
    }

    /**
     * Maps 0 to automatic, 1 to Wi-Fi only and 2 to manual; any other value leaves the label's
     * current text unchanged.
     */
    private void setObserverMode(int mode) {
        switch (mode) {
            case 0: {
                mObserverModeText.setText(R.string.observer_auto);
                break;
            }

            case 1: {
                mObserverModeText.setText(R.string.observer_in_wifi);
                break;
            }

            case 2: {
                mObserverModeText.setText(R.string.observer_manual);
                break;
            }
        }
    }

    @Override
    protected void onViewAndServiceReady(RemoteService aidlservice) {
        // If the remote call throws, profile stays null and the stored user id is left as it was.
        UserProfile profile = null;
        try {
            profile = aidlservice.getUserProfile();
        } catch (RemoteException e) {
        }
        if (profile != null) {
            localConfigPreference.setUserId(profile.getId());
        }
        // Initial states are set before the listeners are attached, so loading stored values does
        // not trigger a write back.
        mSaveNetModeSlip.setChecked(localConfigPreference.isSaveNetMode());
        mSaveNetModeSlip.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Skips the update when the switch already matches the stored flag, so no redundant
            // service call is made.
            if (isChecked == localConfigPreference.isSaveNetMode()) {
                return;
            }
            updateLocalConfig(isChecked, true);
        });

        autoEchoCancel.setChecked(localConfigPreference.isAutoEchoCancel());
        autoEchoCancel.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Same guard as the data-saving switch: only a real change is written.
            if (isChecked == localConfigPreference.isAutoEchoCancel()) {
                return;
            }
            localConfigPreference.setAutoEchoCancel(isChecked);

        });

        // The Wi-Fi update state is stored as soon as it is toggled, with no call to the remote
        // service.
        wifiUpdateSb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            appVersionPreference.setWifiUpdateEnabled(isChecked);
        });


        setObserverMode(localConfigPreference.getAutoObserverType());

    }



    private void updateLocalConfig(boolean dataSaver, boolean probeResolution) {
        // The preference is always saved first; the service is told only on a mobile network, so
        // on Wi-Fi the new value is only stored locally.
        localConfigPreference.setSaveNetMode(dataSaver);
        if (isMobileNetType()) {
            try {
                getAIDLService().setSaveNetMode(dataSaver);
            } catch (RemoteException e) {
                L.e("aidl error");
            }
        }
    }

    private boolean isMobileNetType() {
        // Gives true only when the service exists, the state call succeeds and returns a non-null
        // state of type MOBILE; a missing service, a RemoteException, a null state or any other
        // type all give false.
        if(getAIDLService() != null) {
            NetworkState networkState = null;
            try {
                networkState = getAIDLService().getNetworkState();
            } catch (RemoteException e) {
            }

            if (networkState != null && networkState.getType() == NetworkState.NetworkType.MOBILE) {
                return true;
            }
        }
        return false;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
