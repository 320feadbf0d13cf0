/*
 * Drives a face-photo screen with three mutually exclusive layouts: a live camera preview for
 * taking a shot, a review of the shot image for upload, and the stored face image. The activity
 * implements FaceCollectionContract.View, so the presenter it creates in initData calls back into
 * methods such as showLayout, initCamera, takePicture and the upload hints, while the button
 * handlers forward user actions to the presenter. The camera, its preview flag and the shot guard
 * are shared state across these callbacks and the lifecycle methods. The camera is opened lazily
 * by initCamera, and preview is stopped in onStop. The camera is released by stopPreviewPicture,
 * after which the next action must open it again.
 */
package com.valvirex.android.activity.business.actions.face;

import android.Manifest;
import android.app.ProgressDialog;
import android.graphics.ImageFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.log.L;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valvirex.android.R;
import com.valvirex.android.activity.BaseMobileActivity;
import com.valvirex.android.utils.NemoAlertDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.jalrovik.common.widget.toast.XYToast;
import com.jalrovik.net.util.StringUtils;

import aidl.RemoteService;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * face collection activity class
 */

public class FaceCollectionActivity extends BaseMobileActivity implements FaceCollectionContract.View {

    private static final String TAG = "FaceCollectionActivity";
    /**
     * Intent extra key read in initData; when the extra is absent or empty, showLayout starts in
     * the take-photo layout instead of the stored-photo layout.
     */
    public static final String KEY_FACE_IMAGE_URL = "faceImageUrl";

    private ImageView takePhotoCloseIv;
    private RelativeLayout takePhotoLayout;
    private RelativeLayout uploadPhotoLayout;
    private ImageView uploadPhotoImageIv;
    private ImageView uploadPhotoCloseIv;
    private RelativeLayout myPhotoLayout;
    private ImageView myPhotoIv;

    private SurfaceView previewSv;
    private View surfaceBg;
    private FaceCollectionContract.Presenter presenter;
    private Camera camera;
    /**
     * Set by initCamera and cleared when stopPreviewPicture releases the camera; the button
     * handlers check it to decide whether the camera has to be opened again.
     */
    private boolean isCameraInit = false;
    /**
     * Records that startPreviewPicture began a preview, so onStop stops the preview only when one
     * is running.
     */
    private boolean isInPreview = false;
    /**
     * Guards the shutter button: once true, further taps return at once until the retake, upload
     * or close handlers set it back to false.
     */
    private boolean isTakedPhoto = false;

    /**
     * The stored face image; showMyPhotoLayout updates it, and the close buttons use it to choose
     * between finishing and going back to the stored-photo layout.
     */
    private String faceImageUrl;

