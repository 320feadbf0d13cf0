/*
 * Edits the SOCKS agent settings held by SocketAgentConfig. onCreate fills the switch and four
 * fields from the stored values. The save button checks them, writes them back, drops the
 * connections HttpManager holds and closes the screen.
 */
package com.valvirex.android.activity.business.actions;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Switch;

import com.jalrovik.common.widget.toast.XYToast;
import com.jalrovik.net.config.SocketAgentConfig;
import com.jalrovik.net.manager.HttpManager;
import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;

/**
 * The SOCKS agent the app reaches the server through: on/off, host, port, user and password.
 */
public class SocketSettingActivity extends BaseMobileActivity {

    private Switch enabled;
    private EditText host;
    private EditText port;
    private EditText user;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_socket_setting);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        enableHomeButton(true);
        enabled = (Switch) findViewById(R.id.agent_enabled);
        host = (EditText) findViewById(R.id.agent_host);
        port = (EditText) findViewById(R.id.agent_port);
        user = (EditText) findViewById(R.id.agent_user);
        password = (EditText) findViewById(R.id.agent_password);
        enabled.setChecked(SocketAgentConfig.isEnabled());
        host.setText(SocketAgentConfig.getHost());
        port.setText(String.valueOf(SocketAgentConfig.getPort()));
        user.setText(SocketAgentConfig.getUser());
        password.setText(SocketAgentConfig.getPassword());
        findViewById(R.id.agent_save).setOnClickListener(v -> save());
    }

    private void save() {
        String hostText = host.getText().toString().trim();
        int portNumber;
        try {
            // Any text that is not an int, an empty field included, becomes -1, which fails the
            // range check below.
            portNumber = Integer.parseInt(port.getText().toString().trim());
        } catch (NumberFormatException e) {
            portNumber = -1;
        }
        boolean portValid = portNumber >= 1 && portNumber <= 65535;
        // Host and port are required only when the agent is switched on; with it off, a blank host
        // or a bad port still saves.
        if (enabled.isChecked() && (TextUtils.isEmpty(hostText) || !portValid)) {
            XYToast.show(this, R.string.agent_invalid);
            return;
        }
        // An out-of-range port keeps the stored one instead of writing -1: port 70000 with the
        // agent off saves SocketAgentConfig.getPort(). The password alone is not trimmed, so its
        // leading and trailing spaces are kept.
        SocketAgentConfig.save(enabled.isChecked(), hostText, portValid ? portNumber : SocketAgentConfig.getPort(),
                user.getText().toString().trim(), password.getText().toString());
        // Runs only after the new values are stored, and only on a successful save.
        HttpManager.getInstance().evictConnections();
        XYToast.show(this, R.string.agent_saved);
        finish();
    }
}
