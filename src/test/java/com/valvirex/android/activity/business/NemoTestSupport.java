package com.valvirex.android.activity.business;

import static com.valvirex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.widget.EditText;

import aidl.RemoteService;

import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;

/**
 * Accounts and devices on the server stand-in, signing in through the app's service, the service's
 * replies, and the steps a user takes between screens.
 */
final class NemoTestSupport {

    interface Call {
        void run() throws Exception;
    }

    final AppTestSupport app;
    final RemoteService rs;
    private final SparseArray<Message> replies = new SparseArray<>();

    NemoTestSupport() throws Exception {
        app = new AppTestSupport();
        rs = RemoteService.Stub.asInterface(app.service().onBind(new Intent()));
        rs.registerMessenger(new Messenger(new Handler(Looper.getMainLooper(), m -> {
            replies.put(m.what, Message.obtain(m));
            return true;
        })));
    }

    long account(String phone, String name) {
        return app.server.addAccount(phone, "pw", name);
    }

    void signIn(String phone) throws Exception {
        rs.login(phone, "pw");
        waitFor(() -> {
            try {
                return rs.getUserProfile() != null && phone.equals(rs.getUserProfile().getCellPhone());
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Makes the two users friends as they would: b asks, a accepts; a stays signed in. */
    void friends(String a, long aId, String b, long bId) throws Exception {
        signIn(b);
        reply(4065, () -> rs.addFriend(aId, "hi", new long[0], null));
        signIn(a);
        reply(4066, () -> rs.agreeFriend(String.valueOf(bId), new long[0]));
    }

    /** Runs a service call and waits for its reply. */
    Message reply(int what, Call call) throws Exception {
        replies.remove(what);
        call.run();
        waitFor(() -> replies.get(what) != null);
        return replies.get(what);
    }

    /** A condition on the service, for waitFor. */
    static java.util.function.BooleanSupplier when(java.util.concurrent.Callable<Boolean> condition) {
        return () -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    /** The screen the activity started, started in turn. */
    static <T extends AppCompatActivity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return AppTestSupport.start(type, intent);
    }

    static AlertDialog dialog(AppCompatActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    /** Types into the input dialog and presses OK. */
    static void input(AppCompatActivity activity, String text) {
        AlertDialog dialog = dialog(activity, "NemoInputDialog");
        ((EditText) dialog.findViewById(R.id.nemo_input_text)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void confirm(AppCompatActivity activity) {
        dialog(activity, "NemoPromptDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    void close() {
        app.close();
    }
}
