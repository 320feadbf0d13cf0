/*
 * Runs as a bound Android service that holds the signed-in login in memory and in the database,
 * runs server requests from HttpManager on RxJava's io scheduler, and reports each outcome as a
 * Message to the Messengers that clients register through the binder. Each reply's what is one of
 * the MSG_ codes, arg1 usually an HTTP status, and obj the payload or the failure. onCreate
 * restores the stored login and, when there is one, refreshes the profile, server config, meeting
 * room and enterprise data; signIn does the same work after a fresh login. Every subscription goes
 * into one CompositeDisposable that onDestroy disposes. Contact, friend, device and circle calls
 * go to ContactsBackend, which gets this service's send method and the same disposables.
 */
package com.valvirex.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.log.L;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import aidl.RemoteService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jalrovik.net.manager.HttpManager;
import com.jalrovik.net.manager.ServerConfigManager;
import com.jalrovik.net.manager.UserSession;
import com.valvirex.android.business.DatabaseAccessor;
import com.valvirex.android.data.EnterpriseSearchState;
import com.valvirex.android.db.helper.DBManager;
import com.valvirex.android.preferences.EnterprisePreferences;
import com.valvirex.android.preferences.UserPreferences;
import com.valvirex.android.rest.model.EnterpriseParams;
import com.valvirex.android.rest.model.FriendReqData;
import com.valvirex.android.preferences.AppPreferences;
import com.valvirex.android.rest.model.BindEmailParam;
import com.valvirex.android.rest.model.Promotion;
import com.valvirex.android.utils.NewFeatureUtils;
import com.valvirex.shared.call.NetworkState;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.rest.model.MessageData;
import com.valvirex.android.rest.model.NC20Response;
import com.valvirex.android.rest.model.RestMessage;
import com.valvirex.android.rest.model.UserProfile;
import com.valvirex.android.rest.model.CloudMeetingRoom;
import com.valvirex.android.rest.model.oauth.OauthLoginParams;
import com.valvirex.android.preferences.GuidePreferenceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * The app service, in the app's own process: keeps the signed-in user's data, does the server
 * work on RxJava's io scheduler and sends each reply to every registered Messenger.
 */
public class NemoService extends Service {

    private static final String TAG = "NemoService";

    /**
     * Reply codes that clients match against Message.what; MSG_LOGIN_RESPONSE always carries arg1
     * 0, with obj either the LoginResponse or the value from failure.
     */
    public static final int MSG_LOGIN_RESPONSE = 4080;
    public static final int MSG_SERVER_CONFIG = 4087;

    /**
     * A copy-on-write list, because binder threads register and unregister while io threads walk
     * it in reply and send, and those loops remove a dead Messenger while iterating.
     */
    private final List<Messenger> messengers = new CopyOnWriteArrayList<>();

    /**
     * Holds every running request; once onDestroy disposes it, a request added later is disposed
     * at once, so binder calls made after that point start no work.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Created in onCreate; setLogin writes through it, so no login change may happen before
     * onCreate has run.
     */
    private DatabaseAccessor accessor;

    /**
     * Volatile because binder threads and io threads both read it; null means no one is signed in.
     * refreshProfile compares it by identity to detect a sign-in change.
     */
    private volatile LoginResponse loginResponse;

    /**
     * Binder calls arrive on binder threads; most start a request and return at once, and the
     * answer comes later as a Message.
     */
    private final RemoteService.Stub binder = new RemoteService.Stub() {

        @Override
        public void registerMessenger(Messenger messenger) {
            // Messenger equality compares the underlying binder, so registering the same client
            // twice is ignored rather than doubling each reply.
            if (messenger != null && !messengers.contains(messenger)) {
                messengers.add(messenger);
                // A client that registers after the friend requests were broadcast would otherwise
                // never see them, so the current list goes to it directly.
                pushFriendRequests(messenger);
            }
        }

        @Override
        public void unregisterMessenger(Messenger messenger) {
            messengers.remove(messenger);
        }

        @Override
        public void reportUserAction(String screen, String action, String category, String label) {
            // Fire and forget: success and failure both send nothing back, and a failure is only
            // logged.
            disposables.add(HttpManager.getInstance().reportUserAction(screen, action, category, label)
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> {
                    }, e -> L.e(TAG, "reportUserAction failed", e)));
        }

        @Override
        public void login(String account, String password) {
            // The login, OAuth, anonymous and register calls all go through signIn, so each of
            // them ends in one MSG_LOGIN_RESPONSE reply.
            signIn(HttpManager.getInstance().login(account, password));
        }

        @Override
        public void fetchServerConfig(boolean force, boolean notify) {
            loadServerConfig(force, notify);
        }

        @Override
        public LoginResponse getLoginResponse() {
            return loginResponse;
        }

        @Override
        public UserProfile getUserProfile() {
            // The field is read once into a local so the null check and the use see the same
            // login.
            LoginResponse login = loginResponse;
            return login == null ? null : login.getUserProfile();
        }

