package com.valvirex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalrovik.net.config.ServerConfig;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.service.NemoService;
import com.valvirex.cloud.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app under Robolectric: the cloud server stand-in on this machine,
 * the app's server setting pointed at it, and the app's service registered for binding.
 */
public final class AppTestSupport {

    public final CloudServer server;
    private final ServiceController<NemoService> service;

    public AppTestSupport() throws Exception {
        server = new CloudServer().start(0);
        // FileProvider keeps each authority's folders in a static cache, but every test has a new data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ServerConfig.setBaseUrl(server.getBaseUrl());
        ServerConfig.setDiagnoseServer(server.getDiagnoseHost(), server.getDiagnosePort());
        Application application = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(NemoService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
            new ComponentName(application, NemoService.class), service.get().onBind(new Intent()));
    }

    public NemoService service() {
        return service.get();
    }

    /** Runs the main looper until the condition holds, as replies come from the service's threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Launches the app from its launcher and returns the activity it starts next, if any. */
    public static Intent launch() {
        Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The text of the latest toast, shown as XYToast shows it. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_tv)).getText().toString();
    }

    /**
     * The main screen's Scan, answered by a camera with a picture of a QR code of the text (of no
     * code when null); returns the activity the main screen starts next.
     */
    public static Intent scan(MainActivity main, String text) throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, filter);
        main.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        ShadowDialog.getLatestDialog().findViewById(R.id.main_action_scan).performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        BitMatrix code = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        for (int x = 0; code != null && x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        return shadowOf(main).getNextStartedActivity();
    }

    public static <T extends AppCompatActivity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public void close() {
        service.destroy();
        server.stop();
    }
}
