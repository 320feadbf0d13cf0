/*
 * Sits between the call screen and FloatWindowManager, which it creates in its constructor. It
 * checks the overlay permission before any show, picks audio or video mode, and forwards mute,
 * hold, timer and layout updates to the manager. Without the permission, it shows a dialog that
 * starts the permission request instead of showing the window. Leaving the floating state either
 * detaches the window alone, or detaches it and then reopens CallActivity.
 */
package com.jalrovik.app.module.floatwindow;

import android.content.Intent;
import android.log.L;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Button;

import com.valvirex.android.R;
import com.valvirex.android.activity.call.CallActivity;
import com.valvirex.android.intent.IntentActions;
import com.valvirex.shared.SDKLayoutInfo;
import com.jalrovik.permission.compat.PermissionCompat;
import com.jalrovik.common.widget.dialog.DoubleButtonDialog;

public class FloatWindowPresenter {

    private final static String TAG = "FloatWindowPresenter";

    private AppCompatActivity activity;
    private FloatWindowManager floatWindowManager;
    private PermissionCompat permissionCompat;

    public FloatWindowPresenter(AppCompatActivity activity) {
        this.activity = activity;
        floatWindowManager = new FloatWindowManager(activity);
        permissionCompat = PermissionCompat.getInstance();
    }


    public boolean isGrantedFloatPermission() {
        return permissionCompat.checkFloatPermission(activity);
    }


    public boolean isShowLocalVideo(int videoType) {
        // Compares the view's current layout id with the caller's value.
        return floatWindowManager.getLayoutId() == videoType;
    }


    public void showHoldHint(boolean isMuteAudio) {
        L.i(TAG, "showHoldHint");
        // Pushes hold state to the view whether or not the window is shown.
        floatWindowManager.updateHoldMode(true, isMuteAudio);
    }

    public void hideHoldHint(boolean isMuteAudio) {
        L.i(TAG, "hideHoldHint");
        floatWindowManager.updateHoldMode(false, isMuteAudio);
    }

    /**
     * show float window
     *
     * @param isHoldMode is hold mode
     * @param isAudioMode is audio mode
     * @param isMuteAudio is mute audio
     * @param info sdk layout info
     */

    public void showFloatWindow(boolean isHoldMode, boolean isAudioMode, boolean isMuteAudio, SDKLayoutInfo info) {
        L.i(TAG, "showFloatWindow isAudioMode:" + isAudioMode + ", sdkLayoutInfo:" + info);
        // detect permission state
        if (this.isGrantedFloatPermission()) {

            // Audio mode takes mute from the argument, while video mode reads it from info, so
            // info must be non-null on the video path.
            if (isAudioMode) {
                floatWindowManager.showFloatWindow(isHoldMode, FloatWindowManager.WINDOW_TYPE_AUDIO, isMuteAudio);
            } else {
                floatWindowManager.showFloatWindow(isHoldMode, FloatWindowManager.WINDOW_TYPE_VIDEO, info.isAudioMute());
                // Runs after the show, so the shared shown flag is already set; before that, the
                // manager ignores layout info.
                floatWindowManager.updateSDKLayoutInfo(info);
            }


        } else {
            // No window is added in this case; the dialog's confirm button starts the permission
            // request.
            this.showRequestPermissionDialog(activity);
        }
    }

    /**
     * show request permission dialog
     */
    private void showRequestPermissionDialog(FragmentActivity activity) {
        L.i(TAG, "showRequestPermissionDialog");
        DoubleButtonDialog.showDialogWithGravity(activity.getSupportFragmentManager(), activity.getString(R.string.string_float_permission_title),
                activity.getString(R.string.string_float_permission_content), Gravity.START, activity.getString(com.valvirex.core.R.string.string_dialog_ok), activity.getString(com.valvirex.core.R.string.string_dialog_cancel),
                new DoubleButtonDialog.OnDialogButtonClickListener() {
                    @Override
                    public void onPrimaryButtonClicked(Button button) {
                        PermissionCompat.getInstance().requestFloatPermission(activity);
                    }

                    @Override
                    public void onSecondButtonClicked(Button button) {

                    }
                }, "showRequestPermissionDialog");
    }

    public void dismissFloatWindow() {
        L.i(TAG, "dismissFloatWindow");
        floatWindowManager.destroyFloatWindow();
        floatWindowManager.updateSDKLayoutInfo(null);
    }

    public void backToMainActivity() {
        L.i(TAG, "backToMainActivity");
        floatWindowManager.destroyFloatWindow();
        // The window is removed before CallActivity is started with the incoming-call action.
        Intent intent = new Intent(activity, CallActivity.class);
        intent.setAction(IntentActions.Call.INCOMING);
        activity.startActivity(intent);
        floatWindowManager.updateSDKLayoutInfo(null);
    }

    public void updateSDKLayoutInfo(SDKLayoutInfo layoutInfo) {
        L.i(TAG, "updateSDKLayoutInfo:" + layoutInfo);
        floatWindowManager.updateSDKLayoutInfo(layoutInfo);
    }

    /**
     * update audio mute
     * @param audioMute is mute
     */
    public void updateAudioState(boolean audioMute) {
        L.i(TAG, "updateAudioState:" + audioMute);
        floatWindowManager.updateAudioMuteState(audioMute);
    }

    /**
     * update video mute
     * @param videoMute is mute
     * @param muteReason mute reason
     */

    public void updateVideoState(boolean videoMute, SDKLayoutInfo.MuteReason muteReason) {
        // muteReason must be non-null, because its name is logged before the value is forwarded.
        L.i(TAG, "updateVideoMuteState:" + videoMute + ", reason:" + muteReason.name());
        // The manager ignores this unless a window is shown in video mode.
        floatWindowManager.updateVideoMuteState(videoMute, muteReason);
    }

    /**
     * update call time
     * @param time call time
     */
    public void updateCallTime(String time) {
        floatWindowManager.updateCallTime(time);
    }

    /**
     * window is showing
     * @return is showing
     */

    public boolean isFloatWindowShowing() {
        // Reads the static flag, so it reports a window shown by any manager instance, not only by
        // this presenter's.
        return FloatWindowManager.isFloatCellShow();
    }

    /**
     * back to call activity
     */
    public void backToCallActivity() {
        L.i(TAG, "backToCallActivity");
        // Sends the same broadcast as FloatWindowManager.backToCallActivity; FloatWindowService
        // turns it into a CallActivity launch.
        Intent intent = new Intent(activity.getPackageName() + FloatWindowService.ACTION_FLOAT_WINDOW_START_CALL_ACTIVITY);
        activity.sendBroadcast(intent);
    }
}
