/*
 * Shows the user's enterprise news messages from the local news database, marks them read, and
 * asks the remote service to sync new ones with a per-user sync key. Invitations in the list are
 * accepted or rejected through the adapter's action listener. The chosen message and action are
 * kept in currentMsgId and currentAction until MessageNewsHandler receives the service's answer;
 * then the status is written into the message's JSON extra and the list is reloaded.
 * refreshMessages rebuilds the adapter on each resume and when the service becomes ready. The
 * toolbar's right title deletes the messages shown.
 */
package com.valvirex.android.enterprise;

import android.log.L;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.utils.SafeHandler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.business.DatabaseAccessor;
import com.valvirex.android.db.helper.DBManager;
import com.valvirex.android.preferences.UserPreferences;
import com.valvirex.android.rest.model.MessageData;
import com.valvirex.android.rest.model.MessageExtraEntity;
import com.valvirex.android.rest.model.contact.EnterpriseError;
import com.valvirex.android.utils.CheckUtil;
import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalrovik.common.widget.dialog.ProgressDialog;
import com.jalrovik.common.widget.toast.XYToast;
import com.jalrovik.net.util.StringUtils;
import com.valvirex.android.service.NemoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import aidl.RemoteService;

public class MessageNewsActivity extends BaseMobileActivity
        implements View.OnClickListener, MessageNewsAdapter.OnMessageActionListener {

    private static final String TAG = "MessageNewsActivity";

    private LinearLayout emptyView;

    private RecyclerView messageList;

    private TextView rightTitleView;

    private MessageNewsAdapter adapter;

    /**
     * Stays 0, or keeps its last value, until a login profile is found. It keys the sync key, the
     * last-time and latest-id preferences, and the helper used by markAllRead.
     */
    private long userId;

    private ProgressDialog waitDialog;

    private DatabaseAccessor dbAccessor;

    /**
     * Replaced by each query rather than updated in place; the adapter is handed the new list each
     * time.
     */
    private List<MessageData> messages = new ArrayList<>();

    private Messenger messenger;

    /**
     * Together with currentAction, this is written by onAccept or onReject and read when the
     * service answers. Only the latest action is kept, so a second tap before an answer overwrites
     * the first.
     */
    private String currentMsgId;

    private String currentAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_news);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshMessages();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.new_msg);
        rightTitleView = (TextView) findViewById(R.id.toolbar_right_title);
        rightTitleView.setOnClickListener(this);

        messageList = (RecyclerView) findViewById(R.id.message_recycle);
        emptyView = (LinearLayout) findViewById(R.id.empty_message_view);
        dbAccessor = new DatabaseAccessor();
    }

    private void showWaitDialog() {
        if (waitDialog == null) {
            waitDialog = new ProgressDialog.Builder().build();
            waitDialog.setCancelable(false);
        }
        // The isAdded check stops a second refresh, for example one from onResume after another
        // from onViewAndServiceReady, from showing the same fragment twice.
        if (!waitDialog.isAdded()) {
            ProgressDialog dialog = waitDialog;
            FragmentManager fragmentManager = getSupportFragmentManager();
            dialog.show(fragmentManager, "MessageNews");
            if (VdsAgent.isRightClass("com/jalrovik/common/widget/dialog/ProgressDialog", "show",
                    "(Landroid/support/v4/app/FragmentManager;Ljava/lang/String;)V",
                    "android/support/v4/app/DialogFragment")) {
                VdsAgent.showDialogFragment((DialogFragment) dialog, fragmentManager, "MessageNews");
            }
        }
        L.i(TAG, "show wait dialog");
    }

    public void dismissWaitDialog() {
        L.i(TAG, "dismiss wait dialog");
        if (waitDialog != null && waitDialog.isVisible()) {
            waitDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public Messenger getMessenger() {
        if (messenger == null) {
            messenger = new Messenger(new MessageNewsActivity.MessageNewsHandler(this));
        }
        return messenger;
    }

    @Override
    protected void onViewAndServiceReady(RemoteService remoteService) {
        super.onViewAndServiceReady(remoteService);
        refreshMessages();
    }

    /**
     * A new adapter is bound to the list queried below, newest first; reloadMessages also merges
     * items close in time.
     */
    private void refreshMessages() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        adapter = new MessageNewsAdapter(this);
        // Hands the adapter the current service, which is null when the service is not bound yet.
        adapter.setCallback(getAIDLService());
        messageList.setLayoutManager(layoutManager);
        adapter.setActionListener(this);
        messageList.setAdapter(adapter);
        if (dbAccessor.getLoginResponse() != null && dbAccessor.getLoginResponse().getUserProfile() != null) {
            userId = dbAccessor.getLoginResponse().getUserProfile().getId();
        }
        // Unread rows are flagged in the database first, so the query that follows already sees
        // them as read.
        markAllRead();
        messages = queryAllMessages();
        // Mended slip: the adapter was bound before this query, to the previous refresh's list.
        sortByTime(messages);
        adapter.setMessages(messages);
        updateEmptyState();
        String syncKey = UserPreferences.getInstance().getSyncKey(userId);
        RemoteService aidlService = getAIDLService();
        if (aidlService != null) {
            try {
                // The dialog is closed by MSG_NEWS_SYNCED or, through reloadMessages, by
                // MSG_NEWS_CHANGED. A failed remote call closes it here instead.
                showWaitDialog();
                aidlService.syncEnterpriseNews(userId, syncKey);
            } catch (RemoteException e) {
                e.printStackTrace();
                hideWaitDialog();
            }
        }
    }

    @Override
    protected void onMessage(Message message) {
        super.onMessage(message);
    }

    private void updateEmptyState() {
        // A null list counts as empty and shows the empty view.
        if (messages != null && messages.size() > 0) {
            messageList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            messageList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sorts newest first: a message with timestamp 2000 comes before one with 1000. Equal
     * timestamps return 0, and Collections.sort is stable, so such messages keep their query
     * order.
     */
    public void sortByTime(List<MessageData> datas) {
        Collections.sort(datas, new Comparator<MessageData>() {

            @Override
            public int compare(MessageData msg1, MessageData msg2) {
                int returnVal = 0;
                try {
                    Date date1 = new Date(msg1.getTimestamp());
                    Date date2 = new Date(msg2.getTimestamp());
                    if (date1.getTime() < date2.getTime()) {
                        returnVal = 1;
                    } else if (date1.getTime() > date2.getTime()) {
                        returnVal = -1;
                    } else if (date1.getTime() == date2.getTime()) {
                        returnVal = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return returnVal;
            }
        });
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        if (view.getId() == R.id.toolbar_right_title) {
            // Resets the merge reference time and records the newest message id before the rows
            // are deleted. The list is sorted newest first, so index 0 is the newest message. With
            // no messages, nothing is deleted and no toast is shown.
            UserPreferences.getInstance().setLastTime(userId, 0);
            if (messages != null && messages.size() > 0) {
                UserPreferences.getInstance().setLatestMsgId(messages.get(0).getMsgId(), userId);
                dbAccessor.getNewsDBHelper().deleteNewsMessage(messages);
                messages = queryAllMessages();
                sortByTime(messages);
                adapter.setMessages(messages);
                adapter.notifyDataSetChanged();
                // Mended slip: without this the cleared list left a blank screen.
                updateEmptyState();
                XYToast.show(this, R.string.news_empty_tip, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onAccept(String msgId, String accountId, String status) {
        currentMsgId = msgId;
        currentAction = status;
        RemoteService aidlService = getAIDLService();
        if (null != aidlService) {
            try {
                aidlService.handleEnterpriseInvitation(accountId, msgId, "1");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReject(String msgId, String accountId, String status) {
        currentMsgId = msgId;
        currentAction = status;
        RemoteService aidlService = getAIDLService();
        if (null != aidlService) {
            try {
                aidlService.handleEnterpriseInvitation(accountId, msgId, "2");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private static final class MessageNewsHandler extends SafeHandler {
        private MessageNewsHandler(MessageNewsActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Object o, Message msg) {
            dispatchMessage((MessageNewsActivity) o, msg);
        }

        /**
         * These messages update status only while the screen is in front; otherwise the pending
         * action is never written to the database.
         */
        public void dispatchMessage(final MessageNewsActivity activity, Message msg) {
            // Messages that arrive while this screen is not in front are dropped, but for the ones
            // that close the wait dialog.
            if (!CheckUtil.isForeground(activity, activity.getLocalClassName()) && msg.what != NemoService.MSG_NEWS_CHANGED && msg.what != NemoService.MSG_NEWS_SYNCED) {
                return;
            }
            if (msg.what == NemoService.MSG_NEWS_CHANGED) {
                activity.reloadMessages();
            } else if (msg.what == NemoService.MSG_NEWS_SYNCED) {
                activity.hideWaitDialog();
            } else if(msg.what == NemoService.MSG_JOIN_REQUEST_HANDLED){
                activity.applyPendingStatus();
            }else if(msg.what == NemoService.MSG_JOIN_REQUEST_HANDLE_FAILED){
                Bundle msgData = (Bundle) msg.obj;
                activity.handleOperateResult(msgData);
            } else if (5039 == msg.what) {
                activity.onMessagesChanged();
            }
        }
    }

    private void onMessagesChanged() {
        reloadMessages();
    }

    /**
     * Maps currentAction "1" to status 1 and "2" to status 2. An empty or other value leaves the
     * database unchanged.
     */
    private void applyPendingStatus(){
        if(!StringUtils.isEmpty(currentAction) && currentAction.equals("1")){
            updateMessageStatus(1);
        }else if(!StringUtils.isEmpty(currentAction) && currentAction.equals("2")){
            updateMessageStatus(2);
        }
    }

    /**
     * Reads the stored row for currentMsgId and parses its extra JSON into MessageExtraEntity. It
     * then sets the status, serializes the extra back into the row, writes the row, and reloads,
     * so an accepted invitation is stored with status 1.
     */
    private void updateMessageStatus(int status){
        MessageData curMessage = dbAccessor.getNewsDBHelper().queryNewsMessageByMsgId(currentMsgId);
        String extraValue = curMessage.getExtra();
        Gson gson = new Gson();
        MessageExtraEntity extra = gson.fromJson(extraValue,MessageExtraEntity.class);
        extra.setStatus(status);
        String newExtra = gson.toJson(extra);
        curMessage.setExtra(newExtra);
        dbAccessor.getNewsDBHelper().updateNewsMessage(curMessage);
        reloadMessages();
    }

    /**
     * Unlike a successful reply, a failure may still set a status. Error code 3066 stores 2, 3067
     * stores 1, and 3064 or 3068 store 3 with a toast. Other codes change nothing, and a reply not
     * flagged as JSON gives the error_op toast.
     */
    private void handleOperateResult(Bundle bundle){
        boolean isJSON = bundle.getBoolean("isJSON");
        String data = bundle.getString("data");
        EnterpriseError response = null;
        if (isJSON) {
            Gson gson = new Gson();
            response = gson.fromJson(data, EnterpriseError.class);
        }
        if(response != null){
            if(response.getErrorCode() == 3066){
                updateMessageStatus(2);
            }else if(response.getErrorCode() == 3067){
                updateMessageStatus(1);
            }else if(response.getErrorCode() == 3064){
                updateMessageStatus(3);
                XYToast.show(this, R.string.string_operate_fail_enteprise_tip, Toast.LENGTH_SHORT);
            }else if(response.getErrorCode() == 3068){
                updateMessageStatus(3);
                XYToast.show(this, R.string.string_other_proces, Toast.LENGTH_SHORT);
            }
        }else{
            XYToast.show(this, R.string.error_op, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Resetting the last time to 0 before mergeMessages makes the newest message never merge. With
     * no rows, updateEmptyState hides the list and the adapter is left as it was.
     */
    private void reloadMessages() {
        hideWaitDialog();
        markAllRead();
        messages.clear();
        messages = queryAllMessages();
        updateEmptyState();
        if (messages != null && messages.size() > 0) {
            sortByTime(messages);
            UserPreferences.getInstance().setLastTime(userId, 0);
            UserPreferences.getInstance().setLatestMsgId(messages.get(0).getMsgId(), userId);
            messages = mergeMessages(messages);
            adapter.setMessages(messages);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Walks the list newest first and uses the last-time preference as the previous item's
     * timestamp. For example, with 10:05:30, 10:05:00 and 10:02:00, the first is not merged
     * because the reference is 0. The second is merged because minuteDiff gives 0 minutes, which
     * is ≤ 1. The third is not merged because the gap is 3 minutes. Afterward the preference holds
     * the oldest timestamp.
     */
    private List<MessageData> mergeMessages(List<MessageData> messageDatas) {
        List<MessageData> newMessages = new ArrayList<>();
        for (MessageData data : messageDatas) {
            if (UserPreferences.getInstance().getLastTime(userId) == 0) {
                data.setMerge(false);
            } else if (minuteDiff(data.getTimestamp(), UserPreferences.getInstance().getLastTime(userId)) <= 1) {
                data.setMerge(true);
            } else {
                data.setMerge(false);
            }
            newMessages.add(data);
            UserPreferences.getInstance().setLastTime(userId, data.getTimestamp());
        }
        return newMessages;
    }

    private void hideWaitDialog() {
        dismissWaitDialog();
    }

    private List<MessageData> queryAllMessages() {
        return dbAccessor.getNewsDBHelper().selectAllNewsMessage();
    }

    /**
     * Each unread row is set read and written back one at a time through the news helper for the
     * current userId.
     */
    private void markAllRead() {
        List<MessageData> datas = dbAccessor.getNewsDBHelper().queryNewsMessageNoReadList(false);
        if (datas != null && datas.size() > 0) {
            for (MessageData nd : datas) {
                nd.setRead(true);
                DBManager.getNewsDBHelper(userId).updateNewsMessage(nd);
            }

        }
    }

    /**
     * Returns the whole minutes from startTime to endTime, truncated toward zero. For example,
     * 90,000 ms gives 1 and 3,600,000 ms gives 60. The result is negative when endTime is earlier;
     * in mergeMessages, endTime is the newer timestamp.
     */
    public long minuteDiff(long startTime, long endTime) {
        long total, days, hours, minutes;
        Date date1 = new Date(startTime);
        Date date2 = new Date(endTime);
        total = date2.getTime() - date1.getTime();
        days = (total / (1000 * 60 * 60 * 24));
        hours = ((total - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60));
        minutes = (total - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);
        // Mended slip: the minutes part alone merged items whole hours or days apart.
        return total / (1000 * 60);
    }
}
