/*
 * Drives the signed-in user's profile screen under Robolectric and checks what each action leaves
 * behind: on the local server, in the stored login, and in the screens it starts. The answer and
 * pictureFrom helpers click a profile row and then act on what that row opened. answer fills the
 * dialog fragment found under a tag and presses its primary button. pictureFrom taps one entry of
 * the popup and returns the intent the screen started for a result. Where the work is
 * asynchronous, the tests poll with waitFor and read results back through call, DatabaseAccessor
 * or the server. The logOut helper holds the end state that both successful logouts share, before
 * each test checks where the logout went.
 */
package com.valvirex.android.activity.business.actions;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.start;
import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valvirex.android.R;
import com.valvirex.android.SignedInTest;
import com.valvirex.android.activity.business.actions.face.FaceCollectionActivity;
import com.valvirex.android.activity.login.InputChangedPwdActivity;
import com.valvirex.android.activity.login.LoginActivity;
import com.valvirex.android.activity.login.OtherLoginActivity;
import com.valvirex.android.api.ApiManager;
import com.valvirex.android.business.DatabaseAccessor;
import com.valvirex.android.preferences.GuidePreferenceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** The user's profile: what it shows, picture, QR card, face photo, name, password and logout. */
public class UserProfileActivityTest extends SignedInTest {

    /**
     * Starts the profile screen with an empty intent, so everything it shows comes from the
     * signed-in state rather than from extras.
     */
    private static UserProfileActivity open() {
        return start(UserProfileActivity.class, new Intent());
    }

