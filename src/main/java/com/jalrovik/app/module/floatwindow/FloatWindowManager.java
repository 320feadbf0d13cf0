/*
 * Shows a call's floating overlay window over other apps, made of one FloatCellView added to the
 * system WindowManager. The constructor builds the size model, the window's LayoutParams and then
 * the view, which takes both param objects. showFloatWindow pushes only the mode, mute and hold
 * values that differ from the stored model, then attaches the view and broadcasts a show notice;
 * destroyFloatWindow detaches it and broadcasts a hide notice. The shown flag is static, and
 * several update methods read it to skip work while no window is on screen.
 */
package com.jalrovik.app.module.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.log.L;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;

import com.valvirex.android.R;
import com.jalrovik.common.util.DimenUtil;
import com.valvirex.shared.SDKLayoutInfo;
import com.jalrovik.permission.compat.PermissionCompat;
import com.jalrovik.common.utils.ScreenUtils;
import com.jalrovik.common.widget.dialog.DoubleButtonDialog;

public class FloatWindowManager {

    private static final String TAG = "FloatWindowManager";

    public static final int WINDOW_TYPE_VIDEO = 0;
    public static final int WINDOW_TYPE_AUDIO = 1;

    /**
     * Each use prepends the app's package name, so the broadcast action is specific to this app.
     */
    public static final String ACTION_REQUEST_PERMISSION = ".ACTION_REQUEST_FLOAT_PERMISSION";
    private static final String ACTION_SHOW_FLOAT_WINDOW = ".ACTION_SHOW_FLOAT_WINDOW";

    private Activity activity;
    private WindowManager windowManager;
    private FloatCellView floatCellView;
    private WindowManager.LayoutParams wmParams;
    private FloatWindowParams floatWindowParams;
    /**
     * Static, so it is written by whichever instance last showed or destroyed its view and read
     * across all managers.
     */
    private static boolean isFloatCellShow;

    public FloatWindowManager(Activity activity) {
        this.activity = activity;
        windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
        // Every public method relies on these three init steps having run here.
        this.initFloatWindow();
    }

    public void initFloatWindow() {
        this.initFloatWindowParams();
        this.initWindowLayoutParams();
        this.initFloatCellView();
    }

    public void backToCallActivity() {
        L.i(TAG, "backToCallActivity");
        // FloatWindowService's receiver handles this action by starting CallActivity; it only
        // arrives once that service has registered the receiver in onBind.
        Intent intent = new Intent(activity.getPackageName() + FloatWindowService.ACTION_FLOAT_WINDOW_START_CALL_ACTIVITY);
        activity.sendBroadcast(intent);
    }

    public int getLayoutId() {
        return floatCellView.getLayoutId();
    }

    private void initFloatWindowParams() {
        floatWindowParams = new FloatWindowParams();
        floatWindowParams.screenWidth = ScreenUtils.getScreenWidth(activity);
        floatWindowParams.screenHeight = ScreenUtils.getScreenHeight(activity);
        floatWindowParams.windowType = WINDOW_TYPE_VIDEO;

        floatWindowParams.videoModeWindowWidth = DimenUtil.dp2px(activity, 160);
        // Integer division truncates before the multiply, giving a 16:9 height: at 3x density
        // 160dp is 480px, 480 / 16 = 30, and 30 * 9 = 270px.
        floatWindowParams.videoModeWindowHeight = floatWindowParams.videoModeWindowWidth / 16 * 9;
        floatWindowParams.audioModeWindowWidth = DimenUtil.dp2px(activity, 64);
        floatWindowParams.audioModeWindowHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        floatWindowParams.startX = DimenUtil.dp2px(activity, 16);
        floatWindowParams.startY = ScreenUtils.getStatusBarHeight(activity);
        floatWindowParams.statusBarHeight = ScreenUtils.getStatusBarHeight(activity);
    }

    private void initWindowLayoutParams() {
        wmParams = new WindowManager.LayoutParams();
        // Not focusable, so key input stays with the app underneath, and not touch-modal, so
        // touches outside the small window reach the windows behind it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_SCALED | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

        // From API 26 a window drawn over other apps must use TYPE_APPLICATION_OVERLAY; older
        // versions use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        wmParams.format = PixelFormat.RGBA_8888;
        // With START | TOP gravity, x and y are offsets from the top-left corner, so a y equal to
        // the status bar height puts the window just under the status bar.
        wmParams.gravity = Gravity.START | Gravity.TOP;
        // Matches the video size used by showFloatWindow, because the model starts in video mode
        // and showFloatWindow only resizes when the type changes.
        wmParams.width = DimenUtil.dp2px(activity, 160);
        wmParams.height = DimenUtil.dp2px(activity, 90);
        wmParams.x = 0;
        wmParams.y = ScreenUtils.getStatusBarHeight(activity);
    }

