/*
 * Tests NemoCircleSettingActivity for Alice's nemo Home, opened from the list on NemosActivity,
 * both as its owner Alice and as the member Bob. setUp has Alice send Bob a friend request sharing
 * Home through the repository, and Bob agree to it, which leaves Bob signed in. The helpers read
 * the circle's grid through its adapter's NemoCircleCollModel items, naming action tiles by their
 * action type and the others by display name. They tap tiles by those names and drive the member
 * picker, whose result intent is handed back to the circle screen by hand.
 */
package com.valvirex.android.activity.business;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.start;
import static com.valvirex.android.AppTestSupport.waitFor;
import static com.valvirex.android.activity.business.NemoTestSupport.confirm;
import static com.valvirex.android.activity.business.NemoTestSupport.input;
import static com.valvirex.android.activity.business.NemoTestSupport.next;
import static com.valvirex.android.activity.business.NemoTestSupport.text;
import static com.valvirex.android.activity.business.NemoTestSupport.when;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.valvirex.android.R;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.activity.call.CallActivity;
import com.valvirex.android.rest.model.NemoCircleCollModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A device's circle, opened from the user's devices, as its owner and as a member sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class NemoCircleSettingTest {

    private static final String ALICE = "86-13800000001";
    private static final String BOB = "86-13800000002";
    private NemoTestSupport t;
    private long alice;
    private long bob;
    private long home;

    @Before
    public void setUp() throws Exception {
        t = new NemoTestSupport();
        alice = t.account(ALICE, "Alice");
        bob = t.account(BOB, "Bob");
        home = t.app.server.addNemo(ALICE, "Home", "900001");
        t.signIn(ALICE);
        // Alice asks Bob to be her friend and offers Home, through the repository call wrapped by
        // t.reply.
        t.reply(4065, () -> t.rs.addFriend(bob, "hi", new long[]{home}, null));
        t.signIn(BOB);
        // Bob agrees with an empty nemo array, and setUp ends with Bob signed in.
        t.reply(4066, () -> t.rs.agreeFriend(String.valueOf(alice), new long[0]));
    }

    @After
    public void tearDown() {
        t.close();
    }

    private NemoCircleSettingActivity openCircle(int row) {
        NemosActivity nemos = start(NemosActivity.class, new Intent());
        ((ListView) nemos.findViewById(R.id.nemos_list)).performItemClick(null, row, 0);
        NemoCircleSettingActivity circle = next(nemos, NemoCircleSettingActivity.class);
        // The admin name arrives asynchronously, so a non-empty name shows the circle has loaded.
        waitFor(() -> text(circle, R.id.nemo_admin_name).length() > 0);
        return circle;
    }

    private static List<String> tiles(NemoCircleSettingActivity circle) {
        GridView grid = (GridView) circle.findViewById(R.id.gridview);
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            NemoCircleCollModel tile = (NemoCircleCollModel) grid.getAdapter().getItem(i);
            // For Alice's circle with Bob as a member this yields [Bob, ADD, DELETE]: action tiles
            // by action name, then a user's name, else the device's name.
            tiles.add(tile.getType() == NemoCircleCollModel.Type.ACTION ? tile.getActionType().name()
                    : tile.getUserProfile() != null ? tile.getUserProfile().getDisplayName() : tile.getUserDevice().getDisplayName());
        }
        return tiles;
    }

    private static void tap(NemoCircleSettingActivity circle, String tile) {
        GridView grid = (GridView) circle.findViewById(R.id.gridview);
        grid.getAdapter().getView(tiles(circle).indexOf(tile), null, grid).performClick();
    }

    /** Opens the picker from the ADD tile, ticks these rows and hands the result back. */
    private static void pick(NemoCircleSettingActivity circle, String... rows) {
        tap(circle, "ADD");
        NemoCircleSelectMemberActivity select = next(circle, NemoCircleSelectMemberActivity.class);
        ListView choices = (ListView) select.findViewById(R.id.select_list);
        for (int i = 0; i < choices.getCount(); i++) {
            // Ticks each row whose item equals one of the given names and unticks all the others;
            // a device row reads like "Office (900002)".
            choices.setItemChecked(i, Arrays.asList(rows).contains(choices.getItemAtPosition(i)));
        }
        select.findViewById(R.id.select_done).performClick();
        // Robolectric does not deliver results between activities, so the picker's result intent
        // is passed to the circle screen directly.
        shadowOf(circle).receiveResult(new Intent(circle, NemoCircleSelectMemberActivity.class), Activity.RESULT_OK,
                shadowOf(select).getResultIntent());
    }

    @Test
    public void ownerSeesTheCircleCallsAndRenamesTheDevice() throws Exception {
        t.signIn(ALICE);
        NemoCircleSettingActivity circle = openCircle(0);
        assertEquals("Home 900001", text(circle, R.id.nemo_circle_name) + " " + text(circle, R.id.nemo_circle_number));
        assertEquals("Alice", text(circle, R.id.nemo_admin_name));
        assertEquals("[Bob, ADD, DELETE]", tiles(circle).toString());
        // The owner's view hides the change-manager row.
        assertEquals(View.GONE, circle.findViewById(R.id.change_manager_layout).getVisibility());
        assertEquals(circle.getString(R.string.cmr_action_watch_text), text(circle, R.id.option_text));
        circle.findViewById(R.id.call_device).performClick();
        Intent call = shadowOf(circle).getNextStartedActivity();
        // The owner calls the device in observer mode.
        assertEquals("900001 CallMode_Observer", call.getStringExtra(CallActivity.EXTRA_NUMBER) + " " + call.getStringExtra(CallActivity.EXTRA_MODE));

        circle.findViewById(R.id.layout_nemo_name).performClick();
        input(circle, "");
        // An empty name is refused with the apply-for-name toast, which is checked without
        // waiting.
        assertEquals(circle.getString(R.string.prompt_apply_for_new_nemo_name), latestToast());
        input(circle, "Living room");
        waitFor(() -> circle.getString(R.string.prompt_nemo_name_changed).equals(latestToast()));
        assertEquals("Living room", text(circle, R.id.nemo_circle_name));
        // The new name shows both on the screen and in the repository's device.
        assertEquals("Living room", t.rs.getDevice(home).getDisplayName());
    }

    @Test
    public void ownerOpensRemovesAndAddsMembers() throws Exception {
        long carol = t.account("86-13800000003", "Carol");
        t.friends(ALICE, alice, "86-13800000003", carol);
        long office = t.app.server.addNemo(ALICE, "Office", "900002");
        NemoCircleSettingActivity circle = openCircle(0);
        tap(circle, "Bob");
        OperationDetailActivity member = next(circle, OperationDetailActivity.class);
        assertEquals("Bob", text(member, R.id.operation_name));
        member.findViewById(R.id.operation_contact).performClick();
        ContactDetailActivity contact = next(member, ContactDetailActivity.class);
        // Bob is Alice's friend, so his contact screen shows the call button.
        assertEquals(View.VISIBLE, contact.findViewById(R.id.contact_detail_call_button).getVisibility());

        tap(circle, "DELETE");
        // The DELETE tile switches to removal, and tapping Bob then takes him out of the circle.
        tap(circle, "Bob");
        waitFor(() -> tiles(circle).equals(Arrays.asList("ADD", "DELETE")));
        // Home's circle is left with one user once Bob is removed.
        assertEquals(1, t.rs.getCircleByDevice(home).getUsers().size());
        pick(circle, "Carol");
        waitFor(() -> tiles(circle).equals(Arrays.asList("Carol", "ADD", "DELETE")));

        tap(circle, "DELETE");
        tap(circle, "Carol");
        waitFor(() -> tiles(circle).size() == 2);
        for (int i = 0; i < 3; i++) {
            t.friends(ALICE, alice, "86-1390000000" + i, t.account("86-1390000000" + i, "Friend " + i));
        }
        // Picking five people gets the add-members-failed toast; the next pick of one friend and
        // one device adds just those two.
        pick(circle, "Bob", "Carol", "Friend 0", "Friend 1", "Friend 2");
        waitFor(() -> circle.getString(R.string.add_members_failed).equals(latestToast()));
        pick(circle, "Friend 2", "Office (900002)");
        waitFor(() -> tiles(circle).equals(Arrays.asList("Friend 2", "Office", "ADD", "DELETE")));
        // The added device is the second entry in the circle's nemo list.
        assertEquals(office, t.rs.getCircleByDevice(home).getNemos().get(1).getDevice().getId());
    }

    @Test
    public void memberLeavesAndOwnerUnbindsUnlessTheServerSaysOtherwise() throws Exception {
        NemoCircleSettingActivity circle = openCircle(0);
        assertEquals(View.GONE, circle.findViewById(R.id.editor).getVisibility());
        // Bob is only a member, so the editor is hidden, the grid has no tiles, and his call uses
        // audio-video, not observer.
        assertEquals(0, tiles(circle).size());
        circle.findViewById(R.id.call_device).performClick();
        assertEquals("CallMode_AudioVideo", shadowOf(circle).getNextStartedActivity().getStringExtra(CallActivity.EXTRA_MODE));
        String circleId = String.valueOf(t.rs.getCircleByDevice(home).getId());
        // Alice removes Bob through the API first, so his leave request gets the server's "Invalid
        // parameter".
        t.phone(ALICE, "POST", "api/v1/circles/" + circleId + "/remove", "{\"id\":" + bob + ",\"type\":\"USER\"}");
        circle.findViewById(R.id.optButton_layout).performClick();
        confirm(circle);
        waitFor(() -> "Invalid parameter".equals(latestToast()));

        // Once Bob is back in the circle, leaving succeeds, returns to MainActivity and empties
        // his circle devices.
        t.phone(ALICE, "POST", "api/v1/circles/" + circleId + "/members", "{\"users\":[" + bob + "]}");
        circle.findViewById(R.id.optButton_layout).performClick();
        confirm(circle);
        waitFor(() -> circle.getString(R.string.exit_circle_succeed).equals(latestToast()));
        assertEquals(MainActivity.class.getName(), shadowOf(circle).getNextStartedActivity().getComponent().getClassName());
        assertTrue(t.rs.getCircleDevices().isEmpty());

        t.signIn(ALICE);
        long office = t.app.server.addNemo(ALICE, "Office", "900002");
        // Row 1 is Office, which Alice has just added; unbinding it removes the device from the
        // repository.
        NemoCircleSettingActivity owned = openCircle(1);
        owned.findViewById(R.id.optButton_layout).performClick();
        confirm(owned);
        waitFor(() -> owned.getString(R.string.unbind_device_succeed).equals(latestToast()));
        assertNull(t.rs.getDevice(office));

        NemoCircleSettingActivity gone = openCircle(0);
        // Home is deleted through the API first, so the unbind that follows gets "Device not
        // binded."
        t.phone(ALICE, "DELETE", "api/v1/nemos/" + home, null);
        gone.findViewById(R.id.optButton_layout).performClick();
        confirm(gone);
        waitFor(() -> "Device not binded.".equals(latestToast()));
    }

    @Test
    public void ownerChangesThePictureAndOpensTheAdvisedSettings() throws Exception {
        t.signIn(ALICE);
        // With the server config fetched and a network report for Home, the circle screen shows
        // the setting's red tip.
        t.reply(4087, () -> t.rs.fetchServerConfig(true, true));
        t.app.server.reportNetwork(home, 30);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NemoCircleSettingActivity circle = openCircle(0);
        waitFor(() -> circle.findViewById(R.id.nemo_setting_redtip).getVisibility() == View.VISIBLE);

        circle.findViewById(R.id.nemo_set_avatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(circle).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning a picked image URI leads on to the crop intent.
        shadowOf(circle).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent crop = shadowOf(circle).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(circle).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        waitFor(when(() -> t.rs.getDevice(home).getAvatar() != null));
        // The uploaded picture's path ends in nemo-<id>-1.jpg for Home.
        assertTrue(t.rs.getDevice(home).getAvatar().endsWith("files/nemo-" + home + "-1.jpg"));

        circle.findViewById(R.id.nemo_setting).performClick();
        // Opening the setting hides the red tip.
        assertEquals(View.GONE, circle.findViewById(R.id.nemo_setting_redtip).getVisibility());
        Intent web = shadowOf(circle).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), web.getComponent().getClassName());
        // The page URL carries the nemo id, version and advice parameters for Home.
        assertTrue(web.getStringExtra("webpageactivity.key.url").endsWith("page/nemo-setting?nemoId=" + home + "&version=1.0.0&adviceId=1&adviceType=2"));
        // Once the page is opened, the repository holds no advice for Home.
        waitFor(when(() -> t.rs.getNettoolAdvice(home) == null));
    }
}
