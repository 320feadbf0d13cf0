package com.jalrovik.net.manager;

import com.jalrovik.net.config.ServerConfig;

import okhttp3.HttpUrl;

public final class UrlHelper {

    private UrlHelper() {
    }

    /** A page URL made absolute against the server address; absolute URLs stay as they are. */
    public static String buildPageUrl(String url) {
        if (url == null || HttpUrl.parse(url) != null) {
            return url;
        }
        HttpUrl base = HttpUrl.parse(ServerConfig.getBaseUrl());
        HttpUrl resolved = base == null ? null : base.resolve(url);
        return resolved == null ? url : resolved.toString();
    }
}
