/*
 * Wraps one AppTestSupport for tests that act as several users. It binds the app's service and
 * registers a Messenger on the main looper whose handler keeps the latest copy of each reply,
 * keyed by its what code; reply() clears that slot, runs a service call and waits until the slot
 * fills again. A second path talks HTTP straight to the server as the user's other phone, logging
 * in once per number and keeping the token until a logout request drops it. Static helpers walk
 * the UI: they start a screen, follow the intent it started into the next activity, and press
 * buttons on dialogs found by tag after idling the main looper. close() releases the
 * AppTestSupport.
 */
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
import android.widget.ListView;
import android.widget.TextView;

import aidl.RemoteService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;

import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * Accounts on the server stand-in, signing in through the app's service and waiting for its
 * replies, the user's other phones (their own sessions, whose answers reach no screen), and the
 * steps a user takes between screens and dialogs.
 */
public final class NemoTestSupport {

    /**
     * Body handed to reply(); unlike Runnable it may throw the checked exceptions that service
     * calls declare.
     */
    public interface Call {
        void run() throws Exception;
    }

    public final AppTestSupport app;
    public final RemoteService rs;
    /**
     * Latest reply per what code, written by the handler on the main looper and read by reply(),
     * so each code holds only its most recent message.
     */
    private final SparseArray<Message> replies = new SparseArray<>();
    /**
     * Session token per phone number for requests made outside the app, filled on first use by
     * phone() and emptied by a logout request.
     */
    private final Map<String, String> phones = new HashMap<>();

    public NemoTestSupport() throws Exception {
        app = new AppTestSupport();
        // Binding with an empty Intent yields the service's binder, wrapped here as the AIDL
        // interface that every service call goes through.
        rs = RemoteService.Stub.asInterface(app.service().onBind(new Intent()));
        rs.registerMessenger(new Messenger(new Handler(Looper.getMainLooper(), m -> {
            // The message is copied with Message.obtain because the framework recycles the one it
            // dispatched once the handler returns; returning true marks it handled.
            replies.put(m.what, Message.obtain(m));
            return true;
        })));
    }

    public long account(String phone, String name) {
        // Every account gets the password "pw", which signIn and phone() both rely on; the id the
        // server returns is what friends() needs.
        return app.server.addAccount(phone, "pw", name);
    }

    public void signIn(String phone) throws Exception {
        rs.login(phone, "pw");
        // Waits until the profile belongs to this very number, so a profile left over from an
        // earlier sign-in does not end the wait early.
        waitFor(when(() -> rs.getUserProfile() != null && phone.equals(rs.getUserProfile().getCellPhone())));
    }

    /** b asks, a accepts; a stays signed in. */
    public void friends(String a, long aId, String b, long bId) throws Exception {
        signIn(b);
        // b sends the request and the helper waits for reply 4065; signing in as a then switches
        // the session before a accepts, waiting for 4066.
        reply(4065, () -> rs.addFriend(aId, "hi", new long[0], null));
        signIn(a);
        reply(4066, () -> rs.agreeFriend(String.valueOf(bId), new long[0]));
    }

    /** Runs a service call and waits for its reply. */
    public Message reply(int what, Call call) throws Exception {
        // Clearing first matters: a reply with the same code from an earlier call would otherwise
        // satisfy the wait at once.
        replies.remove(what);
        call.run();
        waitFor(() -> replies.get(what) != null);
        return replies.get(what);
    }

    /** A request of the user's other phone. */
    public JsonObject phone(String phone, String method, String path, String body) throws Exception {
        // On the first request for a number, logs in over HTTP with the shared password and keeps
        // the "token" field of the response.
        if (!phones.containsKey(phone)) {
            phones.put(phone, read(open(null, "POST", "api/v1/login", "{\"account\":\"" + phone + "\",\"password\":\"pw\"}"))
                    .get("token").getAsString());
        }
        // For the logout path the token is removed from the map as it is sent, so the next request
        // from that number logs in again; every other path reuses the kept token.
        return read(open(path.equals("api/v1/logout") ? phones.remove(phone) : phones.get(phone), method, path, body));
    }

    private HttpURLConnection open(String token, String method, String path, String body) throws Exception {
        // The path is appended to the base URL as given, so it carries no leading slash, as in
        // "api/v1/login".
        HttpURLConnection connection = (HttpURLConnection) new URL(app.server.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        // A null token sends no session header, which is how the login request goes out.
        if (token != null) {
            connection.setRequestProperty("X-Session-Token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            // The body is written before read() asks for the response code, since output must come
            // first on an HttpURLConnection.
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static JsonObject read(HttpURLConnection connection) throws Exception {
        // Codes of 400 and above are read from the error stream, so a failed request still yields
        // its JSON body instead of throwing from getInputStream.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // A missing or empty body gives an empty JsonObject; a body that is not a JSON object
        // throws.
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    public static BooleanSupplier when(Callable<Boolean> condition) {
        // Any exception from the condition becomes an AssertionError, so a failing check stops the
        // test instead of being read as false.
        return () -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    /** The screen the activity started, started in turn. */
    public static <T extends AppCompatActivity> T next(Activity from, Class<T> type) {
        // Takes the next intent the activity started, checks its target class, then starts that
        // class with the same intent so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return AppTestSupport.start(type, intent);
    }

    /** Searches the number from the devices screen and opens the person, picking an offer (a row) when asked. */
    public static ContactDetailActivity find(String number, int offer) {
        NemosActivity nemos = AppTestSupport.start(NemosActivity.class, new Intent());
        nemos.findViewById(R.id.nemos_find).performClick();
        ContactSearchActivity search = next(nemos, ContactSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_keyword)).setText(number);
        ListView results = (ListView) search.findViewById(R.id.search_results);
        // Waits for exactly one result row, the one the following click opens.
        waitFor(() -> results.getAdapter() != null && results.getCount() == 1);
        results.performItemClick(null, 0, 0);
        // A negative offer means no choice dialog is expected; otherwise the row at that index of
        // the latest dialog's list is clicked.
        if (offer >= 0) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, offer, offer);
        }
        return next(search, ContactDetailActivity.class);
    }

    /** Opens the row of the user's requests. */
    public static NemoNotificationDetailActivity request(int row, String text) {
        NemosActivity nemos = AppTestSupport.start(NemosActivity.class, new Intent());
        ListView requests = (ListView) nemos.findViewById(R.id.nemos_requests);
        // The row's text is checked before the click, so a changed order fails here rather than
        // opening another request.
        assertEquals(text, requests.getItemAtPosition(row));
        requests.performItemClick(null, row, row);
        return next(nemos, NemoNotificationDetailActivity.class);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static AlertDialog dialog(AppCompatActivity activity, String tag) {
        // Idling the main looper runs pending fragment transactions, so the dialog fragment can be
        // found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types into the input dialog and presses OK. */
    public static void input(AppCompatActivity activity, String text) {
        AlertDialog dialog = dialog(activity, "NemoInputDialog");
        ((EditText) dialog.findViewById(R.id.nemo_input_text)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    public static void confirm(AppCompatActivity activity) {
        dialog(activity, "NemoPromptDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    public void close() {
        app.close();
    }
}
