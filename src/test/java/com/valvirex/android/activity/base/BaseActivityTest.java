/*
 * Checks behaviour that screens get from BaseActivity, using a started LoginActivity and the
 * server held by AppTestSupport. The tests cover the progress dialog, which shows once and hides
 * again, and up navigation, which finishes the screen. They also cover user-action reports, which
 * reach the server tagged with the screen's simple class name, and an install-APK broadcast, which
 * starts the system installer only when it is sent with the update permission. setUp builds a new
 * AppTestSupport and starts the sign-in screen, and tearDown closes the support.
 */
package com.valvirex.android.activity.base;

import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.jalrovik.app.module.update.UpdateChecker;
import com.jalrovik.common.widget.dialog.ProgressDialog;
import com.valvirex.android.AppTestSupport;
import com.valvirex.android.activity.login.LoginActivity;
import com.valvirex.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

/**
 * What every screen gets from BaseActivity, shown on the sign-in screen with the real service.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private AppTestSupport app;
    private LoginActivity screen;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        // Every test in this class works on this one started sign-in screen.
        screen = AppTestSupport.start(LoginActivity.class, new Intent());
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void progressDialogShowsItsMessageAndHides() {
        screen.showProgressDialog("Working");
        // Idling runs the pending fragment transaction, so the dialog is attached before it is
        // shown a second time.
        shadowOf(Looper.getMainLooper()).idle();
        // Shown again while it shows: still one dialog, which hides.
        screen.showProgressDialog("Working");
        shadowOf(Looper.getMainLooper()).idle();
        // Counting the ProgressDialog fragments, rather than looking up the tag, would catch a
        // second instance added under the same tag.
        assertEquals(1, screen.getSupportFragmentManager().getFragments().stream()
            .filter(f -> f instanceof ProgressDialog).count());
        // The tag is the screen's simple class name followed by "_BA".
        Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag("LoginActivity_BA");
        assertTrue(dialog instanceof ProgressDialog);
        assertEquals("Working", ((TextView) dialog.getView().findViewById(
            com.jalrovik.common.R.id.dialog_message_tv)).getText().toString());

        screen.hideProgressDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // Together, isAdded being false and the tag lookup returning null show that the fragment
        // was removed from the manager, not only hidden.
        assertFalse(dialog.isAdded());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("LoginActivity_BA"));
    }

    @Test
    public void upFinishesTheScreen() {
        // A RoboMenuItem with android.R.id.home stands for the action bar's up button; true means
        // the screen handled it.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void userActionsReachTheServerWithTheScreenName() {
        assertNotNull(screen.getAIDLService());
        screen.reportUserAction("login_page_login", "login", "clicked");
        // The report arrives asynchronously, so the test polls until the server has recorded at
        // least one action.
        waitFor(() -> !app.server.getUserActions().isEmpty());
        CloudServer.UserAction action = app.server.getUserActions().get(0);
        // The screen field holds the activity's simple class name; the second argument, "login",
        // is not checked here.
        assertEquals("LoginActivity", action.screen);
        assertEquals("login_page_login", action.action);
        assertEquals("clicked", action.label);
    }

    @Test
    public void downloadedUpdateStartsTheSystemInstallerOnlyWhenTheAppAsks() throws Exception {
        // Only the path travels in the extra; the test never writes a file there.
        File apk = new File(screen.getFilesDir(), "update.apk");
        Intent downloaded = new Intent(UpdateChecker.ACTION_INSTALL_NEW_APK).putExtra("apkFilePath", apk.getAbsolutePath());
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(screen.getPackageManager()).installPackage(other);
        // The broadcast is sent from another package's context and carries no permission, so no
        // activity may start.
        screen.createPackageContext(other.packageName, 0).sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The same intent, now sent with the install permission, is the one that must reach the
        // screen's receiver.
        screen.sendBroadcast(downloaded, UpdateChecker.PERMISSION_INSTALL_NEW_APK);
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content: URI, not a file: path built from apkFilePath.
        assertEquals("content", install.getData().getScheme());
    }
}
