/*
 * Shows the signed-in user's profile (name, phone, picture, email and face-info state) and lets
 * the user change the name, the password, the picture and the email, or log out. Most edits are
 * not applied locally: the activity calls the bound remote service, shows a loading dialog, and
 * waits for a result message in onMessage, where it hides the dialog and refreshes or navigates.
 * loadUserInfo reads the login response and profile from that service, and it runs both when the
 * service becomes ready and on every onStart. A picture change runs through three activity results
 * in order: camera or gallery, then crop, then upload of the cropped bitmap bytes. The face image
 * URL is cached in AppPreferences and is fetched from the network only when the cache is empty.
 */
package com.valvirex.android.activity.business.actions;

import android.content.Intent;
import android.graphics.Bitmap;
import android.log.L;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.utils.imagecache.ImageLoader;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.activity.business.actions.face.FaceCollectionActivity;
import com.valvirex.android.activity.login.InputChangedPwdActivity;
import com.valvirex.android.activity.login.LoginActivity;
import com.valvirex.android.activity.login.OtherLoginActivity;
import com.valvirex.android.activity.login.SetEmailActivity;
import com.valvirex.android.api.ApiManager;
import com.valvirex.android.preferences.AppPreferences;
import com.valvirex.android.preferences.GuidePreferenceHelper;
import com.valvirex.android.preferences.UserPreferences;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.rest.model.RestMessage;
import com.valvirex.android.rest.model.UserProfile;
import com.valvirex.android.utils.CommonUtils;
import com.valvirex.android.utils.PermissionUtils;
import com.valvirex.json.JsonUtils;
import com.google.gson.JsonObject;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.jalrovik.analytics.Analytics;
import com.jalrovik.common.widget.dialog.DoubleButtonDialog;
import com.jalrovik.common.widget.dialog.InputDialog;
import com.jalrovik.common.widget.popup.XYPopupMenu;
import com.jalrovik.common.widget.toast.XYToast;
import com.jalrovik.net.observer.ResponseObserver;
import com.jalrovik.net.util.StringUtils;
import com.jalrovik.net.manager.NetManager;
import com.jalrovik.util.file.FileUtils;
import com.jalrovik.util.image.BitmapUtil;
import com.valvirex.android.service.NemoService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

import aidl.RemoteService;

public class UserProfileActivity extends BaseMobileActivity {

    /**
     * The camera always writes to this single file name, so each new capture replaces the previous
     * temporary photo.
     */
    private static final String PHOTO_FILE_NAME = "temp_photo.jpg";

