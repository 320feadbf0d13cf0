package com.valvirex.android;

import static com.valvirex.android.AppTestSupport.waitFor;

import android.content.Intent;

import aidl.RemoteService;

import com.jalrovik.net.manager.ServerConfigManager;

import java.util.concurrent.Callable;

/**
 * An account on the server stand-in, signed in through the app's service as the sign-in screen
 * leaves it: stored login, meeting room and server configuration fetched.
 */
public final class SignedIn {

    public static final String PASSWORD = "secret1";

    public final long userId;
    public final RemoteService service;

    public SignedIn(AppTestSupport app, String phone, String name) {
        userId = app.server.addAccount(phone, PASSWORD, name);
        service = RemoteService.Stub.asInterface(app.service().onBind(new Intent()));
        ServerConfigManager.getInstance().setConfig(null);
        call(() -> {
            service.login(phone, PASSWORD);
            service.fetchServerConfig(true, false);
            return null;
        });
        waitFor(() -> call(service::getCloudMeetingRoom) != null && ServerConfigManager.getInstance().getConfig() != null);
    }

    /** The call's result, its exception rethrown unchecked. */
    public static <T> T call(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
