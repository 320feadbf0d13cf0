package com.valvirex.android.activity.business.actions.face;

import android.hardware.Camera;

import aidl.RemoteService;

/**
 * The face photo screen and the presenter that takes and uploads the photo.
 */
public interface FaceCollectionContract {

    interface View {
        void showLayout();

        void initCamera();

        void showTakePhotoLayout();

        void showMyPhotoLayout(String faceImageUrl);

        void showUploadPhotoLayout(String imageUrl);

        void startPreviewPicture();

        void stopPreviewPicture();

        void takePicture(Camera.PictureCallback pictureCallback);

        void showUploadHint(String title, String message);

        void hideUploadHint();

        void showUploadSuccessHint();

        void showUploadFailureHint();
    }

    interface Presenter {
        void setAIDL(RemoteService service);

        /** Shows the stored photo, or the capture screen when there is none. */
        void start();

        /** Takes the photo and shows it for upload. */
        void takePhoto();

        /** Back to the capture screen with the preview running. */
        void retakePhoto();

        /** Uploads the photo taken; on success it becomes the stored photo. */
        void uploadPhoto();
    }
}