    private void initFloatCellView() {
        floatCellView = new FloatCellView(activity, floatWindowParams, wmParams);
        // Tapping the floating cell sends the broadcast that brings the call screen back.
        floatCellView.setFloatWindowClickListener(this::backToCallActivity);
    }


    public void showFloatWindow(boolean isHoldMode, int windowType, boolean isMute) {
        // The view is touched only when a value changes; for example, switching from video to
        // audio sets the window to 64x90dp and rebuilds the layout, while a repeat call with the
        // same type keeps the current size.
        if (floatWindowParams.windowType != windowType) {
            floatWindowParams.windowType = windowType;

            if (windowType == WINDOW_TYPE_VIDEO) {
                wmParams.width = DimenUtil.dp2px(activity, 160);
                wmParams.height = DimenUtil.dp2px(activity, 90);
            } else {
                wmParams.width = DimenUtil.dp2px(activity, 64);
                wmParams.height = DimenUtil.dp2px(activity, 90);
            }

            floatCellView.updateLayout(floatWindowParams.windowType);
        }

        if (isMute != floatWindowParams.isMute) {
            floatWindowParams.isMute = isMute;
            floatCellView.updateMicState(isMute);
        }

        if (isHoldMode != floatWindowParams.isHoldMode) {
            floatWindowParams.isHoldMode = isHoldMode;
            floatCellView.updateHoldState(isHoldMode, floatWindowParams.isMute);
        }

        // Adding the view is what puts it on screen; destroyFloatWindow detaches it, after which a
        // later call can add it again.
        if (windowManager != null && floatCellView != null && wmParams != null) {
            isFloatCellShow = true;
            windowManager.addView(floatCellView, wmParams);
            sendShowFloatBroadcast();
        }
    }

    private void sendShowFloatBroadcast() {
        Intent intent = new Intent(activity.getPackageName() + ACTION_SHOW_FLOAT_WINDOW);
        // Show and hide share one action, and receivers tell them apart by the "isShow" extra.
        intent.putExtra("isShow", true);
        activity.sendBroadcast(intent);
    }

    private void sendHideFloatBroadcast() {
        Intent intent = new Intent(activity.getPackageName() + ACTION_SHOW_FLOAT_WINDOW);
        intent.putExtra("isShow", false);
        activity.sendBroadcast(intent);
    }


    public void updateSDKLayoutInfo(SDKLayoutInfo info) {
        // Layout info only feeds the video layout, so it is dropped while no window is shown or
        // while the window is in audio mode.
        if (isFloatCellShow) {
            if (floatWindowParams.windowType == WINDOW_TYPE_VIDEO) {
                floatCellView.setSDKLayoutInfo(info);
            }
        }
    }

    public void updateHoldMode(boolean isHoldMode, boolean isMute) {
        // Unlike showFloatWindow, this pushes the state to the view even when it has not changed,
        // and it does not check whether the window is shown.
        floatWindowParams.isHoldMode = isHoldMode;
        floatCellView.updateHoldState(isHoldMode, isMute);
    }

    public void updateCallTime(String time) {
        // The timer appears only in audio mode; this check ignores the shown flag.
        if (floatWindowParams.windowType == WINDOW_TYPE_AUDIO) {
            floatCellView.setCallTime(time);
        }
    }

    public void updateAudioMuteState(boolean isMute) {
        if (isFloatCellShow) {
            floatCellView.updateMicState(isMute);
        }
    }

    public void updateVideoMuteState(boolean hasMute, SDKLayoutInfo.MuteReason reason) {
        if (isFloatCellShow) {
            if (floatWindowParams.windowType == WINDOW_TYPE_VIDEO) {
                floatCellView.updateVideoState(hasMute, reason);
            }
        }
    }

    /**
     * Does nothing while this manager's view is not in the window manager (never shown, or shown
     * by another instance). The removal completes before the hide broadcast is sent.
     */
    public void destroyFloatWindow() {
        L.i(TAG, "destroyFloatWindow called");
        if (windowManager != null && floatCellView != null && floatCellView.getParent() != null) {
            isFloatCellShow = false;
            windowManager.removeViewImmediate(floatCellView);
            sendHideFloatBroadcast();
        }
    }

    public static boolean isFloatCellShow() {
        return isFloatCellShow;
    }


    /**
     * A static copy of the permission prompt that needs no manager instance: the confirm button
     * starts the overlay permission request, and cancel does nothing.
     */
    public static void showRequestPermissionDialog(FragmentActivity activity) {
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
}