        @Override
        public void loginOauth(OauthLoginParams params) {
            signIn(HttpManager.getInstance().loginOauth(params));
        }

        @Override
        public void loginAnonymous() {
            // The anonymous account is keyed by the device id stored by GuidePreferenceHelper.
            signIn(HttpManager.getInstance().loginAnonymous(new GuidePreferenceHelper(NemoService.this).getDeviceId()));
        }

        @Override
        public void register(String phone, String code, String displayName, String password) {
            signIn(HttpManager.getInstance().register(phone, code, displayName, password));
        }

        @Override
        public CloudMeetingRoom getCloudMeetingRoom() {
            LoginResponse login = loginResponse;
            // meetingRoomLogin records which login the cached room belongs to; when it is a
            // different login, a fetch starts in the background and this call returns null. For
            // example, right after a sign-in whose room fetch failed, the first call returns null
            // and a later call returns the fetched room.
            if (login != null && meetingRoomLogin != login) {
                disposables.add(loadMeetingRoom(login).subscribeOn(Schedulers.io()).subscribe());
            }
            // loadMeetingRoom writes meetingRoom before meetingRoomLogin, both volatile, so seeing
            // meetingRoomLogin equal to this login means the matching room is already visible.
            return login != null && meetingRoomLogin == login ? meetingRoom : null;
        }

        // Enterprises, their news, friend requests and meeting rooms.

        @Override
        public void requestShareUrl(String cmrId, String meetingNumber) {
            shareUrl(cmrId, meetingNumber);
        }

        @Override
        public void requestCopyLinkContent(String meetingNumber) {
            copyLinkContent(meetingNumber);
        }

        @Override
        public void searchEnterprise(String encodedKeyword) {
            enterpriseSearch(encodedKeyword);
        }

        @Override
        public void createEnterprise(EnterpriseParams params) {
            enterpriseCreate(params);
        }

        @Override
        public void bindNc20ToEnterprise(String deviceSN, String enterpriseId) {
            nc20Bind(deviceSN, enterpriseId);
        }

        @Override
        public void applyToJoinEnterprise(String key) {
            enterpriseJoin(key);
        }

        @Override
        public void refreshEnterpriseSettings() {
            refreshEnterprise(true);
        }

        @Override
        public void setAdminCheckEnabled(String enterpriseId, boolean enabled) {
            adminCheck(enterpriseId, enabled);
        }

        @Override
        public void syncEnterpriseNews(long userId, String syncKey) {
            newsSync(userId, syncKey);
        }

        @Override
        public void handleEnterpriseInvitation(String enterpriseId, String msgId, String action) {
            joinRequest(enterpriseId, msgId, action);
        }

        @Override
        public UserProfile getUserProfile(long userId) {
            UserProfile profile = getUserProfile();
            // Only the signed-in user's own profile is known here; any other id, or no sign-in,
            // gives null and starts no fetch.
            return profile != null && profile.getId() == userId ? profile : null;
        }

        @Override
        public void updateDisplayName(String displayName) {
            // The server's profile replaces the stored one before the reply, so a client reading
            // the login after MSG_DISPLAY_NAME sees the new name.
            disposables.add(HttpManager.getInstance().updateDisplayName(displayName)
                    .subscribeOn(Schedulers.io())
                    .subscribe(profile -> {
                        updateProfile(profile);
                        reply(MSG_DISPLAY_NAME, 200, profile);
                    }, e -> replyFailure(MSG_DISPLAY_NAME, e)));
        }

        @Override
        public void uploadProfilePicture(byte[] jpeg) {
            disposables.add(HttpManager.getInstance().uploadProfilePicture(jpeg)
                    .subscribeOn(Schedulers.io())
                    .subscribe(profile -> {
                        updateProfile(profile);
                        // The reply carries only the picture value, not the whole profile.
                        reply(MSG_PROFILE_PICTURE, 200, profile.getProfilePicture());
                    }, e -> replyFailure(MSG_PROFILE_PICTURE, e)));
        }

        @Override
        public void checkPassword(String password, String confirmation) {
            // Replies MSG_CHECK_PASSWORD with 200 on success, or with the HTTP status and failure
            // object.
            run(MSG_CHECK_PASSWORD, HttpManager.getInstance().checkPassword(password));
        }

        @Override
        public void changePassword(String oldPassword, String newPassword) {
            run(MSG_CHANGE_PASSWORD, HttpManager.getInstance().changePassword(oldPassword, newPassword));
        }

        @Override
        public void logout() {
            // A 401 answer counts as success: the server no longer knows the session, so the local
            // sign-out still runs and MSG_LOGOUT 200 is sent.
            disposables.add(HttpManager.getInstance().logout()
                    .subscribeOn(Schedulers.io())
                    .onErrorComplete(e -> e instanceof HttpException && ((HttpException) e).code() == 401)
                    .subscribe(() -> {
                        signOut();
                        reply(MSG_LOGOUT, 200, null);
                    }, e -> reply(MSG_LOGOUT_FAILED, 500, failure(e))));
        }

