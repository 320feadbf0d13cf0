package com.valvirex.android.activity.business;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.start;
import static com.valvirex.android.AppTestSupport.waitFor;
import static com.valvirex.android.activity.business.NemoTestSupport.confirm;
import static com.valvirex.android.activity.business.NemoTestSupport.input;
import static com.valvirex.android.activity.business.NemoTestSupport.next;
import static com.valvirex.android.activity.business.NemoTestSupport.when;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.activity.call.CallActivity;
import com.valvirex.android.rest.model.NemoCircleCollModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A device's circle, opened from the user's devices, as its owner and as a member sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class NemoCircleSettingTest {

    private NemoTestSupport t;
    private long alice;
    private long bob;
    private long home;

    @Before
    public void setUp() throws Exception {
        t = new NemoTestSupport();
        alice = t.account("86-13800000001", "Alice");
        bob = t.account("86-13800000002", "Bob");
        home = t.app.server.addNemo("86-13800000001", "Home", "900001");
        t.signIn("86-13800000001");
        t.reply(4065, () -> t.rs.addFriend(bob, "hi", new long[]{home}, null));
        t.signIn("86-13800000002");
        t.reply(4066, () -> t.rs.agreeFriend(String.valueOf(alice), new long[0]));
    }

    @After
    public void tearDown() {
        t.close();
    }

    private NemoCircleSettingActivity openCircle(int row) {
        NemosActivity nemos = start(NemosActivity.class, new Intent());
        ListView list = (ListView) nemos.findViewById(R.id.nemos_list);
        list.performItemClick(null, row, 0);
        NemoCircleSettingActivity circle = next(nemos, NemoCircleSettingActivity.class);
        waitFor(() -> ((GridView) circle.findViewById(R.id.gridview)).getAdapter().getCount() > 0
                || circle.findViewById(R.id.nemo_admin_name) != null && text(circle, R.id.nemo_admin_name).length() > 0);
        return circle;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> tiles(NemoCircleSettingActivity circle) {
        GridView grid = (GridView) circle.findViewById(R.id.gridview);
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            NemoCircleCollModel model = (NemoCircleCollModel) grid.getAdapter().getItem(i);
            tiles.add(model.getType() == NemoCircleCollModel.Type.ACTION ? model.getActionType().name()
                    : model.getType() == NemoCircleCollModel.Type.USER ? model.getUserProfile().getDisplayName()
                    : model.getUserDevice().getDisplayName());
        }
        return tiles;
    }

    @Test
    public void ownerSeesTheCircleAndRenamesTheDevice() throws Exception {
        t.signIn("86-13800000001");
        NemoCircleSettingActivity circle = openCircle(0);
        assertEquals("Home", text(circle, R.id.nemo_circle_name));
        assertEquals("900001", text(circle, R.id.nemo_circle_number));
        assertEquals("Alice", text(circle, R.id.nemo_admin_name));
        assertEquals("[Bob, ADD, DELETE]", tiles(circle).toString());
        assertEquals(View.GONE, circle.findViewById(R.id.change_manager_layout).getVisibility());
        assertEquals(View.VISIBLE, circle.findViewById(R.id.nemo_setting).getVisibility());
        assertEquals(circle.getString(R.string.cmr_action_watch_text), text(circle, R.id.option_text));
        circle.findViewById(R.id.call_device).performClick();
        Intent call = org.robolectric.Shadows.shadowOf(circle).getNextStartedActivity();
        assertEquals("900001", call.getStringExtra(CallActivity.EXTRA_NUMBER));
        assertEquals("CallMode_Observer", call.getStringExtra(CallActivity.EXTRA_MODE));

        circle.findViewById(R.id.layout_nemo_name).performClick();
        input(circle, "");
        assertEquals(circle.getString(R.string.prompt_apply_for_new_nemo_name), latestToast());
        input(circle, "Living room");
        waitFor(() -> circle.getString(R.string.prompt_nemo_name_changed).equals(latestToast()));
        assertEquals("Living room", text(circle, R.id.nemo_circle_name));
        assertEquals("Living room", t.rs.getDevice(home).getDisplayName());
    }

    private static void tap(NemoCircleSettingActivity circle, String tile) {
        GridView grid = (GridView) circle.findViewById(R.id.gridview);
        grid.getAdapter().getView(tiles(circle).indexOf(tile), null, grid).performClick();
    }

    @Test
    public void ownerOpensRemovesAndAddsMembers() throws Exception {
        long carol = t.account("86-13800000003", "Carol");
        t.friends("86-13800000001", alice, "86-13800000003", carol);
        long office = t.app.server.addNemo("86-13800000001", "Office", "900002");
        NemoCircleSettingActivity circle = openCircle(0);

        tap(circle, "Bob");
        OperationDetailActivity member = next(circle, OperationDetailActivity.class);
        assertEquals("Bob", text(member, R.id.operation_name));
        member.findViewById(R.id.operation_contact).performClick();
        ContactDetailActivity contact = next(member, ContactDetailActivity.class);
        assertEquals(View.VISIBLE, contact.findViewById(R.id.contact_detail_call_button).getVisibility());

        tap(circle, "DELETE");
        tap(circle, "Bob");
        waitFor(() -> tiles(circle).equals(java.util.Arrays.asList("ADD", "DELETE")));
        assertNull(t.rs.getCircleByDevice(home).getUsers().stream().filter(u -> u.getUser().getId() == bob).findAny().orElse(null));

        pick(circle, "Carol");
        waitFor(() -> tiles(circle).equals(java.util.Arrays.asList("Carol", "ADD", "DELETE")));

        tap(circle, "DELETE");
        tap(circle, "Carol");
        waitFor(() -> tiles(circle).size() == 2);
        for (int i = 0; i < 3; i++) {
            t.friends("86-13800000001", alice, "86-1390000000" + i, t.account("86-1390000000" + i, "Friend " + i));
        }
        pick(circle, "Bob", "Carol", "Friend 0", "Friend 1", "Friend 2");
        waitFor(() -> circle.getString(R.string.add_members_failed).equals(latestToast()));
        pick(circle, "Friend 2", "Office (900002)");
        waitFor(() -> tiles(circle).size() == 4);
        assertEquals(java.util.Arrays.asList("Friend 2", "Office", "ADD", "DELETE"), tiles(circle));
        assertEquals(2, t.rs.getCircleByDevice(home).getUsers().size());
        assertEquals(office, t.rs.getCircleByDevice(home).getNemos().get(1).getDevice().getId());
    }

    /** Opens the picker from the ADD tile, ticks these rows and hands the result back. */
    private static void pick(NemoCircleSettingActivity circle, String... rows) {
        tap(circle, "ADD");
        NemoCircleSelectMemberActivity select = next(circle, NemoCircleSelectMemberActivity.class);
        ListView choices = (ListView) select.findViewById(R.id.select_list);
        for (int i = 0; i < choices.getCount(); i++) {
            choices.setItemChecked(i, java.util.Arrays.asList(rows).contains(choices.getItemAtPosition(i)));
        }
        select.findViewById(R.id.select_done).performClick();
        org.robolectric.Shadows.shadowOf(circle).receiveResult(new Intent(circle, NemoCircleSelectMemberActivity.class),
                android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(select).getResultIntent());
    }

    @Test
    public void memberLeavesAndOwnerUnbindsUnlessTheServerSaysOtherwise() throws Exception {
        NemoCircleSettingActivity circle = openCircle(0);
        assertEquals(View.GONE, circle.findViewById(R.id.editor).getVisibility());
        assertEquals(0, tiles(circle).size());
        assertEquals(circle.getString(R.string.make_call_text), text(circle, R.id.option_text));
        circle.findViewById(R.id.call_device).performClick();
        assertEquals("CallMode_AudioVideo", org.robolectric.Shadows.shadowOf(circle).getNextStartedActivity().getStringExtra(CallActivity.EXTRA_MODE));
        t.signIn("86-13800000001");
        otherPhone().removeMember(t.rs.getCircleByDevice(home).getId(), body("id", bob, "type", "USER")).blockingFirst();
        t.signIn("86-13800000002");
        circle.findViewById(R.id.optButton_layout).performClick();
        confirm(circle);
        waitFor(() -> "Invalid parameter".equals(latestToast()));

        t.signIn("86-13800000001");
        t.reply(4122, () -> t.rs.addMember(home, bob, "USER", null));
        t.signIn("86-13800000002");
        circle.findViewById(R.id.optButton_layout).performClick();
        confirm(circle);
        waitFor(() -> circle.getString(R.string.exit_circle_succeed).equals(latestToast()));
        assertEquals(MainActivity.class.getName(), org.robolectric.Shadows.shadowOf(circle).getNextStartedActivity().getComponent().getClassName());
        assertTrue(t.rs.getCircleDevices().isEmpty());

        t.signIn("86-13800000001");
        long office = t.app.server.addNemo("86-13800000001", "Office", "900002");
        NemoCircleSettingActivity owned = openCircle(1);
        assertEquals("Office", text(owned, R.id.nemo_circle_name));
        owned.findViewById(R.id.optButton_layout).performClick();
        confirm(owned);
        waitFor(() -> owned.getString(R.string.unbind_device_succeed).equals(latestToast()));
        assertNull(t.rs.getDevice(office));

        NemoCircleSettingActivity gone = openCircle(0);
        otherPhone().unbindNemo(home).blockingFirst();
        gone.findViewById(R.id.optButton_layout).performClick();
        confirm(gone);
        waitFor(() -> "Device not binded.".equals(latestToast()));
    }

    /** The server as the user's other phone reaches it: its answers reach no screen here. */
    private static com.jalrovik.net.api.CloudApi otherPhone() throws Exception {
        return com.jalrovik.net.manager.HttpManager.getInstance().cloudApi();
    }

    private static java.util.Map<String, Object> body(Object... pairs) {
        java.util.Map<String, Object> body = new java.util.HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            body.put((String) pairs[i], pairs[i + 1]);
        }
        return body;
    }

    @Test
    public void ownerChangesThePictureAndOpensTheAdvisedSettings() throws Exception {
        t.signIn("86-13800000001");
        t.reply(4087, () -> t.rs.fetchServerConfig(true, true));
        t.app.server.reportNetwork(home, 30);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NemoCircleSettingActivity circle = openCircle(0);
        waitFor(() -> circle.findViewById(R.id.nemo_setting_redtip).getVisibility() == View.VISIBLE);

        circle.findViewById(R.id.nemo_set_avatar).performClick();
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 1, 1);
        Intent pick = org.robolectric.Shadows.shadowOf(circle).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        org.robolectric.Shadows.shadowOf(circle).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://media/external/images/1")));
        Intent crop = org.robolectric.Shadows.shadowOf(circle).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        org.robolectric.Shadows.shadowOf(circle).receiveResult(crop, android.app.Activity.RESULT_OK,
                new Intent().putExtra("data", android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)));
        waitFor(when(() -> t.rs.getDevice(home).getAvatar() != null));
        assertTrue(t.rs.getDevice(home).getAvatar().endsWith("files/nemo-" + home + "-1.jpg"));

        circle.findViewById(R.id.nemo_setting).performClick();
        assertEquals(View.GONE, circle.findViewById(R.id.nemo_setting_redtip).getVisibility());
        Intent web = org.robolectric.Shadows.shadowOf(circle).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("webpageactivity.key.url"), web.getStringExtra("webpageactivity.key.url")
                .matches(".*page/nemo-setting\\?nemoId=" + home + "&version=1.0.0&adviceId=1&adviceType=2"));
        waitFor(when(() -> t.rs.getNettoolAdvice(home) == null));
    }
}
