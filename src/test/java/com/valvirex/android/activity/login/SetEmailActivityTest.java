/*
 * Tests the e-mail binding screen: typing an address, confirming the bind dialog, and the state
 * label that fresh instances of the screen show. Profile changes go through the inherited call
 * helper, which hands a lambda the object it calls. Each new instance reads its state when it
 * starts, so the tests open a new screen after every change instead of reusing the old one.
 */
package com.valvirex.android.activity.login;

import static com.valvirex.android.AppTestSupport.start;
import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.valvirex.android.R;
import com.valvirex.android.SignedInTest;
import com.valvirex.android.rest.model.BindEmailParam;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Binding an e-mail address; the screen is started as the profile's hidden row would start it. */
public class SetEmailActivityTest extends SignedInTest {

    /**
     * Fills the address field and taps next, which runs the screen's check and its bind request.
     */
    private static void submit(SetEmailActivity screen, String email) {
        ((EditText) screen.findViewById(R.id.email_address)).setText(email);
        screen.findViewById(R.id.set_email_next_button).performClick();
    }

    @Test
    public void bindsAnAddressAndShowsItsState() {
        // With no address bound yet, the label shows the not-set state.
        SetEmailActivity screen = start(SetEmailActivity.class, new Intent());
        assertEquals(screen.getString(R.string.jalrovik_set_email_state_not_set), text(screen, R.id.email_validate_state));
        submit(screen, "alice@example.com");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.set_email_dialog_text),
            ((TextView) dialog.findViewById(R.id.set_email_dialog_text)).getText().toString());
        // Confirming the dialog sends the bind and closes the dialog.
        dialog.findViewById(R.id.bind_email_confirm).performClick();
        assertFalse(dialog.isShowing());

        // A new instance reads back the bound address; until it is validated, the label shows the
        // not-validated state.
        SetEmailActivity again = start(SetEmailActivity.class, new Intent());
        assertEquals("alice@example.com", text(again, R.id.email_address));
        assertEquals(again.getString(R.string.jalrovik_set_email_state_not_validate), text(again, R.id.email_validate_state));
        // Marks the address as validated through the call helper, and the next fresh screen then
        // shows the complete state.
        call(s -> {
            s.updateEmail("alice@example.com", true);
            return null;
        });
        SetEmailActivity validated = start(SetEmailActivity.class, new Intent());
        assertEquals(validated.getString(R.string.jalrovik_set_email_state_complete), text(validated, R.id.email_validate_state));
    }

    @Test
    public void refusesAWrongTakenOrPhonelessAddress() {
        // Binds alice's address to the account under PHONE first, so that it is taken when Bob
        // submits it.
        call(s -> {
            s.bindEmail(new BindEmailParam(PHONE, "alice@example.com"));
            return null;
        });
        waitFor(() -> "alice@example.com".equals(call(s -> s.getUserProfile().getEmail())));
        // Bob is a second account; the test signs in as him and waits for his profile, so the
        // screen below acts for Bob.
        app.server.addAccount("86-13800000002", PASSWORD, "Bob");
        call(s -> {
            s.login("86-13800000002", PASSWORD);
            return null;
        });
        waitFor(() -> "Bob".equals(call(s -> s.getUserProfile().getDisplayName())));

        SetEmailActivity screen = start(SetEmailActivity.class, new Intent());
        // A string that is not an address gets the format-error toast right away, with no wait.
        submit(screen, "not an address");
        assertEquals(screen.getString(R.string.jalrovik_set_email_error_email_address), ShadowToast.getTextOfLatestToast());
        submit(screen, "alice@example.com");
        // A taken address comes back as the "exists" toast, and the next button can be tapped
        // again.
        waitFor(() -> screen.getString(R.string.jalrovik_set_email_reponse_email_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.findViewById(R.id.set_email_next_button).isClickable());
        // Bob's profile keeps no e-mail after the refused bind.
        assertNull(call(s -> s.getUserProfile().getEmail()));

        // An anonymous sign-in leaves the profile without a cell phone, which the next submit
        // needs.
        call(s -> {
            s.loginAnonymous();
            return null;
        });
        waitFor(() -> call(s -> s.getUserProfile().getCellPhone()) == null);
        // Submitting on a new screen with no phone number gets the toast that asks for a phone
        // first.
        submit(start(SetEmailActivity.class, new Intent()), "guest@example.com");
        waitFor(() -> screen.getString(R.string.jalrovik_set_email_reponse_set_phone).equals(ShadowToast.getTextOfLatestToast()));
    }
}
