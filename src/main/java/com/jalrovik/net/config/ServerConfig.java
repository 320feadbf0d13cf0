package com.jalrovik.net.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvirex.android.activity.MobileApplication;

import okhttp3.HttpUrl;

/**
 * The server address setting. Empty until the set-server screen (or whoever starts the app)
 * writes it.
 */
public final class ServerConfig {

    private static final String PREFS = "server_config";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_DIAGNOSE_HOST = "diagnose_host";
    private static final String KEY_DIAGNOSE_PORT = "diagnose_port";

    private ServerConfig() {
    }

    /** The server's base URL, ending with "/"; empty when not set. */
    public static String getBaseUrl() {
        return prefs().getString(KEY_BASE_URL, "");
    }

    public static void setBaseUrl(String baseUrl) {
        String url = baseUrl == null ? "" : baseUrl.trim();
        if (!url.isEmpty() && !url.endsWith("/")) {
            url = url + "/";
        }
        prefs().edit().putString(KEY_BASE_URL, url).apply();
    }

    /** Host of the network-diagnosis server: its setting, else the server's host. */
    public static String getDiagnoseHost() {
        HttpUrl url = HttpUrl.parse(getBaseUrl());
        return prefs().getString(KEY_DIAGNOSE_HOST, url == null ? "" : url.host());
    }

    /** Port of the network-diagnosis server: its setting, else the server's port. */
    public static String getDiagnosePort() {
        HttpUrl url = HttpUrl.parse(getBaseUrl());
        return prefs().getString(KEY_DIAGNOSE_PORT, url == null ? "" : String.valueOf(url.port()));
    }

    public static void setDiagnoseServer(String host, int port) {
        prefs().edit().putString(KEY_DIAGNOSE_HOST, host).putString(KEY_DIAGNOSE_PORT, String.valueOf(port)).apply();
    }

    private static SharedPreferences prefs() {
        return MobileApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
