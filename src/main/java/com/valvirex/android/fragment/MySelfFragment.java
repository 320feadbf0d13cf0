/*
 * Shows the signed-in user's "My" page: name and avatar, an enterprise row, the cloud meeting room
 * number, an upgrade red dot and an optional promotion row, with rows that open other activities.
 * Its data comes from the bound remote service. onServiceConnected fetches the profile and cloud
 * meeting room, then starts LoadPromotionTask to fetch the promotion off the UI thread. Later
 * changes arrive as messages through the Messenger from getMessenger, and MySelfHandler writes
 * them into the fragment's fields and redraws. Enterprise state is read from EnterprisePreferences
 * by user id, so it is only loaded once userProfile is set.
 */
package com.valvirex.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.log.L;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.utils.SafeHandler;
import android.utils.imagecache.ImageLoader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import aidl.RemoteService;

import com.valvirex.android.R;
import com.valvirex.android.activity.MobileApplication;
import com.valvirex.android.activity.base.BaseFragment;
import com.valvirex.android.activity.business.SettingActivity;
import com.valvirex.android.activity.business.WebPageActivity;
import com.valvirex.android.activity.business.actions.UserProfileActivity;
import com.valvirex.android.activity.business.actions.WarppedSettingActivity;
import com.valvirex.android.business.H5PageManager;
import com.valvirex.android.enterprise.CreateEnterpriseActivity;
import com.valvirex.android.enterprise.MyEnterpriseActivity;
import com.valvirex.android.preferences.AppVersionPreference;
import com.valvirex.android.preferences.EnterprisePreferences;
import com.valvirex.android.rest.model.CloudMeetingRoom;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.rest.model.Promotion;
import com.valvirex.android.rest.model.UserProfile;
import com.valvirex.android.utils.NewFeatureUtils;
import com.bumptech.glide.request.RequestOptions;
import com.jalrovik.net.manager.UrlHelper;
import com.jalrovik.app.module.update.UpdateChecker;
import com.valvirex.android.service.NemoService;

/**
 * Description :“我的”fragment
 */
public class MySelfFragment extends BaseFragment implements ContactFragmentCallback {


    private static final String TAG = "MySelfFragment";
    private View rootView;
    /**
     * Null until the service connects or a profile message arrives; loadEnterpriseInfo and
     * updateProfileView do nothing while it is null.
     */
    private UserProfile userProfile;

    /**
     * Set in onServiceConnected; while it is null the cloud meeting row ignores clicks and the
     * room number text is blank.
     */
    private CloudMeetingRoom cloudMeetingRoom;

    /**
     * These three enterprise fields are cached for the current user by loadEnterpriseInfo and
     * updateProfileView; onEnterpriseClick picks its target screen from hasEnterprise.
     */
    private boolean hasEnterprise;
    private String enterpriseName;
    private String enterpriseId;
    private TextView enterpriseNameView;

    /**
     * Latest promotion, written by LoadPromotionTask or by handler messages; null hides the
     * promotion row.
     */
    private Promotion promotion;
    private RelativeLayout promotionLayout;
    /**
     * Kept so that refreshCmrAndPromotion can cancel a load that is still running before it starts
     * a new one.
     */
    private LoadPromotionTask loadPromotionTask;

    /**
     * 图片获取类
     */
    public ImageLoader imageLoader;

    /**
     * upgradeStatus and newFeatureUtils are the two sources for the upgrade red dot; they are
     * created in initViews, so updateUpgradeTip needs onCreateView to have run first.
     */
    private AppVersionPreference upgradeStatus;
    private ImageView upgradeRedTip;
    private NewFeatureUtils newFeatureUtils;

