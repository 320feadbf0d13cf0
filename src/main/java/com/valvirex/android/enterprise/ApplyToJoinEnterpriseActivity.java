/*
 * Lets the user ask to join the enterprise named by the EXTRA_APPLY_KEY extra. The apply button
 * sends that key to the bound remote service and holds a modal wait dialog open until the service
 * answers. The answer comes back as a Message through the Messenger from getMessenger and is
 * routed by ActivityMessageHandler. Success shows a toast and leaves the screen, and failure
 * decodes the reply bundle to choose a toast. When opened with guide flag "flag_intent_guide",
 * leaving goes through handleInviteResult, which uses the friend requests last delivered by the
 * service to open the invitation list or the main screen.
 */
package com.valvirex.android.enterprise;

import android.content.Intent;
import android.log.L;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.utils.SafeHandler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.activity.login.InviteMsgActivity;
import com.valvirex.android.rest.model.FriendReqData;
import com.valvirex.android.rest.model.NC20Response;
import com.valvirex.android.rest.model.UserProfile;
import com.valvirex.android.utils.CheckUtil;
import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalrovik.common.widget.button.BlueButton;
import com.jalrovik.common.widget.dialog.ProgressDialog;
import com.jalrovik.common.widget.toast.XYToast;
import com.jalrovik.net.util.StringUtils;
import com.valvirex.android.service.NemoService;

import java.util.ArrayList;
import java.util.List;

import aidl.RemoteService;

public class ApplyToJoinEnterpriseActivity extends BaseMobileActivity implements View.OnClickListener {

    private static final String TAG = "ApplyToJoinEnterpriseActivity";

    /** The name or id of the enterprise to apply to, from the screen that starts this one. */
    public static final String EXTRA_APPLY_KEY = "flag_intent_apply_key";

    private BlueButton applyButton;

    /**
     * Built on the first showWaitDialog and reused after that. It is made non-cancelable so back
     * or an outside tap cannot close it before the service answers.
     */
    private ProgressDialog waitDialog;

    /**
     * Set in initViews from the intent and passed unchanged to applyToJoinEnterprise; it is null
     * when the extra is absent.
     */
    private String applyKey;

    /**
     * Created lazily by getMessenger, so every caller receives the same instance and all service
     * messages for this screen pass through one ActivityMessageHandler.
     */
    private Messenger messenger;

    /**
     * Starts empty so handleInviteResult can count it before any MSG_FRIEND_REQUESTS arrives.
     * onMessage replaces it whole rather than adding to it.
     */
    private List<FriendReqData> friendRequests = new ArrayList<>();

