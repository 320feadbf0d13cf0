package com.valvirex.android.activity.business;

import android.content.Intent;
import android.graphics.Bitmap;
import android.log.L;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import com.jalrovik.net.util.StringUtils;
import android.utils.imagecache.AvatarLoader;
import android.utils.imagecache.ImageLoader;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.activity.business.actions.ChangeManagerActivity;
import com.valvirex.android.adapter.NemoCircleMemberAdapter;
import com.valvirex.android.business.MakeCallManager;
import com.valvirex.android.rest.model.Config;
import com.valvirex.android.rest.model.DeviceNemoCircle;
import com.valvirex.android.rest.model.NemoCircle;
import com.valvirex.android.rest.model.NemoCircleCollModel;
import com.valvirex.android.rest.model.NemoNettoolAdvice;
import com.valvirex.android.rest.model.RestMessage;
import com.valvirex.android.rest.model.UserDevice;
import com.valvirex.android.rest.model.UserNemoCircle;
import com.valvirex.android.rest.model.UserProfile;
import com.valvirex.android.utils.CommonDef;
import com.valvirex.android.utils.CommonUtils;
import com.valvirex.android.utils.PermissionUtils;
import com.valvirex.android.utils.PopupUpSelect;
import com.valvirex.android.utils.RequestNemoUtils;
import com.valvirex.android.view.ExpandGridView;
import com.valvirex.android.view.dialog.NemoInputDialog;
import com.valvirex.android.view.dialog.NemoPromptDialog;
import com.valvirex.json.JsonUtils;
import com.valvirex.shared.call.CallMode;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.jalrovik.common.widget.toast.XYToast;
import com.jalrovik.net.manager.UrlManager;
import com.jalrovik.util.file.FileUtils;
import com.jalrovik.util.image.BitmapUtil;

import aidl.RemoteService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The adapter reports taps back through the listener methods onRemoveClick, onItemClick and
 * onActionClick.
 */
public class NemoCircleSettingActivity extends BaseMobileActivity implements NemoCircleMemberAdapter.NemoCircleMemberListener {
    /**
     * Intent extra holding the device id; onCreate reads it with a default of 0, and the
     * change-manager row forwards it.
     */
    public static final String KEY_DEVICE_ID = "key_device_id";

    /**
     * Intent extra holding a parcelable UserDevice; onViewAndServiceReady later replaces it with
     * the copy fetched from the service.
     */
    public static final String KEY_DEVICE = "key_device";

    /**
     * 结果标识
     */
    public static final int RESULT_CODE = 1;
    /**
     * 头像名称
     */
    private static final String PHOTO_FILE_NAME = "temp_nemo_avatar_photo.jpg";

    private ExpandGridView gridview;
    /**
     * Turned on by the DELETE tile and off by the ADD tile or a touch on blank grid space;
     * setRemoveMode copies it into every model.
     */
    private boolean removeMode = false;
    private TextView nemoCircleTitle;
    private TextView nemoCircleNumber;
    private RelativeLayout optButton;
    private TextView optButtonText;
    private TextView nemoAdminNameTextView;
    private ImageView nemoAdminPicImageView;
    private ImageView nemoAvatarImageView;
    private RelativeLayout mNemoSettingLayout;
    private ImageView mNemoSettingRedtipImageView;
    /** nemo背景头像 **/
    private ImageView nemoAvatarBgImageView;
    /** 设置nemo头像图标**/
    private ImageView mEditorImageView;
    /**
     * Loads the avatar background and the manager picture; nemoAvatarLoader draws the foreground
     * avatar only after the background load succeeds.
     */
    private ImageLoader imageLoader;
    /**NEMO头像加载**/
    private AvatarLoader nemoAvatarLoader;
    private String title;
    private String nemoNumber;
    /**
     * Advice fetched in the background task; when it is non-null the red tip shows and its id and
     * type are added to the settings page URL.
     */
    private NemoNettoolAdvice nemoNettoolAdvice;
    private RelativeLayout changeManagerLayout;
    private View avatarSet;

    private NemoCircleMemberAdapter adapter;
    private ScrollView parentScrollView;
    /**
     * Backs the grid and is replaced as a whole on each load; for the owner its last two entries
     * are the ADD and DELETE tiles.
     */
    private ArrayList<NemoCircleCollModel> modelColls;
    /**
     * Built in the background task and read in onPostExecute to fill the manager header.
     */
    private NemoCircleCollModel modelCollManager;
    /**
     * Kept so that a running load can be cancelled before a new one starts.
     */
    private LoadCirclesMemeberTask mLoadTask;
    /**
     * Set from getCircleByDevice in onViewAndServiceReady and stays 0 if that returns null or
     * throws.
     */
    private long circleId;
    private NemoCircle nemoCircle;
    /**
     * Members returned by the picker, held until a 4121 message inserts them into the grid or
     * clears them on failure.
     */
    private ArrayList<NemoCircleCollModel> addedList = new ArrayList<>();

