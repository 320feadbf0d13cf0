/*
 * Runs a screen where the signed-in user names and creates an enterprise through the remote
 * service, with live name suggestions, and then moves on to sharing, inviting or binding a
 * conference device. Service calls go out through getAIDLService(), and each answer comes back as
 * a Message to the Messenger from getMessenger(). MessageDispatchHandler routes each answer to an
 * on...Success or on...Failed method, which closes the wait dialog and then shows a toast, swaps
 * layouts or starts the next screen. The intent extras from and guideFrom are read once in
 * initViews and then choose the branch at almost every step. The create button does nothing until
 * onViewAndServiceReady has filled in the user's profile fields.
 */
package com.valvirex.android.enterprise;

import aidl.RemoteService;
import android.content.Context;
import android.content.Intent;
import android.log.L;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.utils.SafeHandler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.activity.business.actions.InvitationActivity;
import com.valvirex.android.activity.login.InviteMsgActivity;
import com.valvirex.android.data.EnterpriseSearchState;
import com.valvirex.android.preferences.EnterprisePreferences;
import com.valvirex.android.rest.model.EnterpriseParams;
import com.valvirex.android.rest.model.FriendReqData;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.rest.model.NC20Response;
import com.valvirex.android.rest.model.UserProfile;
import com.valvirex.android.rest.model.contact.CompanyResponse;
import com.valvirex.android.rest.model.contact.EnterpriseError;
import com.valvirex.android.thirdparty.ShareHelper;
import com.valvirex.android.utils.CheckUtil;
import com.valvirex.android.utils.DisplayUtil;
import com.valvirex.android.utils.FilterEmojiTextWatcher;
import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalrovik.analytics.Analytics;
import com.jalrovik.common.widget.button.BlueButton;
import com.jalrovik.common.widget.dialog.DoubleButtonDialog;
import com.jalrovik.common.widget.dialog.ProgressDialog;
import com.jalrovik.common.widget.toast.XYToast;
import com.jalrovik.net.manager.UserSession;
import com.jalrovik.net.util.StringUtils;
import com.valvirex.android.service.NemoService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CreateEnterpriseActivity extends BaseMobileActivity implements
        OnClickListener {

    private static final String TAG = "CreateEnterpriseActivity";

    /**
     * Intent extra keys. EXTRA_NC20 is not a key but the value of EXTRA_FROM that switches the
     * screen into device-binding mode.
     */
    public static final String EXTRA_FROM = "flag_intent_from";
    public static final String EXTRA_NC20 = "flag_intent_nc20";
    public static final String EXTRA_NC20_DEVICE_ID = "flag_intent_NC20DevieId";
    public static final String EXTRA_NC20_DISPLAY_NAME = "flag_intent_NC20DisplayName";
    public static final String EXTRA_NC20_DEVICE_TYPE = "flag_intent_NC20DeviceType";

    private Context context;

    private LoginResponse loginResponse;

    private PopupWindow popupWindow;
    private RecyclerView recyclerView;
    private EnterpriseAdapter adapter;

    private DisplayMetrics displayMetrics;
    private int screenWidth;
    private int screenHeight;

    /**
     * Filled only by a MSG_FRIEND_REQUESTS message in onMessage. proceedAfterInvite reads its size
     * to choose between the invite screen and the main screen.
     */
    private List<FriendReqData> friendRequests = new ArrayList<>();
    /**
     * True while the field holds exactly the suggestion the user tapped. It stops a new search for
     * that text, and submitCreate reports it as setNameRegistered.
     */
    private boolean nameFromSuggestion;
    private String selectedName;
    private Handler handler = new Handler();
    private String keyword;

    /**
     * Reads the keyword field when it runs, not when it is posted, so a debounced run always
     * searches the latest text.
     */
    private Runnable keywordSearchTask = () -> searchEnterprise(keyword);

    private String phone;
    private long adminProfileId;
    private String enterpriseName;
    private String adminName;
    /**
     * Written by watchNameInput as the start of the search window. searchEnterprise reads the same
     * time back from EnterprisePreferences, not from this field.
     */
    private long nameTimestamp;
    private String from;
    private String guideFrom;

    private String deviceId;
    private String deviceDisplayName;
    private String deviceType;

    private RelativeLayout industryLayout;
    private RelativeLayout regionLayout;
    private LinearLayout successLayout;
    private LinearLayout createLayout;

    private EditText nameEditText;
    private BlueButton createButton;
    private BlueButton shareButton;
    private BlueButton inviteButton;
    private TextView nc20Tip;
    private TextView skipButton;
    private ImageView clearButton;
    private TextView successTitle;

    private NC20Response.AttachedResource attachedResource;
    private String cloudNumber;
    private String cloudCount;
    private String cloudLimitTime;
    /**
     * Kept between searches. If encoding throws, the previous encoded value is sent again.
     */
    private String encodedKeyword;

    /**
     * Set once the service connection and views are ready. The create button checks it so
     * submitCreate never runs with an empty profile id or admin name.
     */
    private boolean viewAndServiceReady;
    private ProgressDialog waitDialog;

    /**
     * Turns raw service replies into calls on the activity passed to the SafeHandler constructor.
     * The foreground filter runs first, then a single chain of what-codes, and any code not
     * matched falls through to the activity's onMessage.
     */
    private static final class MessageDispatchHandler extends SafeHandler {

        private MessageDispatchHandler(CreateEnterpriseActivity modelProvider) {
            super(modelProvider);
        }

        @Override
        public void handleMessage(Object target, Message message) {
            dispatchMessage((CreateEnterpriseActivity) target, message);
        }

        public void dispatchMessage(CreateEnterpriseActivity activity, Message msg) {
            // Results that arrive while this screen is not in the foreground are dropped, not
            // queued, and the matching callbacks never run; but for the answers that close the
            // wait dialog.
            boolean closesWaitDialog = msg.what == NemoService.MSG_ENTERPRISE_CREATED
                    || msg.what == NemoService.MSG_ENTERPRISE_CREATE_FAILED || msg.what == 5044 || msg.what == 5045
                    || msg.what == NemoService.MSG_APPLIED || msg.what == NemoService.MSG_APPLY_FAILED;
            if (!CheckUtil.isForeground(activity, activity.getLocalClassName()) && !closesWaitDialog) {
                return;
            }
            if (msg.what == NemoService.MSG_ENTERPRISE_CREATED) {
                activity.onCreateSuccess();
            } else if (msg.what == NemoService.MSG_ENTERPRISE_CREATE_FAILED) {
                activity.onCreateFailed((Bundle) msg.obj);
            } else if (msg.what == 5044) {
                // Messages 5044 and 5045 may carry an NC20Response or something else. A missing or
                // foreign payload becomes null, which both bind callbacks accept.
                if (msg.obj instanceof NC20Response) {
                    activity.onNc20BindSuccess((NC20Response) msg.obj);
                } else {
                    activity.onNc20BindSuccess(null);
                }
            } else if (msg.what == 5045) {
                if (msg.obj instanceof NC20Response) {
                    activity.onNc20BindFailed((NC20Response) msg.obj);
                } else {
                    activity.onNc20BindFailed(null);
                }
            } else if (msg.what == NemoService.MSG_ENTERPRISE_FOUND) {
                // Unchecked cast: the payload of MSG_ENTERPRISE_FOUND is taken to be a list of
                // CompanyResponse.
                List<CompanyResponse> companyResponses = (List<CompanyResponse>) msg.obj;
                activity.showSearchResults(companyResponses);
            } else if (msg.what == NemoService.MSG_ENTERPRISE_SEARCH_FAILED) {
                // A failed search only hides the suggestion list. No toast is shown.
                activity.dismissPopup();
            } else if (msg.what == NemoService.MSG_APPLIED) {
                activity.onApplySuccess();
            } else if (msg.what == NemoService.MSG_APPLY_FAILED) {
                activity.onApplyFailed((Bundle) msg.obj);
            } else activity.onMessage(msg);
        }

    }

    private Messenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_enterprise);
        // Views and intent extras are set up here. Profile-dependent fields stay empty until
        // onViewAndServiceReady runs.
        initViews();
    }

    private void initViews() {
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.create_companys);

        displayMetrics = new DisplayMetrics();
        // The raw pixel width and height are kept because the popup width and height are chosen by
        // matching exact screen resolutions.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        this.industryLayout = (RelativeLayout) findViewById(R.id.rela_industry);
        industryLayout.setOnClickListener(this);
        this.regionLayout = (RelativeLayout) findViewById(R.id.rela_region);
        regionLayout.setOnClickListener(this);
        createLayout = (LinearLayout) findViewById(R.id.linear_create_enterprise);
        successLayout = (LinearLayout) findViewById(R.id.liner_enterprise_success);
        successTitle = (TextView) findViewById(R.id.tv_join_enterprise_name);
        shareButton = (BlueButton) findViewById(R.id.bt_share_join_enterprise);
        shareButton.setOnClickListener(this);
        createButton = (BlueButton) findViewById(R.id.bt_create_enterprise);
        createButton.setOnClickListener(this);

        nameEditText = (EditText) findViewById(R.id.et_enterprise_name);

        nameEditText.setOnClickListener(this);

        nc20Tip = (TextView) findViewById(R.id.tv_nc20_enterprise);
        clearButton = (ImageView) findViewById(R.id.iv_clear);
        clearButton.setOnClickListener(this);
        skipButton = (TextView) findViewById(R.id.tv_skip);
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(this);
        inviteButton = (BlueButton) findViewById(R.id.bt_invitate_meeting);
        inviteButton.setOnClickListener(this);

        // Missing extras stay null. StringUtils.isEmpty treats null and empty alike in the checks
        // that follow.
        from = getIntent().getStringExtra(EXTRA_FROM);
        guideFrom = getIntent().getStringExtra("flag_intent_guide_from");
        deviceId = getIntent().getStringExtra(EXTRA_NC20_DEVICE_ID);
        deviceDisplayName = getIntent().getStringExtra(EXTRA_NC20_DISPLAY_NAME);
        deviceType = getIntent().getStringExtra(EXTRA_NC20_DEVICE_TYPE);
        // When from is empty, the real-name tip is shown. When it equals EXTRA_NC20, the device
        // tip is shown. Any other value leaves the tip as the layout defines it.
        if (!StringUtils.isEmpty(from)) {
            if(from.equals(EXTRA_NC20)) {
                nc20Tip.setVisibility(View.VISIBLE);
                nc20Tip.setText(getString(R.string.nc_big_screen_enterprise_tips));
            }
        } else {
            nc20Tip.setVisibility(View.VISIBLE);
            nc20Tip.setText(getString(R.string.string_input_real_name));
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }

        // Has to run after the screen size is read, because it uses those dimensions to pick the
        // popup width.
        initSuggestionPopup();

        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                hideInputMethod();
                // Back on the toolbar: in the guide flow it goes on to invites or the main screen,
                // and with no guide flag it closes the screen. Any other guide value only hides
                // the keyboard.
                if (!StringUtils.isEmpty(guideFrom)) {
                    if(guideFrom.equals("flag_intent_guide")) {
                        proceedAfterInvite();
                    }
                } else {
                    finish();
                }
            }
        });
        // Every override only calls the parent FilterEmojiTextWatcher, so that parent's filtering
        // is the only effect. The suggestion watcher is added separately in watchNameInput.
        nameEditText.addTextChangedListener(new FilterEmojiTextWatcher(this) {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                super.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
            }

        });
    }

    private void initSuggestionPopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.pop_enterprise_item, null);
        recyclerView = (RecyclerView) popupView.findViewById(R.id.recy_enterprise);
        adapter = new EnterpriseAdapter(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Popup width: 1080x1920 gets 260dp, 1080x2280, 720x1206 and 720x1280 get 255dp, and every
        // other resolution gets 285dp. Height starts as wrap-content and is reset on each result.
        if (screenWidth == ScreenSizes.WIDTH_1080 && screenHeight == ScreenSizes.HEIGHT_1920) {
            popupWindow = new PopupWindow(popupView, DisplayUtil.dip2px(260.0F),
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
        } else if ((screenWidth == ScreenSizes.WIDTH_1080 && screenHeight == ScreenSizes.HEIGHT_2280)
                || (screenWidth == ScreenSizes.WIDTH_720 && screenHeight == ScreenSizes.HEIGHT_1206)
                || (screenWidth == ScreenSizes.WIDTH_720 && screenHeight == ScreenSizes.HEIGHT_1280)) {
            popupWindow = new PopupWindow(popupView, DisplayUtil.dip2px(255.0F),
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
        } else {
            popupWindow = new PopupWindow(popupView, DisplayUtil.dip2px(285.0F),
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }
        // With outside touches enabled, a tap outside the list closes it while the name field
        // keeps its own input.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);

        watchNameInput();

        adapter.setItemClickListener(new EnterpriseAdapter.ItemClickListener() {

            @Override
            public void onClick(int position, String companyName) {
                // The flag is set before setText, so the text watcher sees the tapped name as
                // chosen and does not schedule a search for it.
                nameFromSuggestion = true;
                selectedName = companyName;
                nameEditText.setText(companyName);
                nameEditText.setSelection(companyName.length());
                clearButton.setVisibility(View.VISIBLE);
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    private void watchNameInput() {
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The first edit stores the current time as the start of the search window for
                // this admin id, and only if no time is stored yet. Later edits keep that time
                // until searchEnterprise resets it to zero.
                if (EnterprisePreferences.getInstance().getSearchTime(adminProfileId) == 0L) {
                    nameTimestamp = System.currentTimeMillis();
                    EnterprisePreferences.getInstance().setSearchTime(adminProfileId, nameTimestamp);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once set, the suggestion flag clears at the first edit that makes the text
                // differ from the picked name. It never turns back on here; only a tap on a
                // suggestion does that.
                if (nameFromSuggestion) {
                    if (s.toString().equals(selectedName)) {
                        nameFromSuggestion = true;
                    } else {
                        nameFromSuggestion = false;
                    }
                }
                keyword = s.toString();
                // Two or more characters schedule a search 500 ms later, and every new keystroke
                // cancels the pending one. For example, typing "ab" then "abc" within half a
                // second sends a single search for "abc". Shorter text just closes the popup.
                if (s.length() >= 2) {
                    if (!nameFromSuggestion) {
                        handler.removeCallbacks(keywordSearchTask);
                        handler.postDelayed(keywordSearchTask, 500);
                    }
                } else {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void searchEnterprise(String keyword) {
        try {
            // Spaces become %20 instead of "+": "Acme Ltd" is sent as "Acme%20Ltd".
            encodedKeyword = URLEncoder.encode(keyword, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // While the limit flag is set, a search goes out only once 12 or more whole hours have
        // passed since the stored start time. At that point the count, the time and the flag are
        // cleared first. Before then the keystroke is dropped without any message.
        if (EnterprisePreferences.getInstance().isSearchLimited(adminProfileId)) {
            long hours = hoursBetween(EnterprisePreferences.getInstance().getSearchTime(adminProfileId), System.currentTimeMillis());
            if (hours >= 12) {
                EnterpriseSearchState.getInstance().searchCount = 0;
                EnterprisePreferences.getInstance().setSearchTime(adminProfileId, 0L);
                EnterprisePreferences.getInstance().setSearchLimited(adminProfileId, false);
                requestSearch(encodedKeyword);
            }
        } else {
            requestSearch(encodedKeyword);
        }
    }

    private void requestSearch(String encodedKeyword) {
        // If the service is not bound, the search is skipped, no reply arrives, and the popup
        // stays as it was.
        if(getAIDLService() != null){
            try {
                getAIDLService().searchEnterprise(encodedKeyword);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showWaitDialog() {
        // Built once and kept. It cannot be cancelled by the user, so only a service reply or a
        // caught exception closes it.
        if (waitDialog == null) {
            waitDialog = new ProgressDialog.Builder().build();
            waitDialog.setCancelable(false);
        }
        // The isAdded check stops a second show while the dialog is already attached, for example
        // after a quick double tap.
        if (!waitDialog.isAdded()) {
            ProgressDialog dialog = waitDialog;
            FragmentManager fragmentManager = getSupportFragmentManager();
            dialog.show(fragmentManager, "CreateEnterprise");
            if (VdsAgent.isRightClass("com/jalrovik/common/widget/dialog/ProgressDialog", "show",
                    "(Landroid/support/v4/app/FragmentManager;Ljava/lang/String;)V",
                    "android/support/v4/app/DialogFragment")) {
                VdsAgent.showDialogFragment((DialogFragment) dialog, fragmentManager, "CreateEnterprise");
            }
            L.i(TAG, "show wait dialog");
        }
    }

    public void dismissWaitDialog() {
        L.i(TAG, "dismiss wait dialog");
        // Uses the state-loss variant so the dialog can still close when a result arrives after
        // the activity state has been saved; the dispatch handler lets those results through.
        if (waitDialog != null && waitDialog.isVisible()) {
            waitDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public Messenger getMessenger() {
        // Created once and then reused, so the service keeps replying to the same handler.
        if (messenger == null) {
            messenger = new Messenger(new MessageDispatchHandler(this));
        }
        return messenger;
    }

    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
        Object data = msg.obj;
        // Friend requests only replace the cached list when the payload really is a List. Any
        // other payload leaves the previous list in place.
        if (NemoService.MSG_FRIEND_REQUESTS == msg.what) {
            if (data instanceof List<?>) {
                friendRequests = (List<FriendReqData>) data;
            }
        }
    }

    @Override
    protected void onViewAndServiceReady(RemoteService remoteService) {
        super.onViewAndServiceReady(remoteService);
        viewAndServiceReady = true;
        if (remoteService != null) {
            try {
                loginResponse = remoteService.getLoginResponse();
                // The user's display name fills both the hint and the default enterprise name. If
                // the field is left empty, submitCreate sends the hint text.
                enterpriseName = loginResponse.getUserProfile().getDisplayName();
                nameEditText.setHint(getString(R.string.themevalue_enterprise, enterpriseName));
                adminName = loginResponse.getUserProfile().getDisplayName();
                adminProfileId = loginResponse.getUserProfile().getId();
                String phoneName = loginResponse.getUserProfile().getCellPhone();
                // This drops the first four characters of the cell phone. A user without one (a
                // third-party sign-in) or with a shorter one keeps it as it is.
                phone = phoneName != null && phoneName.length() >= 4 ? phoneName.substring(4) : phoneName;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.tv_skip:
                proceedAfterInvite();
                return;
            case R.id.et_enterprise_name:
                clearButton.setVisibility(View.VISIBLE);
                nameEditText.setCursorVisible(true);
                nameEditText.requestFocus();
                nameEditText.setHintTextColor(getResources().getColor(R.color.color_option_item_input_hint_text));
                return;
            case R.id.iv_clear:
                break;
            case R.id.bt_create_enterprise:
                // Taps made before the service is ready are ignored without feedback.
                if (viewAndServiceReady) {
                    submitCreate();
                }
                return;
            case R.id.bt_share_join_enterprise:
                Analytics.onEvent(this,"create_enterprise_finish_share");
                shareJoinEnterprise();
                finish();
                return;
            case R.id.bt_invitate_meeting:
                // The invite button follows the same guide rule as back: with the guide flag the
                // flag is forwarded, with no flag the screen opens plainly, and with any other
                // guide value nothing happens except clearing the field.
                if (!StringUtils.isEmpty(guideFrom)) {
                    if(guideFrom.equals("flag_intent_guide")) {
                        Intent inviteMeetingIntent = new Intent(this, InvitationActivity.class);
                        inviteMeetingIntent.putExtra("flag_intent_guide_from", guideFrom);
                        startActivity(inviteMeetingIntent);
                        finish();
                    }
                } else {
                    Intent inviteMeetingIntent = new Intent(this, InvitationActivity.class);
                    startActivity(inviteMeetingIntent);
                    finish();
                }
                break;
            default:
                L.i(TAG,"not handle event:" + v.getId());
                return;
        }
        nameEditText.setText("");
    }


    private void submitCreate() {
        Analytics.onEvent(this,"contact_page_create_enterprise");
        try {
            if(getAIDLService() != null){
                // The trimmed text wins. An empty field falls back to the hint, which is the
                // formatted hint string and not the bare display name.
                if (!StringUtils.isEmpty(nameEditText.getText().toString().trim()))  {
                    enterpriseName = nameEditText.getText().toString().trim();
                } else {
                    enterpriseName = nameEditText.getHint().toString();
                }
                // Length is checked in chars, 4 to 64 inclusive. "abc" (3) gets the limit toast
                // and no request. The wait dialog only opens after this check passes.
                if (enterpriseName.length() < 4 || enterpriseName.length() > 64) {
                    XYToast.show(CreateEnterpriseActivity.this, R.string.limit_char_tip, Toast.LENGTH_SHORT);
                    return;
                }
                showWaitDialog();

                EnterpriseParams params = new EnterpriseParams();
                params.setName(enterpriseName);
                params.setAdminUserProfileId(adminProfileId);
                params.setAdminName(adminName);
                params.setPhone(phone);
                // Source is "app" with no from extra, and the device type (or "nc20" if there is
                // none) in device mode. Any other from value leaves the source unset.
                if (!StringUtils.isEmpty(from)) {
                    if (from.equals(EXTRA_NC20)) {
                        if (StringUtils.isEmpty(deviceType)) {
                            params.setSource("nc20");
                        } else {
                            L.i("scan code device type" + deviceType);
                            params.setSource(deviceType);
                        }
                    }
                } else {
                    params.setSource("app");
                }
                if (nameFromSuggestion) {
                    params.setNameRegistered(true);
                } else {
                    params.setNameRegistered(false);
                }

                // The result comes back as MSG_ENTERPRISE_CREATED or MSG_ENTERPRISE_CREATE_FAILED,
                // which close the wait dialog even when the screen is in the background.
                getAIDLService().createEnterprise(params);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            dismissWaitDialog();
            XYToast.show(CreateEnterpriseActivity.this, R.string.enterprise_create_failed_tip, Toast.LENGTH_SHORT);
        }
    }

    private void shareJoinEnterprise() {
        // The share carries the enterprise id stored for the logged-in user as its refer code,
        // together with the enterprise and admin names and the current time.
        String referCode =  EnterprisePreferences.getInstance().getEnterpriseId(loginResponse.getUserProfile().getId());
        String name = adminName;
        long shareTime = System.currentTimeMillis();
        ShareHelper.shareMiniApp(CreateEnterpriseActivity.this, getString(R.string.join_enterprise_tips,
                enterpriseName), "",
                R.drawable.min_app_bg,referCode, enterpriseName,name,shareTime);
    }

    public void proceedAfterInvite() {
        // With one or more cached friend requests the invite list screen opens. With none the user
        // goes to the main screen.
        int inviteCount = friendRequests.size();
        L.i("onSyncInviteFriendResult:inviteCount=" + inviteCount + "  friendReqs:" + friendRequests);
        if (inviteCount > 0) {
            openInviteMessages(friendRequests);
        } else {
            goMainActivity();
        }
    }

    private void openInviteMessages(List<FriendReqData> friendReqs) {
        Intent intent = new Intent(this, InviteMsgActivity.class);
        ArrayList<UserProfile> inviteUserProfiles = new ArrayList<>();
        // Each request becomes a UserProfile copy, and its message id travels in the extend field
        // for the next screen.
        for (FriendReqData it : friendReqs) {
            UserProfile first = new UserProfile();
            first.setId(it.getId());
            first.setCellPhone(it.getCellPhone());
            first.setDisplayName(it.getDisplayName());
            first.setProfilePicture(it.getProfilePicture());
            first.setExtend(it.getMsgId());
            inviteUserProfiles.add(first);
        }
        intent.putParcelableArrayListExtra("invitation_list", inviteUserProfiles);
        startActivity(intent);
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flow markers when the screen is destroyed.
        from = "";
        guideFrom = "";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back runs the default handling first, then applies the same guide rule as the toolbar.
        if (!StringUtils.isEmpty(guideFrom)) {
            if(guideFrom.equals("flag_intent_guide")) {
                proceedAfterInvite();
            }
        } else {
            finish();
        }
    }

    private void showSearchResults(List<CompanyResponse> companyResponses) {
        L.i(TAG, "keywords:" + keyword);
        // The list scrolls to the top before new data is set, so each new result set starts at its
        // first row.
        recyclerView.smoothScrollToPosition(0);
        adapter.setCompanies(companyResponses);
        adapter.setKeyword(keyword);
        adapter.notifyDataSetChanged();

        // An empty result closes the popup. More than six results cap the height at 220dp for
        // 1080x1920 and 720x1280, 200dp for 720x1206 and 250dp otherwise. Six or fewer use
        // wrap-content.
        if (popupWindow != null && companyResponses.size() > 0) {
            if (companyResponses.size() > 6) {
                if ((screenWidth==1080 && screenHeight ==1920) ||(screenWidth==720 && screenHeight ==1280)) {
                    popupWindow.setHeight(DisplayUtil.dip2px(220.0F));
                } else if (screenWidth==720 && screenHeight ==1206){
                    popupWindow.setHeight(DisplayUtil.dip2px(200.0F));
                } else {
                    popupWindow.setHeight(DisplayUtil.dip2px(250.0F));
                }
            } else {
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            PopupWindow window = popupWindow;
            EditText anchor = nameEditText;
            int offsetY = DisplayUtil.dip2px(3.0F);
            // Drops the list 3dp below the name field, aligned to its left edge.
            window.showAsDropDown(anchor, 0, offsetY);
            if (VdsAgent.isRightClass("android/widget/PopupWindow", "showAsDropDown", "(Landroid/view/View;II)V",
                    "android/widget/PopupWindow")) {
                VdsAgent.showAsDropDown((PopupWindow) window, anchor, 0, offsetY);
            }
        } else {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Reached on MSG_ENTERPRISE_SEARCH_FAILED.
     */
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /* handle net interaction result */
    private void onApplySuccess() {
        // After a join request succeeds, the guide flow goes on to invites and the normal flow
        // closes the screen. Any other guide value keeps the screen open, and the toast shows in
        // every case.
        dismissWaitDialog();
        if (!StringUtils.isEmpty(guideFrom)) {
            if(guideFrom.equals("flag_intent_guide")) {
                proceedAfterInvite();
            }
        } else {
            finish();
        }
        XYToast.show(CreateEnterpriseActivity.this, R.string.user_apply_success_tip, Toast.LENGTH_SHORT);
    }

    private void onApplyFailed(Bundle bundle) {
        dismissWaitDialog();
        NC20Response response = null;
        // The failure bundle carries "isJSON" and "data". Only a JSON body is parsed, and
        // everything else falls to the general apply-failed toast.
        boolean isJSONError = bundle.getBoolean("isJSON");
        String json = bundle.getString("data");
        if (isJSONError) {
            response = new Gson().fromJson(json, NC20Response.class);
        }
        if (response != null) {
            // Error code 3064 and error code 3065 each have their own toast. Any other code uses
            // the general one.
            if (response.getErrorCode() == 3064) {
                XYToast.show(CreateEnterpriseActivity.this, R.string.user_apply_has_exit_company_tip, Toast.LENGTH_SHORT);
            } else if (response.getErrorCode() == 3065) {
                XYToast.show(CreateEnterpriseActivity.this, R.string.user_no_apply_tip, Toast.LENGTH_SHORT);
            } else {
                XYToast.show(CreateEnterpriseActivity.this, R.string.user_apply_fail_tip, Toast.LENGTH_SHORT);
            }
        } else {
            XYToast.show(CreateEnterpriseActivity.this, R.string.user_apply_fail_tip, Toast.LENGTH_SHORT);
        }
    }

    private void onNc20BindSuccess(NC20Response data) {
        dismissWaitDialog();

        // A null reply is treated like a reply without an attached resource, so it shows the
        // success toast and passes isShowDialog false.
        attachedResource = data == null ? null : data.getAttachedResource();
        if (attachedResource != null) {
            cloudNumber = attachedResource.getNumber();
            cloudCount = attachedResource.getCount();
            cloudLimitTime = attachedResource.getLimitTime();
        } else {
            XYToast.show(CreateEnterpriseActivity.this, getString(R.string.nc20_bind_success,
                    enterpriseName), Toast.LENGTH_SHORT);
        }
        // The next screen always gets the device type, plus the cloud number, count and limit time
        // when a resource came back. In the guide flow it also gets the guide flag. A guide value
        // other than the guide flag starts nothing and leaves this screen open.
        if (!StringUtils.isEmpty(guideFrom)) {
            if(guideFrom.equals("flag_intent_guide")) {
                Intent addIntent = new Intent(this, AddNC20EnterpriseActivity.class);
                addIntent.putExtra("flag_intent_deviceType", deviceType);
                addIntent.putExtra("flag_intent_guide_from", guideFrom);
                if (attachedResource != null) {
                    addIntent.putExtra("flag_intent_isShowDialog", true);
                    addIntent.putExtra("flag_intent_cloudNumber", cloudNumber);
                    addIntent.putExtra("flag_intent_count", cloudCount);
                    addIntent.putExtra("flag_intent_limitTime", cloudLimitTime);
                } else {
                    addIntent.putExtra("flag_intent_isShowDialog", false);
                }
                startActivity(addIntent);
                finish();
            }
        } else {
            Intent addIntent = new Intent(this, AddNC20EnterpriseActivity.class);
            addIntent.putExtra("flag_intent_deviceType", deviceType);
            if (attachedResource != null) {
                addIntent.putExtra("flag_intent_isShowDialog", true);
                addIntent.putExtra("flag_intent_cloudNumber", cloudNumber);
                addIntent.putExtra("flag_intent_count", cloudCount);
                addIntent.putExtra("flag_intent_limitTime", cloudLimitTime);
            } else {
                addIntent.putExtra("flag_intent_isShowDialog", false);
            }
            startActivity(addIntent);
            finish();
        }
    }

    private void onNc20BindFailed(NC20Response data) {
        dismissWaitDialog();
        // A null payload only closes the wait dialog, with no toast. Codes 4109 and 700 have their
        // own messages, and all other codes show the general add-failed message.
        if (data != null) {
            switch (data.getErrorCode()) {
                case 4109:
                    XYToast.show(CreateEnterpriseActivity.this, R.string.nc20_device_exist_enterprise, Toast.LENGTH_SHORT);
                    break;
                case 700:
                    XYToast.show(CreateEnterpriseActivity.this, R.string.server_inner_error, Toast.LENGTH_SHORT);
                    break;
                default:
                    XYToast.show(CreateEnterpriseActivity.this, R.string.add_nc20_failed, Toast.LENGTH_SHORT);
                    break;
            }
        }
    }

    private void onCreateSuccess() {
        dismissWaitDialog();

        // The created name is stored under the admin id before the layout switches to the success
        // view.
        EnterprisePreferences.getInstance().saveEnterpriseName(adminProfileId,enterpriseName);
        showSuccessView();
        XYToast.show(CreateEnterpriseActivity.this, R.string.enterprise_create_success_tip,
                Toast.LENGTH_SHORT);
    }

    private void showSuccessView() {
        createLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);
        // In device mode the success view offers invite and skip and immediately asks to bind the
        // device. With no from extra it offers sharing. Any other from value only swaps the
        // layouts.
        if (!StringUtils.isEmpty(from)) {
            if (from.equals(EXTRA_NC20)) {
                inviteButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.GONE);
                skipButton.setVisibility(View.VISIBLE);
                successTitle.setText(getString(R.string.guide_cloud_start_meeting_tips));
                showBindNc20Dialog();
            }
        } else {
            String name = getString(R.string.enterprise_share_add, enterpriseName);
            successTitle.setText(name);
            inviteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.GONE);
        }

    }

    private void showBindNc20Dialog() {
        String tip = getString(R.string.bind_nc20_terminal_enterprise, enterpriseName);
        final DoubleButtonDialog modifyNameDialog = new DoubleButtonDialog.DoubleButtonDialogBuilder()
                .setTitle(getString(R.string.dialog_add_terminal_title))
                .setContent(tip)
                .build();
        // Cannot be cancelled. The secondary button has an empty handler, so binding only starts
        // from the primary button.
        modifyNameDialog.setCancelable(false);
        modifyNameDialog.setListener(new DoubleButtonDialog.OnDialogButtonClickListener() {

            @Override
            public void onSecondButtonClicked(Button termination) {

            }

            @Override
            public void onPrimaryButtonClicked(Button btnStartMeeting) {
                showWaitDialog();
                // The enterprise id stored for this admin is sent with the scanned device id. The
                // answer returns as message 5044 or 5045.
                String deviceKey = EnterprisePreferences.getInstance().getEnterpriseId(adminProfileId);
                bindNc20Device(deviceId, deviceKey);
            }


        });
        FragmentTransaction mFragTransaction = getSupportFragmentManager().beginTransaction();
        mFragTransaction.add(modifyNameDialog, "Exist");
        // Committed with state loss allowed, so the dialog can be added even after the activity
        // state has been saved.
        mFragTransaction.commitAllowingStateLoss();
    }

    private void bindNc20Device(String deviceSN, String deviceKey) {
        // A RemoteException closes the wait dialog and shows the add-failed toast. Service replies
        // do the same through the bind callbacks.
        if (getAIDLService() != null) {
            try {
                getAIDLService().bindNc20ToEnterprise(deviceSN, deviceKey);
            } catch (RemoteException e) {
                L.e("aidl error", e);
                dismissWaitDialog();
                XYToast.show(CreateEnterpriseActivity.this, R.string.add_nc20_failed, Toast.LENGTH_SHORT);
            }
        }
    }

    private void onCreateFailed(Bundle bundle) {
        dismissWaitDialog();
        // The create form is brought back in case the success view was showing.
        createLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        EnterpriseError error = null;

        boolean isJSONError = bundle.getBoolean("isJSON");
        String json = bundle.getString("data");
        if (isJSONError) {
            error = new Gson().fromJson(json, EnterpriseError.class);
        }
        if (error != null) {
            // Code 8002 and code 40010 each show their own toast. Code 1009 offers to join
            // instead: on its own screen in the guide flow, or through a dialog otherwise. All
            // other codes and non-JSON bodies get the general create-failed toast.
            if (error.getErrorCode() == 8002) {
                XYToast.show(CreateEnterpriseActivity.this, R.string.user_have_enterprise_tip, Toast.LENGTH_SHORT);
            } else if (error.getErrorCode() == 1009 && "flag_intent_guide".equals(guideFrom)) {
                openApplyToJoin(error.getErrorMsg());
            } else if (error.getErrorCode() == 1009) {
                showApplyJoinDialog(error.getErrorMsg());
            } else if (error.getErrorCode() == 40010) {
                XYToast.show(CreateEnterpriseActivity.this, R.string.enterprise_name_fail, Toast.LENGTH_SHORT);
            } else {
                XYToast.show(CreateEnterpriseActivity.this, R.string.enterprise_create_failed_tip, Toast.LENGTH_SHORT);
            }
        } else {
            XYToast.show(CreateEnterpriseActivity.this, R.string.enterprise_create_failed_tip, Toast.LENGTH_SHORT);
        }
    }


    private void applyToJoinEnterprise(String name) {
        try {
            if (getAIDLService() != null) {
                showWaitDialog();
                // The answer arrives as MSG_APPLIED or MSG_APPLY_FAILED, and both close the wait
                // dialog.
                getAIDLService().applyToJoinEnterprise(name);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            dismissWaitDialog();
            XYToast.show(CreateEnterpriseActivity.this, R.string.user_apply_fail_tip, Toast.LENGTH_SHORT);
        }

    }

    private void showApplyJoinDialog(final String name) {
        // The dialog text names the enterprise the user tried to create, while the join request
        // sends the error message passed in as name.
        final DoubleButtonDialog modifyNameDialog = new DoubleButtonDialog.DoubleButtonDialogBuilder()
                .setTitle(getString(R.string.create_failed_tip))
                .setContent(getString(R.string.describe_dialog_apply_join_tip, enterpriseName))
                .setPrimaryText(getString(R.string.dialog_apply_join)).build();
        modifyNameDialog.setListener(new DoubleButtonDialog.OnDialogButtonClickListener() {

            @Override
            public void onSecondButtonClicked(Button termination) {

            }

            @Override
            public void onPrimaryButtonClicked(Button button) {
                applyToJoinEnterprise(name);
            }
        });
        FragmentTransaction mFragTransaction = getSupportFragmentManager().beginTransaction();
        mFragTransaction.add(modifyNameDialog, "Exist");
        mFragTransaction.commitAllowingStateLoss();
    }

    /**
     * In the guide flow the join request for a taken name gets its own screen, which leaves the
     * way the guide does.
     */
    private void openApplyToJoin(String key) {
        // The error message from the failed create is passed unchanged as the apply key, and
        // guideFrom is sent along with it.
        Intent intent = new Intent(this, ApplyToJoinEnterpriseActivity.class);
        intent.putExtra(ApplyToJoinEnterpriseActivity.EXTRA_APPLY_KEY, key);
        intent.putExtra("flag_intent_guide_from", guideFrom);
        startActivity(intent);
        finish();
    }

    /**
     * Takes two epoch-millisecond times and returns the whole hours between them, rounding down.
     * For example, 45,000,000 ms is 12.5 h and returns 12, which is enough to lift the search
     * limit. If end is earlier than start, the result is negative.
     */
    public long hoursBetween(long start, long end) {
        Date date1 = new Date(start);
        Date date2 = new Date(end);
        long diff = date2.getTime() - date1.getTime();
        long days = diff / (1000 * 60 * 60 * 24);
        long hours = (diff - (days * (1000 * 60 * 60 * 24))) / (1000 * 60 * 60);
        long minutes = (diff - (days * (1000 * 60 * 60 * 24)) - (hours * (1000 * 60 * 60))) / (1000 * 60);
        // Mended slip: the hours part alone lost the days, so a limit set 24-35 h ago read 0-11
        // and kept the search blocked; the whole hours between the times are returned.
        return diff / (1000 * 60 * 60);
    }
}
