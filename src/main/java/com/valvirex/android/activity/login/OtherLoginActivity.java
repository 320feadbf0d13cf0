/*
 * Runs sign-in through a third-party platform: it loads the list of platforms and their sign-in
 * URLs, and lets the user pick one and open its page in a browser. The browser later returns here
 * with a VIEW intent whose query carries code, personId and type, which go to the remote service
 * as an OAuth login. The service answers through the messenger: a login response triggers a
 * server-config fetch, and a config reply with status 200 stores the login mode and posts
 * loginRunnable, which opens the guide or main screen. The loading view stays up from the
 * browser's return until the first answer hides it.
 */
package com.valvirex.android.activity.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.log.L;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.utils.SafeHandler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.activity.LoadingHelper;
import com.valvirex.android.activity.MobileApplication;
import com.valvirex.android.net.RequestSubscriber;
import com.valvirex.android.preferences.AppPreferences;
import com.valvirex.android.preferences.GuidePreferenceHelper;
import com.valvirex.android.rest.model.CloudMeetingRoom;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.rest.model.RestMessage;
import com.valvirex.android.rest.model.oauth.OauthLoginParams;
import com.valvirex.android.rest.model.oauth.OauthUrlsResponse;
import com.valvirex.android.utils.CheckUtil;
import com.valvirex.android.utils.CommonUtils;
import com.valvirex.shared.DeviceType;
import com.valvirex.json.JsonUtils;
import com.growingio.android.sdk.collection.GrowingIO;
import com.jakewharton.rxbinding2.view.RxView;
import com.jalrovik.common.widget.dialog.SingleButtonDialog;
import com.jalrovik.common.widget.toast.XYToast;
import com.jalrovik.net.manager.HttpManager;
import com.jalrovik.net.util.StringUtils;
import com.ycuwq.datepicker.industry.IndustryPickerDialogFragment;
import com.valvirex.android.service.NemoService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;

/**
 * Keeps the platform list, the picked index and the loading state as fields that the network
 * callbacks, the message handler and the click handlers all share on the main thread.
 */
public class OtherLoginActivity extends BaseMobileActivity {

    private static final String TAG = "OtherLoginActivity";
    private TextView platformText;
    private IndustryPickerDialogFragment industryPickerDialog;
    /**
     * Filled only by a successful loadOauthUrls; null until then, and each entry supplies the URL
     * opened for the picked platform.
     */
    private List<OauthUrlsResponse.ThirdOauthInfo> thirdOauthInfos;
    /**
     * Display names in the same order as thirdOauthInfos, so a picker position indexes both lists.
     */
    private ArrayList<String> platformNames;
    /**
     * Starts at 0, so the first platform is used until the picker reports another position.
     */
    private int selectedIndex = 0;
    private View loadingView;
    private Messenger messenger;
    private Handler handler;
    /**
     * Set only when the server config arrives before any "loginOther" preference was stored;
     * loginRunnable reads it to choose the guide screen over the main screen.
     */
    private boolean pendingOtherLogin = false;
    /** The sign-in from the browser's redirect has its answer: no loading to show any more. */
    private boolean oauthAnswered = false;