    /** Types into the dialog shown under tag (if text is given) and presses its primary button. */
    private static void answer(UserProfileActivity screen, int row, String tag, String text) {
        screen.findViewById(row).performClick();
        // Running the main looper lets the fragment transaction started by the click commit;
        // without it findFragmentByTag returns null and getView throws.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        // A null text presses the primary button without typing, which is how the logout
        // confirmation is answered.
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.dialog_input_iv)).setText(text);
        }
        dialog.findViewById(R.id.dialog_primary_button).performClick();
    }

    private static Intent pictureFrom(UserProfileActivity screen, int item) {
        // The click opens a popup whose children are picked by position: index 0 leads to the
        // camera capture and index 1 to the gallery pick, as takesCropsAndUploadsANewPicture
        // asserts.
        screen.findViewById(R.id.layout_profile_pic).performClick();
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
            .getChildAt(item).performClick();
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    @Test
    public void showsTheProfileAndItsQrCard() throws Exception {
        UserProfileActivity screen = open();
        assertEquals("Alice", text(screen, R.id.profile_name));
        assertEquals("13800000001", text(screen, R.id.profile_phone));
        assertEquals(screen.getString(R.string.jalrovik_text_email_not_set), text(screen, R.id.email_state));
        assertEquals(View.GONE, screen.findViewById(R.id.layout_profile_email).getVisibility());
        // The face state is filled in after a server round trip, so it is polled rather than
        // asserted at once.
        waitFor(() -> screen.getString(R.string.jalrovik_text_face_info_not_set).equals(text(screen, R.id.face_info_state)));

        screen.findViewById(R.id.layout_profile_qrcode).performClick();
        // Robolectric only records the started intent, so the QR card screen is built from that
        // intent by hand.
        UserProfileQRCodeActivity card = start(UserProfileQRCodeActivity.class, next(screen));
        assertEquals("Alice", text(card, R.id.qrcode_name));
        Bitmap code = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.qrcode_image)).getDrawable()).getBitmap();
        // The shown bitmap is copied into an ARGB pixel array so ZXing can binarize and decode it;
        // the decoded text must be the server base URL followed by the user card path with this
        // user's id.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals(app.server.getBaseUrl() + "page/user-card?id=" + userId, new QRCodeReader().decode(new BinaryBitmap(
            new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());
    }

    @Test
    public void takesCropsAndUploadsANewPicture() {
        // Storage permissions and a mounted external storage state are set before the screen
        // opens, so the picture flow runs with storage readable and writable.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserProfileActivity screen = open();
        ShadowActivity shadow = shadowOf(screen);
        Intent pick = pictureFrom(screen, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A gallery result carrying a content URI makes the screen start a follow-up activity for
        // a result with that same URI as its data.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Uri.parse("content://media/1"), shadow.getNextStartedActivityForResult().intent.getData());

        Intent capture = pictureFrom(screen, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture result has no data intent; the crop that follows must work on the file the
        // capture was given in EXTRA_OUTPUT.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        // The crop returns a 30 by 30 bitmap under the "data" extra; the upload is asynchronous,
        // so the profile picture is polled until the server has given it a files/avatar- URL.
        shadow.receiveResult(crop, Activity.RESULT_OK,
            new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
        waitFor(() -> call(s -> s.getUserProfile().getProfilePicture()) != null);
        assertTrue(call(s -> s.getUserProfile().getProfilePicture()).startsWith(app.server.getBaseUrl() + "files/avatar-"));
    }

    @Test
    public void storedFacePhotoIsShownAndOpened() {
        // A face image is uploaded before the screen opens so that the screen starts with a face
        // photo on record; the raw response body is kept to check later that it contains the URL
        // handed to FaceCollectionActivity.
        String answer = call(s -> ApiManager.getInstance().uploadFaceImage(new byte[]{1, 2, 3}).blockingFirst().string());
        UserProfileActivity screen = open();
        waitFor(() -> screen.getString(R.string.jalrovik_text_face_info_set).equals(text(screen, R.id.face_info_state)));
        screen.findViewById(R.id.layout_upload_face_info).performClick();
        Intent face = next(screen);
        assertEquals(FaceCollectionActivity.class.getName(), face.getComponent().getClassName());
        assertTrue(answer.contains(face.getStringExtra(FaceCollectionActivity.KEY_FACE_IMAGE_URL)));
    }

    @Test
    public void renamesOrSaysWhyNot() {
        UserProfileActivity screen = open();
        // An empty name is refused on the device, so its toast is checked at once; the over-long
        // name reaches the server and its failure toast arrives later, hence waitFor.
        answer(screen, R.id.layout_profile_name, "ChangeName", "");
        assertEquals(screen.getString(R.string.string_name_not_empty), latestToast());
        answer(screen, R.id.layout_profile_name, "ChangeName", "A name far too long to be anybody's display name");
        waitFor(() -> screen.getString(R.string.prompt_for_change_d_name_failed).equals(latestToast()));
        answer(screen, R.id.layout_profile_name, "ChangeName", "Alicia");
        waitFor(() -> "Alicia".equals(text(screen, R.id.profile_name)));
        // A successful rename must also update the login response saved locally, not only the
        // label on screen.
        assertEquals("Alicia", new DatabaseAccessor().getLoginResponse().getUserProfile().getDisplayName());
    }

    @Test
    public void changesThePasswordAfterCheckingTheOldOne() {
        UserProfileActivity screen = open();
        // The old password is checked against the server first; a wrong one only toasts, while the
        // right one opens InputChangedPwdActivity carrying that old password under KEY_OLD_PWD.
        answer(screen, R.id.layout_profile_password, "ChangePass", "wrong1");
        waitFor(() -> screen.getString(R.string.prompt_for_check_pwd_failed).equals(latestToast()));
        answer(screen, R.id.layout_profile_password, "ChangePass", PASSWORD);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent changeIntent = next(screen);
        assertEquals(PASSWORD, changeIntent.getStringExtra(InputChangedPwdActivity.KEY_OLD_PWD));

        InputChangedPwdActivity change = start(InputChangedPwdActivity.class, changeIntent);
        // Mismatched entries are refused at once with the not-same toast, while the matching but
        // short "abc" is refused only after waiting, with the invalid-password toast.
        setPasswords(change, "abc", "abd");
        assertEquals(change.getString(R.string.change_pwd_not_same), latestToast());
        setPasswords(change, "abc", "abc");
        waitFor(() -> change.getString(R.string.jalrovik_custom_password_invalid).equals(latestToast()));
        setPasswords(change, "newpass1", "newpass1");
        waitFor(change::isFinishing);
        // The change must reach the account on the server, which now accepts the new password.
        assertTrue(app.server.hasPassword(PHONE, "newpass1"));

        // With loginMode set to loginModeOther, a freshly opened profile hides the password row.
        new GuidePreferenceHelper(screen).putString("loginMode", "loginModeOther");
        assertEquals(View.GONE, open().findViewById(R.id.layout_profile_password).getVisibility());
    }

    private static void setPasswords(InputChangedPwdActivity screen, String password, String again) {
        ((EditText) screen.findViewById(R.id.new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_password)).setText(again);
        screen.findViewById(R.id.change_password_button).performClick();
    }

    /**
     * Confirms the "Exist" dialog and waits for the profile to finish. It then requires the next
     * intent to carry exactly NEW_TASK and CLEAR_TASK and the saved login to be gone, and returns
     * that intent so the caller can check its target.
     */
    private static Intent logOut(UserProfileActivity screen) {
        answer(screen, R.id.logout_btn, "Exist", null);
        waitFor(screen::isFinishing);
        Intent next = next(screen);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertNull(new DatabaseAccessor().getLoginResponse());
        return next;
    }

    @Test
    public void logsOutToTheSignInScreenItCameFromAndForgetsTheSignIn() {
        // With both guide keys set to the other login mode, logout leads to OtherLoginActivity
        // with action "other_logout" and removes both keys.
        GuidePreferenceHelper guide = new GuidePreferenceHelper(RuntimeEnvironment.getApplication());
        guide.putString("loginOther", "loginModeOther");
        guide.putString("loginMode", "loginModeOther");
        Intent next = logOut(open());
        assertEquals(OtherLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("other_logout", next.getStringExtra("action"));
        assertNull(guide.getString("loginOther"));
        assertNull(guide.getString("loginMode"));

        // After signing in again through the service, with the guide keys now cleared, a second
        // logout leads to LoginActivity instead.
        call(s -> {
            s.login(PHONE, PASSWORD);
            return null;
        });
        waitFor(() -> new DatabaseAccessor().getLoginResponse() != null);
        assertEquals(LoginActivity.class.getName(), logOut(open()).getComponent().getClassName());
    }

    @Test
    public void logoutFailsWhileTheServerIsAway() {
        UserProfileActivity screen = open();
        // The server is stopped after the screen has opened, so the logout request fails; the
        // failure toast shows and the saved login is kept.
        app.server.stop();
        answer(screen, R.id.logout_btn, "Exist", null);
        waitFor(() -> screen.getString(R.string.logout_failure).equals(latestToast()));
        assertNotNull(new DatabaseAccessor().getLoginResponse());
    }
}
