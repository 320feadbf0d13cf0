package com.jalrovik.net.api;

import com.jalrovik.app.module.update.UpdateChecker;
import com.jalrovik.net.manager.ServerConfigManager;
import com.google.gson.JsonObject;
import com.valvirex.android.rest.model.CopyLinkContentModel;
import com.valvirex.android.rest.model.EnterpriseParams;
import com.valvirex.android.rest.model.FriendReqData;
import com.valvirex.android.rest.model.BindEmailParam;
import com.valvirex.android.rest.model.Promotion;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.rest.model.NC20Response;
import com.valvirex.android.rest.model.contact.CompanyResponse;
import com.valvirex.android.rest.model.UserProfile;
import com.valvirex.android.rest.model.CloudMeetingRoom;
import com.valvirex.android.rest.model.oauth.OauthLoginParams;

import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.POST;
import retrofit2.http.PUT;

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

    /** Body: "deviceId". A guest account made for this sign-in. */
    @POST("api/v1/login/anonymous")
    Observable<LoginResponse> loginAnonymous(@Body Map<String, String> body);

    @POST("api/v1/oauth/login")
    Observable<LoginResponse> loginOauth(@Body OauthLoginParams params);

    /** The signed-in user's own meeting room. */
    @GET("api/v1/meeting-room")
    Observable<CloudMeetingRoom> getCloudMeetingRoom();

    /** Body: "phone", "purpose" ("register" or "reset"). The code goes out as a text message. */
    @POST("api/v1/verification-codes")
    Completable requestVerificationCode(@Body Map<String, String> body);

    /** Body: "phone", "purpose", "code". */
    @POST("api/v1/verification-codes/check")
    Completable checkVerificationCode(@Body Map<String, String> body);

    /** Body: "phone", "code", "displayName", "password". Answers the new user's sign-in. */
    @POST("api/v1/register")
    Observable<LoginResponse> register(@Body Map<String, String> body);

    /** Body: "phone", "code", "password". */
    @POST("api/v1/password/reset")
    Completable resetPassword(@Body Map<String, String> body);

    // Enterprises, their news, friend requests and meeting rooms.

    /** Body: "cmrId", "meetingNumber"; answers "shareUrl", "cmrId", "cmrNumber". */
    @POST("api/v1/cloud-meeting-rooms/share")
    Observable<Map<String, String>> requestShareUrl(@Body Map<String, String> body);

    /** Body: "number". */
    @POST("api/v1/cloud-meeting-rooms/copy-link")
    Observable<CopyLinkContentModel> getCopyLinkContent(@Body Map<String, String> body);

    /** Answers the enterprise: "id", "name", "creatorName", "admin", "adminCheck". */
    @POST("api/v1/enterprises")
    Observable<JsonObject> createEnterprise(@Body EnterpriseParams params);

    @GET("api/v1/enterprises/mine")
    Observable<JsonObject> getMyEnterprise();

    /** Body: "keyword" (URL-encoded). */
    @POST("api/v1/enterprises/search")
    Observable<List<CompanyResponse>> searchEnterprise(@Body Map<String, String> body);

    /** Body: "key" (the enterprise's name or id); answers "joined". */
    @POST("api/v1/enterprises/join")
    Observable<JsonObject> applyToJoinEnterprise(@Body Map<String, String> body);

    /** Body: "enterpriseId", "msgId", "action" ("1" pass, "2" reject). */
    @POST("api/v1/enterprises/requests")
    Completable handleJoinRequest(@Body Map<String, String> body);

    /** Body: "enterpriseId", "enabled"; answers the enterprise. */
    @POST("api/v1/enterprises/admin-check")
    Observable<JsonObject> setAdminCheck(@Body Map<String, Object> body);

    /** Body: "enterpriseId", "deviceSN". */
    @POST("api/v1/enterprises/devices")
    Observable<NC20Response> bindNc20ToEnterprise(@Body Map<String, String> body);

    /** Body: "syncKey"; answers "syncKey" and "messages" newer than it. */
    @POST("api/v1/news/sync")
    Observable<JsonObject> syncNews(@Body Map<String, String> body);

    @GET("api/v1/friend-requests")
    Observable<List<FriendReqData>> getFriendRequests();
    @GET("api/v1/app/version")
    Observable<UpdateChecker.VersionInfo> getAppVersion();

    /** Body: "displayName". */
    @PUT("api/v1/profile/display-name")
    Observable<UserProfile> updateDisplayName(@Body Map<String, String> body);

    /** Body: the JPEG. */
    @POST("api/v1/profile/picture")
    Observable<UserProfile> uploadProfilePicture(@Body RequestBody jpeg);

    /** Body: "password". */
    @POST("api/v1/password/check")
    Completable checkPassword(@Body Map<String, String> body);

    /** Body: "oldPassword", "newPassword". */
    @POST("api/v1/password")
    Completable changePassword(@Body Map<String, String> body);

    @POST("api/v1/logout")
    Completable logout();

    @POST("api/v1/email")
    Observable<UserProfile> bindEmail(@Body BindEmailParam param);

    @GET("api/v1/promotion")
    Observable<Promotion> getPromotion();

    @POST("api/v1/promotion/read")
    Completable markPromotionRead();

    /** Body: "event", "id". */
    @POST("api/v1/promotion/events")
    Completable reportPromotionEvent(@Body Map<String, String> body);

    /** Body: "text". */
    @POST("api/v1/feedback")
    Completable sendFeedback(@Body Map<String, String> body);

    /** Answer: {"url": ...}. */
    @GET("api/v1/face-image")
    Observable<ResponseBody> getFaceImage();

    /** Body: the JPEG; answer as getFaceImage. */
    @POST("api/v1/face-image")
    Observable<ResponseBody> uploadFaceImage(@Body RequestBody jpeg);

    // ---- contacts, friends, devices and their circles ----

    @GET("api/v1/relations")
    Observable<com.valvirex.android.rest.model.NemoRelations> getRelations();

    /** Body: "keyword". */
    @POST("api/v1/users/search")
    Observable<java.util.List<UserProfile>> searchUsers(@Body Map<String, Object> body);

    /** Body: "userId", "message", "deviceIds", "privacy". */
    @POST("api/v1/friends/requests")
    Observable<com.google.gson.JsonObject> addFriend(@Body Map<String, Object> body);

    /** Body: "deviceIds". */
    @POST("api/v1/friends/{id}/agree")
    Observable<com.google.gson.JsonObject> agreeFriend(@retrofit2.http.Path("id") long userId, @Body Map<String, Object> body);

    @retrofit2.http.DELETE("api/v1/friends/{id}")
    Observable<com.google.gson.JsonObject> removeFriend(@retrofit2.http.Path("id") long userId);

    /** Body: "phone" (the owner's), "type". */
    @POST("api/v1/nemo-requests")
    Observable<com.google.gson.JsonObject> requestNemo(@Body Map<String, Object> body);

    /** Body: "type", "nemoNumber", "requesterId". */
    @POST("api/v1/nemo-requests/agree")
    Observable<com.google.gson.JsonObject> agreeNemo(@Body Map<String, Object> body);

    @GET("api/v1/circles/{id}")
    Observable<com.valvirex.android.rest.model.NemoCircle> getCircle(@retrofit2.http.Path("id") long circleId);

    /** Body: "users", "nemos" (ids), "privacy". */
    @POST("api/v1/circles/{id}/members")
    Observable<com.google.gson.JsonObject> addMembers(@retrofit2.http.Path("id") long circleId, @Body Map<String, Object> body);

    /** Body: "id", "type" ("USER" or "NEMO"). */
    @POST("api/v1/circles/{id}/remove")
    Observable<com.google.gson.JsonObject> removeMember(@retrofit2.http.Path("id") long circleId, @Body Map<String, Object> body);

    /** Actions on a device: "name" ("name"), "exit", "avatar" ("data", base64), "advice-read", "manager" ("userId"). */
    @POST("api/v1/nemos/{id}/{action}")
    Observable<com.google.gson.JsonObject> nemo(@retrofit2.http.Path("id") long deviceId,
            @retrofit2.http.Path("action") String action, @Body Map<String, Object> body);

    @retrofit2.http.DELETE("api/v1/nemos/{id}")
    Observable<com.google.gson.JsonObject> unbindNemo(@retrofit2.http.Path("id") long deviceId);

    @POST("api/v1/notifications/{id}/read")
    Observable<com.google.gson.JsonObject> readNotification(@retrofit2.http.Path("id") long id);

    /** Body: "departmentId" (null: the whole enterprise; "mine": the user's department), "page", "size". */
    @POST("api/v1/contacts/page")
    Observable<com.valvirex.android.data.AllDepartments> contactsPage(@Body Map<String, Object> body);

    /** Body: "ids". Answer: "online", the ids of those online. */
    @POST("api/v1/contacts/online")
    Observable<com.google.gson.JsonObject> contactsOnline(@Body Map<String, Object> body);

    @GET("api/v1/nemos/{id}/advice")
    Observable<com.valvirex.android.rest.model.NemoNettoolAdvice> getAdvice(@retrofit2.http.Path("id") long deviceId);
}
