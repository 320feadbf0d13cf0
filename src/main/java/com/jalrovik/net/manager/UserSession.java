package com.jalrovik.net.manager;

/**
 * The signed-in user's session, as the app service last set it: user id and session token.
 */
public final class UserSession {

    private static volatile long userId;
    private static volatile String token;

    private UserSession() {
    }

    /** The signed-in user's id; 0 when nobody is signed in. */
    public static long getUserId() {
        return userId;
    }

    public static String getToken() {
        return token;
    }

    /** Sets the session; (0, null) when nobody is signed in. */
    public static synchronized void set(long id, String sessionToken) {
        userId = id;
        token = sessionToken;
    }
}