    private ProgressDialog dialog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_info);
        // initData must run before initView, because the click listeners call the presenter; the
        // presenter is started only after every view is bound.
        initData();
        initView();
        presenter.start();

    }

    private void showNoPermissionHint(){
        NemoAlertDialog.newInstance(getSupportFragmentManager(), getResources().getString(R.string.camera_disabled),
            R.string.dialog_alert_Known);
    }

    @Override protected void onViewAndServiceReady(RemoteService remoteService) {
        super.onViewAndServiceReady(remoteService);
        // The service can become ready before initData has created the presenter, so the call is
        // skipped while the presenter is still null.
        if(presenter!=null){
            presenter.setAIDL(remoteService);
        }
    }

    private void initData(){
        presenter = new FaceCollectionPresenter(this,this);
        faceImageUrl = getIntent().getStringExtra(KEY_FACE_IMAGE_URL);
    }

    private void showPreviewBg(){
        surfaceBg.setVisibility(View.VISIBLE);
        previewSv.setVisibility(View.GONE);
    }

    private void showPreviewSv(){
        surfaceBg.setVisibility(View.GONE);
        previewSv.setVisibility(View.VISIBLE);
    }

    private void initView(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.takePhotoCloseIv = (ImageView) findViewById(R.id.take_photo_close_iv);
        this.takePhotoLayout = (RelativeLayout) findViewById(R.id.take_photo_layout);
        this.uploadPhotoLayout = (RelativeLayout) findViewById(R.id.upload_photo_layout);
        this.uploadPhotoCloseIv = (ImageView) findViewById(R.id.upload_photo_close_iv);
        this.uploadPhotoImageIv = (ImageView) findViewById(R.id.upload_photo_image);
        this.myPhotoLayout = (RelativeLayout) findViewById(R.id.my_photo_layout);
        this.myPhotoIv = (ImageView) findViewById(R.id.my_photo_iv);

        previewSv = (SurfaceView) this.findViewById(R.id.preview_sv);
        surfaceBg = findViewById(R.id.surface_bg);

        // The preview is full screen width with a 16:9 height, using integer math: a width of 1080
        // gives 1080*16/9 = 1920, and 720 gives 1280. The same params object sizes the review
        // image, so the shot is shown at the preview's size.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = screenWidth*16/9;
        L.i(TAG,"init width:"+screenWidth+", height:"+screenHeight);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        previewSv.setLayoutParams(layoutParams);
        uploadPhotoImageIv.setLayoutParams(layoutParams);
        findViewById(R.id.retake_photo_btn).setOnClickListener(v->{
            // A retake needs the camera, so permission is requested again; on denial the plain
            // background replaces the preview and a hint dialog is shown.
            new RxPermissions(this).request(Manifest.permission.CAMERA).subscribe(aBoolean -> {
                if(aBoolean){
                    if(!isCameraInit){
                        initCamera();
                    }
                    isTakedPhoto = false;
                    showPreviewSv();
                    presenter.retakePhoto();
                }else{
                    showPreviewBg();
                    showNoPermissionHint();
                }
            });
        });

        findViewById(R.id.take_photo_iv).setOnClickListener(v->{
            if(isTakedPhoto){
                return;
            }
            L.i(TAG,"start take photo!");
            RxPermissions permissions = new RxPermissions(this);
            // The grant state is read before the request, so a tap that first brings up the
            // permission dialog only opens the preview, and the shot is taken on a later tap.
            boolean isGranted = permissions.isGranted(Manifest.permission.CAMERA);
            permissions.request(Manifest.permission.CAMERA).subscribe(aBoolean -> {
                if(aBoolean){
                    // When the camera had to be opened now, this tap only starts the preview and
                    // leaves the guard clear; on an already open camera the guard is set before
                    // the shot is requested.
                    if(!isCameraInit){
                        initCamera();
                        isTakedPhoto = false;
                    }else{
                        isTakedPhoto = true;
                    }
                    showPreviewSv();
                    if(isGranted){
                        presenter.takePhoto();
                    }
                }else{
                    showPreviewBg();
                    showNoPermissionHint();
                }
            });
        });

        findViewById(R.id.upload_photo_camera).setOnClickListener(v->{
            RxPermissions permissions = new RxPermissions(this);
            // As with the shutter button, retakePhoto is called only if permission was held before
            // this tap.
            boolean isGranted = permissions.isGranted(Manifest.permission.CAMERA);
            permissions.request(Manifest.permission.CAMERA).subscribe(aBoolean -> {
                if(aBoolean){
                    if(!isCameraInit){
                        initCamera();
                    }
                    isTakedPhoto = false;
                    showPreviewSv();
                    if(isGranted){
                        presenter.retakePhoto();
                    }
                }else{
                    showPreviewBg();
                    showNoPermissionHint();
                }
            });
        });

        findViewById(R.id.upload_photo_upload).setOnClickListener(v->{
            isTakedPhoto = false;
            presenter.uploadPhoto();
        });

        takePhotoCloseIv.setOnClickListener(v->{
            // Closing the take-photo layout also releases the camera, so the next shot or retake
            // reopens it through initCamera.
            isTakedPhoto = false;
            stopPreviewPicture();
            if(StringUtils.isEmpty(faceImageUrl)){
                finish();
            }else {
                showMyPhotoLayout(faceImageUrl);
            }
        });

        uploadPhotoCloseIv.setOnClickListener(v->{
            isTakedPhoto = false;
            // Unlike the take-photo close button, this one leaves the camera as it is.
            if(StringUtils.isEmpty(faceImageUrl)){
                finish();
            }else {
                showMyPhotoLayout(faceImageUrl);
            }
        });
    }

    @Override public void showLayout() {
        L.i(TAG,"show Layout");
        // With no stored image, the take-photo layout is shown with the background covering the
        // preview until camera permission is granted.
        if(StringUtils.isEmpty(faceImageUrl)){
            showTakePhotoLayout();
            previewSv.setVisibility(View.GONE);
            surfaceBg.setVisibility(View.VISIBLE);
            RxPermissions permissions = new RxPermissions(this);
            permissions.request(Manifest.permission.CAMERA).subscribe(aBoolean -> {
                if(aBoolean){
                    // The AIDL service is handed to the presenter here as well as in
                    // onViewAndServiceReady, so the presenter gets it whichever of the two happens
                    // later.
                    if(getAIDLService() != null){
                        presenter.setAIDL(getAIDLService());
                    }
                    initCamera();
                    showPreviewSv();
                    startPreviewPicture();
                }else{
                    showNoPermissionHint();
                }
            });

        }else {
            showMyPhotoLayout(faceImageUrl);
        }
    }

    @Override
    public void initCamera() {
        // The flag is set before the camera is opened, and the camera is opened only when none is
        // held, so repeated calls reuse the open camera.
        isCameraInit = true;
        if(camera == null){
            camera = Camera.open(1);
        }
        // 预览区域宽度与屏幕相同，比例为16:9
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = screenWidth*16/9;
        L.i(TAG,"initCamera width = " + screenWidth + ", height = " + screenHeight);
        // Uses the same width and 16:9 height as the preview view, e.g. 1080 by 1920, so the
        // chosen camera sizes match the view's aspect.
        setCameraParams(camera,screenWidth, screenHeight);

        // The preview is restarted whenever the surface is resized, because a preview bound to the
        // old surface size has to be stopped and rebound to the holder.
        previewSv.getHolder().addCallback(new SurfaceHolder.Callback2() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                L.i(TAG, "surfaceCreated");
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                if (null != camera) {
                    camera.stopPreview();
                    isInPreview = false;
                }
                startPreviewPicture();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                L.i(TAG, "surfaceDestroyed");
            }

            @Override public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
                
            }
        });
    }

    @Override public void showTakePhotoLayout() {
        takePhotoLayout.setVisibility(View.VISIBLE);
        uploadPhotoLayout.setVisibility(View.GONE);
        myPhotoLayout.setVisibility(View.GONE);
        myPhotoIv.setImageDrawable(null);
    }

    @Override public void showMyPhotoLayout(String faceImageUrl) {
        this.faceImageUrl = faceImageUrl;
        takePhotoLayout.setVisibility(View.GONE);
        uploadPhotoLayout.setVisibility(View.GONE);
        myPhotoLayout.setVisibility(View.VISIBLE);
        // The old image is removed and any pending Glide request on the view is cleared before the
        // new load starts, so a slower earlier load cannot overwrite the new image.
        myPhotoIv.setImageDrawable(null);
        Glide.with(this).clear(myPhotoIv);

        L.i(TAG,"start loader image!");
        // Both listener methods only log and return false, so Glide still puts the result or its
        // error handling into the view as usual.
        Glide.with(this).load(faceImageUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                L.i(TAG,"loader onLoadFailed:"+(e!=null ? e.getMessage() : e));
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                L.i(TAG,"loader success!!!");
                return false;
            }
        }).into(myPhotoIv);
    }

    @Override public void showUploadPhotoLayout(String imageUrl) {
        takePhotoLayout.setVisibility(View.GONE);
        uploadPhotoLayout.setVisibility(View.VISIBLE);
        myPhotoLayout.setVisibility(View.GONE);
        L.i(TAG, "upload image size, width:"+uploadPhotoImageIv.getWidth()+",height:"+uploadPhotoImageIv.getHeight());
        // DiskCacheStrategy.DATA keeps the original source data in the disk cache rather than
        // transformed copies.
        Glide.with(this).load(imageUrl).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)) .into(uploadPhotoImageIv);
    }

    @Override protected void onStart() {
        super.onStart();
        // Pairs with onStop: the preview is resumed only while the take-photo layout is on screen;
        // the null check covers onStart running before views are bound.
        if (null != takePhotoLayout && takePhotoLayout.getVisibility() == View.VISIBLE) {
            startPreviewPicture();
        }
    }

    @Override protected void onStop() {
        super.onStop();
        // Only the preview is stopped here; the camera stays open until stopPreviewPicture
        // releases it.
        if (isInPreview && null != camera ) {
            camera.stopPreview();
            isInPreview = false;
        }
    }

    @Override
    public void startPreviewPicture() {
        // Does nothing without an open camera; the display is turned 90 degrees for the portrait
        // layout before the preview starts.
        if (null != camera) {
            try {
                isInPreview = true;
                camera.setPreviewDisplay(previewSv.getHolder());
                camera.setDisplayOrientation(90);
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private int getHasVirtualKey() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        int screenHeight = 0;
        try {
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            screenHeight = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenHeight;
    }

    /**
     * Chooses the camera's preview and picture sizes for the requested view size, applies JPEG
     * quality, focus and orientation, and writes all parameters to the camera in one setParameters
     * call at the end.
     */
    private void setCameraParams(Camera camera,int width, int height) {
        L.i(TAG, "setCameraParams  width=" + width + "  height=" + height);

        // get Camera parameters
        Camera.Parameters params = camera.getParameters();

        // 设置图片大小
        Camera.Size picSize = getOptimalSize(params.getSupportedPictureSizes(),width,height);
        if (null == picSize) {
            L.i(TAG,"null == picSize");
            picSize=params.getPictureSize();
        }
        L.i(TAG, "setCameraParams picSize.width=" + picSize.width + "  picSize.height=" + picSize.height);


        // 设置预览大小
        Camera.Size preSize = null;
        preSize = getOptimalSize(params.getSupportedPreviewSizes(), width, height);
        if (null != preSize) {
            L.i(TAG, "setCameraParams preSize.width=" + preSize.width + "  preSize.height=" + preSize.height);
            // Preview and picture sizes are set to the same value, the smaller-width of the two
            // candidates: a preview of 1920x1080 with a picture of 4000x2250 keeps 1920x1080 for
            // both.
            if(preSize.width<=picSize.width){
                params.setPreviewSize(preSize.width, preSize.height);
                params.setPictureSize(preSize.width, preSize.height);
            }else{
                params.setPreviewSize(picSize.width, picSize.height);
                params.setPictureSize(picSize.width, picSize.height);
            }
        }

        // Width of the view that would fit the preview aspect; with height 1920 and a 1920x1080
        // preview it is 1920*1080/1920 = 1080. It is only logged.
        int viewW = (int) (height * (preSize.height / (float) preSize.width));

        L.i(TAG, "viewW :" + viewW + ",viewH:" + height);
        // JPEG quality is on the 0 to 100 scale of Camera.Parameters.
        params.setJpegQuality(70);
        if (params.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {// 连续对焦模式
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        params.set("orientation", "portrait");

        camera.cancelAutoFocus();// 取消自动对焦。
        camera.setDisplayOrientation(90);// 设置PreviewDisplay的方向，效果就是将捕获的画面旋转多少度显示。
        // Parameters are applied last, after autofocus is cancelled and the display orientation is
        // set.
        camera.setParameters(params);

    }

    /**
     * Returns the size whose aspect ratio is within 0.1 of h/w and whose height is closest to h.
     * For w=1080, h=1920 the target is about 1.778: 1920x1080 matches with a difference of 840,
     * 1280x720 with 1200, and 640x480 (1.333) is skipped, so 1920x1080 wins. An empty list gives
     * null.
     */
    private static Camera.Size getOptimalSize(@NonNull List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) h / w;
        List<Camera.Size> tempSizes = sizes;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        for (Camera.Size size : tempSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // The strict comparison keeps the first size on a tie.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        //如果没有符合比例的值，则使用和上面相同的方式取，现在不对比例做限制
        if (optimalSize == null) {
            // When no size is within the aspect tolerance, the search is repeated over all sizes,
            // using only closeness of height.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : tempSizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    @Override public void stopPreviewPicture() {

        if (camera != null) {
            isInPreview = false;
            camera.stopPreview();
            // The preview callback is cleared before release, and the field is nulled so that
            // initCamera opens a new camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            // A released camera must be opened again by the next retake or shot.
            isCameraInit = false;
        }
    }

    @Override public void takePicture(Camera.PictureCallback pictureCallback) {
        // Needs an open camera, so the presenter must call it only after initCamera.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureFormat(ImageFormat.JPEG);
        List<Camera.Size> previewSize = parameters.getSupportedPreviewSizes();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = screenWidth*16/9;
        L.i(TAG,"initCamera width = " + screenWidth + ", height = " + screenHeight);
        Camera.Size size = getOptimalSize(previewSize, screenWidth, screenHeight);
        if(size != null){
            parameters.setPreviewSize(size.width, size.height);
            L.i(TAG,"takePicture preview size:width="+size.width+", height:"+size.height);
        }else{
            parameters.setPreviewSize(1920, 1080);
            L.i(TAG,"takePicture preview size:width="+1280+", height:"+720);
        }
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        // The shot is taken only when autofocus reports success; if focus fails, no picture is
        // taken and pictureCallback is never invoked.
        camera.autoFocus((success, camera) -> {
            if (success) {
                camera.takePicture(null, null, pictureCallback);
            }
        });
    }

    @Override public void showUploadHint(String title, String message) {
        // Any dialog still showing is dismissed first, so at most one progress dialog is on
        // screen.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        // The dialog cannot be dismissed by the user, so it stays up until hideUploadHint or a
        // later showUploadHint closes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(null);
        dialog.setMessage(message);
        ((ProgressDialog)dialog).show();
    }

    @Override
    public void hideUploadHint() {
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    @Override
    public void showUploadSuccessHint() {
        XYToast.show(this, R.string.face_image_upload_hint_success, Toast.LENGTH_SHORT);
    }

    @Override
    public void showUploadFailureHint() {
        XYToast.show(this,R.string.face_image_upload_hint_failure,Toast.LENGTH_SHORT);
    }

    // The front camera is given back when the screen goes, not held until garbage collection.
    @Override
    protected void onDestroy() {
        // The camera is released before the base class finishes destroying the activity.
        stopPreviewPicture();
        super.onDestroy();
    }
}
