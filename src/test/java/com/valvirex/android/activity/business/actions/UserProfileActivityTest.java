package com.valvirex.android.activity.business.actions;

import static com.valvirex.android.AppTestSupport.latestToast;
import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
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
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;
import com.valvirex.android.SignedIn;
import com.valvirex.android.activity.business.actions.face.FaceCollectionActivity;
import com.valvirex.android.activity.login.InputChangedPwdActivity;
import com.valvirex.android.activity.login.LoginActivity;
import com.valvirex.android.activity.login.OtherLoginActivity;
import com.valvirex.android.api.ApiManager;
import com.valvirex.android.business.DatabaseAccessor;
import com.valvirex.android.preferences.GuidePreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The user's profile: what it shows, picture, QR card, face photo, name, password and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    private AppTestSupport app;
    private SignedIn user;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        user = new SignedIn(app, "86-13800000001", "Alice");
    }

    @After
    public void tearDown() {
        app.close();
    }

    private static UserProfileActivity open() {
        return AppTestSupport.start(UserProfileActivity.class, new Intent());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types into the input dialog shown under tag and presses its primary button. */
    private static void answer(UserProfileActivity screen, String tag, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        View view = dialog.getView();
        if (text != null) {
            ((EditText) view.findViewById(R.id.dialog_input_iv)).setText(text);
        }
        view.findViewById(R.id.dialog_primary_button).performClick();
    }

    @Test
    public void showsTheProfile() {
        UserProfileActivity screen = open();
        assertEquals("Alice", text(screen, R.id.profile_name));
        assertEquals("13800000001", text(screen, R.id.profile_phone));
        assertEquals(screen.getString(R.string.jalrovik_text_email_not_set), text(screen, R.id.email_state));
        assertEquals(View.GONE, screen.findViewById(R.id.layout_profile_email).getVisibility());
        waitFor(() -> screen.getString(R.string.jalrovik_text_face_info_not_set).equals(text(screen, R.id.face_info_state)));
    }

    @Test
    public void takesCropsAndUploadsANewPicture() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserProfileActivity screen = open();
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.layout_profile_pic).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.getChildAt(1).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals("com.android.camera.action.CROP", shadow.getNextStartedActivityForResult().intent.getAction());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.findViewById(R.id.layout_profile_pic).performClick();
        menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.getChildAt(0).performClick();
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent()
            .putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
        waitFor(() -> SignedIn.call(user.service::getUserProfile).getProfilePicture() != null);
        assertTrue(SignedIn.call(user.service::getUserProfile).getProfilePicture()
            .startsWith(app.server.getBaseUrl() + "files/avatar-"));
    }

    @Test
    public void qrCardCarriesTheUsersLink() throws Exception {
        UserProfileActivity screen = open();
        screen.findViewById(R.id.layout_profile_qrcode).performClick();
        UserProfileQRCodeActivity card = AppTestSupport.start(UserProfileQRCodeActivity.class,
            shadowOf(screen).getNextStartedActivity());
        assertEquals("Alice", text(card, R.id.qrcode_name));
        Bitmap code = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.qrcode_image)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals(app.server.getBaseUrl() + "page/user-card?id=" + user.userId, new QRCodeReader().decode(
            new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))))
            .getText());
    }

    @Test
    public void storedFacePhotoIsShownAndOpened() {
        String url = SignedIn.call(() -> ApiManager.getInstance().uploadFaceImage(new byte[]{1, 2, 3})
            .blockingFirst().string());
        UserProfileActivity screen = open();
        waitFor(() -> screen.getString(R.string.jalrovik_text_face_info_set).equals(text(screen, R.id.face_info_state)));
        screen.findViewById(R.id.layout_upload_face_info).performClick();
        Intent face = shadowOf(screen).getNextStartedActivity();
        assertEquals(FaceCollectionActivity.class.getName(), face.getComponent().getClassName());
        assertTrue(url.contains(face.getStringExtra(FaceCollectionActivity.KEY_FACE_IMAGE_URL)));
    }

    @Test
    public void renamesOrSaysWhyNot() {
        UserProfileActivity screen = open();
        screen.findViewById(R.id.layout_profile_name).performClick();
        answer(screen, "ChangeName", "");
        assertEquals(screen.getString(R.string.string_name_not_empty), latestToast());
        screen.findViewById(R.id.layout_profile_name).performClick();
        answer(screen, "ChangeName", "A name far too long to be anybody's display name");
        waitFor(() -> screen.getString(R.string.prompt_for_change_d_name_failed).equals(latestToast()));
        screen.findViewById(R.id.layout_profile_name).performClick();
        answer(screen, "ChangeName", "Alicia");
        waitFor(() -> "Alicia".equals(text(screen, R.id.profile_name)));
        assertEquals("Alicia", new DatabaseAccessor().getLoginResponse().getUserProfile().getDisplayName());
    }

    @Test
    public void changesThePasswordAfterCheckingTheOldOne() {
        UserProfileActivity screen = open();
        screen.findViewById(R.id.layout_profile_password).performClick();
        answer(screen, "ChangePass", "wrong1");
        waitFor(() -> screen.getString(R.string.prompt_for_check_pwd_failed).equals(latestToast()));
        screen.findViewById(R.id.layout_profile_password).performClick();
        answer(screen, "ChangePass", SignedIn.PASSWORD);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SignedIn.PASSWORD, next.getStringExtra(InputChangedPwdActivity.KEY_OLD_PWD));

        InputChangedPwdActivity change = AppTestSupport.start(InputChangedPwdActivity.class, next);
        setPasswords(change, "abc", "abd");
        assertEquals(change.getString(R.string.change_pwd_not_same), latestToast());
        setPasswords(change, "abc", "abc");
        waitFor(() -> change.getString(R.string.jalrovik_custom_password_invalid).equals(latestToast()));
        setPasswords(change, "newpass1", "newpass1");
        waitFor(change::isFinishing);
        assertTrue(app.server.hasPassword("86-13800000001", "newpass1"));

        new GuidePreferenceHelper(screen).putString("loginMode", "loginModeOther");
        assertEquals(View.GONE, open().findViewById(R.id.layout_profile_password).getVisibility());
    }

    private static void setPasswords(InputChangedPwdActivity screen, String password, String again) {
        ((EditText) screen.findViewById(R.id.new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_password)).setText(again);
        screen.findViewById(R.id.change_password_button).performClick();
    }

    private static Intent logOut(UserProfileActivity screen) {
        screen.findViewById(R.id.logout_btn).performClick();
        answer(screen, "Exist", null);
        waitFor(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertNull(new DatabaseAccessor().getLoginResponse());
        return next;
    }

    @Test
    public void logsOutToTheSignInScreenItCameFromAndForgetsTheSignIn() {
        GuidePreferenceHelper guide = new GuidePreferenceHelper(RuntimeEnvironment.getApplication());
        guide.putString("loginOther", "loginModeOther");
        guide.putString("loginMode", "loginModeOther");
        Intent next = logOut(open());
        assertEquals(OtherLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("other_logout", next.getStringExtra("action"));
        assertNull(guide.getString("loginOther"));
        assertNull(guide.getString("loginMode"));

        SignedIn.call(() -> {
            user.service.login("86-13800000001", SignedIn.PASSWORD);
            return null;
        });
        waitFor(() -> new DatabaseAccessor().getLoginResponse() != null);
        assertEquals(LoginActivity.class.getName(), logOut(open()).getComponent().getClassName());
        assertEquals(401, SignedIn.call(() -> {
            try {
                ApiManager.getInstance().getFaceImage().blockingFirst();
                return 200;
            } catch (RuntimeException e) {
                return ((retrofit2.HttpException) e).code();
            }
        }).intValue());
    }

    @Test
    public void logoutFailsWhileTheServerIsAway() {
        UserProfileActivity screen = open();
        app.server.stop();
        screen.findViewById(R.id.logout_btn).performClick();
        answer(screen, "Exist", null);
        waitFor(() -> screen.getString(R.string.logout_failure).equals(latestToast()));
        assertTrue(new DatabaseAccessor().getLoginResponse() != null);
    }
}
