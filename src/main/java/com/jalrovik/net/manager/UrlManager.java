package com.jalrovik.net.manager;

public final class UrlManager {

    private static final UrlManager INSTANCE = new UrlManager();

    private UrlManager() {
    }

    public static UrlManager getInstance() {
        return INSTANCE;
    }

    /** The device's web-settings page; empty until the server configuration is fetched. */
    public String getNemoSettingUrl(long nemoId, String appVersion, String adviceId, String adviceType) {
        String url = ServerConfigManager.withQuery(ServerConfigManager.getInstance().getNemoSettingUrl(),
                "nemoId", String.valueOf(nemoId), "version", appVersion,
                "adviceId", adviceId, "adviceType", adviceType);
        return url == null ? "" : url;
    }
}
