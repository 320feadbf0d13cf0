/*
 * Runs the settings screen. onCreate builds the list, hides several entries and wires each row to
 * a web page, a dialog or a hidden gesture. Holding the logo for more than 5 seconds uploads logs.
 * Pressing the feedback row for 2 seconds opens the audio config through mHandler and
 * audioCfgRunnable. A tap on the version row records clickCheckTime, sets isShowNoNewVersionHint
 * and starts an update check. onMessage reads that state when MSG_UPDATE_CHECKED arrives and
 * decides whether, and when, to show the "newest version" toast. uploadLogUtil is assigned only in
 * onViewAndServiceReady, and the logo gesture calls it.
 */
package com.valvirex.android.activity.business;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.log.L;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.utils.AudioConfigHelper;
import android.utils.UploadLogUtil;
import android.utils.VersionUtil;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import aidl.RemoteService;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.activity.MobileApplication;
import com.valvirex.android.activity.business.actions.RecommendDownloadActivity;
import com.valvirex.android.activity.business.actions.WebBusinessActivity;
import com.valvirex.android.business.BaiduLocationManager;
import com.valvirex.android.business.H5PageManager;
import com.valvirex.android.business.MakeCallManager;
import com.valvirex.android.preferences.AppVersionPreference;
import com.valvirex.android.utils.CommonDef;
import com.valvirex.android.utils.NewFeatureUtils;
import com.valvirex.android.view.BadgeView;
import com.baidu.location.BDLocation;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.jalrovik.app.module.update.UpdateChecker;
import com.jalrovik.common.widget.dialog.DoubleButtonDialog;
import com.jalrovik.common.widget.toast.XYToast;
import com.jalrovik.net.manager.ServerConfigManager;
import com.jalrovik.net.util.StringUtils;

public class SettingActivity extends BaseMobileActivity {

    /**
     * Same address that the FAQ entry passes as its web_business_url extra.
     */
    public static final String USER_GUIDE_URL = "http://www.vendor.example/support/tutorial#";

    private AppVersionPreference mVersionPrefs;
    private LinearLayout mSettingVersionLayout;
    /**
     * Set only by a tap on the version row and cleared once the "newest" toast has been shown, so
     * the automatic check started in onCreate never produces that toast by itself.
     */
    private boolean isShowNoNewVersionHint = false;

    private NewFeatureUtils newFeatureUtils;
    private ImageView mNewFeatureRedtipView;

    private Handler mHandler;
    /**
     * Posted on mHandler 2 seconds after a press on the feedback row; it enables the AEC config
     * first and then posts the toast to the UI thread.
     */
    private Runnable audioCfgRunnable = () -> {
        AudioConfigHelper.openAecConfig();
        runOnUiThread(()-> {
            XYToast.show(SettingActivity.this, R.string.audio_debug_open_aeconfig, Toast.LENGTH_SHORT);
        });
    };

    private UploadLogUtil uploadLogUtil;
    private String policyUri;
    /**
     * Time of the last version row tap; onMessage compares it with the arrival of the check
     * result.
     */
    private long clickCheckTime;


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Bound to the looper of the thread running onCreate; used only to schedule and cancel
        // audioCfgRunnable.
        mHandler = new Handler();

        // These entries stay GONE, so the listeners set on several of them below cannot be reached
        // from the screen.
        findViewById(R.id.action_item_faq).setVisibility(View.GONE);
        findViewById(R.id.view_server_phone_divide).setVisibility(View.GONE);
        findViewById(R.id.layout_service_phone).setVisibility(View.GONE);
        findViewById(R.id.view_video_divide).setVisibility(View.GONE);
        findViewById(R.id.layout_service_vidoe).setVisibility(View.GONE);
        findViewById(R.id.action_recommend_download).setVisibility(View.GONE);
        findViewById(R.id.ll_copyright).setVisibility(View.GONE);
        findViewById(R.id.view_share_divide).setVisibility(View.GONE);

        //init NEW INDICATOR
        mVersionPrefs = new AppVersionPreference(this);
        newFeatureUtils = new NewFeatureUtils(this);

        setTitle(R.string.setting_label);

        mNewFeatureRedtipView = (ImageView)findViewById(R.id.newfeature_redtip);

