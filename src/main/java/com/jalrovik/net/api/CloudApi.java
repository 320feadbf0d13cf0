package com.jalrovik.net.api;

import com.jalrovik.net.manager.ServerConfigManager;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.rest.model.UserProfile;

import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The cloud server's REST API. Requests of a signed-in user carry the session token in
 * TOKEN_HEADER.
 */
public interface CloudApi {

    String TOKEN_HEADER = "X-Session-Token";

    @GET("api/v1/oauth/urls")
    Observable<Object> getOauthUrls();

    /** Body: "account", "password". */
    @POST("api/v1/login")
    Observable<LoginResponse> login(@Body Map<String, String> body);

    @GET("api/v1/profile")
    Observable<UserProfile> getUserProfile();

    @GET("api/v1/config")
    Observable<ServerConfigManager.Config> getServerConfig();

    /** Body: "screen", "action", "category", "label". */
    @POST("api/v1/user-actions")
    Completable reportUserAction(@Body Map<String, String> body);
}
