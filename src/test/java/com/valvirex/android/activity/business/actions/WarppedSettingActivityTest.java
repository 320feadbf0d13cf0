/*
 * Drives the settings screen and the SOCKS agent screen. The tests check which screen each row
 * starts, how switch states carry over to new instances, that the auto-observe mode is kept per
 * user, and whether HttpManager requests pass through the agent. opens clicks a row and returns
 * the class name of the started activity, and toggle sets a switch. onNetwork makes the active
 * network report a single transport type through the ConnectivityManager shadow. reachesServer
 * fetches the server config and turns any runtime failure into false.
 */
package com.valvirex.android.activity.business.actions;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.start;
import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.jalrovik.net.manager.HttpManager;
import com.valvirex.android.R;
import com.valvirex.android.SignedInTest;
import com.valvirex.android.activity.SettingServerActivity;
import com.valvirex.android.activity.business.AutoObserverSettingActivity;
import com.valvirex.android.activity.business.setting.NetworkTestingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.ServerSocket;

/** The settings: their screens, switches, auto-observe mode and SOCKS agent. */
public class WarppedSettingActivityTest extends SignedInTest {

    private static String opens(WarppedSettingActivity screen, int row) {
        screen.findViewById(row).performClick();
        return next(screen).getComponent().getClassName();
    }

    private static Switch toggle(WarppedSettingActivity screen, int id, boolean on) {
        Switch button = (Switch) screen.findViewById(id);
        // setChecked calls the switch's OnCheckedChangeListener, so the screen reacts as it would
        // to a tap.
        button.setChecked(on);
        return button;
    }

    private static void onNetwork(int transport) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        // The capabilities are attached to the current active network, so a query of that
        // network's capabilities sees only the one transport added here.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @Test
    public void rowsOpenTheirScreens() {
        WarppedSettingActivity screen = start(WarppedSettingActivity.class, new Intent());
        assertEquals(SocketSettingActivity.class.getName(), opens(screen, R.id.set_agent_container));
        assertEquals(NetworkTestingActivity.class.getName(), opens(screen, R.id.net_testing_container));
        screen.findViewById(R.id.set_server_container).performClick();
        Intent server = next(screen);
        assertEquals(SettingServerActivity.class.getName(), server.getComponent().getClassName());
        // The server settings row marks the intent with from_inner_page set to true.
        assertTrue(server.getBooleanExtra("from_inner_page", false));
    }

    @Test
    public void switchesAreKeptAndTheDataSaverReachesTheServiceOnAMobileNetwork() {
        // On a cellular network, turning the data saver on reaches the service right away.
        onNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        WarppedSettingActivity screen = start(WarppedSettingActivity.class, new Intent());
        toggle(screen, R.id.save_net_mode_switch, true);
        toggle(screen, R.id.auto_echo_cancel_switch, true);
        toggle(screen, R.id.wifi_update_switch, false);
        assertTrue(app.service().isSaveNetMode());

        // On Wi-Fi a new instance shows the stored switch states. Turning the data saver off is
        // stored, since the third instance shows it unchecked, but the service still reports
        // save-net mode on.
        onNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        WarppedSettingActivity again = start(WarppedSettingActivity.class, new Intent());
        assertTrue(((Switch) again.findViewById(R.id.auto_echo_cancel_switch)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.wifi_update_switch)).isChecked());
        toggle(again, R.id.save_net_mode_switch, false);
        WarppedSettingActivity third = start(WarppedSettingActivity.class, new Intent());
        assertFalse(((Switch) third.findViewById(R.id.save_net_mode_switch)).isChecked());
        assertTrue(app.service().isSaveNetMode());
    }

    @Test
    public void autoObserveModeIsChosenPerUser() {
        // Built through a controller so that the same instance can be paused and resumed; the
        // chosen mode only appears on the settings screen after that resume.
        ActivityController<WarppedSettingActivity> settings = Robolectric.buildActivity(WarppedSettingActivity.class).setup();
        WarppedSettingActivity screen = settings.get();
        assertEquals(screen.getString(R.string.observer_auto), text(screen, R.id.auto_observer_text));
        screen.findViewById(R.id.auto_observer).performClick();
        AutoObserverSettingActivity observer = start(AutoObserverSettingActivity.class, next(screen));
        assertEquals(View.VISIBLE, observer.findViewById(R.id.observer_auto_check).getVisibility());
        // Choosing "in Wi-Fi" moves the visible check mark away from the auto row, which becomes
        // INVISIBLE rather than GONE.
        observer.findViewById(R.id.observer_in_wifi).performClick();
        assertEquals(View.VISIBLE, observer.findViewById(R.id.observer_in_wifi_check).getVisibility());
        assertEquals(View.INVISIBLE, observer.findViewById(R.id.observer_auto_check).getVisibility());
        settings.pause().resume();
        assertEquals(screen.getString(R.string.observer_in_wifi), text(screen, R.id.auto_observer_text));

        // A second account signs in, and the test waits until the profile reports its name; a new
        // settings screen then shows the default auto mode, so the earlier choice stays with the
        // previous user.
        app.server.addAccount("86-13800000002", PASSWORD, "Bob");
        call(s -> {
            s.login("86-13800000002", PASSWORD);
            return null;
        });
        waitFor(() -> "Bob".equals(call(s -> s.getUserProfile().getDisplayName())));
        assertEquals(screen.getString(R.string.observer_auto),
            text(start(WarppedSettingActivity.class, new Intent()), R.id.auto_observer_text));
    }

    @Test
    public void socksAgentCarriesTheRequests() throws Exception {
        // Binding port 0 makes the OS pick a free port, and the socket is closed at once, so
        // nothing should be listening there when the agent is pointed at it.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SocketSettingActivity agent = start(SocketSettingActivity.class, new Intent());
        ((Switch) agent.findViewById(R.id.agent_enabled)).setChecked(true);
        // Enabling the agent without a host and port is refused with the agent_invalid toast.
        agent.findViewById(R.id.agent_save).performClick();
        assertEquals(agent.getString(R.string.agent_invalid), latestToast());
        ((EditText) agent.findViewById(R.id.agent_host)).setText("127.0.0.1");
        ((EditText) agent.findViewById(R.id.agent_port)).setText(String.valueOf(closedPort));
        agent.findViewById(R.id.agent_save).performClick();
        assertTrue(agent.isFinishing());
        // With the agent on the closed port, the config request fails, which shows that requests
        // go through the agent.
        assertFalse(reachesServer());

        // A new instance reloads the saved host; switching the agent off and saving makes the same
        // request succeed again.
        SocketSettingActivity off = start(SocketSettingActivity.class, new Intent());
        assertEquals("127.0.0.1", text(off, R.id.agent_host));
        ((Switch) off.findViewById(R.id.agent_enabled)).setChecked(false);
        off.findViewById(R.id.agent_save).performClick();
        assertTrue(reachesServer());
    }

    private static boolean reachesServer() {
        try {
            // blockingFirst rethrows the stream's error as a RuntimeException, which the catch
            // below turns into false.
            HttpManager.getInstance().getServerConfig().blockingFirst();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
