/*
 * Checks the main screen's "me" tab for the user that SignedInTest provides, Alice. It covers the
 * shown name and meeting-room number, where each entry leads, the new-feature red dot shared with
 * the settings screen, and a promotion that the test server records as read and consumed. meTab()
 * builds MainActivity, selects the tab, waits for its views and clears earlier activity starts.
 * opens() clicks a row and returns the class of the activity it starts. Later changes arrive by
 * pausing and resuming the controller or through call(), and the test waits for them.
 */
package com.valvirex.android.fragment;

import static com.valvirex.android.AppTestSupport.start;
import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.valvirex.android.R;
import com.valvirex.android.SignedInTest;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.activity.business.SettingActivity;
import com.valvirex.android.activity.business.WebPageActivity;
import com.valvirex.android.activity.business.actions.UserProfileActivity;
import com.valvirex.android.activity.business.actions.WarppedSettingActivity;
import com.valvirex.android.enterprise.CreateEnterpriseActivity;
import com.valvirex.android.enterprise.MyEnterpriseActivity;
import com.valvirex.android.preferences.EnterprisePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The "me" tab of the main screen: name, entries, red dot, meeting room and promotion. */
public class MySelfFragmentTest extends SignedInTest {

    /**
     * The name view may not exist right after the tab click, hence the wait; starts from setup and
     * the tab switch are cleared so next() sees only the test's own clicks.
     */
    private static ActivityController<MainActivity> meTab() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.main_tab_me).performClick();
        waitFor(() -> main.get().findViewById(R.id.action_item_name_tv) != null);
        shadowOf(main.get()).clearNextStartedActivities();
        return main;
    }

    /**
     * Returns the class name of the activity that a click on the given row starts.
     */
    private static String opens(MainActivity main, int row) {
        main.findViewById(row).performClick();
        return next(main).getComponent().getClassName();
    }

    @Test
    public void showsTheUserAndOpensTheEntries() {
        ActivityController<MainActivity> controller = meTab();
        MainActivity main = controller.get();
        assertEquals("Alice", text(main, R.id.action_item_name_tv));
        // The meeting-room number is shown through a formatted string resource.
        assertEquals(main.getString(R.string.jalrovik_cmr_number, "9000001"), text(main, R.id.myself_cmr_number));
        // With no enterprise stored, the entry shows the no-enterprise tip and opens
        // CreateEnterpriseActivity.
        assertEquals(main.getString(R.string.no_have_enterpise_tip), text(main, R.id.tv_enterprise_name));
        // The menu key is not consumed on this screen.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals(UserProfileActivity.class.getName(), opens(main, R.id.action_item_name));
        assertEquals(WarppedSettingActivity.class.getName(), opens(main, R.id.action_item_setting));
        assertEquals(CreateEnterpriseActivity.class.getName(), opens(main, R.id.rela_my_enterprise));
        main.findViewById(R.id.my_cloud_meeting_room).performClick();
        // The cloud meeting room opens a test-server page whose roomId is "cmr-" followed by the
        // user id.
        assertEquals(app.server.getBaseUrl() + "page/cloud-meeting?roomId=cmr-" + userId, next(main).getDataString());

        // Storing a name, an id and the membership flag, then resuming, makes the entry show Acme
        // and open MyEnterpriseActivity instead.
        EnterprisePreferences.getInstance().saveEnterpriseName(userId, "Acme");
        EnterprisePreferences.getInstance().setEnterpriseId(userId, "e-1");
        EnterprisePreferences.getInstance().setUserEnterprise(userId, true);
        controller.pause().resume();
        assertEquals("Acme", text(main, R.id.tv_enterprise_name));
        assertEquals(MyEnterpriseActivity.class.getName(), opens(main, R.id.rela_my_enterprise));

        // A display name changed through call() reaches the tab without a resume, so the test
        // waits for it.
        call(s -> {
            s.updateDisplayName("Alicia");
            return null;
        });
        waitFor(() -> "Alicia".equals(text(main, R.id.action_item_name_tv)));
    }

    @Test
    public void redDotTellsOfWhatsNewUntilItIsRead() {
        MainActivity main = meTab().get();
        View dot = main.findViewById(R.id.upgrade_redtip);
        assertEquals(View.GONE, dot.getVisibility());
        // A feature published on the server shows the red dot only once the server config is
        // fetched again.
        app.server.publishNewFeature();
        call(s -> {
            s.fetchServerConfig(true, false);
            return null;
        });
        waitFor(() -> dot.getVisibility() == View.VISIBLE);

        // The settings screen is started directly so its own dot can be checked, while opens()
        // confirms that the about row leads there.
        SettingActivity about = start(SettingActivity.class, new Intent(main, SettingActivity.class));
        assertEquals(SettingActivity.class.getName(), opens(main, R.id.action_aboutnemo));
        View aboutDot = about.findViewById(R.id.newfeature_redtip);
        assertEquals(View.VISIBLE, aboutDot.getVisibility());
        // Opening the new feature hides the dot on settings at once and, after a wait, on the me
        // tab.
        about.findViewById(R.id.layout_newfeature).performClick();
        assertEquals(View.GONE, aboutDot.getVisibility());
        waitFor(() -> dot.getVisibility() == View.GONE);
        // The page started from settings opens in WebPageActivity with the new-feature title and
        // URL.
        WebPageActivity page = start(WebPageActivity.class, next(about));
        assertEquals(about.getString(R.string.newfeature), page.getTitle());
        assertEquals(app.server.getBaseUrl() + "page/new-feature",
            shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void promotionIsShownReadAndConsumed() {
        // A promotion published before the tab opens is shown with its title and a red dot.
        String id = app.server.publishPromotion("Spring offer", "", "page/spring");
        MainActivity main = meTab().get();
        waitFor(() -> main.findViewById(R.id.action_item_promotion).getVisibility() == View.VISIBLE);
        assertEquals("Spring offer", text(main, R.id.promotion_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.promotion_redtip).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.promotion_thumbnail).getVisibility());

        // The click hides the dot at once and starts the page with URL and title extras; the
        // server then records read and consumed events for this user.
        main.findViewById(R.id.action_item_promotion).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.promotion_redtip).getVisibility());
        Intent page = next(main);
        assertEquals(app.server.getBaseUrl() + "page/spring", page.getStringExtra(WebPageActivity.KEY_URL));
        assertEquals("Spring offer", page.getStringExtra(WebPageActivity.KEY_TITLE));
        waitFor(() -> app.server.getPromotionEvents().containsAll(Arrays.asList(
            userId + " read " + id, userId + " consumed " + id)));
        // A fresh main screen shows the promotion again, but its dot is INVISIBLE, not GONE.
        MainActivity again = meTab().get();
        waitFor(() -> again.findViewById(R.id.action_item_promotion).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.promotion_redtip).getVisibility());

        // With the service gone, the promotion still opens.
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            // Each bound connection is told it disconnected, with null as the component name.
            connection.onServiceDisconnected(null);
        }
        again.findViewById(R.id.action_item_promotion).performClick();
        assertEquals(app.server.getBaseUrl() + "page/spring", next(again).getStringExtra(WebPageActivity.KEY_URL));
    }
}