        @Override
        public void bindEmail(BindEmailParam param) {
            disposables.add(HttpManager.getInstance().bindEmail(param)
                    .subscribeOn(Schedulers.io())
                    .subscribe(profile -> {
                        updateProfile(profile);
                        reply(MSG_BIND_EMAIL, 200, null);
                    }, e -> replyFailure(MSG_BIND_EMAIL, e)));
        }

        @Override
        public void updateEmail(String email, boolean validated) {
            // Local only: the stored profile's email fields change and are persisted by setLogin,
            // with no request to the server.
            LoginResponse login = loginResponse;
            if (login != null && login.getUserProfile() != null) {
                login.getUserProfile().setEmail(email);
                login.getUserProfile().setValidate(validated);
                setLogin(login);
            }
        }

        @Override
        public Promotion getPromotion() {
            try {
                // Blocks the calling binder thread until the first promotion arrives; an error, or
                // a stream that ends empty, is thrown as a RuntimeException and gives null.
                return HttpManager.getInstance().getPromotion().blockingFirst();
            } catch (RuntimeException e) {
                L.e(TAG, "no promotion", e);
                return null;
            }
        }

        @Override
        public void markPromotionRead() {
            // A what of 0 makes run send no reply either way.
            run(0, HttpManager.getInstance().markPromotionRead());
        }

        @Override
        public void reportPromotionEvent(String event, String promotionId) {
            run(0, HttpManager.getInstance().reportPromotionEvent(event, promotionId));
        }

        @Override
        public NetworkState getNetworkState() {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkCapabilities returns null when there is no active network, which gives
            // NetworkType.NONE.
            NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (capabilities == null) {
                return new NetworkState(NetworkState.NetworkType.NONE);
            }
            // Wi-Fi wins when a network reports both Wi-Fi and cellular transports; any other
            // transport is OTHER.
            return new NetworkState(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? NetworkState.NetworkType.WIFI
                    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? NetworkState.NetworkType.MOBILE
                    : NetworkState.NetworkType.OTHER);
        }

        @Override
        public void setSaveNetMode(boolean saveNetMode) {
            // Only stored here; readers get it through isSaveNetMode.
            NemoService.this.saveNetMode = saveNetMode;
        }

        @Override
        public void notifyNewFeatureRead() {
            // Broadcasts MSG_NEW_FEATURE with arg1 0 to every registered Messenger, the same code
            // loadServerConfig sends after it finds a new feature.
            reply(MSG_NEW_FEATURE, 0, null);
        }

        @Override
        public void sendFeedback(String text) {
            run(MSG_FEEDBACK, HttpManager.getInstance().sendFeedback(text));
        }

        // ---- contacts, friends, devices and their circles: ContactsBackend does the work ----

        @Override
        public boolean isNetworkConnected() {
            // Everything from here to the end of the binder is passed straight on to
            // ContactsBackend, which sends its own replies through send.
            return contacts.isNetworkConnected();
        }

        @Override
        public java.util.List<com.valvirex.android.rest.model.UserDevice> getUserDevices() {
            return contacts.getUserDevices();
        }

        @Override
        public java.util.List<com.valvirex.android.rest.model.NemoCircle> getNemoCircles() {
            return contacts.getNemoCircles();
        }

        @Override
        public void addFriend(long userId, String message, long[] deviceIds, com.valvirex.android.rest.model.NemoPrivacy privacy) {
            contacts.addFriend(userId, message, deviceIds, privacy);
        }

        @Override
        public void agreeFriend(String userId, long[] deviceIds) {
            contacts.agreeFriend(userId, deviceIds);
        }

        @Override
        public void removeFriend(long userId) {
            contacts.removeFriend(userId);
        }

        @Override
        public void agreeAddNemo(String type, String nemoNumber, long requesterId, com.valvirex.android.rest.model.NemoPrivacy privacy) {
            contacts.agreeAddNemo(type, nemoNumber, requesterId);
        }

        @Override
        public void addToNemoCircle(long circleId, long memberId, String type, com.valvirex.android.rest.model.NemoPrivacy privacy) {
            contacts.addToCircle(4122, circleId, java.util.Collections.singletonList(memberId), java.util.Collections.emptyList(), privacy);
        }

        @Override
        public void removeFromNemoCircle(long circleId, long memberId, String type) {
            contacts.removeFromCircle(circleId, memberId, type);
        }

        @Override
        public com.valvirex.android.rest.model.NemoCircle getCircleByDevice(long deviceId) {
            return contacts.getCircleByDevice(deviceId);
        }

        @Override
        public com.valvirex.android.rest.model.NemoCircle getCircle(long circleId) {
            return contacts.getCircle(circleId);
        }

        @Override
        public com.valvirex.android.rest.model.UserDevice getDevice(long deviceId) {
            return contacts.getDevice(deviceId);
        }

