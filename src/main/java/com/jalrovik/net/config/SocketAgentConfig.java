/*
 * Keeps the SOCKS agent setting in private preferences and turns it into a ProxySelector for the
 * HTTP client. Every getter reads the preferences again, so the selector and the authenticator see
 * a saved change on the next connection without being rebuilt. Connections already open keep their
 * route until they are closed.
 */
package com.jalrovik.net.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvirex.android.activity.MobileApplication;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The SOCKS agent setting: when on, the net layer reaches the server through the SOCKS proxy at
 * host:port, signing in with the user name and password if given.
 */
public final class SocketAgentConfig {

    private static final String PREFS = "socket_agent";

    private SocketAgentConfig() {
    }

    private static SharedPreferences prefs() {
        return MobileApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled() {
        return prefs().getBoolean("enabled", false);
    }

    public static String getHost() {
        return prefs().getString("host", "");
    }

    public static int getPort() {
        // 1080 is the usual SOCKS port and is used until a port is saved.
        return prefs().getInt("port", 1080);
    }

    public static String getUser() {
        return prefs().getString("user", "");
    }

    public static String getPassword() {
        return prefs().getString("password", "");
    }

    public static void save(boolean enabled, String host, int port, String user, String password) {
        prefs().edit().putBoolean("enabled", enabled).putString("host", host).putInt("port", port)
                .putString("user", user).putString("password", password).apply();
    }

    /** Chooses the agent for every request while the setting is on, a direct connection otherwise. */
    public static ProxySelector proxySelector() {
        // Authenticator.setDefault is process-wide, so each call to proxySelector replaces the
        // default for every connection in the app. It answers credentials only to SOCKS requests
        // while the agent is on and a user name is set. Returning null gives no credentials.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                String protocol = getRequestingProtocol();
                if (protocol != null && protocol.startsWith("SOCKS") && isEnabled() && !getUser().isEmpty()) {
                    return new PasswordAuthentication(getUser(), getPassword().toCharArray());
                }
                return null;
            }
        });
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // A blank host counts as off, even when enabled is saved as true.
                if (!isEnabled() || getHost().isEmpty()) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                // The host name is left unresolved here, so it is not looked up locally when the
                // proxy is chosen.
                return Collections.singletonList(new Proxy(Proxy.Type.SOCKS,
                        InetSocketAddress.createUnresolved(getHost(), getPort())));
            }

            // Failures are not recorded, so the next select returns the same agent again.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }
}
