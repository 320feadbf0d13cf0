package com.valvirex.android.rest.model.oauth;

import java.util.List;

/**
 * The third-party sign-in platforms the server offers, each with its sign-in page.
 */
public class OauthUrlsResponse {

    private List<ThirdOauthInfo> data;

    public List<ThirdOauthInfo> getData() {
        return data;
    }

    public static class ThirdOauthInfo {

        private String platformName;

        private String url;

        public String getPlatformName() {
            return platformName;
        }

        public String getUrl() {
            return url;
        }
    }
}
