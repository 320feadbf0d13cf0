/*
 * Robolectric tests of the enterprise screen, the join requests and the news list. Carol is added
 * as a third account; she creates the enterprise and gets the requests. bobApplies and carolsNews
 * set up the usual state: Bob's request is waiting for approval, and Carol's news holds two rows.
 * Each check opens a new screen, lays out its rows with Accounts.row and reads state from
 * EnterprisePreferences, the news database and toasts.
 */
package com.valvirex.android.enterprise;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.android.activity.MainActivity;
import com.valvirex.android.business.DatabaseAccessor;
import com.valvirex.android.preferences.EnterprisePreferences;
import com.valvirex.android.rest.model.MessageData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** My enterprise, its join requests and its news, as the "me" tab opens it. */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseNewsTest {

    /**
     * Phone numbers, which also serve as the accounts' login names.
     */
    private static final String BOB = "13800000002";
    private static final String CAROL = "13800000003";
    private Accounts users;

    @Before
    public void setUp() throws Exception {
        users = new Accounts();
        // A display name longer than the enterprise screen shows, checked truncated below.
        users.app.server.addAccount(CAROL, "secret", "Carol Christensen-Vanderbilt");
    }

    @After
    public void tearDown() {
        users.close();
    }

    private static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    private MyEnterpriseActivity myEnterprise() {
        MyEnterpriseActivity screen = Accounts.open(MyEnterpriseActivity.class, intent(MyEnterpriseActivity.class));
        // The name view fills in after the screen loads, so the helper waits until it has text.
        waitFor(() -> ((TextView) screen.findViewById(R.id.tv_enterprise_name)).length() > 0);
        return screen;
    }

    /** Carol's enterprise needs approval; Bob applies from the guide after finding the name taken. */
    private void bobApplies() throws Exception {
        users.create(CAROL, "Acme Robotics");
        // Carol turns approval on for her enterprise, so Bob's application waits instead of
        // joining him at once.
        users.service.setAdminCheckEnabled(EnterprisePreferences.getInstance().getEnterpriseId(3), true);
        waitFor(() -> EnterprisePreferences.getInstance().isAdminCheckEnabled(3));
        users.signIn(BOB);
        CreateEnterpriseActivity create = Accounts.open(CreateEnterpriseActivity.class,
                intent(CreateEnterpriseActivity.class).putExtra("flag_intent_guide_from", "flag_intent_guide"));
        ((EditText) create.findViewById(R.id.et_enterprise_name)).setText("ACME Robotics");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        create.findViewById(R.id.bt_create_enterprise).performClick();
        waitFor(create::isFinishing);
        // Built through a controller rather than started, so the test can pause and stop it while
        // the request is out.
        ActivityController<ApplyToJoinEnterpriseActivity> applying = Robolectric.buildActivity(
                ApplyToJoinEnterpriseActivity.class, shadowOf(create).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ApplyToJoinEnterpriseActivity apply = applying.get();
        assertEquals("Send a request to join Acme Robotics.",
                ((TextView) apply.findViewById(R.id.tv_apply_enterprise)).getText().toString());
        apply.findViewById(R.id.bt_apply_join).performClick();
        // The user switches away while the request is out: its answer still comes through.
        applying.pause().stop();
        waitFor(apply::isFinishing);
        assertEquals(apply.getString(R.string.user_apply_success_tip), latestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(apply).getNextStartedActivity().getComponent().getClassName());
        // With approval on, Bob is not in the enterprise after applying.
        assertFalse(EnterprisePreferences.getInstance().hasEnterprise(users.bob));
    }

    /** Carol's news, opened from her enterprise screen; answers the list with its rows laid out. */
    private MessageNewsActivity carolsNews() throws Exception {
        users.signIn(CAROL);
        MyEnterpriseActivity mine = myEnterprise();
        mine.findViewById(R.id.tv_enterprise_news).performClick();
        MessageNewsActivity news = Accounts.open(MessageNewsActivity.class, shadowOf(mine).getNextStartedActivity());
        // Waits for exactly two items: Bob's request and the enterprise's success news.
        waitFor(() -> ((RecyclerView) news.findViewById(R.id.message_recycle)).getAdapter().getItemCount() == 2);
        return news;
    }

    private static View row(MessageNewsActivity news, int position) {
        return Accounts.row(news.findViewById(R.id.message_recycle), position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void myEnterpriseShowsItsRowsAndTheAdminTurnsOnApproval() throws Exception {
        users.create(CAROL, "Acme Robotics");
        MyEnterpriseActivity screen = myEnterprise();
        assertEquals("Acme Robotics", ((TextView) screen.findViewById(R.id.tv_enterprise_name)).getText().toString());
        // The 28-character name is cut to its first 16 characters, "Carol Christense", followed by
        // "···".
        assertEquals("Carol Christense···", ((TextView) screen.findViewById(R.id.tv_creater_name)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_admin_check).getVisibility());
        Switch approval = screen.findViewById(R.id.check_switch);
        // Only the creator sees the approval row; tapping the switch stores the setting and leaves
        // it checked.
        approval.performClick();
        waitFor(() -> EnterprisePreferences.getInstance().isAdminCheckEnabled(3));
        assertTrue(approval.isChecked());

        // Join requests now wait for approval.
        assertFalse(users.post(BOB, "api/v1/enterprises/join", "{\"key\":\"Acme Robotics\"}").get("joined").getAsBoolean());
    }

    @Test
    public void guideApplicationWaitsAndTheAdminPassesItInTheNews() throws Exception {
        bobApplies();
        MessageNewsActivity news = carolsNews();
        View request = row(news, 0);
        assertEquals("Bob", text(request, R.id.tv_request_name));
        assertEquals("13800000002", text(request, R.id.tv_request_account));
        // A request that is still open shows its pass and reject layout.
        assertEquals(View.VISIBLE, request.findViewById(R.id.rela_request_layout).getVisibility());
        assertEquals("Acme Robotics", text(row(news, 1), R.id.tv_success_enterprise));
        // Opening the news leaves no unread messages in the database.
        assertTrue(new DatabaseAccessor().getNewsDBHelper().queryNewsMessageNoReadList(false).isEmpty());

        request.findViewById(R.id.tv_pass).performClick();
        // Passing the request swaps in the pass layout; Bob's next sign-in then picks up the
        // enterprise.
        waitFor(() -> row(news, 0).findViewById(R.id.rela_pass_layout).getVisibility() == View.VISIBLE);
        users.signIn(BOB);
        waitFor(() -> "Acme Robotics".equals(EnterprisePreferences.getInstance().getEnterpriseName(users.bob)));
    }

    @Test
    public void settledRequestsShowTheirStateAndClearAllEmptiesTheList() throws Exception {
        bobApplies();
        MessageNewsActivity news = carolsNews();
        // The request's message id, which the REST call below needs to act on the same request.
        String msgId = new DatabaseAccessor().getNewsDBHelper().selectAllNewsMessage().get(0).getMsgId();
        // Rejected on Carol's other device: passing it here learns that it was rejected.
        users.post(CAROL, "api/v1/enterprises/requests", "{\"enterpriseId\":\"ent1\",\"msgId\":\"" + msgId
                + "\",\"action\":\"2\"}");
        row(news, 0).findViewById(R.id.tv_pass).performClick();
        waitFor(() -> "Rejected".equals(text(row(news, 0), R.id.tv_has_reject)));
        assertEquals(View.VISIBLE, row(news, 0).findViewById(R.id.rela_reject_layout).getVisibility());

        // The toolbar's right title clears the news: a toast, the empty view, and an empty news
        // table.
        news.findViewById(R.id.toolbar_right_title).performClick();
        assertEquals(news.getString(R.string.news_empty_tip), latestToast());
        assertEquals(View.VISIBLE, news.findViewById(R.id.empty_message_view).getVisibility());
        assertTrue(new DatabaseAccessor().getNewsDBHelper().selectAllNewsMessage().isEmpty());
    }

    @Test
    public void requestOfSomeoneNowInAnotherEnterpriseIsNoLongerValid() throws Exception {
        bobApplies();
        // Bob makes his own enterprise while his request to Carol's is still waiting.
        users.create(BOB, "Bob Builders");
        MessageNewsActivity news = carolsNews();
        row(news, 0).findViewById(R.id.tv_reject).performClick();
        waitFor(() -> news.getString(R.string.string_operate_fail_enteprise_tip).equals(latestToast()));
        assertEquals("No longer valid", text(row(news, 0), R.id.tv_has_reject));
        List<MessageData> stored = new DatabaseAccessor().getNewsDBHelper().selectAllNewsMessage();
        // The stored message now records the request as status 3.
        assertTrue(stored.get(0).getExtra().contains("\"status\":3"));
    }

    @Test
    public void newsItemsAMinuteApartShareOneTimeHeader() throws Exception {
        users.create(CAROL, "Acme Robotics");
        users.signIn(CAROL);
        // 3610 s is one hour and ten seconds ago; the second item is 30 s older, so both fall
        // within one minute.
        long hourAgo = System.currentTimeMillis() - 3610_000L;
        new DatabaseAccessor().getNewsDBHelper().saveNewsMessages(java.util.Arrays.asList(
                item("old", hourAgo), item("older", hourAgo - 30_000L)));
        MessageNewsActivity news = Accounts.open(MessageNewsActivity.class, intent(MessageNewsActivity.class));
        waitFor(() -> ((RecyclerView) news.findViewById(R.id.message_recycle)).getAdapter().getItemCount() == 3);
        // The first of the two items carries the time header, and the next one shares it, so its
        // time view is gone.
        assertEquals(View.VISIBLE, row(news, 1).findViewById(R.id.tv_time).getVisibility());
        assertEquals(View.GONE, row(news, 2).findViewById(R.id.tv_time).getVisibility());
    }

    private static MessageData item(String id, long time) {
        // A plain news message of type 1; its id doubles as the title.
        MessageData item = new MessageData();
        item.setMsgId(id);
        item.setMsgType(1);
        item.setMsgTitle(id);
        item.setTimestamp(time);
        return item;
    }
}