    /**
     * True between onAttach and onDetach; MySelfHandler drops every message while it is false.
     */
    private boolean attached = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        L.i("MainActivity myselfFragment onCreateView.");
        imageLoader = ImageLoader.getInstance();
        // Inflated with a null parent, so the layout is not attached to container here and is
        // returned for the fragment to place.
        rootView = inflater.inflate(R.layout.myself_fragment, null);
        // Every view field is looked up from rootView, so initViews must run before the view is
        // returned or used.
        initViews();
        return rootView;
    }

    private void initViews() {
        promotionLayout = (RelativeLayout) rootView.findViewById(R.id.action_item_promotion);
        // Hidden until updatePromotionView receives a non-null promotion.
        promotionLayout.setVisibility(View.INVISIBLE);
        enterpriseNameView = (TextView) rootView.findViewById(R.id.tv_enterprise_name);
        rootView.findViewById(R.id.action_item_name).setOnClickListener(this::onUserProfileClick);
        rootView.findViewById(R.id.my_cloud_meeting_room).setOnClickListener(this::onCloudMeetingClick);

        rootView.findViewById(R.id.action_item_setting).setOnClickListener(this::onNewSettingClick);
        upgradeRedTip = (ImageView) rootView.findViewById(R.id.upgrade_redtip);
        rootView.findViewById(R.id.action_aboutnemo).setOnClickListener(this::onSettingClick);
        rootView.findViewById(R.id.rela_my_enterprise).setOnClickListener(this::onEnterpriseClick);
        promotionLayout.setOnClickListener(this::onPromotionClick);

        // Built on the application context, so these helpers do not depend on the hosting
        // activity.
        upgradeStatus = new AppVersionPreference(MobileApplication.getContext());
        newFeatureUtils = new NewFeatureUtils(MobileApplication.getContext());
    }


    /*callbacks*/
    final void onUserProfileClick(View view) {
        Intent intent = new Intent(getActivity(), UserProfileActivity.class);
        startActivity(intent);
    }

    final void onCloudMeetingClick(View view) {
        // Without a room from the service there is no id to open, so the click is ignored.
        if (cloudMeetingRoom != null) {
            H5PageManager.getInstance().gotoCloudMeeting(getActivity(), cloudMeetingRoom.getId());
        }
    }

    final void onNewSettingClick(View view) {
        Intent intent = new Intent(getActivity(), WarppedSettingActivity.class);
        startActivity(intent);
    }

    final void onSettingClick(View view) {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        startActivity(intent);
    }

    final void onEnterpriseClick(View view) {
        // Both branches of the enterpriseId test choose the same way: MyEnterpriseActivity when
        // hasEnterprise is set, otherwise CreateEnterpriseActivity.
        if (TextUtils.isEmpty(enterpriseId) || enterpriseId.equals("")) {
            if (hasEnterprise) {
                // have enterprise, but the enterpriseId is null
                Intent intent = new Intent(getActivity(), MyEnterpriseActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), CreateEnterpriseActivity.class);
                startActivity(intent);
            }
        } else {
            if (hasEnterprise) {
                Intent intent = new Intent(getActivity(), MyEnterpriseActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), CreateEnterpriseActivity.class);
                startActivity(intent);
            }
        }
    }

    final void onPromotionClick(View view) {
        // Marks the promotion read locally and hides its red dot, tells the service through
        // markPromotionRead and a "consumed" event with the promotion id, then opens
        // WebPageActivity.
        if (promotion != null) {
            promotion.setHasRead(true);
        }
        rootView.findViewById(R.id.promotion_redtip).setVisibility(View.GONE);
        markPromotionConsumed();
        if (getAIDLService() != null) {
            try {
                getAIDLService().reportPromotionEvent("consumed", promotion.getId());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(getActivity(), WebPageActivity.class);
        // The page URL is built from the promotion's activity URL by UrlHelper.buildPageUrl; the
        // title falls back to the app name when the promotion text is empty.
        intent.putExtra("webpageactivity.key.url", UrlHelper.buildPageUrl(promotion.getActivityUrl()));
        intent.putExtra("webpageactivity.key.title", TextUtils.isEmpty(promotion.getText()) ? getString(R.string.app_name) : promotion.getText());
        startActivity(intent);
    }

    /**
     * Synchronous call to the remote service; a RemoteException is logged and null is returned,
     * which makes updateProfileView skip its work.
     */
    public UserProfile fetchUserProfile() {
        try {
            return getAIDLService().getUserProfile();
        } catch (RemoteException e) {
            L.e(TAG, e);
            return null;
        }
    }

    /**
     * Uses the same pattern as fetchUserProfile: a remote failure is logged and gives null.
     */
    public LoginResponse fetchLoginResponse() {
        try {
            return getAIDLService().getLoginResponse();
        } catch (RemoteException e) {
            L.e(TAG, e);
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the red dot and the enterprise label pick up changes made on
        // other screens after returning.
        updateUpgradeTip();
        loadEnterpriseInfo();
    }

    /*external operations to refresh myself*/
    public void refreshEnterpriseInfo(){
        loadEnterpriseInfo();
    }

    /**
     * Label rules: with an empty id and no enterprise, the no-enterprise tip is shown. With an
     * empty id and an enterprise, the label is left unchanged. With an id and an enterprise, a
     * non-empty name is shown. With an id and no enterprise, the tip is shown again.
     */
    private void loadEnterpriseInfo(){
        if (userProfile != null) {
            hasEnterprise = EnterprisePreferences.getInstance().isUserEnterprise(userProfile.getId());
            enterpriseName = EnterprisePreferences.getInstance().getEnterpriseName(userProfile.getId());
            enterpriseId = EnterprisePreferences.getInstance().getEnterpriseId(userProfile.getId());

            if (TextUtils.isEmpty(enterpriseId) || enterpriseId.equals("")) {
                if (!hasEnterprise) {
                    enterpriseNameView.setText(getString(R.string.no_have_enterpise_tip));
                }
            } else {
                if (hasEnterprise) {
                    if (!TextUtils.isEmpty(enterpriseName)) {
                        enterpriseNameView.setText(enterpriseName);
                    }
                } else {
                    enterpriseNameView.setText(getString(R.string.no_have_enterpise_tip));
                }
            }
        }
    }

    private void updateUpgradeTip() {
        // The dot is shown when either a new app version or a new feature is pending, and removed
        // only when neither is.
        if (upgradeStatus.hasNewVersion() || newFeatureUtils.hasNewFeature()) {
            upgradeRedTip.setVisibility(View.VISIBLE);
        } else {
            upgradeRedTip.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onServiceConnected(RemoteService service) {
        super.onServiceConnected(service);
        userProfile = fetchUserProfile();
        updateProfileView();
        updateUpgradeTip();

        try {
            cloudMeetingRoom = service.getCloudMeetingRoom();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        refreshCmrAndPromotion();
        // The enterprise row is labelled once the profile is known, not only on the next resume.
        loadEnterpriseInfo();
    }

    /**
     * Does nothing without a service. Otherwise it writes the room number through the
     * jalrovik_cmr_number format string, or an empty string when there is no room, and restarts
     * the promotion load.
     */
    private void refreshCmrAndPromotion() {
        if (getAIDLService() == null) {
            return ;
        }

        String cmrNumber = "";
        if (cloudMeetingRoom != null) {
            cmrNumber = getString(R.string.jalrovik_cmr_number, cloudMeetingRoom.getMeetingNumber());
        }

        TextView cmrNumberTextView = (TextView) rootView.findViewById(R.id.myself_cmr_number);
        cmrNumberTextView.setText(cmrNumber);

        // An AsyncTask cancelled this way does not reach onPostExecute, so only the newest load
        // writes the promotion field.
        if (loadPromotionTask != null && loadPromotionTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadPromotionTask.cancel(true);
        }

        loadPromotionTask = new LoadPromotionTask();
        loadPromotionTask.execute(true);
    }

    private void updateProfileView() {
        // Also refreshes the cached enterprise fields, but the enterprise label is left to
        // loadEnterpriseInfo.
        if (userProfile != null) {

            /*update profile*/
            String name = userProfile.getDisplayName();
            hasEnterprise = EnterprisePreferences.getInstance().isUserEnterprise(userProfile.getId());
            enterpriseId = EnterprisePreferences.getInstance().getEnterpriseId(userProfile.getId());
            enterpriseName = EnterprisePreferences.getInstance().getEnterpriseName(userProfile.getId());

            TextView textView = (TextView) rootView.findViewById(R.id.action_item_name_tv);
            textView.setText(name);

            String profilePictureUrl = userProfile.getProfilePicture();
            ImageView profile = (ImageView) rootView.findViewById(R.id.action_item_profile_pic);
            // If there is a URL, the image is loaded circle-cropped, with the default contact
            // picture as placeholder and as error image; with no URL the default picture is shown
            // directly.
            if (profilePictureUrl != null) {
                imageLoader.clearImage(profile);
                RequestOptions options = new RequestOptions()
                        .transform(new com.bumptech.glide.load.resource.bitmap.CircleCrop())
                        .placeholder(R.drawable.ic_contact_detail_user_capture)
                        .error(R.drawable.ic_contact_detail_user_capture);
                imageLoader.loadImage(profilePictureUrl, profile, options);
            } else {
                imageLoader.loadResource(profile, R.drawable.ic_contact_detail_user_capture);
            }

        }
    }

    /**
     * Does nothing without a service; a remote failure is only logged.
     */
    private void markPromotionConsumed() {
        if (getAIDLService() == null) {
            return;
        }
        try {
            getAIDLService().markPromotionRead();
        } catch (RemoteException e) {
            L.e(TAG, e);
        }
    }

    public Promotion getPromotion() {
        return promotion;
    }

    /**
     * A null promotion makes the row INVISIBLE, so it still takes up layout space. Otherwise the
     * red dot shows while the promotion is unread, and the text and thumbnail are each GONE when
     * empty; the thumbnail load falls back to the arrow_right drawable.
     */
    public void updatePromotionView() {
        if (promotion == null) {
            promotionLayout.setVisibility(View.INVISIBLE);
            return;
        }
        if (!promotion.isHasRead()) {
            rootView.findViewById(R.id.promotion_redtip).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.promotion_redtip).setVisibility(View.INVISIBLE);
        }
        promotionLayout.setVisibility(View.VISIBLE);
        //显示描述
        TextView promotionText = (TextView) rootView.findViewById(R.id.promotion_text);
        if (TextUtils.isEmpty(promotion.getText())) {
            promotionText.setVisibility(View.GONE);
        } else {
            promotionText.setText(promotion.getText());
            promotionText.setVisibility(View.VISIBLE);
        }

        ImageView promotionPicture = (ImageView) rootView.findViewById(R.id.promotion_thumbnail);
        if (TextUtils.isEmpty(promotion.getThumbnail())) {
            promotionPicture.setVisibility(View.GONE);
        } else {
            promotionPicture.setVisibility(View.VISIBLE);
            imageLoader.loadImageWithDefault(promotion.getThumbnail(), promotionPicture, R.drawable.arrow_right);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Override
    protected Messenger getMessenger() {
        // Each call wraps a new MySelfHandler bound to this fragment; messages sent to the
        // Messenger are handled on that handler.
        return new Messenger(new MySelfHandler(this));
    }

    /**
     * A static nested class, so the handler holds no implicit outer reference; it gets the
     * fragment only through the object it passed to SafeHandler.
     */
    private static final class MySelfHandler extends SafeHandler {
        private MySelfHandler(MySelfFragment outer) {
            super(outer);
        }

        @Override
        public void handleMessage(Object outer, Message msg) {
            dispatchMessage(((MySelfFragment) outer), msg);
        }

        /**
         * Routes each message by what; the attached check keeps messages from touching views after
         * onDetach.
         */
        public void dispatchMessage(MySelfFragment fragment, Message msg) {
            if (!fragment.attached) {
                return;
            }
            if (msg.what == NemoService.MSG_PROFILE_PICTURE || msg.what == NemoService.MSG_DISPLAY_NAME) {
                // The profile is fetched again only when arg1 is 200; for other values the message
                // is ignored.
                if (msg.arg1 == 200) {
                    /*update user profile*/
                    fragment.userProfile = fragment.fetchUserProfile();
                    fragment.updateProfileView();
                }

            } else if (UpdateChecker.MSG_UPDATE_CHECKED == msg.what || NemoService.MSG_NEW_FEATURE == msg.what) { // new updates
                fragment.updateUpgradeTip();
            } else if (4211 == msg.what || 4212 == msg.what) {
                if (msg.obj instanceof Promotion) {
                    fragment.promotion = (Promotion) msg.obj;
                    fragment.updatePromotionView();
                }
            } else if (4214 == msg.what) {
                // Clearing the promotion hides the row through updatePromotionView.
                fragment.promotion = null;
                fragment.updatePromotionView();
            } else if (NemoService.MSG_PROFILE == msg.what) {
                // Here the profile comes in the message itself, with no remote call; a null obj
                // clears userProfile, and updateProfileView then leaves the views as they were.
                fragment.userProfile = (UserProfile) msg.obj;
                fragment.updateProfileView();
            }
        }
    }

    @Override
    public void onStateChanged(int view) {
    }

    @Override
    public boolean onKeyPressed(int keyCode, KeyEvent event) {
        // Returning false leaves every key event to the caller.
        return false;
    }

    /**
     * An inner class, so it writes the result straight into the fragment. No service or a
     * RemoteException gives a null promotion, which hides the row.
     */
    private class LoadPromotionTask extends AsyncTask<Boolean, Boolean, Promotion> {

        @Override
        protected Promotion doInBackground(Boolean... params) {
            Promotion promotion = null;
            try {
                if (getAIDLService() != null) {
                    promotion = getAIDLService().getPromotion();
                }
            } catch (RemoteException e) {
                L.e("aidl exception", e);
            }

            return promotion;
        }

        @Override
        protected void onPostExecute(Promotion result) {
            onPromotionLoaded(result);
        }

        /**
         * Runs on the UI thread through onPostExecute, so touching views here is allowed.
         */
        protected void onPromotionLoaded(Promotion promotion) {
            super.onPostExecute(promotion);
            MySelfFragment.this.promotion = promotion;
            updatePromotionView();
        }
    }
}
