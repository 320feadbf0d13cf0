package com.valvirex.android.activity.business.actions;

import static com.valvirex.android.AppTestSupport.latestToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.jalrovik.net.manager.HttpManager;
import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;
import com.valvirex.android.SignedInTest;
import com.valvirex.android.activity.SettingServerActivity;
import com.valvirex.android.activity.business.AutoObserverSettingActivity;
import com.valvirex.android.activity.business.setting.NetworkTestingActivity;
import com.valvirex.android.preferences.AppVersionPreference;
import com.valvirex.android.preferences.LocalConfigPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.ServerSocket;

/**
 * The settings: their screens, the data saver, echo cancel and Wi-Fi update switches, the
 * auto-observe mode and the SOCKS agent.
 */
public class WarppedSettingActivityTest extends SignedInTest {

    private static WarppedSettingActivity open() {
        return AppTestSupport.start(WarppedSettingActivity.class, new Intent());
    }

    private static String next(WarppedSettingActivity screen, int row) {
        screen.findViewById(row).performClick();
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private static void onNetwork(int transport) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @Test
    public void rowsOpenTheirScreens() {
        WarppedSettingActivity screen = open();
        assertEquals(AutoObserverSettingActivity.class.getName(), next(screen, R.id.auto_observer));
        screen.findViewById(R.id.set_server_container).performClick();
        Intent server = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingServerActivity.class.getName(), server.getComponent().getClassName());
        assertTrue(server.getBooleanExtra("from_inner_page", false));
        assertEquals(SocketSettingActivity.class.getName(), next(screen, R.id.set_agent_container));
        assertEquals(NetworkTestingActivity.class.getName(), next(screen, R.id.net_testing_container));
    }

    @Test
    public void switchesAreKeptAndTheDataSaverReachesTheServiceOnAMobileNetwork() {
        onNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        WarppedSettingActivity screen = open();
        ((Switch) screen.findViewById(R.id.save_net_mode_switch)).setChecked(true);
        ((Switch) screen.findViewById(R.id.auto_echo_cancel_switch)).setChecked(true);
        ((Switch) screen.findViewById(R.id.wifi_update_switch)).setChecked(false);
        assertTrue(app.service().isSaveNetMode());

        onNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        WarppedSettingActivity again = open();
        assertTrue(((Switch) again.findViewById(R.id.save_net_mode_switch)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.auto_echo_cancel_switch)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.wifi_update_switch)).isChecked());
        assertFalse(new AppVersionPreference(again).isWifiUpdateEnabled());
        ((Switch) again.findViewById(R.id.save_net_mode_switch)).setChecked(false);
        LocalConfigPreference stored = new LocalConfigPreference(again);
        stored.setUserId(userId);
        assertFalse(stored.isSaveNetMode());
        assertTrue(app.service().isSaveNetMode());
    }

    @Test
    public void autoObserveModeIsChosenPerUser() {
        ActivityController<WarppedSettingActivity> settings = Robolectric.buildActivity(WarppedSettingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TextView mode = (TextView) settings.get().findViewById(R.id.auto_observer_text);
        assertEquals(settings.get().getString(R.string.observer_auto), mode.getText().toString());

        settings.get().findViewById(R.id.auto_observer).performClick();
        AutoObserverSettingActivity observer = AppTestSupport.start(AutoObserverSettingActivity.class,
            shadowOf(settings.get()).getNextStartedActivity());
        assertEquals(View.VISIBLE, observer.findViewById(R.id.observer_auto_check).getVisibility());
        observer.findViewById(R.id.observer_in_wifi).performClick();
        assertEquals(View.VISIBLE, observer.findViewById(R.id.observer_in_wifi_check).getVisibility());
        assertEquals(View.INVISIBLE, observer.findViewById(R.id.observer_auto_check).getVisibility());
        settings.pause().resume();
        assertEquals(settings.get().getString(R.string.observer_in_wifi), mode.getText().toString());

        LocalConfigPreference other = new LocalConfigPreference(observer);
        other.setUserId(userId + 1);
        assertEquals(0, other.getAutoObserverType());
    }

    @Test
    public void socksAgentCarriesTheRequests() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SocketSettingActivity agent = AppTestSupport.start(SocketSettingActivity.class, new Intent());
        ((Switch) agent.findViewById(R.id.agent_enabled)).setChecked(true);
        ((EditText) agent.findViewById(R.id.agent_host)).setText("");
        agent.findViewById(R.id.agent_save).performClick();
        assertEquals(agent.getString(R.string.agent_invalid), latestToast());
        ((EditText) agent.findViewById(R.id.agent_host)).setText("127.0.0.1");
        ((EditText) agent.findViewById(R.id.agent_port)).setText(String.valueOf(closedPort));
        agent.findViewById(R.id.agent_save).performClick();
        assertTrue(agent.isFinishing());
        assertFalse(reachesServer());

        SocketSettingActivity off = AppTestSupport.start(SocketSettingActivity.class, new Intent());
        assertEquals("127.0.0.1", ((EditText) off.findViewById(R.id.agent_host)).getText().toString());
        ((Switch) off.findViewById(R.id.agent_enabled)).setChecked(false);
        off.findViewById(R.id.agent_save).performClick();
        assertTrue(reachesServer());
    }

    private static boolean reachesServer() {
        try {
            HttpManager.getInstance().getServerConfig().blockingFirst();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
