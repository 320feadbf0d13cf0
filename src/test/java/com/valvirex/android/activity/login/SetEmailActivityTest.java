package com.valvirex.android.activity.login;

import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;
import com.valvirex.android.SignedIn;
import com.valvirex.android.rest.model.BindEmailParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Binding an e-mail address (the screen is started as the profile's hidden row would start it).
 */
@RunWith(RobolectricTestRunner.class)
public class SetEmailActivityTest {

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

    private static String text(SetEmailActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void submit(SetEmailActivity screen, String email) {
        ((EditText) screen.findViewById(R.id.email_address)).setText(email);
        screen.findViewById(R.id.set_email_next_button).performClick();
    }

    @Test
    public void bindsAnAddressAndShowsItsState() {
        SetEmailActivity screen = AppTestSupport.start(SetEmailActivity.class, new Intent());
        assertEquals(screen.getString(R.string.jalrovik_set_email_state_not_set), text(screen, R.id.email_validate_state));

        submit(screen, "alice@example.com");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.set_email_dialog_text),
            ((TextView) dialog.findViewById(R.id.set_email_dialog_text)).getText().toString());
        dialog.findViewById(R.id.bind_email_confirm).performClick();
        assertTrue(!dialog.isShowing());
        assertEquals("alice@example.com", SignedIn.call(user.service::getUserProfile).getEmail());

        SetEmailActivity again = AppTestSupport.start(SetEmailActivity.class, new Intent());
        assertEquals("alice@example.com", text(again, R.id.email_address));
        assertEquals(again.getString(R.string.jalrovik_set_email_state_not_validate), text(again, R.id.email_validate_state));
        SignedIn.call(() -> {
            user.service.updateEmail("alice@example.com", true);
            return null;
        });
        SetEmailActivity validated = AppTestSupport.start(SetEmailActivity.class, new Intent());
        assertEquals(validated.getString(R.string.jalrovik_set_email_state_complete), text(validated, R.id.email_validate_state));
    }

    @Test
    public void refusesAWrongOrTakenAddress() {
        SignedIn.call(() -> {
            user.service.bindEmail(new BindEmailParam("86-13800000001", "alice@example.com"));
            return null;
        });
        waitFor(() -> "alice@example.com".equals(SignedIn.call(user.service::getUserProfile).getEmail()));
        app.server.addAccount("86-13800000002", SignedIn.PASSWORD, "Bob");
        SignedIn.call(() -> {
            user.service.login("86-13800000002", SignedIn.PASSWORD);
            return null;
        });
        waitFor(() -> "Bob".equals(SignedIn.call(user.service::getUserProfile).getDisplayName()));

        SetEmailActivity screen = AppTestSupport.start(SetEmailActivity.class, new Intent());
        submit(screen, "not an address");
        assertEquals(screen.getString(R.string.jalrovik_set_email_error_email_address), ShadowToast.getTextOfLatestToast());
        submit(screen, "alice@example.com");
        waitFor(() -> screen.getString(R.string.jalrovik_set_email_reponse_email_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.findViewById(R.id.set_email_next_button).isClickable());
        assertEquals(null, SignedIn.call(user.service::getUserProfile).getEmail());
    }
}
