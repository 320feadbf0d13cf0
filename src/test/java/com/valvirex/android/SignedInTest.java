/*
 * Base for tests of screens that need a signed-in user. Before each test it creates the test
 * support, adds the account, binds the app's service and logs in. It then fetches the server
 * configuration and pumps the main looper until both the meeting room and the configuration are
 * present. Subclasses reach the same service, account id and helper methods.
 */
package com.valvirex.android;

import static com.valvirex.android.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import aidl.RemoteService;

import com.jalrovik.net.manager.ServerConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests of a signed-in user's screens: Alice's account on the server stand-in, signed in through
 * the app's service as the sign-in screen leaves it (stored login, meeting room, configuration).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInTest {

    public static final String PHONE = "86-13800000001";
    public static final String PASSWORD = "secret1";

    protected AppTestSupport app;
    protected RemoteService service;
    protected long userId;

    /** A call of the service, its exception rethrown unchecked. */
    public interface Call<T> {
        T on(RemoteService service) throws Exception;
    }

    @Before
    public void signIn() throws Exception {
        app = new AppTestSupport();
        userId = app.server.addAccount(PHONE, PASSWORD, "Alice");
        service = RemoteService.Stub.asInterface(app.service().onBind(new Intent()));
        // Cleared so the wait below can only be satisfied by a configuration fetched in this test,
        // not one left in the singleton.
        ServerConfigManager.getInstance().setConfig(null);
        service.login(PHONE, PASSWORD);
        service.fetchServerConfig(true, false);
        // waitFor keeps idling the main looper, because the replies come from the service's
        // threads.
        waitFor(() -> call(RemoteService::getCloudMeetingRoom) != null && ServerConfigManager.getInstance().getConfig() != null);
    }

    @After
    public void close() {
        app.close();
    }

    /**
     * Wraps checked exceptions so that service calls fit in lambdas such as waitFor's condition.
     */
    protected <T> T call(Call<T> call) {
        try {
            return call.on(service);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static Intent next(Activity screen) {
        // Consumes the intent, so a second call returns the next one or null.
        return shadowOf(screen).getNextStartedActivity();
    }
}