        // holding the logo for more than 5 seconds uploads the logs
        findViewById(R.id.nemo_logo).setOnTouchListener(new View.OnTouchListener() {

            // Press start time, kept per listener so the release can measure how long the logo was
            // held.
            long then = 0;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP){
                    // For example, a press at 1000 ms released at 6500 ms gives 5500, which is
                    // over 5000, so logs upload. Every branch returns false, so the view still
                    // handles the touch and the long-click listener below can fire on the same
                    // press.
                    if(System.currentTimeMillis() - then > 5000) {
                        // The upload name is "Android_feedback_" followed by the app's version
                        // name.
                        uploadLogUtil.startZipUploadLogs("Android_feedback_" + VersionUtil.getVersionName(SettingActivity.this));
                        return false;
                    }
                }
                return false;
            }
        });

        findViewById(R.id.nemo_logo).setOnLongClickListener(v -> {
            L.i("on logo long clicked");
            // Shows a label followed by the H5 page version currently held by H5PageManager.
            XYToast.show(this, "当前h5页面版本号：" + H5PageManager.getInstance().getCurrentVersion(), Toast.LENGTH_SHORT);
            return true;
        });


        // First update check on opening; its result reaches onMessage but shows no toast while
        // isShowNoNewVersionHint is false.
        UpdateChecker.checkUpdate(this, false, false, 0, null);
        findViewById(R.id.layout_newfeature).setOnClickListener(view -> {
            // Clears the red tip and marks features read before the page opens, so returning here
            // never shows a stale tip.
            updateNewfeature2Read();
            String newfeaturUrl = ServerConfigManager.getInstance().getNewFeatureUrl();
            Intent intent = new Intent(this, WebPageActivity.class);
            intent.putExtra("webpageactivity.key.url", newfeaturUrl);
            intent.putExtra("webpageactivity.key.title", getString(R.string.newfeature));
            startActivity(intent);
        });

        findViewById(R.id.layout_service_phone).setOnClickListener(view -> {
            alartServicePhone();
        });

        findViewById(R.id.layout_service_vidoe).setOnClickListener(view -> alertServiceVideo());


        findViewById(R.id.layout_live_service).setOnClickListener(v -> {

            String versionName = CommonDef.getAppVersionName(getApplicationContext());

            // Longitude and latitude of the last Baidu location are sent as decimal strings along
            // with the app version name.
            BDLocation bdLocation = BaiduLocationManager.instance().getBdLocation();
            String url = ServerConfigManager.getInstance().getLiveServiceUrl(
                    Double.toString(bdLocation.getLongitude()), Double.toString(bdLocation.getLatitude()),versionName);
            Intent intent = new Intent(this, WebPageActivity.class);
            intent.putExtra("webpageactivity.key.url", url);
            startActivity(intent);

        });

        findViewById(R.id.action_item_faq).setOnClickListener(
                view -> {
                    Intent faqIntent = new Intent(SettingActivity.this,  WebBusinessActivity.class);
                    faqIntent.putExtra("web_business_url", "http://www.vendor.example/support/tutorial#");
                    faqIntent.putExtra("web_business_title", getString(R.string.nemo_faq));
                    startActivity(faqIntent);
                }
        );


        findViewById(R.id.action_recommend_download).setOnClickListener(
                view -> startActivity(new Intent(SettingActivity.this, RecommendDownloadActivity.class))
        );

        // The debug entry is hidden here; its field is declared further down.
        mDebugLayout = (LinearLayout) findViewById(R.id.layout_profile_debug);
        mDebugLayout.setVisibility(View.GONE);
        mDebugLayout.setOnClickListener(
                view -> startActivity(new Intent(SettingActivity.this, DebuggingActivity.class))
        );

        findViewById(R.id.settting_service_lisence).setOnClickListener(
                view -> startWebPager(ServerConfigManager.getInstance().getLicenseUrl())
        );

        // Reads the privacy policy URL once into policyUri, which the entry's click listener then
        // uses.
        initPolicy();

        findViewById(R.id.settting_nemo_web).setOnClickListener(
                view -> startWebPager(ServerConfigManager.getInstance().getNemoWebUrl())
        );

        findViewById(R.id.setting_layout_feedback).setOnClickListener(
                view -> startActivity(new Intent(SettingActivity.this, FeedbackActivity.class))
        );
        // holding the feedback entry for 2 seconds opens the audio debug config
        findViewById(R.id.setting_layout_feedback).setOnTouchListener(new View.OnTouchListener() {
            long then = 0;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                    // Pressing down schedules the audio config to open in 2 seconds. Lifting or
                    // scrolling away sooner cancels it, so a normal tap only opens feedback.
                    mHandler.postDelayed(audioCfgRunnable, 2000);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if(System.currentTimeMillis() - then < 2000) {
                            mHandler.removeCallbacks(audioCfgRunnable);
                    } else {
                        // Reached when the press lasted 2000 ms or more, by which point
                        // audioCfgRunnable has already run. Returning true consumes the release so
                        // the click listener does not also open feedback. For example, a press at
                        // 0 released at 2500 opens the audio config only, while a release at 800
                        // cancels it and opens feedback.
                        return true;
                    }
                }
                return false;
            }
        });

        mSettingVersionLayout = (LinearLayout) findViewById(R.id.setting_version_layout);
        // Clears the stored new-version flag before checking again, so a true left over from an
        // earlier check cannot block the "newest" toast in onMessage.
        mSettingVersionLayout.setOnClickListener(view -> {
            isShowNoNewVersionHint = true;
            clickCheckTime = System.currentTimeMillis();
            XYToast.show(SettingActivity.this, R.string.string_chekc_new_version_hint, Toast.LENGTH_SHORT);
            mVersionPrefs.setHasNewVersion(false);
            UpdateChecker.checkUpdate(this, false, true, 0, null);
            L.i("sync h5 page by click new version clicked");
        });

        TextView newVersionTV = (TextView)findViewById(R.id.setting_version_current);
        // A stored new-version flag replaces the status text with a "NEW" badge attached to the
        // same TextView; otherwise the text says the version is the newest.
        if(mVersionPrefs.hasNewVersion()) {
            newVersionTV.setText("");
            BadgeView badgeView = new BadgeView(this, newVersionTV, false);
            badgeView.setText("NEW");
            badgeView.setBadgePosition(5);
            badgeView.show();
        } else {
            newVersionTV.setText(R.string.string_version_newest);
        }

        String versionName = VersionUtil.getVersionName(this);
        TextView valueTV = (TextView) findViewById(R.id.setting_version_label);
        // The version name is formatted into the label string.
        valueTV.setText(getString(R.string.string_nemo_at_home, versionName));

        String servicePhone = ServerConfigManager.getInstance().getServicePhone();
        // When the configured phone number is empty, the number text keeps its layout default.
        if(!StringUtils.isEmpty(servicePhone)) {
            TextView serviceTV = (TextView) findViewById(R.id.service_number_text);
            serviceTV.setText(servicePhone);
        }

    }

    private void checkInstallApkPermission() {
        // request the permission to install packages; the result is not used
        RxPermissions rxPermissions= new RxPermissions(this);
        rxPermissions
                .request(Manifest.permission.REQUEST_INSTALL_PACKAGES)
                .subscribe(granted -> {
                    granted.booleanValue();
                });
    }

    private void initPolicy() {

        policyUri = ServerConfigManager.getInstance().getPrivacyPolicyUrl();
        View lineView = findViewById(R.id.privacy_policy_line);
        TextView privacyPolicyTV =(TextView) findViewById(R.id.setting_service_privacy);

        // The divider and the entry are hidden together when no policy URL is configured.
        lineView.setVisibility(policyUri == null? View.GONE : View.VISIBLE);
        privacyPolicyTV.setVisibility(policyUri == null? View.GONE : View.VISIBLE);
        privacyPolicyTV.setOnClickListener(v -> {
            startWebPager(policyUri);
        });

    }

    /**
     * Shared by the license, web and privacy entries; it passes only the URL extra, with no title
     * extra, unlike the new-feature page.
     */
    private void startWebPager(String url) {
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtra("webpageactivity.key.url", url);
        startActivity(intent);
    }

    private LinearLayout mDebugLayout;

    @Override
    protected void onViewAndServiceReady(RemoteService remoteService) {
        // The log uploader and the red tip are set up here rather than in onCreate; the tip is
        // visible only while hasNewFeature reports something unread.
        uploadLogUtil = new UploadLogUtil(this, null, ServerConfigManager.getInstance().getUploadLogUrl(), UploadLogUtil.UploadType.UploadTypeLog);
        mNewFeatureRedtipView.setVisibility(newFeatureUtils.hasNewFeature() ? View.VISIBLE : View.GONE);
    }

    /**
     * Always hides the tip. Only when a feature is still unread does it store the read state and
     * tell the remote service. With no service bound, only the local state changes, and a
     * RemoteException is printed and dropped.
     */
    private void updateNewfeature2Read() {
        mNewFeatureRedtipView.setVisibility(View.GONE);
        if (newFeatureUtils.hasNewFeature()) {
            newFeatureUtils.updateNewfeature2Read();
            RemoteService remoteService = getAIDLService();
            if (remoteService != null) {
                try {
                    remoteService.notifyNewFeatureRead();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * The dialog text embeds the video service number from resources; the primary button dials
     * that number through MakeCallManager with all three flags false, and the second button does
     * nothing.
     */
    private void alertServiceVideo() {
        DoubleButtonDialog dialog = new DoubleButtonDialog
                .DoubleButtonDialogBuilder()
                .setTitle(getString(R.string.service_video))
                .setContent(getString(R.string.make_video_service, getString(R.string.service_video_number)))
                .setPrimaryText(getString(R.string.make_call_text))
                .setSecondText(getString(R.string.action_cancel))
                .build();
        dialog.setListener(new DoubleButtonDialog.OnDialogButtonClickListener() {
            @Override
            public void onPrimaryButtonClicked(Button button) {
                new MakeCallManager(SettingActivity.this).callWithSettings(getString(R.string.service_video_number), false,
                        false, false);

            }

            @Override
            public void onSecondButtonClicked(Button button) {

            }
        });
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved, at the cost of it not being restored.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "Call Video");
        ft.commitAllowingStateLoss();
    }

    /**
     * Falls back to the number in resources when the configured number is empty.
     */
    private void alartServicePhone() {
        String serviceNumber = ServerConfigManager.getInstance().getServicePhone();
        if(serviceNumber.isEmpty()){
            serviceNumber = getString(R.string.service_phone_number);
        }
        // A final copy so the anonymous listener can capture the number.
        final String phone = serviceNumber;
        DoubleButtonDialog dialog = new DoubleButtonDialog
                .DoubleButtonDialogBuilder()
                .setTitle(getString(R.string.service_phone))
                .setContent(serviceNumber+"\n"+getString(R.string.service_phone_time))
                .setPrimaryText(getString(R.string.service_phone_daile))
                .setSecondText(getString(R.string.action_cancel))
                .build();
        dialog.setListener(new DoubleButtonDialog.OnDialogButtonClickListener() {
            @Override
            public void onPrimaryButtonClicked(Button button) {
                try {//ACTION_CALL
                    Intent intent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel://" + phone.replace("-", "")));
                    startActivity(intent);
                } catch (SecurityException e) {//grant_make_call
                    XYToast.show(SettingActivity.this, getResources().getString(R.string.grant_make_call), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onSecondButtonClicked(Button button) {

            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog,"Call HotLine");
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onMessage(Message message) {
        super.onMessage(message);
        // Only the update-checked message is handled; a new AppVersionPreference reads the flag as
        // stored after the check.
        if(UpdateChecker.MSG_UPDATE_CHECKED == message.what) {
            AppVersionPreference pref = new AppVersionPreference(this);
            if(!pref.hasNewVersion() && isShowNoNewVersionHint) {
                // A result within 2 seconds of the tap would overlap the "checking" toast, so the
                // "newest" toast waits 2 seconds. For example, a tap at 0 with the result at 800
                // ms shows it at 2800 ms. Either path clears the flag, so one tap yields at most
                // one toast.
                if ((System.currentTimeMillis() - clickCheckTime) < 2000) {
                   new Handler(Looper.getMainLooper()).postDelayed(()-> {
                       XYToast.show(MobileApplication.getContext(), R.string.string_version_newest);
                       isShowNoNewVersionHint = false;
                   },2000);
                } else {
                    XYToast.show(SettingActivity.this, R.string.string_version_newest);
                    isShowNoNewVersionHint = false;
                }
            }
        }
    }

}