        @Override
        public com.valvirex.android.rest.model.Config getDeviceConfig(long deviceId) {
            return contacts.getDeviceConfig(deviceId);
        }

        @Override
        public void updateConfig(com.valvirex.android.rest.model.Config config) {
            contacts.updateConfig(config);
        }

        @Override
        public com.valvirex.android.rest.model.NemoNettoolAdvice getNettoolAdvice(long deviceId) {
            return contacts.getNettoolAdvice(deviceId);
        }

        @Override
        public void markAdviceRead(long deviceId) {
            contacts.markAdviceRead(deviceId);
        }

        @Override
        public void uploadAvatar(long deviceId, byte[] picture) {
            contacts.uploadAvatar(deviceId, picture);
        }

        @Override
        public void unbindDevice(long deviceId) {
            contacts.unbindDevice(deviceId);
        }

        @Override
        public void exitCircle(long deviceId) {
            contacts.exitCircle(deviceId);
        }

        @Override
        public void updateNemoName(String name, long deviceId) {
            contacts.updateNemoName(name, deviceId);
        }

        @Override
        public void addMember(long nemoId, long memberId, String type, com.valvirex.android.rest.model.NemoPrivacy privacy) {
            contacts.addMember(nemoId, memberId, type);
        }

        @Override
        public void addMembers(long nemoId, String body) {
            contacts.addMembers(nemoId, body);
        }

        @Override
        public void removeMember(long nemoId, long memberId, String type) {
            contacts.removeMember(nemoId, memberId, type);
        }

        @Override
        public void refreshNemos() {
            contacts.refreshNemos();
        }

        @Override
        public java.util.List<com.valvirex.android.rest.model.UserDevice> getCircleDevices() {
            return contacts.getCircleDevices();
        }

        @Override
        public java.util.List<UserProfile> getFriends() {
            return contacts.getFriends();
        }

        @Override
        public java.util.List<com.valvirex.android.rest.model.Notification> getNotifications() {
            return contacts.getNotifications();
        }

        @Override
        public void requestNemo(long requesterId, String type, String ownerPhone) {
            contacts.requestNemo(type, ownerPhone);
        }

        @Override
        public void searchUsers(String keyword) {
            contacts.searchUsers(keyword);
        }

        @Override
        public void changeManager(long deviceId, long userId) {
            contacts.changeManager(deviceId, userId);
        }

        @Override
        public void markNotificationRead(long id) {
            contacts.markNotificationRead(id);
        }

        @Override
        public void queryEnterpriseContacts(String departmentId, int page) {
            contacts.queryEnterpriseContacts(departmentId, page);
        }