    private TextView mProfileName;
    private TextView mProfilePhone;
    private ImageView mProfilePicture;
    private ImageLoader imageLoader;
    /**
     * Set by fromCamera and read again in onActivityResult. It must survive between launching the
     * camera and receiving the result, or the camera and crop steps cannot find the photo.
     */
    private File tempFile;
    /**
     * Armed when the password dialog opens and consumed by onMessage, so a MSG_CHECK_PASSWORD
     * result is acted on at most once per dialog, and results that arrive while no check is
     * pending are ignored.
     */
    private AtomicBoolean handleChangePwdMessage = new AtomicBoolean(false);
    private InputDialog passDialog;
    /**
     * Holds the password the user just typed. If the check succeeds, goChangePwdActivity passes it
     * on as the old password.
     */
    private String mPassword;
    private InputDialog nameDialog;
    /**
     * True when the saved login mode is the third-party mode. It decides which login screen the
     * logout handler opens.
     */
    private boolean isOtherLogin;
    private TextView faceStateTv;
    /**
     * Filled from the preference cache or the network. It is passed to FaceCollectionActivity so
     * that screen can show the existing image.
     */
    private String faceImageUrl;
    private TextView userMail;
    private View rootView;
    private XYPopupMenu xyPopupMenu;
    /**
     * Intent extra key: when it is true, the picture-source menu opens right after creation, once
     * storage permission is granted.
     */
    public static final String SHOW_SELECT_PICTURE = "UserProfileActivity.show.select.picture";
    private RxPermissions rxPermissions;
    private String TAG = UserProfileActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        rootView = findViewById(R.id.root_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mProfileName = (TextView) findViewById(R.id.profile_name);
        mProfilePhone = (TextView) findViewById(R.id.profile_phone);
        mProfilePicture = (ImageView) findViewById(R.id.user_profile_picture);
        userMail = (TextView) findViewById(R.id.email_state);
        imageLoader = ImageLoader.getInstance();
        rxPermissions = new RxPermissions(this);

        Intent intent = getIntent();
        // The picker opens only if the permission stream reports it was granted. A denial does
        // nothing further.
        if (intent.getBooleanExtra(SHOW_SELECT_PICTURE,false)) {
            PermissionUtils.requestExternalStoragePermission(this)
                    .subscribe(granted -> {
                        if (granted) {
                            selectCapture();
                        }
                    });

        }

        findViewById(R.id.layout_profile_pic).setOnClickListener(v -> {
            PermissionUtils.requestExternalStoragePermission(this)
                    .subscribe(granted -> {
                        if (granted) {
                            selectCapture();
                        }
                    });
        });
        findViewById(R.id.layout_profile_qrcode).setOnClickListener((v) -> {
            goQRCodeActivity();
        });
        View faceLayout = findViewById(R.id.layout_upload_face_info);
        // The face row and the face URL lookup below depend on the same preference flag, so hidden
        // face info also skips the network call.
        faceLayout.setVisibility(UserPreferences.getInstance().isFaceInfoEnabled() ? View.VISIBLE : View.GONE);
        faceLayout.setOnClickListener((v) -> {
            Intent uploadFaceIntent = new Intent(this, FaceCollectionActivity.class);
            uploadFaceIntent.putExtra("faceImageUrl", faceImageUrl);
            startActivity(uploadFaceIntent);
        });
        faceStateTv = (TextView) findViewById(R.id.face_info_state);
        findViewById(R.id.logout_btn).setOnClickListener(v -> {
            Analytics.onEvent(this, "user_profile_logout");
            logoutPrompt();
        });

        boolean showChangePwd = UserPreferences.getInstance().isChangePasswordEnabled();
        boolean showChangeEmail = UserPreferences.getInstance().isChangeEmailEnabled();
        boolean showChangeName =  UserPreferences.getInstance().isChangeDisplayNameEnabled();
        boolean showUsePwd = UserPreferences.getInstance().isPasswordVisible();
        UserPreferences.getInstance().isEmailVisible();
        boolean showUseName = UserPreferences.getInstance().isDisplayNameVisible();
        // Login mode comes from guide preferences. Only the exact value "loginModeOther" counts as
        // third-party login; a missing or empty value keeps the defaults.
        String loginMode = new GuidePreferenceHelper(this).getString("loginMode");
        if(!TextUtils.isEmpty(loginMode) && "loginModeOther".equals(loginMode)){
            isOtherLogin = true;
            showChangeEmail = false;//第三方登录暂不能修改
            showUsePwd = false;//第三方登录暂不能修改
        }
        LinearLayout displayNameLayout = (LinearLayout) findViewById(R.id.layout_profile_name);
        // Each row's enabled state and its visibility are driven by separate preferences, so a row
        // can be shown but not clickable.
        displayNameLayout.setEnabled(showChangeName);
        displayNameLayout.setVisibility(showUseName ? View.VISIBLE : View.GONE);
        displayNameLayout.setOnClickListener((v) -> {
            showInputDisplayNameDialog();
        });

        RelativeLayout layoutChangePwd = (RelativeLayout) findViewById(R.id.layout_profile_password);
        layoutChangePwd.setEnabled(showChangePwd);
        layoutChangePwd.setVisibility(!showUsePwd ? View.GONE : View.VISIBLE);
        layoutChangePwd.setOnClickListener((v) -> {
            showInputPwdDialog();
        });
        TextView emailMessage = (TextView) findViewById(R.id.email_message);
        LinearLayout layoutEmail = (LinearLayout) findViewById(R.id.layout_profile_email);
        layoutEmail.setEnabled(showChangeEmail);
        layoutEmail.setVisibility(View.GONE);
        emailMessage.setVisibility(View.GONE);
        layoutEmail.setOnClickListener((v) -> {
            startActivity(new Intent(this, SetEmailActivity.class));
        });
        if (UserPreferences.getInstance().isFaceInfoEnabled()) {
            getFaceImageUrl();
        }
    }

