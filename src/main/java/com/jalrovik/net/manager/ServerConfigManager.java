package com.jalrovik.net.manager;

import okhttp3.HttpUrl;

/**
 * Holds the configuration last fetched from the server: its page URLs and the service phone.
 * Every URL is null until a configuration has been fetched.
 */
public final class ServerConfigManager {

    private static final ServerConfigManager INSTANCE = new ServerConfigManager();

    private volatile Config config;

    private ServerConfigManager() {
    }

    public static ServerConfigManager getInstance() {
        return INSTANCE;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public String getNewFeatureUrl() {
        return config == null ? null : config.newFeatureUrl;
    }

    public String getLiveServiceUrl(String longitude, String latitude, String appVersion) {
        return withQuery(config == null ? null : config.liveServiceUrl,
                "longitude", longitude, "latitude", latitude, "version", appVersion);
    }

    public String getLicenseUrl() {
        return config == null ? null : config.licenseUrl;
    }

    public String getNemoWebUrl() {
        return config == null ? null : config.nemoWebUrl;
    }

    /** May be null: not every server offers one. */
    public String getPrivacyPolicyUrl() {
        return config == null ? null : config.privacyPolicyUrl;
    }

    public String getUploadLogUrl() {
        return config == null ? null : config.uploadLogUrl;
    }

    /** The service phone number; empty when unknown, never null. */
    public String getServicePhone() {
        return config == null || config.servicePhone == null ? "" : config.servicePhone;
    }

    /** The version of the server's H5 pages; empty when unknown, never null. */
    public String getH5Version() {
        return config == null || config.h5Version == null ? "" : config.h5Version;
    }

    String getNemoSettingUrl() {
        return config == null ? null : config.nemoSettingUrl;
    }

    /** url with the given name/value pairs added as query parameters (null values left out). */
    static String withQuery(String url, String... namesAndValues) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null) {
            return url;
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                builder.addQueryParameter(namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return builder.build().toString();
    }

    /** The configuration as the server sends it. */
    public static class Config {
        String newFeatureUrl;
        String liveServiceUrl;
        String licenseUrl;
        String nemoWebUrl;
        String privacyPolicyUrl;
        String uploadLogUrl;
        String nemoSettingUrl;
        String servicePhone;
        String h5Version;
        int newFeatureVersion;
    }

    /** The newest version of the "what's new" page; 0 until a configuration has been fetched. */
    public int getNewFeatureVersion() {
        return config == null ? 0 : config.newFeatureVersion;
    }
}