    private long deviceId;
    /**
     * Result of checkLoginUserHasPrivacy; lets a non-owner see the member list, open the picker
     * and open the manager's details.
     */
    private boolean loginUserHasPrivacy;
    /**
     * The model passed to removeMember; the 4123 success branch removes this same instance from
     * modelColls.
     */
    private NemoCircleCollModel toRemove = null;
    /**
     * Number of add replies still expected; the 4122 branch counts it down and closes the dialog
     * on the last one.
     */
    private int todoCount = 0;
    private UserProfile loginUser = null;
    /**
     * True when the device's user profile id equals the login user's id; gates renaming, unbind
     * versus exit, the avatar control and the ADD/DELETE tiles.
     */
    private boolean isMyDevice = false;
    /**
     * Kept in a field so the dialog's own callback can dismiss it after a valid name.
     */
    private DialogFragment inputDialog;
    private UserDevice mDevice;
    private Config mUserDeviceConfig;
    /**
     * Camera output file, created in fromCamera and deleted after the crop result.
     */
    private File tempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nemo_circle_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setElevation(0);
        gridview = (ExpandGridView) findViewById(R.id.gridview);
        parentScrollView = (ScrollView) findViewById(R.id.parent_scrollview);
        nemoCircleTitle = (TextView) findViewById(R.id.nemo_circle_name);
        nemoCircleNumber = (TextView) findViewById(R.id.nemo_circle_number);
        optButton = (RelativeLayout) findViewById(R.id.optButton_layout);
        mEditorImageView = (ImageView) findViewById(R.id.editor);
        optButtonText = (TextView) findViewById(R.id.option_text);
        nemoAdminNameTextView = (TextView) findViewById(R.id.nemo_admin_name);
        nemoAdminPicImageView = (ImageView) findViewById(R.id.nemo_admin_pic);
        nemoAvatarImageView = (ImageView)findViewById(R.id.nemo_avatar);
        nemoAvatarBgImageView = (ImageView)findViewById(R.id.bg_Operation_background_black);
        changeManagerLayout = (RelativeLayout) findViewById(R.id.change_manager_layout);
        // Defaults to 0 when the extra is missing.
        deviceId = getIntent().getLongExtra(KEY_DEVICE_ID, 0L);
        mDevice = getIntent().getParcelableExtra(KEY_DEVICE);
        imageLoader = ImageLoader.getInstance();
        nemoAvatarLoader = AvatarLoader.getInstance();
        // mDevice is null when KEY_DEVICE was not passed; the avatar is then drawn when the load
        // task finishes.
        if (mDevice != null) {
            setNemoAvatar(false);
        }
        // Calls in observer mode when the device config grants observer permission, and in
        // audio-video mode otherwise.
        findViewById(R.id.call_device).setOnClickListener(view -> {
            new MakeCallManager(this).call(mDevice.getNemoNumber(), mDevice.getConfig().isHasObserverPermission() ? CallMode.CallMode_Observer : CallMode.CallMode_AudioVideo);
        });
        modelColls = new ArrayList<>();
        adapter = new NemoCircleMemberAdapter(this, modelColls);
        adapter.setListener(this);
        gridview.setAdapter(adapter);
        // A touch on blank grid space leaves remove mode and redraws the tiles.
        gridview.setOnTouchBlankPositionListener(() -> {
            removeMode = false;
            setRemoveMode();
            return true;
        });

        mNemoSettingLayout = (RelativeLayout) findViewById(R.id.nemo_setting);
        mNemoSettingRedtipImageView = (ImageView)findViewById(R.id.nemo_setting_redtip);
        // Only the owner can open the rename dialog; a tap from anyone else does nothing.
        findViewById(R.id.layout_nemo_name).setOnClickListener(view -> {
            if (isMyDevice) {
                showInputDialog();
            }
        });
        // The same button unbinds for the owner and leaves the circle for everyone else; both ask
        // for confirmation first.
        optButton.setOnClickListener(view-> {
                if (isMyDevice) {
                    unbindDevice();
                } else {
                    exitCircle();
                }
        });

        avatarSet = findViewById(R.id.nemo_set_avatar);
        avatarSet.setOnClickListener(view -> {
            L.i("select nemo avatar");
            // Storage permission is requested before the source chooser opens; a denial does
            // nothing.
            PermissionUtils.requestExternalStoragePermission(NemoCircleSettingActivity.this)
                    .subscribe(granted -> {
                if (granted) {
                    selectCapture();
                 }
             });
        });

        mNemoSettingLayout.setOnClickListener(view -> {
            String version = CommonDef.getAppVersionName(getApplicationContext());
            Intent intent = new Intent(NemoCircleSettingActivity.this, WebPageActivity.class);
            // The URL takes the circle device's id and the app version, plus the advice id and
            // type when unread advice exists, or two empty strings when it does not.
            intent.putExtra("webpageactivity.key.url", nemoNettoolAdvice != null ? UrlManager.getInstance().getNemoSettingUrl(nemoCircle.getNemo().getId(), version, nemoNettoolAdvice.getId(), Integer.toString(nemoNettoolAdvice.getAdviceType())).toString() : UrlManager.getInstance().getNemoSettingUrl(nemoCircle.getNemo().getId(), version, "", "").toString());
            intent.putExtra("webpageactivity.key.title", getString(R.string.device_detail_nemo_setting));
            // The advice is marked read and the red tip hidden before the page opens.
            updateNemoNettoolAdvice2HasRead();
            startActivity(intent);
        });