        @Override
        public void queryContactOnline(long[] userIds) {
            contacts.queryContactOnline(userIds);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so that the static notifyClients can reach this instance.
        running = this;
        accessor = new DatabaseAccessor();
        // The login saved by an earlier run; null when no one was signed in.
        LoginResponse stored = accessor.getLoginResponse();
        loginResponse = stored;
        // The session gets id 0 and a null token when no one is signed in.
        UserSession.set(stored == null ? 0 : stored.getId(), stored == null ? null : stored.getToken());
        // With a stored login the service does the same follow-up work that a fresh sign-in
        // triggers.
        if (stored != null) {
            refreshProfile();
            loadServerConfig(false, false);
            disposables.add(loadMeetingRoom(stored).subscribeOn(Schedulers.io()).subscribe());
            loadEnterpriseData();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Cleared before disposing so notifyClients stops sending to this instance.
        running = null;
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Persist first, then memory, then the session used by requests; null clears all three.
     */
    private void setLogin(LoginResponse login) {
        accessor.saveLoginResponse(login);
        loginResponse = login;
        UserSession.set(login == null ? 0 : login.getId(), login == null ? null : login.getToken());
    }

    /** The stored profile replaced by the server's; a session the server no longer knows ends. */
    private void refreshProfile() {
        // Snapshot of the login this refresh belongs to; an answer that arrives after a sign-out
        // or a different sign-in is dropped.
        LoginResponse refreshed = loginResponse;
        disposables.add(HttpManager.getInstance().getUserProfile()
                .subscribeOn(Schedulers.io())
                .subscribe(profile -> {
                    if (loginResponse == refreshed) {
                        refreshed.setUserProfile(profile);
                        setLogin(refreshed);
                        // The updated profile goes out as MSG_PROFILE with arg1 200.
                        reply(MSG_PROFILE, 200, profile);
                    }
                }, e -> {
                    L.e(TAG, "profile refresh failed", e);
                    // Only a 401 for the same login ends the session; network errors and other
                    // statuses keep it.
                    if (loginResponse == refreshed && e instanceof HttpException
                            && ((HttpException) e).code() == 401) {
                        setLogin(null);
                    }
                }));
    }

    private void loadServerConfig(boolean force, boolean notify) {
        // A cached config makes a non-forced call send no request. For example, force false and
        // notify true with a config already cached replies MSG_SERVER_CONFIG 200 at once.
        if (!force && ServerConfigManager.getInstance().getConfig() != null) {
            if (notify) {
                reply(MSG_SERVER_CONFIG, 200, null);
            }
            return;
        }
        disposables.add(HttpManager.getInstance().getServerConfig()
                .subscribeOn(Schedulers.io())
                .subscribe(config -> {
                    ServerConfigManager.getInstance().setConfig(config);
                    // Checked only after the new config is stored.
                    if (new NewFeatureUtils(this).hasNewFeature()) {
                        reply(MSG_NEW_FEATURE, 0, null);
                    }
                    if (notify) {
                        reply(MSG_SERVER_CONFIG, 200, null);
                    }
                }, e -> {
                    L.e(TAG, "fetchServerConfig failed", e);
                    if (notify) {
                        // arg1 is the HTTP status, or 500 when the failure was not an HTTP answer.
                        reply(MSG_SERVER_CONFIG, e instanceof HttpException ? ((HttpException) e).code() : 500, null);
                    }
                }));
    }

    /**
     * Sends the reply to every registered Messenger; one whose target is gone, or lives in another
     * process that can't take the app's objects, is dropped.
     */
    private void reply(int what, int arg1, Object obj) {
        for (Messenger messenger : messengers) {
            try {
                // A fresh Message per Messenger, because a Message that has been sent can't be
                // sent again. An obj that can't cross to another process throws a
                // RuntimeException, handled like a dead target.
                messenger.send(Message.obtain(null, what, arg1, 0, obj));
            } catch (RemoteException | RuntimeException e) {
                L.e(TAG, "Messenger gone, dropped", e);
                // Removing while iterating works because the copy-on-write loop walks a snapshot.
                messengers.remove(messenger);
            }
        }
    }

    /** The reply object for a failed request: the server's RestMessage, else the Exception. */
    private static Object failure(Throwable e) {
        if (e instanceof HttpException) {
            // The error body can be read only once, so it is parsed right here.
            ResponseBody body = ((HttpException) e).response().errorBody();
            try {
                RestMessage message = body == null ? null : new Gson().fromJson(body.string(), RestMessage.class);
                // An errorCode of 0 means no usable server error, and the Exception itself is
                // returned instead.
                if (message != null && message.getErrorCode() != 0) {
                    return message;
                }
            } catch (Exception parseError) {
                L.e(TAG, "unreadable error answer", parseError);
            }
        }
        // Screens read the message of the Exception, so it must have one.
        return e instanceof Exception && e.getMessage() != null ? e : new IOException(e.toString(), e);
    }

    /**
     * Paired with meetingRoomLogin: the room fetched for that login.
     */
    private volatile CloudMeetingRoom meetingRoom;

    /**
     * The login whose room is in meetingRoom; it changes only when a fetch succeeds.
     */
    private volatile LoginResponse meetingRoomLogin;

    /** Signs in with the request's answer, learns the user's meeting room, then replies 4080. */
    private void signIn(io.reactivex.Observable<LoginResponse> request) {
        // flatMap stores the login on the io thread before the room fetch, so the reply goes out
        // only after the login is saved and the fetch has ended, whether or not it succeeded.
        disposables.add(request
                .flatMap(login -> {
                    setLogin(login);
                    return loadMeetingRoom(login);
                })
                .subscribeOn(Schedulers.io())
                .subscribe(login -> {
                    // arg1 stays 0 here; clients tell success from failure by the type of obj.
                    reply(MSG_LOGIN_RESPONSE, 0, login);
                    // Enterprise data and friend requests load after the reply, for the login just
                    // stored.
                    loadEnterpriseData();
                }, e -> reply(MSG_LOGIN_RESPONSE, 0, failure(e))));
    }

    /** The login, once its user's meeting room is fetched (or could not be: it is fetched later). */
    private io.reactivex.Observable<LoginResponse> loadMeetingRoom(LoginResponse login) {
        // onErrorReturn makes this Observable never fail; a failed fetch leaves meetingRoomLogin
        // unchanged, so getCloudMeetingRoom retries on its next call.
        return HttpManager.getInstance().getCloudMeetingRoom()
                .map(room -> {
                    meetingRoom = room;
                    meetingRoomLogin = login;
                    return login;
                })
                .onErrorReturn(e -> {
                    L.e(TAG, "meeting room not fetched", e);
                    return login;
                });
    }

    // ---- Enterprises, their news, friend requests and meeting rooms ----------------------------

    public static final int MSG_FRIEND_REQUESTS = 4072;
    public static final int MSG_SHARE_URL = 4611;
    public static final int MSG_COPY_LINK_CONTENT = 5028;
    public static final int MSG_ENTERPRISE_CREATED = 5035;
    public static final int MSG_NEWS_CHANGED = 5036;
    public static final int MSG_ENTERPRISE_CREATE_FAILED = 5037;
    public static final int MSG_NEWS_SYNCED = 5038;
    public static final int MSG_NC20_BOUND = 5044;
    public static final int MSG_NC20_BIND_FAILED = 5045;
    public static final int MSG_ENTERPRISE_FOUND = 5046;
    public static final int MSG_ENTERPRISE_SEARCH_FAILED = 5047;
    public static final int MSG_JOIN_REQUEST_HANDLED = 5048;
    public static final int MSG_JOIN_REQUEST_HANDLE_FAILED = 5049;
    public static final int MSG_APPLIED = 5050;
    public static final int MSG_APPLY_FAILED = 5051;
    public static final int MSG_ADMIN_CHECK = 5053;
    public static final int MSG_ENTERPRISE_REFRESHED = 5054;

    /**
     * Replaced whole by each load and never changed in place, so pushFriendRequests can read it
     * without a lock.
     */
    private volatile List<FriendReqData> friendRequests = new ArrayList<>();

    /** After sign-in: the meeting room, the enterprise and the friend requests waiting. */
    private void loadEnterpriseData() {
        // Uses whatever login is current when called; with none, only the enterprise and friend
        // requests are requested.
        LoginResponse login = loginResponse;
        if (login != null) {
            disposables.add(loadMeetingRoom(login).subscribeOn(Schedulers.io()).subscribe());
        }
        // No reply is wanted here; only the stored enterprise changes.
        refreshEnterprise(false);
        disposables.add(HttpManager.getInstance().getFriendRequests()
                .subscribeOn(Schedulers.io())
                .subscribe(requests -> {
                    friendRequests = requests;
                    reply(MSG_FRIEND_REQUESTS, 0, requests);
                }, e -> L.e(TAG, "friend requests not loaded", e)));
    }

    private void pushFriendRequests(Messenger messenger) {
        List<FriendReqData> waiting = friendRequests;
        // An empty list sends nothing to the new client.
        if (!waiting.isEmpty()) {
            try {
                // Unlike reply, a failed send here leaves the Messenger registered.
                messenger.send(Message.obtain(null, MSG_FRIEND_REQUESTS, 0, 0, waiting));
            } catch (RemoteException | RuntimeException e) {
                L.e(TAG, "friend requests not sent", e);
            }
        }
    }

    private long profileId() {
        LoginResponse login = loginResponse;
        // 0 when signed out or when the login has no profile; the enterprise preference calls
        // below use this value as the user key.
        return login == null || login.getUserProfile() == null ? 0 : login.getUserProfile().getId();
    }

    private void shareUrl(String cmrId, String meetingNumber) {
        disposables.add(HttpManager.getInstance().requestShareUrl(cmrId, meetingNumber)
                .subscribeOn(Schedulers.io())
                .subscribe(share -> {
                    // The share fields go in the Message's data Bundle as strings, and send gives
                    // each Messenger its own copy.
                    Message msg = Message.obtain(null, MSG_SHARE_URL, 200, 0);
                    Bundle data = new Bundle();
                    for (Map.Entry<String, String> entry : share.entrySet()) {
                        data.putString(entry.getKey(), entry.getValue());
                    }
                    msg.setData(data);
                    send(msg);
                }, e -> reply(MSG_SHARE_URL, e instanceof HttpException ? ((HttpException) e).code() : 500,
                        failure(e))));
    }

    private void copyLinkContent(String meetingNumber) {
        disposables.add(HttpManager.getInstance().getCopyLinkContent(meetingNumber)
                .subscribeOn(Schedulers.io())
                .subscribe(content -> reply(MSG_COPY_LINK_CONTENT, 200, content),
                        e -> reply(MSG_COPY_LINK_CONTENT, 500, failure(e))));
    }

    /** Searches while the user has sent fewer than the limit; beyond it marks the user limited. */
    private void enterpriseSearch(String encodedKeyword) {
        // The count lives in a process-wide singleton and grows before the check, so with a limit
        // of 3 the fourth call makes it 4, marks the user limited and sends no request, and every
        // later call does the same.
        EnterpriseSearchState state = EnterpriseSearchState.getInstance();
        if (++state.searchCount > EnterpriseSearchState.SEARCH_LIMIT) {
            EnterprisePreferences.getInstance().setSearchLimited(profileId(), true);
            reply(MSG_ENTERPRISE_SEARCH_FAILED, 0, null);
            return;
        }
        disposables.add(HttpManager.getInstance().searchEnterprise(encodedKeyword)
                .subscribeOn(Schedulers.io())
                .subscribe(found -> reply(MSG_ENTERPRISE_FOUND, 0, found),
                        e -> reply(MSG_ENTERPRISE_SEARCH_FAILED, 0, null)));
    }

    private void enterpriseCreate(EnterpriseParams params) {
        // The user id is taken before the request, so the enterprise is stored under the user who
        // asked even if the login changes meanwhile.
        long userId = profileId();
        disposables.add(HttpManager.getInstance().createEnterprise(params)
                .subscribeOn(Schedulers.io())
                .subscribe(enterprise -> {
                    saveEnterprise(userId, enterprise);
                    reply(MSG_ENTERPRISE_CREATED, 0, null);
                }, e -> reply(MSG_ENTERPRISE_CREATE_FAILED, 0, errorBundle(e))));
    }

    private void nc20Bind(String deviceSN, String enterpriseId) {
        disposables.add(HttpManager.getInstance().bindNc20ToEnterprise(deviceSN, enterpriseId)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> reply(MSG_NC20_BOUND, 0, response), e -> {
                    // The failure reply carries an NC20Response only when the server's error body
                    // is a JSON object; otherwise obj is null.
                    Bundle error = errorBundle(e);
                    reply(MSG_NC20_BIND_FAILED, 0, error.getBoolean("isJSON")
                            ? new Gson().fromJson(error.getString("data"), NC20Response.class) : null);
                }));
    }

    private void enterpriseJoin(String key) {
        disposables.add(HttpManager.getInstance().applyToJoinEnterprise(key)
                .subscribeOn(Schedulers.io())
                .subscribe(answer -> {
                    // The apply reply goes out first; the enterprise refresh that follows sends
                    // nothing.
                    reply(MSG_APPLIED, 0, null);
                    refreshEnterprise(false);
                }, e -> reply(MSG_APPLY_FAILED, 0, errorBundle(e))));
    }

    /** The user's enterprise from the server into EnterprisePreferences; with notify, reply 5054. */
    private void refreshEnterprise(boolean notify) {
        // Captured before the request, like in enterpriseCreate.
        long userId = profileId();
        disposables.add(HttpManager.getInstance().getMyEnterprise()
                .subscribeOn(Schedulers.io())
                .subscribe(enterprise -> {
                    saveEnterprise(userId, enterprise);
                    if (notify) {
                        reply(MSG_ENTERPRISE_REFRESHED, 0, null);
                    }
                }, e -> {
                    // A 404 means the user has no enterprise, so the stored one is cleared; any
                    // other failure keeps what was stored.
                    if (e instanceof HttpException && ((HttpException) e).code() == 404) {
                        EnterprisePreferences.getInstance().clearEnterprise(userId);
                    }
                    // With notify, MSG_ENTERPRISE_REFRESHED goes out on success and on failure
                    // alike, with arg1 0 either way.
                    if (notify) {
                        reply(MSG_ENTERPRISE_REFRESHED, 0, null);
                    }
                }));
    }

    private void adminCheck(String enterpriseId, boolean enabled) {
        long userId = profileId();
        disposables.add(HttpManager.getInstance().setAdminCheck(enterpriseId, enabled)
                .subscribeOn(Schedulers.io())
                .subscribe(enterprise -> {
                    saveEnterprise(userId, enterprise);
                    // The success Bundle has the same keys as errorBundle; "data" is the
                    // enterprise's JSON text. arg1 is 200 on success and 400 on any failure.
                    Bundle data = new Bundle();
                    data.putBoolean("isJSON", true);
                    data.putString("data", enterprise.toString());
                    reply(MSG_ADMIN_CHECK, 200, data);
                }, e -> reply(MSG_ADMIN_CHECK, 400, errorBundle(e))));
    }

    private void newsSync(long userId, String syncKey) {
        disposables.add(HttpManager.getInstance().syncNews(syncKey)
                .subscribeOn(Schedulers.io())
                .subscribe(answer -> {
                    // The messages array of the answer is read as a list of MessageData.
                    List<MessageData> messages = new Gson().fromJson(answer.get("messages"),
                            new TypeToken<List<MessageData>>() { }.getType());
                    // With no new messages, nothing is saved, the sync key stays as it was and
                    // MSG_NEWS_CHANGED is not sent.
                    if (!messages.isEmpty()) {
                        DBManager.getNewsDBHelper(userId).saveNewsMessages(messages);
                        // The sync key moves on only after the messages are stored.
                        UserPreferences.getInstance().setSyncKey(userId, answer.get("syncKey").getAsString());
                        reply(MSG_NEWS_CHANGED, 0, null);
                    }
                    // MSG_NEWS_SYNCED is sent after every sync, successful or failed, so a waiting
                    // screen always hears back.
                    reply(MSG_NEWS_SYNCED, 0, null);
                }, e -> {
                    L.e(TAG, "news sync failed", e);
                    reply(MSG_NEWS_SYNCED, 0, null);
                }));
    }

    private void joinRequest(String enterpriseId, String msgId, String action) {
        // A Completable: success carries no data, only MSG_JOIN_REQUEST_HANDLED.
        disposables.add(HttpManager.getInstance().handleJoinRequest(enterpriseId, msgId, action)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> reply(MSG_JOIN_REQUEST_HANDLED, 0, null),
                        e -> reply(MSG_JOIN_REQUEST_HANDLE_FAILED, 0, errorBundle(e))));
    }

