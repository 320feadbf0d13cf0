/*
 * Wraps the cloud REST API for the rest of the app as a singleton. Each public method builds its
 * request body and defers the call to api() until subscription. api() reads the server address
 * then, and builds the Retrofit interface again only when the address has changed. All requests
 * share one OkHttpClient, which routes through the SOCKS agent setting and adds the session token
 * header. Because the work is deferred, a missing address or a bad one reaches the subscriber as
 * an error, never as an exception from the method itself.
 */
package com.jalrovik.net.manager;

import com.jalrovik.app.module.update.UpdateChecker;
import com.jalrovik.net.api.CloudApi;
import com.jalrovik.net.config.ServerConfig;
import com.google.gson.JsonObject;
import com.valvirex.android.rest.model.CopyLinkContentModel;
import com.valvirex.android.rest.model.EnterpriseParams;
import com.valvirex.android.rest.model.FriendReqData;
import com.jalrovik.net.config.SocketAgentConfig;
import com.valvirex.android.rest.model.BindEmailParam;
import com.valvirex.android.rest.model.Promotion;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.rest.model.NC20Response;
import com.valvirex.android.rest.model.contact.CompanyResponse;
import com.valvirex.android.rest.model.UserProfile;
import com.valvirex.android.rest.model.CloudMeetingRoom;
import com.valvirex.android.rest.model.oauth.OauthLoginParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Observable;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The REST client of the cloud server at the address the server setting holds. Each request
 * reads the setting when it is subscribed to; without a valid address it fails with an
 * IOException.
 */
public final class HttpManager {

    /**
     * Created eagerly when the class loads, so the client and its proxy selector exist before the
     * first request.
     */
    private static final HttpManager INSTANCE = new HttpManager();

    /**
     * Calling SocketAgentConfig.proxySelector here also installs its default Authenticator when
     * the class loads. The selector reads the agent setting on each new connection, so this client
     * never needs rebuilding.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .proxySelector(SocketAgentConfig.proxySelector())
            .addInterceptor(chain -> {
                Request request = chain.request();
                // The token is read on every request, not when the client is built, so sign-in and
                // sign-out take effect on the next request. With no token, or an empty one, the
                // request goes without the header.
                String token = UserSession.getToken();
                if (token != null && !token.isEmpty()) {
                    request = request.newBuilder().header(CloudApi.TOKEN_HEADER, token).build();
                }
                return chain.proceed(request);
            })
            .build();

    /**
     * The address the cached api was built for; api() compares it with the current setting.
     */
    private String baseUrl;

    /**
     * Null until the first api() call that finds a valid address.
     */
    private CloudApi api;

    private HttpManager() {
    }

    public static HttpManager getInstance() {
        return INSTANCE;
    }

    public Observable<Object> getOauthUrls() {
        // defer runs api() at subscription, so an IOException from it arrives as onError, and each
        // new subscription uses the address set at that moment.
        return Observable.defer(() -> api().getOauthUrls());
    }

    public Observable<LoginResponse> login(String account, String password) {
        // The map is built once, when this method is called, and each resubscription sends the
        // same map.
        Map<String, String> body = new HashMap<>();
        body.put("account", account);
        body.put("password", password);
        return Observable.defer(() -> api().login(body));
    }

    public Observable<UserProfile> getUserProfile() {
        return Observable.defer(() -> api().getUserProfile());
    }

    public Observable<ServerConfigManager.Config> getServerConfig() {
        return Observable.defer(() -> api().getServerConfig());
    }

    public Completable reportUserAction(String screen, String action, String category, String label) {
        Map<String, String> body = new HashMap<>();
        body.put("screen", screen);
        body.put("action", action);
        body.put("category", category);
        body.put("label", label);
        // Completable carries no answer; subscribers learn only success or error.
        return Completable.defer(() -> api().reportUserAction(body));
    }

    /**
     * Synchronized so that threads subscribing at once don't build the interface twice, and so
     * that baseUrl always names the address the cached api was built for.
     */
    private synchronized CloudApi api() throws IOException {
        String url = ServerConfig.getBaseUrl();
        // HttpUrl.parse answers null for anything that is not an absolute http or https URL, such
        // as a host typed without its scheme. Then no Retrofit is built and the error text quotes
        // the setting.
        if (HttpUrl.parse(url) == null) {
            throw new IOException("No valid server address set: '" + url + "'");
        }
        if (api == null || !url.equals(baseUrl)) {
            // Retrofit rejects a base URL whose path does not end in "/". ServerConfig.setBaseUrl
            // appends one, and inside defer the rejection also reaches the subscriber as an error.
            api = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(CloudApi.class);
            // Recorded only after the build succeeds, so a failed build is tried again on the next
            // call.
            baseUrl = url;
        }
        return api;
    }

