/*
 * Static helpers that let the login-screen tests type into views, tap them and read their text by
 * view id, and check which activity a tap started. started waits until the activity's shadow holds
 * a started intent, takes it and asserts its class name. joinMeeting and next both go through
 * started, so each of them uses up one started intent. Calls must therefore follow the tap that
 * started the screen and come in the order the screens were started.
 */
package com.valvirex.android.activity.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;

/** Taps, typing and the screens a tap starts. */
final class Screens {

    /**
     * Only static helpers; no instances.
     */
    private Screens() {
    }

    /**
     * The view under the id must be a TextView or a subclass such as EditText, or the cast fails.
     */
    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        // Runs the view's click listener at once, on the calling thread.
        screen.findViewById(id).performClick();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The screen the last tap started, checked to be of the type given. */
    static Intent started(Activity screen, String type) {
        // Polls until the shadow has a pending started intent; getNextStartedActivity on the next
        // line then removes it, so a second call sees the following one.
        AppTestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // A missing intent or one without a component compares as null, so the assertion fails
        // with a message instead of a NullPointerException.
        assertEquals(type, next == null || next.getComponent() == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** Answers the meeting-number question; the call screen starts with the number. */
    static void joinMeeting(AppCompatActivity screen, String number) {
        // The dialog fragment is added asynchronously, so the helper waits until the
        // "join_meeting" tag can be found.
        AppTestSupport.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("join_meeting") != null);
        View dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("join_meeting")).getView();
        ((TextView) dialog.findViewById(R.id.dialog_input_iv)).setText(number);
        // Runs whatever the text change queued on the main looper before the primary button is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.dialog_primary_button).performClick();
        // The call screen must be the next started activity and must carry the typed number as its
        // "call_number" extra.
        assertEquals(number, started(screen, "com.valvirex.android.activity.call.CallActivity").getStringExtra("call_number"));
    }

    /**
     * Checks that the next started intent targets the given class, then starts that activity from
     * the same intent so its extras reach it.
     */
    static <T extends AppCompatActivity> T next(Activity screen, Class<T> type) {
        return AppTestSupport.start(type, started(screen, type.getName()));
    }
}