    private static void saveEnterprise(long userId, JsonObject enterprise) {
        // Gson's get returns null for a missing key, so an answer lacking any of these five fields
        // throws a NullPointerException here.
        EnterprisePreferences.getInstance().saveEnterprise(userId, enterprise.get("id").getAsString(),
                enterprise.get("name").getAsString(), enterprise.get("creatorName").getAsString(),
                enterprise.get("admin").getAsBoolean(), enterprise.get("adminCheck").getAsBoolean());
    }

    /** A refusal as the screens read it: "isJSON" and "data", the server's error body or the error's text. */
    private static Bundle errorBundle(Throwable e) {
        Bundle bundle = new Bundle();
        // String.valueOf turns a null message into the text "null".
        String data = String.valueOf(e.getMessage());
        boolean json = false;
        if (e instanceof HttpException && ((HttpException) e).response().errorBody() != null) {
            try {
                // If reading the body fails, data keeps the message text; if the body reads but is
                // not a JSON object, data is the body text and isJSON stays false.
                data = ((HttpException) e).response().errorBody().string();
                // isJsonObject is false for arrays and primitives, and unparseable text throws and
                // is caught below.
                json = JsonParser.parseString(data).isJsonObject();
            } catch (IOException | RuntimeException parseError) {
                L.e(TAG, "unreadable error answer", parseError);
            }
        }
        bundle.putBoolean("isJSON", json);
        bundle.putString("data", data);
        return bundle;
    }