    private void getFaceImageUrl() {
        // The tag comes from NetManager's default key and is passed to the observer, tying this
        // request to that tag.
        final String requestTag = NetManager.getInstance().getTag(NetManager.getDefaultKey());
        this.faceImageUrl = AppPreferences.getInstance().getFaceImageUrl();
        // A cached non-empty URL skips the request. onStart reads the same cache and updates the
        // label, so a cached value never needs the network.
        if (!TextUtils.isEmpty(faceImageUrl)) {
            return;
        }
        ApiManager.getInstance().getFaceImage()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseObserver<ResponseBody>(requestTag) {
                    @Override
                    public void onNext(ResponseBody responseBody, boolean isCanceled) {
                        super.onNext(responseBody, isCanceled);
                        try {
                            // The response body is parsed as a JSON object, and its "url" member
                            // is cached and then shown through updateFaceImageState. A read
                            // failure from string() is only logged, which leaves the label
                            // unchanged.
                            JsonObject object = JsonUtils.fromJson(responseBody.string(), JsonObject.class);
                            faceImageUrl = object.get("url").getAsString();
                            AppPreferences.getInstance().saveFaceImageUrl(faceImageUrl);
                            updateFaceImageState();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void updateFaceImageState() {
        // The label only distinguishes empty from non-empty: any URL text, valid or not, shows the
        // "set" string.
        if (TextUtils.isEmpty(this.faceImageUrl)) {
            faceStateTv.setText(R.string.jalrovik_text_face_info_not_set);
        } else {
            faceStateTv.setText(R.string.jalrovik_text_face_info_set);
        }
    }

    private void goQRCodeActivity() {
        startActivity(new Intent(this, UserProfileQRCodeActivity.class));
    }

    /**
     * Builds a masked text dialog. A confirmed entry goes to the remote service for checking, and
     * the answer comes back later as MSG_CHECK_PASSWORD in onMessage.
     */
    private void showInputPwdDialog() {
        passDialog = new InputDialog.InputDialogBuilder()
                .setTitle(getString(R.string.prompt_for_check_pwd_title))
                .setHint(getString(R.string.prompt_for_check_pwd_content))
                .setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .build();

        passDialog.setListener(new InputDialog.OnInputDialogButtonClickListener() {
            @Override
            public void onPrimaryButtonClicked(Button button, String text) {
                try {
                    mPassword = text;
                    getAIDLService().checkPassword(mPassword,mPassword);
                    popupDialog(R.string.loading);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSecondButtonClicked(Button button) {
            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(passDialog, "ChangePass");
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved, where a plain commit would throw.
        ft.commitAllowingStateLoss();
        // The flag is armed only after the dialog has been added, so onMessage handles only the
        // check started from this dialog.
        handleChangePwdMessage.set(true);
    }

    /**
     * The loading dialog appears before the remote call. It is hidden by the MSG_LOGOUT or
     * MSG_LOGOUT_FAILED handler in onMessage, not here.
     */
    private void logout() {

        try {
            popupDialog(R.string.loading);
            getAIDLService().logout();
        } catch (RemoteException e) {
            L.e(TAG, e);
        }
    }

    private void showInputDisplayNameDialog() {
        // The dialog is prefilled from the visible label when it has text; otherwise the name
        // comes from the service profile. If that call throws, the field starts empty (null text).
        String text = null;
        if (!TextUtils.isEmpty(mProfileName.getText().toString())){
            text = mProfileName.getText().toString();
        } else {
            try {
                text = getAIDLService().getUserProfile().getDisplayName();
            } catch (RemoteException e) {
                L.e(TAG, e);
            }
        }
        nameDialog = new InputDialog.InputDialogBuilder()
                .setText(text)
                .setTitle(getString(R.string.prompt_for_change_d_name_title))
                .setHint(getString(R.string.prompt_for_change_d_name_content))
                .setInputType(InputType.TYPE_CLASS_TEXT)
                .setEmojiFilterEnabled(true)
                .build();
        nameDialog.setListener(new InputDialog.OnInputDialogButtonClickListener() {
            @Override
            public void onPrimaryButtonClicked(Button button, String text) {
                Log.d("jdoe", "input : " + text);
                // An empty name is rejected locally with a toast and never sent. A non-empty name
                // is sent to the service, and the outcome arrives as MSG_DISPLAY_NAME.
                if (!StringUtils.isEmpty(text)) {
                    try {
                        getAIDLService().updateDisplayName(text);
                        popupDialog(R.string.loading);
                    } catch (RemoteException e) {
                        L.e(TAG, e);
                    }
                } else {
                    XYToast.show(UserProfileActivity.this, R.string.string_name_not_empty);
                }
            }

            @Override
            public void onSecondButtonClicked(Button button) {

            }
        });
        // The dialog is not cancelable, so it can only be closed through its buttons.
        nameDialog.setCancelable(false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(nameDialog, "ChangeName");
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onViewAndServiceReady(RemoteService service) {
        loadUserInfo();
    }

    /**
     * Returns at once when the service is not bound yet. That is why it is called from both
     * onStart and onViewAndServiceReady: whichever comes later fills the screen.
     */
    private void loadUserInfo() {
        if (getAIDLService() == null)
            return;
        try {

            LoginResponse loginResponse = getAIDLService().getLoginResponse();
            if (loginResponse != null){
                UserProfile userProfile = loginResponse.getUserProfile();
                // Without a profile in the login response, id 0 is passed to getUserProfile.
                long userId = 0;
                if (userProfile != null){
                    userId = userProfile.getId();
                }
                UserProfile currentUser = getAIDLService().getUserProfile(userId);
                String displayName;
                if (currentUser == null) {
                    displayName = "";
                } else {
                    displayName = currentUser.getDisplayName();
                }
                // An empty or missing display name leaves the label as it was instead of clearing
                // it.
                if (currentUser != null && !TextUtils.isEmpty(displayName)) {
                    if(mProfileName != null) {
                        mProfileName.setText(displayName);
                    }
                }

                if (userProfile != null && userProfile.getCellPhone() != null) {
                    String data = userProfile.getCellPhone();
                    if (data != null) {
                        // A phone stored as prefix-dash-number shows only the part after the first
                        // dash: "1-5550100" splits into ["1", "5550100"] and shows "5550100". A
                        // value with no dash shows unchanged.
                        String[] values = data.split("-");
                        if (values.length >= 2) {
                            if (values[1] != null) {
                                if(mProfilePhone != null) {
                                    mProfilePhone.setText(values[1]);
                                }
                            } else {
                                if(mProfilePhone != null) {
                                    mProfilePhone.setText(values[0]);
                                }
                            }

                        } else {
                            if(mProfilePhone != null) {
                                mProfilePhone.setText(values[0]);
                            }
                        }
                    }
                }

                // With a picture URL, the image loader shows it, using the default contact
                // drawable as placeholder. Without one, only that drawable is shown.
                if (currentUser != null && currentUser.getProfilePicture() != null) {

                    if(mProfilePicture != null) {

                        L.i(TAG, "getProfilePicture():" + currentUser.getProfilePicture());
                        imageLoader.displayImage(currentUser.getProfilePicture(), mProfilePicture,
                                R.drawable.ic_contact_detail_user_capture);
                    }
                } else {

                    if(mProfilePicture != null) {

                        imageLoader.displayResource(R.drawable.ic_contact_detail_user_capture, mProfilePicture);
                    }
                }

                if (currentUser != null) {
                    // Three email states: an empty email shows "not set"; a validated email shows
                    // the address itself; any other email shows "not validated".
                    if (StringUtils.isEmpty(currentUser.getEmail())) {
                        L.i("show user email");
                        if(userMail != null) {

                            userMail.setText(getResources().getString(R.string.jalrovik_text_email_not_set));
                        }
                    } else if (currentUser.isValidate()) {

                        if (currentUser.getEmail() != null) {
                            if(userMail != null) {

                                userMail.setText(currentUser.getEmail());
                            }
                        }
                    } else {
                        if(userMail != null) {

                            userMail.setText(getResources().getString(R.string.jalrovik_text_email_not_validate));

                        }
                    }
                }
            }
        } catch (RemoteException e) {
            L.e(TAG, e);
        }
    }

    @Override
    protected void onStart(){
        // loadUserInfo runs here on every return to the screen, so a name or email changed in
        // another activity is shown again. The face label is also refreshed from the cache that
        // FaceCollectionActivity may have updated.
        super.onStart();
        loadUserInfo();
        this.faceImageUrl = AppPreferences.getInstance().getFaceImageUrl();
        updateFaceImageState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    private void goChangePwdActivity() {
        Intent intent = new Intent(this, InputChangedPwdActivity.class);
        intent.putExtra("InputChangedPwdActivity.KEY_OLD_PWD", mPassword);
        startActivity(intent);
    }


    @Override
    protected void onMessage(Message msg) {
        // Results from the remote service arrive here as messages. what picks the operation and
        // arg1 carries the status; for 400 results, obj may hold a RestMessage.
        if (msg.what == NemoService.MSG_CHECK_PASSWORD) {

            // getAndSet(false) both tests and disarms the flag, so a second check message cannot
            // open the password screen twice.
            if (handleChangePwdMessage.getAndSet(false)) {
                hideDialog();
                // Status 200 opens the change-password screen. A 400 shows a toast only for error
                // code 2013; other failures just close the loading dialog.
                if (msg.arg1 == 200) {
                    goChangePwdActivity();
                } else if (msg.arg1 == 400 && msg.obj instanceof RestMessage) {

                    if (((RestMessage) msg.obj).getErrorCode() == 2013) {
                        XYToast.show(this, R.string.prompt_for_check_pwd_failed);
                    }

                }
            }
        } else if (msg.what == NemoService.MSG_DISPLAY_NAME) {
            hideDialog();
            // On 200 the new name is re-read from the service rather than taken from the dialog
            // text. A 400 toasts only for code 3063.
            if (msg.arg1 == 200) {
                loadUserInfo();
            } else if (msg.arg1 == 400 && msg.obj instanceof RestMessage) {
                if (((RestMessage) msg.obj).getErrorCode() == 3063) {
                    XYToast.show(this, R.string.prompt_for_change_d_name_failed);
                }
            }
        } else if (msg.what == NemoService.MSG_PROFILE_PICTURE) {
            hideDialog();
            if (msg.arg1 == 200) {
                // On success obj holds the new picture URL. The old image is cleared first so the
                // previous bitmap does not stay on screen while the new one loads.
                String picUrl = msg.obj.toString();
                imageLoader.clearImage(mProfilePicture);
                imageLoader.displayImage(picUrl, mProfilePicture, 0);
            } else {
                XYToast.show(this, R.string.upload_picture_failure);
            }
        } else if(msg.what == NemoService.MSG_LOGOUT){
            hideDialog();
            Intent i;
            // Third-party users go back to OtherLoginActivity with an "other_logout" action;
            // everyone else goes to LoginActivity.
            if(isOtherLogin) {
                i = new Intent(UserProfileActivity.this, OtherLoginActivity.class);
                i.putExtra("action","other_logout");
            }else {
                i = new Intent(UserProfileActivity.this, LoginActivity.class);
            }
            // NEW_TASK with CLEAR_TASK removes the whole back stack, so Back cannot return to this
            // logged-out profile. finish() also closes this screen.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        } else if (msg.what == NemoService.MSG_LOGOUT_FAILED) {
            hideDialog();
            XYToast.show(this, R.string.logout_failure);
            L.i(TAG, "logout failure : " + msg.obj);
        }
        // The base class receives every message after this class is done, including ones handled
        // above.
        super.onMessage(msg);
    }

    private void fromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*"); // 查看类型
        // Request code 2 marks the gallery result in onActivityResult.
        startActivityForResult(intent, 2);
    }

    private void fromCamera() {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentFromCapture.putExtra("android.intent.extras.CAMERA_FACING", 1);
        intentFromCapture.putExtra("autofocus", true);
        intentFromCapture.putExtra("fullScreen", false);
        intentFromCapture.putExtra("showActionIcons", false);

        // The temp file lives in the app's external files directory under "image". Any old file is
        // deleted and an empty one created, so the camera writes into a fresh file. A failure to
        // create it is only logged.
        tempFile = new File(getExternalFilesDir("image"), PHOTO_FILE_NAME);

        if (tempFile.exists()) {
            L.i("delete temp file");
            tempFile.delete();
        }


        try {
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 判断版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intentFromCapture.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(this, tempFile));
        } else {
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(this, tempFile));
        }

        // Request code 1 marks the camera result.
        startActivityForResult(intentFromCapture, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Gallery results are not checked against resultCode: any returned data with a URI is sent
        // to cropping.
        if (requestCode == 2) { // from gallery

            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    CommonUtils.cropJpeg(this, uri, "type_gallery");
                }
            }
        } else if (requestCode == 1) { // from camera
            // A camera result is used only when it is RESULT_OK, because the photo sits in
            // tempFile and not in the returned data. Missing external storage, a null tempFile or
            // a null URI shows the SD-card toast instead of cropping.
            if (resultCode == RESULT_OK) {
                Uri uri = FileUtils.getFileUri(this, tempFile);
                if (!hasSdcard() || tempFile == null || uri == null) {
                    XYToast.show(this, R.string.sdcard_not_found);
                } else {
                    CommonUtils.cropJpeg(this, uri, "type_camera");

                }
            }
        } else if (requestCode == CommonUtils.REQUEST_CROP) { // get the cropped image
            if (data != null) {
                // The crop step returns the bitmap in the "data" extra. It is converted to bytes
                // and uploaded through the service, and the outcome comes back as
                // MSG_PROFILE_PICTURE.
                Bitmap bitmap = data.getParcelableExtra("data");
                if (bitmap != null) {
                    byte[] bytes = BitmapUtil.toByteArray(bitmap);
                    if (bytes != null) {
                        try {
                            popupDialog(R.string.uploading_picture);
                            getAIDLService().uploadProfilePicture(bytes);
                        } catch (RemoteException e) {
                            L.e(TAG, e);
                        }
                    }
                }
            }
            // The temp photo is deleted after every crop result, whether or not an upload started.
            // A file left from an earlier capture is removed here too, after a gallery crop.
            if (tempFile != null) {
                if (!tempFile.delete()) {
                    L.e("del file error");
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Asks for confirmation first; only the primary button starts logout, and the second button
     * just closes the dialog.
     */
    private void logoutPrompt(){
        DoubleButtonDialog dialog = new DoubleButtonDialog.DoubleButtonDialogBuilder()
                .setTitle(getString(R.string.dialog_alert_title))
                .setContent(getString(R.string.logout_prompt))
                .build();
        dialog.setListener(new DoubleButtonDialog.OnDialogButtonClickListener() {
            @Override
            public void onPrimaryButtonClicked(Button button) {
                logout();

            }

            @Override
            public void onSecondButtonClicked(Button button) {

            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "Exist");
        ft.commitAllowingStateLoss();
    }

    private boolean hasSdcard() {
        // Returns true only for MEDIA_MOUNTED, so read-only or unmounted storage counts as no
        // card.
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void selectCapture() {
        // The item order matters: index 0 is the camera and index 1 is the gallery, matching the
        // ids checked in onItemClick.
        String[] items = new String[]{getString(R.string.from_camera), getString(R.string.from_local_gallery)};
        xyPopupMenu = new XYPopupMenu(this, items, new XYPopupMenu.OnPopupItemClickListener() {
            @Override
            public void onItemClick(int popupMenuId) {
                if (popupMenuId == 0) {
                    // A SecurityException from launching the camera is caught and turned into a
                    // long toast about camera permission, instead of crashing the screen.
                    try {
                        fromCamera();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        XYToast.show(UserProfileActivity.this, R.string.permission_camera_and_audio_tips, Toast.LENGTH_LONG);
                    }
                } else if (popupMenuId == 1) {
                    fromGallery();
                }
                // The menu is dismissed after any item click, including ids that match neither
                // branch.
                xyPopupMenu.dismiss();
            }

            @Override
            public void onMenuDismiss() {
                // Dismissal restores the background that darkenBackground dimmed before show, so
                // the two calls must stay paired.
                xyPopupMenu.restoreBackground(UserProfileActivity.this);
            }
        });
        xyPopupMenu.darkenBackground(this);
        // The popup is anchored to the root layout captured in onCreate.
        xyPopupMenu.show(rootView);
    }

}
