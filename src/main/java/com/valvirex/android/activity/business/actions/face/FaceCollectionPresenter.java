/*
 * Drives the face photo screen through its View. takePhoto writes the camera's JPEG to one cache
 * file and shows it. retakePhoto forgets it and restarts the preview. uploadPhoto reads the file
 * off the main thread, sends it, takes the "url" field of the JSON reply and stores it before
 * showing it as the user's photo. The photo field is the shared state: set after a successful
 * write, cleared on retake, and checked before any upload.
 */
package com.valvirex.android.activity.business.actions.face;

import android.content.Context;
import android.log.L;

import aidl.RemoteService;

import com.google.gson.JsonObject;
import com.valvirex.android.R;
import com.valvirex.android.api.ApiManager;
import com.valvirex.android.preferences.AppPreferences;
import com.valvirex.json.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Takes the face photo with the screen's camera, keeps it in a file and uploads it; the URL the
 * server answers is saved as the user's face photo.
 */
public class FaceCollectionPresenter implements FaceCollectionContract.Presenter {

    private static final String TAG = "FaceCollectionPresenter";

    private final Context context;
    private final FaceCollectionContract.View view;
    private RemoteService service;
    /**
     * The photo last taken and not yet retaken; null until takePhoto writes one.
     */
    private File photo;

    public FaceCollectionPresenter(Context context, FaceCollectionContract.View view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void setAIDL(RemoteService service) {
        this.service = service;
    }

    @Override
    public void start() {
        view.showLayout();
    }

    @Override
    public void takePhoto() {
        view.takePicture((data, camera) -> {
            // The same file name every time, so each new photo overwrites the previous one.
            File file = new File(context.getCacheDir(), "face_photo.jpg");
            try {
                Files.write(file.toPath(), data);
                // Set only once the bytes are written, so a failed write in this call never
                // becomes the photo to upload.
                photo = file;
                view.showUploadPhotoLayout(file.getAbsolutePath());
            } catch (IOException e) {
                L.e(TAG, "photo not kept", e);
                view.showUploadFailureHint();
            }
        });
    }

    @Override
    public void retakePhoto() {
        photo = null;
        view.showTakePhotoLayout();
        view.startPreviewPicture();
    }

    @Override
    public void uploadPhoto() {
        if (photo == null) {
            view.showUploadFailureHint();
            return;
        }
        view.showUploadHint("", context.getString(R.string.face_image_uploading));
        // Copied to a local so the stream reads the photo taken now even if retakePhoto clears the
        // field meanwhile.
        File file = photo;
        // Reading, uploading and parsing run on the IO scheduler; only the two callbacks switch to
        // the main thread. A failed read or request, unparseable JSON or a reply without "url" all
        // end in the error branch.
        Observable.fromCallable(() -> Files.readAllBytes(file.toPath()))
                .flatMap(jpeg -> ApiManager.getInstance().uploadFaceImage(jpeg))
                .subscribeOn(Schedulers.io())
                .map(body -> JsonUtils.fromJson(body.string(), JsonObject.class).get("url").getAsString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(url -> {
                    // Stored before the View calls, so the saved URL is already the new one when
                    // the success hint appears.
                    AppPreferences.getInstance().saveFaceImageUrl(url);
                    view.hideUploadHint();
                    view.showUploadSuccessHint();
                    view.showMyPhotoLayout(url);
                }, e -> {
                    L.e(TAG, "upload failed", e);
                    view.hideUploadHint();
                    view.showUploadFailureHint();
                });
    }
}