    private void send(Message message) {
        for (Messenger messenger : messengers) {
            try {
                // Message.obtain(message) copies what, arg1, arg2, obj and the data Bundle, since
                // each target needs its own Message; the original itself is never sent.
                Message copy = Message.obtain(message);
                messenger.send(copy);
            } catch (RemoteException | RuntimeException e) {
                L.e(TAG, "Messenger gone, dropped", e);
                messengers.remove(messenger);
            }
        }
    }

    public static final int MSG_PROFILE = 4062;
    public static final int MSG_DISPLAY_NAME = 4067;
    public static final int MSG_PROFILE_PICTURE = 4068;
    public static final int MSG_CHECK_PASSWORD = 4083;
    public static final int MSG_CHANGE_PASSWORD = 4084;
    public static final int MSG_LOGOUT = 4086;
    public static final int MSG_BIND_EMAIL = 4090;
    public static final int MSG_LOGOUT_FAILED = 4094;
    public static final int MSG_FEEDBACK = 4095;
    public static final int MSG_NEW_FEATURE = 4504;

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static volatile NemoService running;

    /**
     * Written only by setSaveNetMode; nothing in the service itself acts on it.
     */
    private volatile boolean saveNetMode;

    /** Sends a message to every screen registered with the running service (none when it is not running). */
    public static void notifyClients(int what, int arg1, Object obj) {
        // Read once so a concurrent onDestroy can't null it between the check and the call.
        NemoService service = running;
        if (service != null) {
            service.reply(what, arg1, obj);
        }
    }

