/*
 * Lets the user view and change the server base URL that ServerConfig holds. The field starts with
 * the current value, and Cancel closes the screen without changing it. Confirm turns the text into
 * an HttpUrl, stores it only when it differs from the held one, and clears the configuration
 * ServerConfigManager holds. The Up arrow is shown only when the intent carries from_inner_page as
 * true.
 */
package com.valvirex.android.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.jalrovik.common.widget.toast.XYToast;
import com.jalrovik.net.config.ServerConfig;
import com.jalrovik.net.manager.ServerConfigManager;
import com.valvirex.android.R;

import okhttp3.HttpUrl;

/**
 * The server address: opened from the sign-in screen, and with "from_inner_page" from the
 * settings (then with an Up arrow). Confirm stores the address every next request goes to.
 */
public class SettingServerActivity extends BaseMobileActivity {

    private EditText addressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_server);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        enableHomeButton(getIntent().getBooleanExtra("from_inner_page", false));
        addressView = (EditText) findViewById(R.id.setting_server_address);
        addressView.setText(ServerConfig.getBaseUrl());
        findViewById(R.id.setting_server_cancel).setOnClickListener(new SettingServerCancelClickListener(this));
        findViewById(R.id.setting_server_confirm).setOnClickListener(new SettingServerConfirmClickListener(this));
    }

    void onCancelClick(View view) {
        finish();
    }

    void onConfirmClick(View view) {
        String address = addressView.getText().toString().trim();
        HttpUrl url = HttpUrl.parse(address.contains("://") ? address : "https://" + address);
        if (address.isEmpty() || url == null) {
            XYToast.show(this, R.string.setting_server_invalid);
            return;
        }
        // The parsed form is compared, so entering the stored address again, with or without the
        // scheme, leaves both the URL and the held configuration untouched.
        if (!url.toString().equals(ServerConfig.getBaseUrl())) {
            ServerConfig.setBaseUrl(url.toString());
            // The configuration held came from the old server.
            ServerConfigManager.getInstance().setConfig(null);
        }
        XYToast.show(this, R.string.setting_server_saved);
        finish();
    }
}