    /**
     * Runs on the handler 500 ms after a successful server config; if the remote call throws, it
     * logs the error and opens no screen.
     */
    private Runnable loginRunnable = () -> {
        hideLoading();

        try {
            CloudMeetingRoom personalMeetingRoom = getAIDLService().getCloudMeetingRoom();
            // A meeting room is required for the guide, because the guide receives its meeting
            // number; without one, or on a repeat sign-in, the main screen opens.
            if (personalMeetingRoom != null && pendingOtherLogin) {
                goGuideAfterRegister(personalMeetingRoom.getMeetingNumber());
            } else {
                goMainActivity();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    };

    @Override
    protected void onViewAndServiceReady(aidl.RemoteService remoteService) {

        super.onViewAndServiceReady(remoteService);
        L.i(TAG, "onViewAndServiceReady");
        // The platform list is requested on every service connection, even when the code below
        // leaves at once for the main screen.
        loadOauthUrls();
        Intent intent = getIntent();
        String action = intent.getAction();
        // A stored "loginModeOther" means an earlier third-party sign-in already completed, so the
        // browser data is not used and the main screen opens directly.
        String restoredText = new GuidePreferenceHelper(this).getString("loginOther");
        if (!StringUtils.isEmpty(restoredText) && "loginModeOther".equals(restoredText)) {
            goMainActivity();
        } else {
            // Only a browser redirect carries the sign-in result; any other launch just shows the
            // picker.
            if ("android.intent.action.VIEW".equals(action)) {
                L.i(TAG, "from browser do login");
                Uri uri = intent.getData();
                if (uri != null) {
                    // Missing query parameters come back as null and are passed on unchanged to
                    // the login request.
                    String code = uri.getQueryParameter("code");
                    String personId = uri.getQueryParameter("personId");
                    String type = uri.getQueryParameter("type");
                    loginWithOauth(type, code, personId);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the browser returns, the loading view is shown until hideLoading sets
        // oauthAnswered, so a later resume does not bring it back once an answer has arrived.
        if ("android.intent.action.VIEW".equals(getIntent().getAction()) && !oauthAnswered) {
            L.i(TAG, "show loading....");
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.i(TAG, "onCreate");
        setContentView(R.layout.activity_login_other);
        initViews();
    }

    @SuppressLint("CheckResult")
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The root loading layout covers the screen while the first platform list loads; every
        // callback of loadOauthUrls hides it again.
        LoadingHelper.showLoading(this.findViewById(R.id.ll_root), R.layout.loading_login);
        handler = new Handler();
        platformText = findViewById(R.id.tv_platform);

        loadingView = findViewById(R.id.view_loading);

        industryPickerDialog = new IndustryPickerDialogFragment();
        // Clicks within one second of the last are dropped, so a quick double tap cannot open the
        // picker twice.
        RxView.clicks(findViewById(R.id.ll_chose_orgnaize))
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    // With no platforms loaded yet, a tap retries the request instead of opening
                    // an empty picker.
                    if (platformNames != null && platformNames.size() > 0) {
                        industryPickerDialog.show(getSupportFragmentManager(), "IndustryPickerDialogFragment");
                    } else {
                        LoadingHelper.showLoading(this.findViewById(R.id.ll_root), R.layout.loading_login);
                        loadOauthUrls();
                    }
                });

        // The throttled clicks above guard the picker; a plain click listener set here replaced
        // them, and a double tap showed the picker twice ("Fragment already added").

        findViewById(R.id.bt_continue).setOnClickListener(v -> {
            // Does nothing until the list has loaded; selectedIndex always comes from a picker
            // position within platformNames, which has the same length as this list.
            if (thirdOauthInfos != null && thirdOauthInfos.size() > 0) {
                String url = thirdOauthInfos.get(selectedIndex).getUrl();
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(Uri.decode(url)));
                startActivity(intent);
            }
        });
    }

    /**
     * 获取oauth登录url列表
     */
    private void loadOauthUrls() {
        // Runs on the io scheduler and delivers to the main thread, so the callbacks below may
        // touch views and fields directly.
        HttpManager.getInstance().getOauthUrls()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RequestSubscriber<Object>("getOauthUrls") {
                    @Override
                    public void onException(Throwable ex) {
                        super.onException(ex);
                        LoadingHelper.hideLoading(findViewById(R.id.ll_root));
                        XYToast.show(OtherLoginActivity.this, R.string.http_connect_failure_exception);
                    }

                    @Override
                    public void onHttpError(HttpException httpException, String errorMsg, boolean isNeedLogOut) {
                        super.onHttpError(httpException, errorMsg, isNeedLogOut);
                        LoadingHelper.hideLoading(findViewById(R.id.ll_root));
                        XYToast.show(OtherLoginActivity.this, R.string.http_connect_failure_exception);
                    }

                    @Override
                    public void onNext(Object data, boolean success) {
                        super.onNext(data, success);
                        LoadingHelper.hideLoading(findViewById(R.id.ll_root));
                        if (success) {
                            // The untyped payload is turned back into JSON and parsed as
                            // OauthUrlsResponse to obtain the typed list.
                            OauthUrlsResponse resp = JsonUtils.fromJson(JsonUtils.toJson(data), OauthUrlsResponse.class);
                            thirdOauthInfos = resp.getData();
                            platformNames = new ArrayList<>();
                            // Fails if the response has no data list; an empty list leaves
                            // platformNames empty, so the picker is not set up.
                            for (OauthUrlsResponse.ThirdOauthInfo info : thirdOauthInfos) {
                                platformNames.add(info.getPlatformName());
                            }
                            if (platformNames != null && platformNames.size() > 0) {
                                //设置返回数据
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("data", platformNames);
                                industryPickerDialog.setArguments(bundle);
                                industryPickerDialog.showAnimation(true);
                                // Shows the name at the current index; with names ["A", "B"] and
                                // nothing picked yet, "A" appears.
                                platformText.setText(platformNames.get(selectedIndex));
                                // Picking position 1 in that example sets selectedIndex to 1 and
                                // shows "B", so the continue button then opens B's URL.
                                industryPickerDialog.setOnChooseListener((text, position) -> {
                                    selectedIndex = position;
                                    platformText.setText(text);
                                });
                            }
                        }
                    }
                });
    }

    /**
     * 第三方oauth登录
     */
    private void loginWithOauth(String type, String code, String personId) {
        try {
            // The result does not come back from this call; it arrives later through the messenger
            // as a login response.
            getAIDLService().loginOauth(oauthLoginParams(this, type, code, personId));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** A third-party sign-in request of this device with the platform's code (WeChat's names no person). */
    public static OauthLoginParams oauthLoginParams(Context context, String type, String code, String personId) {
        GuidePreferenceHelper helper = new GuidePreferenceHelper(context);
        // Builds the request from the caller's code, type and personId, plus the device serial
        // number, device type, and the device id, locale and time zone stored in
        // GuidePreferenceHelper; the remaining fields are fixed values.
        return new OauthLoginParams(code, type, personId, CommonUtils.getSerialNumber(context), "", DeviceType.SOFT.getValue(), "", helper.getDeviceId(), helper.getLocale(), helper.getTimeZone(), null, "2.25.3-4009", "", "org.example.clientapp", "");
    }

    @Override
    protected Messenger getMessenger() {
        // Creates the messenger only once, so every later call returns the same instance and
        // finish can unregister it.
        if (null == messenger) {
            messenger = new Messenger(new MessageHandler(this));
        }

        return messenger;
    }

    /**
     * Receives the remote service's replies and passes its owner, cast to the activity, to
     * handleResponse.
     */
    private static final class MessageHandler extends SafeHandler {

        @Override
        public void handleMessage(Object owner, android.os.Message msg) {
            handleResponse((OtherLoginActivity) owner, msg);
        }

        private MessageHandler(OtherLoginActivity activity) {
            super(activity);
        }

        public void handleResponse(OtherLoginActivity activity, android.os.Message msg) {
            L.i(TAG, msg.what + " -- " + msg.obj);
            // A reply that arrives while this screen is not in the foreground only hides the
            // loading and is otherwise dropped.
            if (!CheckUtil.isForeground(activity, activity.getLocalClassName())) {
                activity.hideLoading();
                return;
            }
            // 4080: login response
            if (NemoService.MSG_LOGIN_RESPONSE == msg.what) {
                L.i(TAG, "OtherLoginActivity, BS_LOGIN_RESPONSE:" + msg.what + "--" + msg.obj);
                Object object = msg.obj;
                // A null payload means no usable answer, so the generic connection-failure toast
                // is shown.
                if (null == object) {
                    activity.hideLoading();
                    XYToast.show(activity, R.string.http_connect_failure_exception);
                    return;
                } else if (object instanceof Exception) {
                    activity.hideLoading();
                    activity.handleLoginException((Exception) object);
                } else if (object instanceof RestMessage) {
                    activity.hideLoading();
                    activity.handleLoginError((RestMessage) object);
                } else if (object instanceof LoginResponse) {
                    // The loading stays visible on success, because the sign-in continues with the
                    // server-config fetch and loginRunnable hides it.
                    activity.onLoginSuccess((LoginResponse) object);
                } else {
                    activity.hideLoading();
                    //其他返回格式错误
                    XYToast.show(activity, R.string.http_connect_failure_exception);
                }
            } else if (NemoService.MSG_SERVER_CONFIG == msg.what) {
                // 4087: server config fetched
                if (msg.arg1 == 200) {
                    GuidePreferenceHelper helper = new GuidePreferenceHelper(activity);
                    // The first third-party sign-in marks the guide as shown and sets
                    // pendingOtherLogin; later ones find the preference already set and leave both
                    // alone.
                    if (StringUtils.isEmpty(helper.getString("loginOther"))) {
                        helper.setGuideShown(true);
                        activity.pendingOtherLogin = true;
                    }
                    helper.putString("loginOther", "loginModeOther");
                    helper.putString("loginMode", "loginModeOther");
                    // Removing any queued run first means two quick config replies start
                    // loginRunnable only once.
                    activity.handler.removeCallbacks(activity.loginRunnable);
                    activity.handler.postDelayed(activity.loginRunnable, 500);
                } else {
                    activity.hideLoading();
                    XYToast.show(MobileApplication.getContext(), R.string.http_connect_failure_exception);
                }
            }
        }
    }

    /**
     * Setting oauthAnswered here also stops onResume from showing the loading view again after any
     * reply.
     */
    private void hideLoading() {
        oauthAnswered = true;
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public void handleLoginException(Exception errMsg) {
        // String.valueOf turns a null message into "null", so the contains checks below cannot
        // throw.
        String message = String.valueOf(errMsg.getMessage());
        if (message.contains("ExtCertPathValidatorException")) {
            L.i(TAG, "Certificate not valid until");
            SingleButtonDialog.showDialog(getSupportFragmentManager(), getResources().getString(R.string.secrity_warning), getResources().getString(R.string.could_not_validate_certificate), getString(R.string.sure), null, "ExtCertPathValidatorException");
        } else if (message.contains("SOCKS : authentication failed")) {
            XYToast.show(this, getString(R.string.socket_agent) + " " + getString(R.string.sock_error_user_password));
        } else {
            L.w(message);
            XYToast.show(this, R.string.http_connect_failure_exception);
        }
    }


    public void onLoginSuccess(LoginResponse loginResponse) {
        //登录成功
        try {
            // 保存登录后的用户信息
            GrowingIO.getInstance()
                    .setEvar("user_id", String.valueOf(loginResponse.getId()));
            if (getAIDLService() != null) {
                getAIDLService().fetchServerConfig(true, true);
            }
        } catch (RemoteException e) {
            L.e("fetchServerConfig failure" + e);
        }
    }

    public void handleLoginError(RestMessage message) {
        // Codes 2001, 2004 and 4104 share one dialog, 4103 and 2009 each get their own dialog,
        // 10300 and 2040 get specific toasts, and any other code gets the generic failure toast.
        switch (message.getErrorCode()) {
            case 2001:
            case 2004:
            case 4104:
                showLoginErrorDialog(getResources().getString(R.string.login_failure_accound_pwd_no_match));
                break;
            case 4103:
                showLoginErrorDialog(getResources().getString(R.string.login_failure_4103));
                break;
            case 2009:
                showConflictDialog();
                break;
            case 10300:
                XYToast.show(this, R.string.text_user_not_exist);
                break;
            case 2040:
                XYToast.show(this, R.string.jalrovik_custom_password_invalid);
                break;
            default:
                XYToast.show(this, R.string.http_connect_failure_exception);
        }
    }

    private void showLoginErrorDialog(String errmsg) {
        SingleButtonDialog.showDialog(getSupportFragmentManager(), getResources().getString(R.string.dialog_alert_title), errmsg, getString(R.string.sure), null, errmsg);
    }

    private void showConflictDialog() {
        // Builds a centred dialog from a layout whose only action, the confirm button, dismisses
        // it.
        final Dialog dialog = new Dialog(this, R.style.bind_email_dialog);
        View contentView = getLayoutInflater().inflate(R.layout.set_email_dialog_layout, null);

        TextView msgText = contentView.findViewById(R.id.set_email_dialog_text);
        TextView titleTextView = contentView.findViewById(R.id.set_dialog_title);
        msgText.setText(R.string.conflict_login_text);
        titleTextView.setText(R.string.conflict_login_title);

        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams wmlp = dialogWindow.getAttributes();
        wmlp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(wmlp);

        View submitButton = contentView.findViewById(R.id.bind_email_confirm);
        submitButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * The meeting number is passed under the "m_cmr_number" extra to the guide screen.
     */
    public void goGuideAfterRegister(String xyNo) {
        Intent intent = new Intent(this, GuideAfterRegisterActivity.class);
        intent.putExtra("m_cmr_number", xyNo);
        startActivity(intent);
    }

    /**
     * Does the same as the throttled click handler set up in initViews: opens the picker, or
     * reloads the list when none is loaded.
     */
    final void onOrganizeClick(View view) {
        if (platformNames != null && platformNames.size() > 0) {
            industryPickerDialog.show(getSupportFragmentManager(), "IndustryPickerDialogFragment");
        } else {
            LoadingHelper.showLoading(this.findViewById(R.id.ll_root), R.layout.loading_login);
            loadOauthUrls();
        }
    }

    /**
     * Does the same as the continue button's listener: opens the picked platform's decoded URL in
     * a browser.
     */
    final void openOauthPage(View view) {
        if (thirdOauthInfos != null && thirdOauthInfos.size() > 0) {
            String url = thirdOauthInfos.get(selectedIndex).getUrl();
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(Uri.decode(url)));
            startActivity(intent);
        }
    }

    @Override
    public void finish() {
        // The messenger exists only if getMessenger was called, so an unregister is needed only
        // then.
        if (null != messenger) {
            try {
                getAIDLService().unregisterMessenger(messenger);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the loading view is visible, so a sign-in in progress cannot be
        // left halfway.
        if (loadingView.getVisibility() != View.VISIBLE) {
            String action = getIntent().getStringExtra("action");
            if (!StringUtils.isEmpty(action) && "other_logout".equals(action)) {
                Intent intent = new Intent(this, LoginActivity.class);
                // With the "other_logout" extra, back opens the login screen in a fresh task that
                // replaces the current one, instead of returning to whatever screen came before.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While loading is visible, menu items report that they were not handled, which blocks the
        // home button the same way back is blocked.
        if (loadingView.getVisibility() == View.VISIBLE) {
            return false;
        }
        int id = item.getItemId();
        if (id == android.R.id.home) {
            hideInputMethod();
            String action = getIntent().getStringExtra("action");
            if (!StringUtils.isEmpty(action) && "other_logout".equals(action)) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                finish();
            }
            return true;
        }
        return false;
    }
}
