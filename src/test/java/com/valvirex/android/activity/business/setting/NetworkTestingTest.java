/*
 * Runs NetworkTestingActivity against the diagnosis endpoint of the local server, with a fresh
 * AppTestSupport for each test. Sign-in goes through the app service's AIDL binder. Each opened
 * activity's controller is kept in a field so that tearDown can pause, stop and destroy it before
 * closing the support. The activity shows its state as a fragment in fragment_container (progress,
 * result or detail) and a retry item in the toolbar. The results are written back into its own
 * intent as the sendResult, recvResult, sendQuality and recvQuality extras, which the helpers and
 * assertions read.
 */
package com.valvirex.android.activity.business.setting;

import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import aidl.RemoteService;

import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;
import com.valvirex.android.business.DatabaseAccessor;
import com.valvirex.android.fragment.NetworkTestingDetailFragment;
import com.valvirex.android.fragment.NetworkTestingFragment;
import com.valvirex.android.fragment.NetworkTestingResultFragment;
import com.valvirex.android.rest.model.LoginResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import vulture.nettool.DiagnoseRecord;
import vulture.nettool.DiagnoseResult;

/**
 * The network test, started as the settings' network-test row starts it, against the server
 * stand-in's diagnosis server.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTestingTest {

    private AppTestSupport app;
    private ActivityController<NetworkTestingActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        // Two accounts exist; a test gives only the first one a device when it needs a diagnosis
        // to run.
        app.server.addAccount("13800000001", "secret", "Alice");
        app.server.addAccount("13800000002", "secret", "Bob");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        app.close();
    }

    private void signIn(String phone) throws Exception {
        // The login call on the service is asynchronous, so the test waits until the stored login
        // carries this phone number; this also covers switching from one signed-in account to
        // another.
        RemoteService.Stub.asInterface(app.service().onBind(new Intent())).login(phone, "secret");
        waitFor(() -> {
            LoginResponse login = new DatabaseAccessor().getLoginResponse();
            return login != null && phone.equals(login.getUserProfile().getCellPhone());
        });
    }

    /** Opens the network test as the settings row does. */
    private NetworkTestingActivity openTest() {
        controller = Robolectric.buildActivity(NetworkTestingActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), NetworkTestingActivity.class)).setup();
        return controller.get();
    }

    private static Fragment shown(NetworkTestingActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static int image(Fragment fragment, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so the images
        // are compared as resource ids.
        return shadowOf(((ImageView) fragment.getView().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean retryShown(NetworkTestingActivity activity) {
        // Idling 50 ms lets the toolbar menu refresh; the retry item has id Menu.FIRST and counts
        // only when it is present and visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(Menu.FIRST) != null && menu.findItem(Menu.FIRST).isVisible();
    }

    @Test
    public void aDiagnosisShowsItsQualitiesAndTheDetailListsAndRunsAgainOnRetry() throws Exception {
        app.server.addDevice("13800000001", "Living room", "600001");
        signIn("13800000001");
        NetworkTestingActivity activity = openTest();
        waitFor(() -> shown(activity) instanceof NetworkTestingResultFragment);
        Intent intent = activity.getIntent();
        Fragment result = shown(activity);
        String[] qualities = activity.getResources().getStringArray(R.array.network_quality);
        int[][] images = {{R.drawable.net_test_send_nice, R.drawable.net_test_send_good,
            R.drawable.net_test_send_commonly, R.drawable.net_test_send_poor, R.drawable.net_test_send_veak},
            {R.drawable.net_test_recv_nice, R.drawable.net_test_recv_good, R.drawable.net_test_recv_commonly,
            R.drawable.net_test_recv_poor, R.drawable.net_test_recv_veak}};
        String[][] shownAs = {{"send", "Transmitting：", }, {"recv", "Receiving："}};
        for (int i = 0; i < 2; i++) {
            // For each direction, 4 records totalling 2048000 bytes are stored in the intent, and
            // their quality must equal DiagnoseResult.quality over them. Because quality runs from
            // 1 to 5, label and image are looked up at quality - 1, so quality 1 shows the first
            // network_quality entry.
            ArrayList<DiagnoseRecord> records = intent.getParcelableArrayListExtra(shownAs[i][0] + "Result");
            assertEquals(4, records.size());
            assertEquals(2048000, records.stream().mapToLong(r -> r.bytes).sum());
            int quality = intent.getIntExtra(shownAs[i][0] + "Quality", 0);
            assertEquals(DiagnoseResult.quality(records), quality);
            assertEquals(shownAs[i][1] + qualities[quality - 1], text(result, i == 0 ? R.id.txtSend : R.id.txtRecv));
            assertEquals(images[i][quality - 1], image(result, i == 0 ? R.id.imgSend : R.id.imgRecv));
        }
        assertTrue(retryShown(activity));
        result.getView().findViewById(R.id.btnDetail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment detail = shown(activity);
        assertTrue(detail instanceof NetworkTestingDetailFragment);
        // The detail fragment is pushed onto the back stack under "network_testing", so pressing
        // back returns to the result fragment.
        assertEquals("network_testing", activity.getSupportFragmentManager().getBackStackEntryAt(0).getName());
        LinearLayout sent = detail.getView().findViewById(R.id.listSend);
        assertEquals(4, sent.getChildCount());
        // Each record becomes one line of the list, numbered from 1.
        assertTrue(((TextView) sent.getChildAt(0)).getText().toString().startsWith("1. Round trip "));
        assertEquals(4, ((LinearLayout) detail.getView().findViewById(R.id.listRecv)).getChildCount());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof NetworkTestingResultFragment);

        ArrayList<DiagnoseRecord> first = intent.getParcelableArrayListExtra("recvResult");
        // Retry runs the diagnosis again and shows a new result fragment with an empty back stack;
        // the recv results in the intent are replaced by a different list.
        activity.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        waitFor(() -> shown(activity) instanceof NetworkTestingResultFragment && shown(activity) != result);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNotSame(first, activity.getIntent().getParcelableArrayListExtra("recvResult"));
        assertTrue(activity.getIntent().getIntExtra("recvQuality", 0) >= 1);
    }

    @Test
    public void qualityIsTheWorseOfThroughputAndRoundTripAsMeasured() throws Exception {
        long ms = 1_000_000;
        // Each case gives a round trip in milliseconds (scaled by ms), a byte amount and the
        // expected quality. At 256000, 100 ms gives 1 while 150 ms gives 2; at 10 ms, 255999 gives
        // 2 and 31999 gives 5; 400 ms forces 4 and 501 ms forces 5 even at 256000.
        long[][] cases = {{100, 256000, 1}, {150, 256000, 2}, {10, 255999, 2}, {10, 64000, 3}, {10, 32000, 4},
            {400, 256000, 4}, {10, 31999, 5}, {501, 256000, 5}};
        for (long[] c : cases) {
            assertEquals(c[2], DiagnoseResult.quality(List.of(new DiagnoseRecord(1, c[0] * ms, c[1], 1000 * ms))));
        }
        // An empty record list gets the worst quality, 5.
        assertEquals(5, DiagnoseResult.quality(List.of()));

        app.server.addDevice("13800000001", "Living room", "600001");
        // The added latency slows the run enough that the progress fragment, with the retry item
        // hidden, can be observed before the result; at this latency both directions end up Weak.
        app.server.setDiagnoseLatency(520);
        signIn("13800000001");
        NetworkTestingActivity activity = openTest();
        assertTrue(shown(activity) instanceof NetworkTestingFragment);
        assertFalse(retryShown(activity));
        String progress = activity.getString(R.string.network_testing_progress);
        // While running, the progress text reads the progress string followed by a percentage from
        // 1 to 99.
        waitFor(() -> text(shown(activity), R.id.txtProgress).matches(progress + "[1-9][0-9]?%"));
        waitFor(() -> shown(activity) instanceof NetworkTestingResultFragment);
        Fragment result = shown(activity);
        assertEquals("Receiving：Weak", text(result, R.id.txtRecv));
        assertEquals("Transmitting：Weak", text(result, R.id.txtSend));
        assertEquals(R.drawable.net_test_recv_veak, image(result, R.id.imgRecv));
        assertEquals(R.drawable.net_test_send_veak, image(result, R.id.imgSend));
    }

    @Test
    public void withoutADeviceNothingRunsAndWithoutAServerTheUnavailableScreenShows() throws Exception {
        signIn("13800000002");
        NetworkTestingActivity idle = openTest();
        // The second account has no device, so after half a second the progress is still at 0% and
        // no other screen has been started.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(idle.getString(R.string.network_testing_progress) + "0%", text(shown(idle), R.id.txtProgress));
        assertNull(shadowOf(idle).getNextStartedActivity());
        // The controller is ended here because the next openTest overwrites the field, and
        // tearDown only ends the last one.
        controller.pause().stop().destroy();

        app.server.addDevice("13800000001", "Living room", "600001");
        signIn("13800000001");
        // The server is stopped after sign-in, so the activity finishes and starts
        // NetworkUnavailableActivity, which stays open once started.
        app.server.stop();
        NetworkTestingActivity activity = openTest();
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetworkUnavailableActivity.class.getName(), next.getComponent().getClassName());
        NetworkUnavailableActivity unavailable = AppTestSupport.start(NetworkUnavailableActivity.class, next);
        assertFalse(unavailable.isFinishing());
    }
}