    public Observable<LoginResponse> loginAnonymous(String deviceId) {
        Map<String, String> body = new HashMap<>();
        body.put("deviceId", deviceId);
        // Sends only the device id and carries no user credentials.
        return Observable.defer(() -> api().loginAnonymous(body));
    }

    public Observable<LoginResponse> loginOauth(OauthLoginParams params) {
        return Observable.defer(() -> api().loginOauth(params));
    }

    public Observable<CloudMeetingRoom> getCloudMeetingRoom() {
        return Observable.defer(() -> api().getCloudMeetingRoom());
    }

    /** purpose: "register" or "reset". */
    public Completable requestVerificationCode(String phone, String purpose) {
        Map<String, String> body = new HashMap<>();
        body.put("phone", phone);
        body.put("purpose", purpose);
        // The server sends the code by text message; the Completable reports only whether the
        // request was accepted.
        return Completable.defer(() -> api().requestVerificationCode(body));
    }

    public Completable checkVerificationCode(String phone, String purpose, String code) {
        Map<String, String> body = new HashMap<>();
        body.put("phone", phone);
        body.put("purpose", purpose);
        body.put("code", code);
        // purpose must be the same as in requestVerificationCode for the same phone.
        return Completable.defer(() -> api().checkVerificationCode(body));
    }

    public Observable<LoginResponse> register(String phone, String code, String displayName, String password) {
        Map<String, String> body = new HashMap<>();
        body.put("phone", phone);
        body.put("code", code);
        body.put("displayName", displayName);
        body.put("password", password);
        // Signs the new user in; the caller keeps the returned token so the interceptor sends it
        // afterwards.
        return Observable.defer(() -> api().register(body));
    }

    public Completable resetPassword(String phone, String code, String password) {
        Map<String, String> body = new HashMap<>();
        body.put("phone", phone);
        body.put("code", code);
        body.put("password", password);
        return Completable.defer(() -> api().resetPassword(body));
    }

    // Enterprises, their news, friend requests and meeting rooms.

    public Observable<Map<String, String>> requestShareUrl(String cmrId, String meetingNumber) {
        Map<String, String> body = new HashMap<>();
        body.put("cmrId", cmrId);
        body.put("meetingNumber", meetingNumber);
        return Observable.defer(() -> api().requestShareUrl(body));
    }

    public Observable<CopyLinkContentModel> getCopyLinkContent(String meetingNumber) {
        Map<String, String> body = new HashMap<>();
        body.put("number", meetingNumber);
        return Observable.defer(() -> api().getCopyLinkContent(body));
    }

    public Observable<JsonObject> createEnterprise(EnterpriseParams params) {
        return Observable.defer(() -> api().createEnterprise(params));
    }

    public Observable<JsonObject> getMyEnterprise() {
        return Observable.defer(() -> api().getMyEnterprise());
    }

    /**
     * The keyword is sent as given; the caller URL-encodes it beforehand.
     */
    public Observable<List<CompanyResponse>> searchEnterprise(String encodedKeyword) {
        Map<String, String> body = new HashMap<>();
        body.put("keyword", encodedKeyword);
        return Observable.defer(() -> api().searchEnterprise(body));
    }

    public Observable<JsonObject> applyToJoinEnterprise(String key) {
        Map<String, String> body = new HashMap<>();
        body.put("key", key);
        return Observable.defer(() -> api().applyToJoinEnterprise(body));
    }

    public Completable handleJoinRequest(String enterpriseId, String msgId, String action) {
        Map<String, String> body = new HashMap<>();
        body.put("enterpriseId", enterpriseId);
        body.put("msgId", msgId);
        body.put("action", action);
        return Completable.defer(() -> api().handleJoinRequest(body));
    }