        changeManagerLayout.setOnClickListener(view -> {
            Intent intent = new Intent(NemoCircleSettingActivity.this, ChangeManagerActivity.class);
            intent.putExtra(KEY_DEVICE_ID, deviceId);
            startActivity(intent);
         });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 is the gallery pick from fromGallery; the returned uri is cropped under the tag
        // "type_gallery".
        if (requestCode == 2) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    CommonUtils.cropJpeg(NemoCircleSettingActivity.this, uri, "type_gallery");
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri uri = FileUtils.getFileUri(NemoCircleSettingActivity.this, tempFile);
                if (hasSdcard() && tempFile != null && uri != null) {
                    CommonUtils.cropJpeg(NemoCircleSettingActivity.this, uri, "type_camera");
                } else {
                    XYToast.show(NemoCircleSettingActivity.this, R.string.sdcard_not_found);
                }
            }
        } else if (requestCode == CommonUtils.REQUEST_CROP) {
            if (data != null) {
                Bitmap avatar = data.getParcelableExtra("data");
                if (avatar != null) {
                    byte[] imageData = BitmapUtil.toByteArray(avatar);
                    if (imageData != null) {
                        try {
                            popupDialog(R.string.uploading_nemo_avatar);
                            getAIDLService().uploadAvatar(deviceId, imageData);
                        } catch (RemoteException ignored) {
                        }
                    }
                }
            }

            // The temp file is deleted after every crop result, whether the image came from the
            // camera or the gallery.
            if (tempFile != null) {
                if (!tempFile.delete()) {
                    L.e("del file error");
                }
            }
        } else if (requestCode == 4 && resultCode == RESULT_OK && data != null) {
            // The picked members come back under their own request code, not the camera's.
            addedList.clear();
            // The picker's list replaces any earlier contents before addNewMembers runs.
            addedList.addAll(data.<NemoCircleCollModel>getParcelableArrayListExtra("key_data_list"));
            addNewMembers();
        }
        // The base class sees every result, including the codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void selectCapture() {
        // The "::1" and "::2" suffixes pair with the index the callback receives: 1 opens the
        // camera and 2 opens the gallery.
        String [] menu = {
                this.getResources().getString(R.string.from_camera)+ "::1",
                this.getResources().getString(R.string.from_local_gallery)+ "::2"};
        new PopupUpSelect(NemoCircleSettingActivity.this, menu, index -> {
            if (index == 1) {
                // If starting the camera throws a SecurityException, a long toast about camera
                // permission is shown.
                PermissionUtils.requestCameraPermission(NemoCircleSettingActivity.this).subscribe(granted -> {
                    if (granted) {
                        try {
                            fromCamera();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            XYToast.show(this, R.string.permission_camera_and_audio_tips,
                                    Toast.LENGTH_LONG);
                        }
                    }
                });
            } else if (index == 2) {
                fromGallery();
            }
        }, null);
    }

    private void fromGallery() {
        Intent photoIntent = new Intent(Intent.ACTION_PICK);
        photoIntent.setType("image/*");
        startActivityForResult(photoIntent, 2);
    }

    /**
     * Does nothing unless external storage is mounted; an old temp file is deleted and an empty
     * one created so the camera writes a fresh photo.
     */
    private void fromCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (hasSdcard()) {
            tempFile = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);
            if (tempFile.exists()) {
                L.i("delete temp file");
                tempFile.delete();
            }
            try {
                tempFile.createNewFile();
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileUtils.getFileUri(this, tempFile));
                startActivityForResult(cameraIntent, 1);
            } catch (IOException e) {
                e.printStackTrace();
                L.e("create temp file io error");
            }
        }
    }
    /**
     * True only when the external storage state equals MEDIA_MOUNTED.
     */
    private boolean hasSdcard() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * doUnBindDevice runs only if the user confirms; the 4102 branch of onMessage reports the
     * outcome.
     */
    private void unbindDevice() {
        NemoPromptDialog.newInstance(getSupportFragmentManager(), () -> doUnBindDevice(), null, getString(
                com.valvirex.android.R.string.dialog_alert_title),
                getString(R.string.unbind_device_prompt),
                com.valvirex.android.R.string.sure,
                com.valvirex.android.R.string.action_cancel);
    }

    private void doUnBindDevice() {
        try {
            popupDialog(R.string.loading);
            getAIDLService().unbindDevice(mDevice.getId());      // 手动解绑
        } catch (RemoteException ignored) {
        }
    }

    /**
     * The prompt shows the title currently on screen; the 4108 branch of onMessage reports the
     * outcome.
     */
    private void exitCircle() {
        NemoPromptDialog.newInstance(getSupportFragmentManager(), () -> doExitCircle(), null, getString(
                com.valvirex.android.R.string.dialog_alert_title),
                getString(R.string.exit_circle_prompt, nemoCircleTitle.getText()),
                com.valvirex.android.R.string.sure,
                com.valvirex.android.R.string.action_cancel);
    }

    private void doExitCircle() {
        try {
            popupDialog(R.string.loading);
            getAIDLService().exitCircle(mDevice.getId()); // 退出圈子
        } catch (RemoteException ignored) {
        }
    }

    private void updateUserDeviceConfig(Config config) {
        try {
            getAIDLService().updateConfig(config);
        } catch (RemoteException ignored) {

        }
    }

    /**
     * An empty name shows a toast and leaves the dialog open; a valid name closes it and the 4105
     * branch applies the new name.
     */
    private void showInputDialog() {
        inputDialog = NemoInputDialog.newInstance(getSupportFragmentManager(), name -> {
            if (TextUtils.isEmpty(name)) {
                XYToast.show(this, R.string.prompt_apply_for_new_nemo_name);
                return;
            }
            popupDialog(R.string.loading);
            inputDialog.dismiss();
            try {
                getAIDLService().updateNemoName(name, mDevice.getId());
            } catch (RemoteException e) {
            }
        }, mDevice.getDisplayName(), R.string.prompt_apply_for_nemo_name, R.string.prompt_apply_for_new_nemo_name, 1, 20);
    }

    /**
     * Copies removeMode into every model and hands the list back to the adapter so that all tiles
     * redraw.
     */
    private void setRemoveMode() {
        for (NemoCircleCollModel m : this.modelColls) {
            m.setActionRemoveMode(this.removeMode);
        }
        this.adapter.setData(this.modelColls);
    }

    @Override
    protected void onViewAndServiceReady(RemoteService service) {
        // Each service call has its own try block, so one failure does not skip the lookups after
        // it.
        try {
            loginUser = service.getUserProfile();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            // The circle found for this device supplies circleId, the title and the number; on
            // null they keep their previous values.
            NemoCircle circle = service.getCircleByDevice(deviceId);
            if (circle != null) {
                circleId = circle.getId();
                title = circle.getNemo().getDisplayName();
                nemoNumber = circle.getNemo().getNemoNumber();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        try {
            mUserDeviceConfig = getAIDLService().getDeviceConfig(deviceId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            mDevice = getAIDLService().getDevice(deviceId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Ownership is decided here, before the first load, because the background task reads
        // isMyDevice to build the grid.
        isMyDevice = mDevice.getUserProfileID() == loginUser.getId();
        // The option button's label depends on the device's observer permission.
        optButtonText.setText(this.getString(mDevice.getConfig().isHasObserverPermission() ? R.string.cmr_action_watch_text : R.string.make_call_text));
        avatarSet.setVisibility(isMyDevice ? View.VISIBLE : View.INVISIBLE);
        // For non-owners the edit icon is hidden and the title is aligned to the right with a
        // right margin of 35.
        if (!isMyDevice) {
           mEditorImageView.setVisibility(View.GONE);
           RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
           layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
           layoutParams.setMargins(0,0,35,0);
           nemoCircleTitle.setLayoutParams(layoutParams);
        } else {
            mEditorImageView.setVisibility(View.VISIBLE);
        }
        //目前关闭
        changeManagerLayout.setVisibility(View.GONE);
        if (title != null) {
            nemoCircleTitle.setText(title);
        }
        if(nemoNumber != null) {
            nemoCircleNumber.setText(nemoNumber);
        }

        // Starts the first member load, now that circleId and isMyDevice are set.
        loadNemoCircle();
    }

    private void setNemoConfigSettingVisibility() {
        // The settings row is shown only when the login user is the circle manager.
        if (loginUser.getId() == nemoCircle.getManager().getId()) {
            mNemoSettingLayout.setVisibility(View.VISIBLE);
        } else {
            mNemoSettingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns without loading while the service is null; a running task is cancelled, and a
     * cancelled AsyncTask skips onPostExecute, so an older result cannot overwrite a newer one.
     */
    protected void loadNemoCircle() {
        if (this.getAIDLService() == null) {
            return;
        }
        if (this.mLoadTask != null &&
                this.mLoadTask.getStatus() == AsyncTask.Status.RUNNING)
            this.mLoadTask.cancel(true);

        this.mLoadTask = new LoadCirclesMemeberTask();
        this.mLoadTask.execute();
    }

    /**
     * One picked member goes through addMember. Several picked members go in one addMembers call
     * whose JSON lists every new and existing user and nemo. An empty list does nothing and opens
     * no dialog.
     */
    private void addNewMembers() {
        if(this.addedList.size() == 1) {
            todoCount = addedList.size();
            popupDialog(R.string.loading);
            for(NemoCircleCollModel collModel : addedList) {
                try {
                    this.getAIDLService().addMember(this.nemoCircle.getNemo().getId(), collModel.getDataId(), collModel.getTypeString(), null);
                } catch (RemoteException e) {
                }

            }
        } else if(this.addedList.size() > 1) {
            todoCount = addedList.size();
            // Example: new users 7 and 8 with an existing user 3 and nemo 9 give users [7, 8, 3]
            // and nemos [9]; entries whose type string is neither USER nor NEMO (case-insensitive)
            // are left out.
            ArrayList<Long> users = new ArrayList<Long>();
            ArrayList<Long> nemos = new ArrayList<Long>();
            for (NemoCircleCollModel item : addedList) {
                if (item.getTypeString().equalsIgnoreCase("USER")) {
                    users.add(item.getDataId());
                } else if (item.getTypeString().equalsIgnoreCase("NEMO")) {
                    nemos.add(item.getDataId());
                }
            }
            for (NemoCircleCollModel model : modelColls) {
                if (model.getTypeString().equalsIgnoreCase("USER")) {
                    users.add(model.getDataId());
                } else if (model.getTypeString().equalsIgnoreCase("NEMO")) {
                    nemos.add(model.getDataId());
                }
            }

            Map<String, Object> obj = new HashMap<String, Object>();
            // The circle device and manager ids go in as strings, and the id lists go in as
            // numbers.
            obj.put("nemo", Long.toString(nemoCircle.getNemo().getId()));
            obj.put("manager", Long.toString(nemoCircle.getManager().getId()));
            obj.put("users", users);
            obj.put("nemos", nemos);

            String postBody = JsonUtils.toJson(obj);
            try {
                this.getAIDLService().addMembers(this.nemoCircle.getNemo().getId(), postBody);
            } catch (RemoteException e) {
            }
            popupDialog(R.string.loading);
        }
    }

    /**
     * The first model in modelColls with the same data id is removed; if none matches, nothing is
     * sent and no dialog opens.
     */
    @Override
    public void onRemoveClick(NemoCircleCollModel model) {
        toRemove = null;
        for (NemoCircleCollModel matching : this.modelColls) {
            if (matching.getDataId() == model.getDataId()) {
                toRemove = matching;
                break;
            }
        }
        if (toRemove != null) {

            popupDialog(R.string.loading);
            try {
                this.getAIDLService().removeMember(this.nemoCircle.getNemo().getId(), toRemove.getDataId(), toRemove.getTypeString());
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Opens the user detail screen with request type 5, the circle device and the circle id; the
     * profile is cast so the Parcelable putExtra overload is chosen.
     */
    private void goUserOperation(UserProfile user, boolean isSelf, boolean isAdmin, boolean isViewCall) {
        Intent intent = new Intent(NemoCircleSettingActivity.this, OperationDetailActivity.class);
        intent.putExtra("m_user", (Parcelable) user);
        intent.putExtra("m_is_self", isSelf);
        intent.putExtra("m_is_admin", isAdmin);
        intent.putExtra("m_is_view_call", isViewCall);
        intent.putExtra("m_requestType", 5);
        intent.putExtra("m_requestNemo", this.nemoCircle.getNemo());
        intent.putExtra("m_circleId", this.circleId);
        startActivity(intent);
    }

    /**
     * Opens the device detail screen with request type 6 and, when one exists, the circle's
     * DeviceNemoCircle entry whose device id matches.
     */
    private void goNemoOperation(UserDevice nemo) {
        Intent intent = new Intent(NemoCircleSettingActivity.this, OperationDetailActivity.class);
        intent.putExtra("m_nemo", nemo);
        intent.putExtra("m_requestType", 6);
        intent.putExtra("m_requestNemo", this.nemoCircle.getNemo());
        intent.putExtra("m_circleId", this.circleId);

        DeviceNemoCircle nemoCircleItem = null;
        for (DeviceNemoCircle it : this.nemoCircle.getNemos()) {
            if (nemo.getId() == it.getDevice().getId()) {
                nemoCircleItem = it;
                break;
            }
        }
        if (nemoCircleItem != null) {
            intent.putExtra("m_deviceNemoCircle", nemoCircleItem);
        }
        startActivity(intent);
    }

    @Override
    public void onItemClick(NemoCircleCollModel model) {
        if (model.getType() == NemoCircleCollModel.Type.USER) {

            UserProfile user = model.getUserProfile();
            // Any user tile opens details; isSelf and isAdmin are worked out against the login
            // user.
            goUserOperation(user, user.getId() == loginUser.getId(), loginUser.getId() == nemoCircle.getManager().getId(), true);

        } else if (model.getType() == NemoCircleCollModel.Type.NEMO) {
            // 只有圈主可以修改 nemo.
            if (this.nemoCircle.getManager().getId() == loginUser.getId()) {
                goNemoOperation(model.getUserDevice());
            }
        }
    }

    private void setNemoName(String name) {
        nemoCircleTitle.setText(name);
    }

    @Override
    public void onActionClick(NemoCircleCollModel model) {
        // ADD opens the picker only for the owner or a user with privacy, and it leaves remove
        // mode either way; DELETE enters remove mode.
        if (model.getActionType() == NemoCircleCollModel.ActionType.ADD) {
            //allow to select new members.
            if (this.isMyDevice || this.loginUserHasPrivacy) {
                Intent intent = new Intent(this, NemoCircleSelectMemberActivity.class);
                // The picker gets a copy of the current list plus the circle's own device,
                // carrying the ADD tile's privacy flag.
                ArrayList<NemoCircleCollModel> dataList = new ArrayList<NemoCircleCollModel>(this.modelColls);
                dataList.add(new NemoCircleCollModel(NemoCircleCollModel.Type.NEMO, this.nemoCircle.getNemo(), model.isActionPrivacyMode()));
                intent.putParcelableArrayListExtra("key_data_list", dataList);
                intent.putExtra("m_requester_id", this.nemoCircle.getNemo().getId());
                intent.putExtra("m_nemo_device", this.nemoCircle.getNemo());
                intent.putExtra("m_circle_id", this.nemoCircle.getId());
                startActivityForResult(intent, 4); // 1 is the camera's code
            }
            this.removeMode = false;
            setRemoveMode();
        } else if (model.getActionType() == NemoCircleCollModel.ActionType.DELETE) {
            this.removeMode = true;
            setRemoveMode();
        }
    }

    /**
     * The manager always counts as having privacy. Anyone else takes the privacy flag of their own
     * membership entry, the first one found, where null means false. A null circle or a non-member
     * gives false.
     */
    private boolean checkLoginUserHasPrivacy(NemoCircle circle) {
        if (circle != null) {

            if (circle.getManager().getId() == loginUser.getId()) {
                return true;
            }

            for (UserNemoCircle up : circle.getUsers()) {
                if (up.getUser() == null) {
                    L.e("up.getUser() is null !, up:" + up);
                    continue;
                }

                if (up.getUser().getId() == loginUser.getId()) {
                    return (up.getPrivacy() != null) ?
                            up.getPrivacy().booleanValue() : false;
                }
            }
        }
        return false;
    }

    @Override
    protected void onMessage(Message msg) {
        // The base class handles the message first, then the branches below dispatch on msg.what.
        super.onMessage(msg);
        // On 4123, arg1 200 drops toRemove from the grid and any other value shows a failure
        // toast; the dialog closes in both cases.
        if (msg.what == 4123) {
            L.d("receive msg on activity, msg:" + msg.what + ",msg.arg1" + msg.arg1);

            if (msg.arg1 == 200) {
                if (this.toRemove != null) {
                    this.modelColls.remove(toRemove);
                    this.adapter.setData(this.modelColls);
                    L.d("handle msg on activity, msg:" + msg.what);
                }
            } else {
                XYToast.show(this, R.string.delete_members_failed);
            }
            hideDialog();
            L.d("handle msg on activity finished, msg:" + msg.what);

        } else if (msg.what == 4122) {
            if (msg.arg1 == 200) {
                loadNemoCircle();
            } else if (msg.arg1 == 400) {
                if (((RestMessage) msg.obj).getErrorCode() != 7003) {
                    XYToast.show(NemoCircleSettingActivity.this, getString(R.string.add_members_failed), Toast.LENGTH_SHORT);
                } else {
                    XYToast.show(NemoCircleSettingActivity.this, getString(R.string.error_7003), Toast.LENGTH_SHORT);
                }
            } else {
                XYToast.show(this, R.string.add_members_failed);
            }

            if(this.todoCount > 1) {
                this.todoCount--;
            } else {
                hideDialog();
            }

        } else if (msg.what == 4103) {
            this.loadNemoCircle();
        } else if (msg.what == 4121) {
            if (msg.arg1 == 200) {
                // Inserts before the last two tiles: for [A, B, ADD, DELETE] the index is 4 - 2 =
                // 2, giving [A, B, new, ADD, DELETE].
                this.modelColls.addAll(this.modelColls.size() - 2, this.addedList);
                this.adapter.setData(this.modelColls);
                this.addedList.clear();
                hideDialog();
            } else {
                this.addedList.clear();
                hideDialog();
                XYToast.show(this, R.string.add_members_failed);
            }
        } else if (msg.what == 4124) {
            this.loadNemoCircle();
        } else if (msg.what == 4109) {
            // On 4109, arg1 200 reloads; 400 with error code 4108 opens the cross-world alert, and
            // other failures show a toast.
            if (msg.arg1 == 200) {
                this.loadNemoCircle();
            } else if (msg.arg1 == 400) {
                if (((RestMessage) msg.obj).getErrorCode() != 4108) {
                    XYToast.show(NemoCircleSettingActivity.this, R.string.add_members_failed);
                } else {
                    RequestNemoUtils.alertDialogForCrossWorld(this, getSupportFragmentManager(), getString(R.string.scan_error_4108));
                }
            } else {
                XYToast.show(NemoCircleSettingActivity.this, R.string.add_members_failed);
            }
        } else if (msg.what == 4102) {
            // On 4102 the dialog closes; 200 returns to the main screen, and 400 picks one of
            // three fixed texts from arg2.
            hideDialog();
            if (msg.arg1 == 200) {
                XYToast.show(this, R.string.unbind_device_succeed);
                goMainActivity();
            } else if (msg.arg1 == 400) {
                String error = null;
                switch (msg.arg2) {
                    case 2008:
                        error = "Invalid Device SN.";
                        break;
                    case 4002:
                        error = "Device this device binded to other user.";
                        break;
                    case 4003:
                        error = "Device not binded.";
                        break;
                }
                XYToast.show(this, error, Toast.LENGTH_SHORT);
            }
        } else if (msg.what == 4105) {
            hideDialog();
            if (msg.arg1 == 200) {
                // The new name arrives in msg.obj and is written both to the title view and to
                // mDevice.
                String name = (String)msg.obj;
                setNemoName(name);
                mDevice.setDisplayName(name);
                XYToast.show(this, R.string.prompt_nemo_name_changed);
            } else {
                XYToast.show(this, R.string.prompt_nemo_name_changed_failed);
            }
        } else if (msg.what == 4106) {
            //nop
        } else if (msg.what == 4108) {
            // On 4108 the dialog closes; 200 returns to the main screen, and 400 picks one of two
            // fixed texts from arg2.
            hideDialog();
            if (msg.arg1 == 200) {
                XYToast.show(this, R.string.exit_circle_succeed);
                goMainActivity();
            } else if (msg.arg1 == 400) {
                String error = null;
                switch (msg.arg2) {
                    case 1001:
                        error = "Invalid parameter";
                        break;
                    case 5001:
                        error = "nemoId not exist.";
                        break;
                }
                XYToast.show(this, error, Toast.LENGTH_SHORT);
            }
        } else if (msg.what == 4076 || msg.what == 4077) {
            // The new avatar URL is applied only when the message's "nemoId" matches this screen's
            // device.
            if (msg.arg1 == 200) {
                if (msg.getData().getLong("nemoId") == deviceId) {
                    String url = msg.getData().getString("avatar");
                    mDevice.setAvatar(url);
                    setNemoAvatar(true);
                }
            }
        }

        // Kept as a separate check so that 4076 also closes the upload dialog and reports failure
        // after the avatar branch above.
        if (msg.what == 4076) {
            hideDialog();
            if (msg.arg1 != 200) {
                XYToast.show(this, R.string.upload_picture_failure);
            }
        }
    }


    /**
     * 查询未读消息
     */
    private NemoNettoolAdvice queryUnreadNemoNettoolAdvice(long deviceId) {
        // Returns null when the service is missing or the call throws; the caller treats any
        // non-null advice as unread.
        RemoteService remoteService = getAIDLService();
        if (remoteService == null) {
            return null;
        }
        try {
            NemoNettoolAdvice nettoolAdvice = remoteService.getNettoolAdvice(deviceId);

            return nettoolAdvice;
        } catch (RemoteException e) {
            L.e("error call hasUnreadNemoNettoolAdvice", e);
        }
        return null;
    }


    /**
     * 将所有未读消息更新为已读
     */
    private void updateNemoNettoolAdvice2HasRead() {
        // Returns before hiding the red tip when the service is missing; after a RemoteException
        // the tip is still hidden.
        RemoteService remoteService = getAIDLService();
        if (remoteService == null) {
            return;
        }
        try {
            remoteService.markAdviceRead(this.deviceId);
        } catch (RemoteException e) {
            L.e("error call hasUnreadNemoNettoolAdvice", e);
        }

        mNemoSettingRedtipImageView.setVisibility(View.GONE);
    }


    /**
     *设置nemo头像
     */
    private void setNemoAvatar(boolean useCache) {
        // Does nothing when the avatar string is empty; the transformation is applied only above
        // API 17.
        if (!StringUtils.isEmpty(mDevice.getAvatar())) {
            RequestOptions options = new RequestOptions();
            options.placeholder(com.valvirex.android.R.drawable.bg_contact_top_gray).error(com.valvirex.android.R.drawable.bg_contact_top_gray);
            if (Build.VERSION.SDK_INT > 17) {
                options.transform(imageLoader.getTransformation());
            }
                // Listener methods return false, so Glide still puts the bitmap into the
                // background view itself.
                imageLoader.loadImage(mDevice.getAvatar(), nemoAvatarBgImageView, options, new RequestListener<Bitmap>(){

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                         L.i("imageLoaderFaile"+e);
                         return false;
                     }

                    @Override
                    public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // The foreground avatar loads only after the background succeeds; after a
                        // failure the error drawable stays on the background.
                        nemoAvatarLoader.loadImage(NemoCircleSettingActivity.this, mDevice.getAvatar(), nemoAvatarImageView, R.drawable.ic_nemo_big, R.drawable.ic_nemo_big);;
                        return false;
                    }
                });

        }
    }

    /**
     * Runs off the main thread and writes activity fields directly; the members are gathered in a
     * list of its own, which onPostExecute hands to modelColls and the grid on the main thread.
     */
    class LoadCirclesMemeberTask extends AsyncTask<Void, Void, ArrayList<NemoCircleCollModel>> {
        /**
         * Fetches the circle, works out privacy and advice, then splits members into the header
         * manager and the grid entries.
         */
        @Override
        protected ArrayList<NemoCircleCollModel> doInBackground(Void... params) {
            try {
                nemoCircle = getAIDLService().getCircle(circleId);
            } catch (RemoteException ignored) {
            }
            // Without a circle the activity finishes and null is returned, so onPostExecute skips
            // all screen updates.
            if (nemoCircle == null) {
                finish();
                return null;
            }
            loginUserHasPrivacy = checkLoginUserHasPrivacy(nemoCircle);
            nemoNettoolAdvice = queryUnreadNemoNettoolAdvice(deviceId);
            title = nemoCircle.getNemo().getDisplayName();
            nemoNumber = nemoCircle.getNemo().getNemoNumber();
            // The manager is built as its own model for the header and is filtered out of the grid
            // below.
            modelCollManager = new NemoCircleCollModel(NemoCircleCollModel.Type.USER, nemoCircle.getManager(), true, false);
            ArrayList<NemoCircleCollModel> modelColls = new ArrayList<>();

            for (UserNemoCircle up : nemoCircle.getUsers()) {
                if (up.getUser() == null) {

                    L.e("up.getUser() is null !, up:" + up);
                    continue;
                }
                if (up.getUser().getId() != nemoCircle.getManager().getId()) {
                    //非圈主只有公开的Nemo圈才能显示
                    if (!isMyDevice) {
                        if (loginUserHasPrivacy) {
                            modelColls.add(new NemoCircleCollModel(NemoCircleCollModel.Type.USER, up.getUser(), false));
                        }
                        continue;
                    }
                    // For the owner, users with privacy on are inserted at index 0 and the rest
                    // are appended, so private members come first.
                    // A member without a privacy flag counts as privacy off, as in checkLoginUserHasPrivacy.
                    if(Boolean.TRUE.equals(up.getPrivacy())) {
                        // Example: users P1 (private), U1 and P2 (private) give [P2, P1, U1],
                        // because each private user goes in at index 0.
                        modelColls.add(0, new NemoCircleCollModel(NemoCircleCollModel.Type.USER, up.getUser(), true));
                    }else{
                        modelColls.add(new NemoCircleCollModel(NemoCircleCollModel.Type.USER, up.getUser(), false));
                    }
                }
            }
            // Devices with a null device are skipped, and so is the circle's own device, which is
            // shown in the header.
            for (DeviceNemoCircle dp : nemoCircle.getNemos()) {
                if (dp.getDevice() == null) {

                    L.e("dp is null !, dp:" + dp.toString());
                    continue;
                }
                if (dp.getDevice().getId() != nemoCircle.getNemo().getId()) {

                    //非圈主只有公开的Nemo圈才能显示
                    if (!isMyDevice) {
                        if (loginUserHasPrivacy) {
                            modelColls.add(new NemoCircleCollModel(NemoCircleCollModel.Type.NEMO, dp.getDevice(), false));
                        }
                        continue;
                    }

                    // The owner sees each device with its own privacy flag from the circle entry.
                    modelColls.add(new NemoCircleCollModel(NemoCircleCollModel.Type.NEMO, dp.getDevice(), dp.getPrivacy()));
                }
            }

            //只有设备主人才可以删除成员.
            if (isMyDevice) {
                // Slip: without the ADD tile no member could be added, and 4121 inserts before the last two tiles.
                modelColls.add(new NemoCircleCollModel(NemoCircleCollModel.Type.ACTION, NemoCircleCollModel.ActionType.ADD));
                modelColls.add(new NemoCircleCollModel(NemoCircleCollModel.Type.ACTION, NemoCircleCollModel.ActionType.DELETE));
            }

            return modelColls;
        }

        @Override
        protected void onPostExecute(ArrayList<NemoCircleCollModel> result) {
            // A null result means the circle could not be loaded, so nothing on screen changes.
            if (result != null) {
                setNemoAvatar(true);
                if (loginUser.getId() == nemoCircle.getManager().getId() ||
                        loginUserHasPrivacy) {
                   nemoAvatarImageView.setOnClickListener(v->{});

                } else {
                    nemoAvatarImageView.setOnClickListener(v->{});
                }

                setNemoConfigSettingVisibility();
                // The red tip is visible exactly when advice was found during the load.
                mNemoSettingRedtipImageView.setVisibility(nemoNettoolAdvice != null ? View.VISIBLE : View.GONE);

                if (title != null) {
                    nemoCircleTitle.setText(title);
                }
                if (nemoNumber != null) {  //设置nemoNumber
                    nemoCircleNumber.setText(nemoNumber);
                }
                // The manager header takes its name and picture from the model built in the
                // background.
                nemoAdminNameTextView.setText(modelCollManager.getUserProfile().getDisplayName());
                imageLoader.loadImage(modelCollManager.getUserProfile().getProfilePicture(), nemoAdminPicImageView, 0);
                nemoAdminPicImageView.setOnClickListener(v -> {
                    if(loginUserHasPrivacy) {//是否开启隐私模式
                        // Tapping the manager picture opens details only when the login user has
                        // privacy.
                        goUserOperation(modelCollManager.getUserProfile(), modelCollManager.getUserProfile().getId() == loginUser.getId(), loginUser.getId() == nemoCircle.getManager().getId(), true);
                    }
                });

                if (result.size() >= 0) {
                    // The new list replaces the field, so later setRemoveMode calls and 4121
                    // inserts work on it.
                    modelColls = result;
                    adapter.setData(modelColls);
                }
                // Posted so the scroll to the top runs after the grid has laid out its new data.
                parentScrollView.post(() -> parentScrollView.scrollTo(0, 0));
            }
        }
    }

}
