/*
 * Test fixture for the enterprise tests: one app with a test server holding two accounts, Alice
 * and Bob, and the app's RemoteService obtained by binding the app's service directly. signIn and
 * create drive that service and wait on its login response and on EnterprisePreferences. post acts
 * for a user over plain HTTP, as another device would, without touching the app's session. close
 * releases the app and should be called once after each test.
 */
package com.valvirex.android.enterprise;

import static com.valvirex.android.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import aidl.RemoteService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvirex.android.AppTestSupport;
import com.valvirex.android.preferences.EnterprisePreferences;
import com.valvirex.android.rest.model.EnterpriseParams;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Users of the server stand-in, signed in through the app's service, and what they do elsewhere. */
final class Accounts {

    /**
     * The app under test; its server field gives the test server's accounts, base URL and devices.
     */
    final AppTestSupport app;
    /**
     * The binder interface of the app's own service, used as the screens would use it.
     */
    final RemoteService service;
    /**
     * Account ids returned by addAccount; they are the keys the tests pass to
     * EnterprisePreferences.
     */
    final long alice;
    final long bob;

    Accounts() throws Exception {
        app = new AppTestSupport();
        alice = app.server.addAccount("13800000001", "secret", "Alice");
        bob = app.server.addAccount("13800000002", "secret", "Bob");
        // onBind's binder is wrapped with Stub.asInterface, so calls reach the service's
        // implementation within the test process.
        service = RemoteService.Stub.asInterface(app.service().onBind(new Intent()));
    }

    /** Signs the app in as the user and waits for the user's meeting room and enterprise. */
    void signIn(String phone) throws Exception {
        service.login(phone, "secret");
        // Polls until the login response belongs to this phone and the cloud meeting room has
        // arrived; an exception while fields are still null counts as not yet.
        waitFor(() -> {
            try {
                return service.getLoginResponse() != null
                        && phone.equals(service.getLoginResponse().getUserProfile().getCellPhone())
                        && service.getCloudMeetingRoom() != null;
            } catch (Exception e) {
                return false;
            }
        });
        // Waits a further 300 ms for background work that follows sign-in, then runs what it
        // posted to the main looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user (signed in) makes an enterprise through the service, as its create screen does. */
    void create(String phone, String name) throws Exception {
        // Signs in first, because the service creates the enterprise for the current user.
        signIn(phone);
        EnterpriseParams params = new EnterpriseParams();
        params.setName(name);
        service.createEnterprise(params);
        // The enterprise is stored under the signed-in user's id, so the helper waits until the
        // preferences hold the new name for that id.
        long id = service.getLoginResponse().getUserProfile().getId();
        waitFor(() -> name.equals(EnterprisePreferences.getInstance().getEnterpriseName(id)));
    }

    /** A request of the user to the server stand-in, as another device of theirs would send it. */
    JsonObject post(String phone, String path, String json) throws Exception {
        OkHttpClient client = new OkHttpClient();
        MediaType type = MediaType.parse("application/json");
        // Logs in over REST with the shared password "secret" to get a session token separate from
        // the app's.
        String login = client.newCall(new Request.Builder().url(app.server.getBaseUrl() + "api/v1/login")
                .post(RequestBody.create(type, "{\"account\":\"" + phone + "\",\"password\":\"secret\"}"))
                .build()).execute().body().string();
        // Reads the token field of the login answer; an answer without it fails the test with an
        // exception.
        String token = JsonParser.parseString(login).getAsJsonObject().get("token").getAsString();
        String answer = client.newCall(new Request.Builder().url(app.server.getBaseUrl() + path)
                .header("X-Session-Token", token).post(RequestBody.create(type, json)).build())
                .execute().body().string();
        // An empty answer becomes an empty JsonObject, so callers can still ask it for fields.
        return answer.isEmpty() ? new JsonObject() : JsonParser.parseString(answer).getAsJsonObject();
    }

    /** Lays the list out and answers its row. */
    static View row(RecyclerView list, int position) {
        // Measures 1080 px wide exactly and up to 4000 px high, then lays out, so the layout
        // manager creates the row views; a row that falls beyond 4000 px comes back null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Starts the activity, then idles the main looper so the work it posted while starting has run
     * before the test reads views.
     */
    static <T extends AppCompatActivity> T open(Class<T> type, Intent intent) {
        T screen = AppTestSupport.start(type, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    void close() {
        // Shuts down the app built in the constructor; each test calls this from its tearDown.
        app.close();
    }
}