    /** Whether calls are to save data, as the settings last said. */
    public boolean isSaveNetMode() {
        return saveNetMode;
    }

    /** The signed-in user's profile replaced by the server's answer. */
    private void updateProfile(UserProfile profile) {
        // Signed out: the profile is dropped and nothing is stored.
        LoginResponse login = loginResponse;
        if (login != null) {
            login.setUserProfile(profile);
            setLogin(login);
        }
    }

    /** Forgets the signed-in user: stored login, sign-in mode and face photo. */
    private void signOut() {
        // The login is cleared first, then the sign-in mode values and the face photo URL.
        setLogin(null);
        GuidePreferenceHelper guide = new GuidePreferenceHelper(this);
        guide.putString("loginOther", null);
        guide.putString("loginMode", null);
        AppPreferences.getInstance().saveFaceImageUrl(null);
    }

    /** Runs the request; with a reply code, answers 200 or the failure. */
    private void run(int what, Completable request) {
        // Every failure is logged; a reply is sent only when what is not 0.
        disposables.add(request.subscribeOn(Schedulers.io()).subscribe(() -> {
            if (what != 0) {
                reply(what, 200, null);
            }
        }, e -> {
            L.e(TAG, "request failed", e);
            if (what != 0) {
                replyFailure(what, e);
            }
        }));
    }

    /** arg1 the HTTP status (500 when the server can't be reached), obj the RestMessage or Exception. */
    private void replyFailure(int what, Throwable e) {
        // For example, a 403 answer gives arg1 403, and a timeout with no HTTP answer gives 500.
        reply(what, e instanceof HttpException ? ((HttpException) e).code() : 500, failure(e));
    }

    // ---- contacts, friends, devices and their circles ----

    private final com.valvirex.android.service.ContactsBackend contacts =
            new com.valvirex.android.service.ContactsBackend(this, this::send, disposables);
}
