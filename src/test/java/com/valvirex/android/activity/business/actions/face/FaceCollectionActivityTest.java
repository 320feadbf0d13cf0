/*
 * Runs the face capture screen with Camera replaced by the FrontCamera shadow, covering capture,
 * upload, retake and the release of the camera. The shadow lists focus modes and answers autoFocus
 * with success at once. It also hands a fixed byte array to the JPEG callback, so pressing the
 * shutter goes straight to the upload view. startPreview records its instance in last, which the
 * tests read to check previewing and release. open grants the camera permission and starts the
 * screen with the given faceImageUrl extra: an empty value starts on the capture view, a set one
 * on the stored photo.
 */
package com.valvirex.android.activity.business.actions.face;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import com.valvirex.android.R;
import com.valvirex.android.SignedInTest;
import com.valvirex.android.preferences.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** Taking, uploading and retaking the face photo with a front camera that focuses and shoots. */
@Config(shadows = FaceCollectionActivityTest.FrontCamera.class)
public class FaceCollectionActivityTest extends SignedInTest {

    /** A camera as a device has one: it names its focus modes, focuses and gives a JPEG. */
    @Implements(Camera.class)
    public static class FrontCamera extends ShadowCamera {
        /**
         * Static and overwritten only by startPreview, so it refers to the camera that most
         * recently started previewing; tests keep reading it after that camera is released.
         */
        static FrontCamera last;
        @RealObject
        Camera real;

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // "focus-mode-values" is the parameter that Camera.Parameters.getSupportedFocusModes
            // parses, so the screen sees auto and continuous-picture as supported.
            parameters.set("focus-mode-values", "auto,continuous-picture");
            return parameters;
        }

        @Implementation
        protected void startPreview() {
            last = this;
            super.startPreview();
        }

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // The callback runs synchronously on the caller's thread and reports success, so
            // focusing never has to be waited for.
            callback.onAutoFocus(true, real);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback receives data; the shutter and raw callbacks are never
            // called.
            jpeg.onPictureTaken(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9}, real);
        }
    }

    private static ActivityController<FaceCollectionActivity> open(String faceImageUrl) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<FaceCollectionActivity> controller = Robolectric.buildActivity(FaceCollectionActivity.class,
            new Intent().putExtra("faceImageUrl", faceImageUrl)).setup();
        // Running the main looper lets work posted during setup finish before the test inspects
        // the views and the camera.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller;
    }

    private static boolean shown(FaceCollectionActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void shootAndUpload(FaceCollectionActivity screen) {
        screen.findViewById(R.id.take_photo_iv).performClick();
        // The upload view is asserted right after the click, with no waiting, because focusing and
        // the picture callback both run inline.
        assertTrue(shown(screen, R.id.upload_photo_layout));
        screen.findViewById(R.id.upload_photo_upload).performClick();
    }

    @Test
    public void capturesAndUploadsTheFirstPhoto() {
        FaceCollectionActivity screen = open("").get();
        assertTrue(shown(screen, R.id.take_photo_layout) && shown(screen, R.id.preview_sv));
        assertTrue(FrontCamera.last.isPreviewing());

        shootAndUpload(screen);
        // The upload is asynchronous; on success the success toast shows and the preferences hold
        // a files/face- URL from the server.
        waitFor(() -> shown(screen, R.id.my_photo_layout));
        assertEquals(screen.getString(R.string.face_image_upload_hint_success), latestToast());
        String url = AppPreferences.getInstance().getFaceImageUrl();
        assertTrue(url.startsWith(app.server.getBaseUrl() + "files/face-"));
    }

    @Test
    public void retakesAfterLeavingTheCaptureAndGivesTheCameraBack() {
        ActivityController<FaceCollectionActivity> controller = open("http://127.0.0.1/old.jpg");
        FaceCollectionActivity screen = controller.get();
        assertTrue(shown(screen, R.id.my_photo_layout));

        screen.findViewById(R.id.retake_photo_btn).performClick();
        assertTrue(shown(screen, R.id.take_photo_layout));
        // Closing the capture view returns to the stored photo and releases the camera that the
        // retake opened.
        screen.findViewById(R.id.take_photo_close_iv).performClick();
        assertTrue(shown(screen, R.id.my_photo_layout) && FrontCamera.last.isReleased());

        screen.findViewById(R.id.retake_photo_btn).performClick();
        // With the server stopped, the upload fails with the failure toast and no face image URL
        // is left in the preferences.
        app.server.stop();
        shootAndUpload(screen);
        waitFor(() -> screen.getString(R.string.face_image_upload_hint_failure).equals(latestToast()));
        assertNull(AppPreferences.getInstance().getFaceImageUrl());

        // The retake opened a new camera, so it is kept before destroy to check that ending the
        // activity releases it too.
        FrontCamera camera = FrontCamera.last;
        controller.pause().stop().destroy();
        assertTrue(camera.isReleased());
    }
}