    public Observable<JsonObject> setAdminCheck(String enterpriseId, boolean enabled) {
        // An Object map, so Gson writes enabled as a JSON boolean rather than a string.
        Map<String, Object> body = new HashMap<>();
        body.put("enterpriseId", enterpriseId);
        body.put("enabled", enabled);
        return Observable.defer(() -> api().setAdminCheck(body));
    }

    /**
     * The serial number comes first here, while the body lists enterpriseId first. Swapped
     * arguments send each value under the wrong key.
     */
    public Observable<NC20Response> bindNc20ToEnterprise(String deviceSN, String enterpriseId) {
        Map<String, String> body = new HashMap<>();
        body.put("deviceSN", deviceSN);
        body.put("enterpriseId", enterpriseId);
        return Observable.defer(() -> api().bindNc20ToEnterprise(body));
    }

    public Observable<JsonObject> syncNews(String syncKey) {
        Map<String, String> body = new HashMap<>();
        body.put("syncKey", syncKey);
        // Pass the syncKey from the previous answer to get only newer messages.
        return Observable.defer(() -> api().syncNews(body));
    }

    public Observable<List<FriendReqData>> getFriendRequests() {
        return Observable.defer(() -> api().getFriendRequests());
    }

    public Observable<UpdateChecker.VersionInfo> getAppVersion() {
        return Observable.defer(() -> api().getAppVersion());
    }

    public Observable<UserProfile> updateDisplayName(String displayName) {
        // Unlike the methods above, the body is built inside defer, so every subscription gets a
        // fresh map.
        return Observable.defer(() -> api().updateDisplayName(body("displayName", displayName)));
    }

    public Observable<UserProfile> uploadProfilePicture(byte[] jpeg) {
        // The bytes go out as an image/jpeg body, with no encoding of their own.
        return Observable.defer(() -> api().uploadProfilePicture(jpeg(jpeg)));
    }

    public Completable checkPassword(String password) {
        return Completable.defer(() -> api().checkPassword(body("password", password)));
    }

    public Completable changePassword(String oldPassword, String newPassword) {
        return Completable.defer(() -> api().changePassword(body("oldPassword", oldPassword, "newPassword", newPassword)));
    }

    public Completable logout() {
        // The interceptor still adds the token, which tells the server which session to end.
        return Completable.defer(() -> api().logout());
    }

    public Observable<UserProfile> bindEmail(BindEmailParam param) {
        return Observable.defer(() -> api().bindEmail(param));
    }

    public Observable<Promotion> getPromotion() {
        return Observable.defer(() -> api().getPromotion());
    }

    public Completable markPromotionRead() {
        return Completable.defer(() -> api().markPromotionRead());
    }

    public Completable reportPromotionEvent(String event, String id) {
        return Completable.defer(() -> api().reportPromotionEvent(body("event", event, "id", id)));
    }

    public Completable sendFeedback(String text) {
        return Completable.defer(() -> api().sendFeedback(body("text", text)));
    }

    public Observable<ResponseBody> getFaceImage() {
        // The answer is the raw body holding {"url": ...}. The subscriber parses it and closes it,
        // as Retrofit leaves a ResponseBody open.
        return Observable.defer(() -> api().getFaceImage());
    }

    public Observable<ResponseBody> uploadFaceImage(byte[] jpeg) {
        return Observable.defer(() -> api().uploadFaceImage(jpeg(jpeg)));
    }

    private static Map<String, String> body(String... namesAndValues) {
        Map<String, String> body = new HashMap<>();
        // Arguments come in name and value pairs, and an odd last name is ignored. Example: ("a",
        // "1", "b") runs once for i = 0, then stops at i = 2 because 3 < 3 fails, giving {a=1}.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            body.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return body;
    }

    private static RequestBody jpeg(byte[] jpeg) {
        return RequestBody.create(MediaType.parse("image/jpeg"), jpeg);
    }

    /** Closes the idle connections, so the next requests take the agent setting as it now is. */
    public void evictConnections() {
        // The proxy selector is asked only when a new connection opens, so pooled connections
        // would keep the old route. evictAll closes the idle ones; connections in use finish on
        // their current route.
        client.connectionPool().evictAll();
    }

    /** The REST interface itself, for callers that build their own requests on it. */
    public CloudApi cloudApi() throws IOException {
        // Unlike the deferred methods, this throws at once when no valid address is set. A caller
        // that keeps the result goes on using the old address after the setting changes.
        return api();
    }
}