    /**
     * Only "flag_intent_guide" leads to handleInviteResult. A null or empty value makes leaving
     * simply finish, and any other non-empty value leaves the screen open on toolbar navigation
     * and makes no further call.
     */
    private String guideFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_to_join_enterprise);
        initViews();
    }


    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.dialog_apply_join);
        guideFrom = getIntent().getStringExtra("flag_intent_guide_from");
        // Mended slip: the key was never assigned, so every request went out without it.
        applyKey = getIntent().getStringExtra(EXTRA_APPLY_KEY);
        ((TextView) findViewById(R.id.tv_apply_enterprise)).setText(getString(R.string.apply_join_tip, applyKey));
        applyButton = (BlueButton) findViewById(R.id.bt_apply_join);
        applyButton.setOnClickListener(this);


        // Uses the same three-way branching as onBackPressed: empty guideFrom finishes, the guide
        // flag hands off to handleInviteResult, and any other value does nothing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                hideInputMethod();
                if (!StringUtils.isEmpty(guideFrom)) {
                    if (guideFrom.equals("flag_intent_guide")) {
                        handleInviteResult();
                    }
                } else {
                    finish();
                }
            }
        });

    }

    @Override
    protected void onViewAndServiceReady(RemoteService mAIDLService) {
        super.onViewAndServiceReady(mAIDLService);
    }

    @Override
    public Messenger getMessenger() {
        if (messenger == null) {
            messenger = new Messenger(new ApplyToJoinEnterpriseActivity.ActivityMessageHandler(this));
        }
        return messenger;
    }

    /**
     * Reached only for messages the handler does not take as apply results, and only while the
     * screen is in front. A payload that is null or not a List leaves the previous friend request
     * list in place.
     */
    @Override
    protected void onMessage(Message message) {
        super.onMessage(message);
        if (NemoService.MSG_FRIEND_REQUESTS == message.what) {
            Object obj = message.obj;
            if (obj instanceof List) {
                friendRequests = (List<FriendReqData>) obj;
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        if (view.getId() == R.id.bt_apply_join) {
            sendApplyRequest();
        }
    }


    /**
     * If no service is bound, nothing happens: no dialog and no toast. The dialog is shown before
     * the remote call and stays up until the handler sees MSG_APPLIED or MSG_APPLY_FAILED. If the
     * call itself throws RemoteException, the dialog is closed at once and the generic failure
     * toast is shown.
     */
    private void sendApplyRequest() {
        RemoteService aidlService = getAIDLService();
        if (null != aidlService) {
            try {
                showWaitDialog();
                aidlService.applyToJoinEnterprise(applyKey);
            } catch (RemoteException e) {
                e.printStackTrace();
                hideWaitDialog();
                XYToast.show(this, R.string.user_apply_fail_tip, Toast.LENGTH_SHORT);
            }
        }
    }

    private void showWaitDialog() {
        if (waitDialog == null) {
            waitDialog = new ProgressDialog.Builder().build();
            waitDialog.setCancelable(false);
        }
        ProgressDialog dialog = waitDialog;
        FragmentManager fragmentManager = getSupportFragmentManager();
        dialog.show(fragmentManager, "ApplyToJoinEnterpriseActivity");
        // When ProgressDialog's show matches DialogFragment's signature, the same show is also
        // passed to VdsAgent's dialog hook.
        if (VdsAgent.isRightClass("com/jalrovik/common/widget/dialog/ProgressDialog", "show",
                "(Landroid/support/v4/app/FragmentManager;Ljava/lang/String;)V",
                "android/support/v4/app/DialogFragment")) {
            VdsAgent.showDialogFragment((DialogFragment) dialog, fragmentManager, "ApplyToJoinEnterpriseActivity");
        }
        L.i(TAG, "show wait dialog");
    }

    private void hideWaitDialog() {
        dismissWaitDialog();
    }

    /**
     * The isVisible guard makes this a no-op when the dialog was never shown or is already hidden.
     * dismissAllowingStateLoss lets it run even after the activity state is saved, for example
     * when the answer arrives while the screen is paused.
     */
    public void dismissWaitDialog() {
        L.i(TAG, "dismiss wait dialog");
        if (waitDialog != null && waitDialog.isVisible()) {
            waitDialog.dismissAllowingStateLoss();
        }
    }


    /**
     * Being a static nested class, it holds no implicit reference to the activity. The activity
     * reaches it as the Object argument of handleMessage.
     */
    private static final class ActivityMessageHandler extends SafeHandler {

        private ActivityMessageHandler(ApplyToJoinEnterpriseActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Object o, Message msg) {
            dispatchMessage((ApplyToJoinEnterpriseActivity) o, msg);
        }

        public void dispatchMessage(ApplyToJoinEnterpriseActivity activity, Message msg) {
            // Messages that arrive while this screen is not in front are dropped, but for the
            // answer to the request, which closes the wait dialog.
            if (!CheckUtil.isForeground(activity, activity.getLocalClassName()) && msg.what != NemoService.MSG_APPLIED && msg.what != NemoService.MSG_APPLY_FAILED) {
                return;
            }
            // Apply results are handled here. Every other message goes to onMessage.
            if (msg.what == NemoService.MSG_APPLIED) {
                activity.hideWaitDialog();
                activity.onApplySuccess();
            } else if (msg.what == NemoService.MSG_APPLY_FAILED) {
                // The MSG_APPLY_FAILED payload is read as a Bundle with "isJSON" and "data";
                // handleApplyResult closes the wait dialog itself.
                Bundle bundle = (Bundle) msg.obj;
                activity.handleApplyResult(bundle);
            } else activity.onMessage(msg);
        }
    }

    /**
     * The reply is parsed only when flagged as JSON; otherwise response stays null and the generic
     * failure toast follows. For example, data carrying error code 3064 shows
     * user_apply_has_exit_company_tip, 3065 shows user_no_apply_tip, and any other code also falls
     * to the generic toast.
     */
    private void handleApplyResult(Bundle bundle) {
        hideWaitDialog();
        boolean isJSON = bundle.getBoolean("isJSON");
        String data = bundle.getString("data");
        NC20Response response = null;
        if (isJSON) {
            Gson gson = new Gson();
            response = gson.fromJson(data, NC20Response.class);
        }
        // Mended slip: the result was computed and dropped; it is told as the create screen tells it.
        if (response != null && response.getErrorCode() == 3064) {
            XYToast.show(this, R.string.user_apply_has_exit_company_tip, Toast.LENGTH_SHORT);
        } else if (response != null && response.getErrorCode() == 3065) {
            XYToast.show(this, R.string.user_no_apply_tip, Toast.LENGTH_SHORT);
        } else {
            XYToast.show(this, R.string.user_apply_fail_tip, Toast.LENGTH_SHORT);
        }
    }

    /** The request is out: said so, then the screen is left as the create screen leaves. */
    private void onApplySuccess() {
        XYToast.show(this, R.string.user_apply_success_tip, Toast.LENGTH_SHORT);
        if ("flag_intent_guide".equals(guideFrom)) {
            handleInviteResult();
        } else {
            finish();
        }
    }

    /**
     * Public, so the toolbar, back press and success path all share it. With two pending friend
     * requests it opens the invitation list; with zero it calls goMainActivity.
     */
    public void handleInviteResult() {
        int inviteCount = friendRequests.size();
        L.i("onSyncInviteFriendResult:inviteCount=" + inviteCount + "  friendReqs:" + friendRequests);
        if (inviteCount > 0) {
            openInviteList(friendRequests);
        } else {
            goMainActivity();
        }
    }


    /**
     * Each FriendReqData is copied into a UserProfile whose extend field carries that request's
     * message id. The list goes out under "invitation_list", and finish removes this screen so
     * going back from the invitation list does not return here.
     */
    private void openInviteList(List<FriendReqData> friends) {
        Intent intent = new Intent(this, InviteMsgActivity.class);
        ArrayList<UserProfile> profiles = new ArrayList<>();
        String extend = null;
        for (FriendReqData friend : friends) {
            UserProfile profile = new UserProfile();
            profile.setId(friend.getId());
            profile.setCellPhone(friend.getCellPhone());
            profile.setDisplayName(friend.getDisplayName());
            profile.setProfilePicture(friend.getProfilePicture());
            extend = friend.getMsgId();
            profile.setExtend(extend);
            profiles.add(profile);
        }
        intent.putParcelableArrayListExtra("invitation_list", profiles);
        startActivity(intent);
        finish();
    }

    /**
     * super runs first, then the same guide or finish branching as the toolbar navigation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!StringUtils.isEmpty(guideFrom)) {
            if (guideFrom.equals("flag_intent_guide")) {
                handleInviteResult();
            }
        } else {
            finish();
        }
    }
}
