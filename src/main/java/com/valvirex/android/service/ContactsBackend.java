/*
 * Keeps a cached NemoRelations for one user id and answers the screens' reads by filtering it.
 * When the cache belongs to a different user id, it is reloaded with a blocking server call.
 * Changes go out on the io scheduler through call(); once the server accepts one, the cache is
 * reloaded before the reply Message goes to the Sender, so a screen reacting to that reply reads
 * fresh data. Replies carry an HTTP-like status in arg1, and every background subscription is
 * added to the given CompositeDisposable. Direct reads such as getCircle block the caller and
 * return null on failure.
 */
package com.valvirex.android.service;

import android.content.Context;
import android.log.L;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrovik.net.api.CloudApi;
import com.jalrovik.net.manager.HttpManager;
import com.jalrovik.net.manager.UserSession;
import com.valvirex.android.rest.model.Config;
import com.valvirex.android.rest.model.NemoCircle;
import com.valvirex.android.rest.model.NemoNettoolAdvice;
import com.valvirex.android.rest.model.NemoPrivacy;
import com.valvirex.android.rest.model.NemoRelations;
import com.valvirex.android.rest.model.Notification;
import com.valvirex.android.rest.model.RestMessage;
import com.valvirex.android.rest.model.UserDevice;
import com.valvirex.android.rest.model.UserProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * The service's part for contacts, friends, devices and their circles. It keeps what the signed-in
 * user sees (loaded on first use for each user and again after every change), answers the
 * screens' reads from it and sends each change to the server, replying when it is done.
 */
public class ContactsBackend {

    /**
     * These are the what codes of replies for operations that use a constant; the other operations
     * reply under literal codes written at their call site.
     */
    public static final int MSG_NEMOS_REFRESHED = 4140;
    public static final int MSG_NEMO_REQUESTED = 4141;
    public static final int MSG_USERS_FOUND = 4142;
    public static final int MSG_MANAGER_CHANGED = 4143;
    public static final int MSG_CONTACTS = 4150;
    public static final int MSG_ONLINE = 4152;
    /**
     * Sent as the size of each enterprise contacts page; the page number comes back in arg2 of the
     * MSG_CONTACTS reply.
     */
    public static final int CONTACTS_PAGE_SIZE = 20;

    private static final String TAG = "ContactsBackend";

    /** Sends a reply to every screen. */
    public interface Sender {
        void send(Message message);
    }

    /**
     * Selects one CloudApi endpoint. It is allowed to throw IOException, and because it runs
     * inside defer, such a failure reaches the error path instead of the caller.
     */
    private interface ApiCall<T> {
        Observable<T> on(CloudApi api) throws IOException;
    }

    private final Context context;
    private final Sender sender;
    /**
     * Every background request is added here, so disposing this set cancels the requests still
     * pending.
     */
    private final CompositeDisposable disposables;
    /**
     * Volatile because background loads write these fields while screens read them on other
     * threads.
     */
    private volatile NemoRelations relations;
    /**
     * Stays -1 until the first successful load; after that it holds the user id the cached
     * relations belong to.
     */
    private volatile long loadedFor = -1;

    public ContactsBackend(Context context, Sender sender, CompositeDisposable disposables) {
        this.context = context;
        this.sender = sender;
        this.disposables = disposables;
    }

    public boolean isNetworkConnected() {
        // Returns false when there is no ConnectivityManager or no active network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---- reads, from what was loaded ----

    public List<UserDevice> getUserDevices() {
        List<UserDevice> own = new ArrayList<>();
        for (UserDevice device : relations().getDevices()) {
            if (device.getUserProfileID() == UserSession.getUserId()) {
                own.add(device);
            }
        }
        return own;
    }

    public List<UserDevice> getCircleDevices() {
        // Starts from the user's own devices so they come first, then appends the remaining
        // devices in list order.
        List<UserDevice> all = getUserDevices();
        for (UserDevice device : relations().getDevices()) {
            if (!all.contains(device)) {
                all.add(device);
            }
        }
        return all;
    }

    public List<NemoCircle> getNemoCircles() {
        List<NemoCircle> managed = new ArrayList<>();
        for (NemoCircle circle : relations().getCircles()) {
            // Keeps only the circles whose manager is the signed-in user.
            if (circle.getManager().getId() == UserSession.getUserId()) {
                managed.add(circle);
            }
        }
        return managed;
    }

    public NemoCircle getCircleByDevice(long deviceId) {
        for (NemoCircle circle : relations().getCircles()) {
            // The first match wins; the method returns null when no loaded circle has this device.
            if (circle.getNemo().getId() == deviceId) {
                return circle;
            }
        }
        return null;
    }

    public UserDevice getDevice(long deviceId) {
        for (UserDevice device : relations().getDevices()) {
            if (device.getId() == deviceId) {
                return device;
            }
        }
        return null;
    }

    public Config getDeviceConfig(long deviceId) {
        UserDevice device = getDevice(deviceId);
        // Returns null only for an unknown device; a known device always yields a Config, an empty
        // one when the server gave none.
        return device == null ? null : device.getConfig();
    }

    public List<UserProfile> getFriends() {
        return relations().getFriends();
    }

    public List<Notification> getNotifications() {
        return relations().getNotifications();
    }

    /** What the user sees; loaded first when nothing was loaded for him yet. */
    private NemoRelations relations() {
        // Checked against the current user on every read, so a change of user triggers a reload;
        // the load blocks the calling thread on the network.
        if (loadedFor != UserSession.getUserId()) {
            load();
        }
        NemoRelations loaded = relations;
        // Reads the volatile field once, so a concurrent load cannot replace it between the null
        // check and the return.
        return loaded == null ? new NemoRelations() : loaded;
    }

    /** Loads what the user sees now; a failed load keeps what was there for him. */
    private synchronized void load() {
        long user = UserSession.getUserId();
        try {
            // User id 0 loads nothing and clears the cache. blockingFirst waits for the server and
            // rethrows its errors as RuntimeException.
            relations = user == 0 ? null : Observable.defer(() -> HttpManager.getInstance().cloudApi().getRelations()).blockingFirst();
            // Set only after success, so a failed load leaves loadedFor unchanged and the next
            // read tries again.
            loadedFor = user;
        } catch (RuntimeException e) {
            L.e(TAG, "relations not loaded", e);
            // Example: data was loaded for user 7, then user 9 signs in and the load fails.
            // loadedFor is still 7, so relations is cleared and reads see empty lists instead of
            // user 7's data. A failure while loadedFor is already 9 keeps the data that was there.
            if (loadedFor != user) {
                relations = null;
            }
        }
    }

    // ---- requests to the server, each ending in a reply ----

    public NemoCircle getCircle(long circleId) {
        // Bypasses the cache and blocks the caller until the server answers.
        return fetch(api -> api.getCircle(circleId));
    }

    public NemoNettoolAdvice getNettoolAdvice(long deviceId) {
        return fetch(api -> api.getAdvice(deviceId));
    }

    public void updateConfig(Config config) {
        L.i(TAG, "device configuration kept for the session: " + config.getDeviceId());
    }

    public void markAdviceRead(long deviceId) {
        // Sends no reply: success only reloads the cache, and failure is only logged.
        call(api -> api.nemo(deviceId, "advice-read", new HashMap<>()), ok -> { }, e -> L.e(TAG, "advice not marked", e));
    }

    public void markNotificationRead(long id) {
        call(api -> api.readNotification(id), ok -> { }, e -> L.e(TAG, "notice not marked", e));
    }

    public void refreshNemos() {
        disposables.add(Observable.fromCallable(() -> {
            load();
            return true;
        }).subscribeOn(Schedulers.io()).subscribe(done -> reply(MSG_NEMOS_REFRESHED, 200, 0, null, null)));
    }

    public void addFriend(long userId, String message, long[] deviceIds, NemoPrivacy privacy) {
        // A null privacy is sent as false, and null deviceIds are sent as an empty list.
        status(4065, api -> api.addFriend(body("userId", userId, "message", message, "deviceIds", ids(deviceIds),
                "privacy", privacy != null && privacy.isPrivacy())));
    }

    public void agreeFriend(String userId, long[] deviceIds) {
        // The userId text is parsed inside the deferred call, so a non-numeric value arrives as a
        // 500 reply carrying the NumberFormatException.
        status(4066, api -> api.agreeFriend(Long.parseLong(userId), body("deviceIds", ids(deviceIds))));
    }

    public void removeFriend(long userId) {
        status(4103, api -> api.removeFriend(userId));
    }

    public void agreeAddNemo(String type, String nemoNumber, long requesterId) {
        status(4070, api -> api.agreeNemo(body("type", type, "nemoNumber", nemoNumber, "requesterId", requesterId)));
    }

    public void requestNemo(String type, String ownerPhone) {
        status(MSG_NEMO_REQUESTED, api -> api.requestNemo(body("phone", ownerPhone, "type", type)));
    }

    public void changeManager(long deviceId, long userId) {
        status(MSG_MANAGER_CHANGED, api -> api.nemo(deviceId, "manager", body("userId", userId)));
    }

    /** Adds a user or device to a circle by the circle's id. */
    public void addToCircle(int what, long circleId, List<Long> users, List<Long> nemos, NemoPrivacy privacy) {
        status(what, api -> api.addMembers(circleId, body("users", users, "nemos", nemos,
                "privacy", privacy != null && privacy.isPrivacy())));
    }

    public void addMember(long nemoId, long memberId, String type) {
        List<Long> member = new ArrayList<>();
        member.add(memberId);
        // Example: addMember(5, 12, "nemo") sends users [] and nemos [12] to the circle of device
        // 5. Any type other than NEMO, in any letter case, goes into users.
        boolean nemo = "NEMO".equalsIgnoreCase(type);
        // circleOf returns -1 when no loaded circle belongs to the device, and that id is sent as
        // is.
        addToCircle(4122, circleOf(nemoId), nemo ? new ArrayList<>() : member, nemo ? member : new ArrayList<>(), null);
    }

    /** The body names "users" and "nemos", as NemoCircleSettingActivity writes it. */
    public void addMembers(long nemoId, String body) {
        // Both arrays must be present: getAsJsonArray returns null for a missing key, and this
        // runs on the caller's thread, so the exception reaches the caller.
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        List<Long> users = new ArrayList<>();
        List<Long> nemos = new ArrayList<>();
        json.getAsJsonArray("users").forEach(id -> users.add(id.getAsLong()));
        json.getAsJsonArray("nemos").forEach(id -> nemos.add(id.getAsLong()));
        addToCircle(4121, circleOf(nemoId), users, nemos, null);
    }

    public void removeFromCircle(long circleId, long memberId, String type) {
        status(4123, api -> api.removeMember(circleId, body("id", memberId, "type", type)));
    }

    public void removeMember(long nemoId, long memberId, String type) {
        removeFromCircle(circleOf(nemoId), memberId, type);
    }

    public void unbindDevice(long deviceId) {
        status(4102, api -> api.unbindNemo(deviceId));
    }

    public void exitCircle(long deviceId) {
        status(4108, api -> api.nemo(deviceId, "exit", new HashMap<>()));
    }

    public void updateNemoName(String name, long deviceId) {
        // The reply's obj is the name from the server's answer, read after the cache reload.
        call(api -> api.nemo(deviceId, "name", body("name", name)),
                answer -> reply(4105, 200, 0, answer.get("name").getAsString(), null), e -> fail(4105, e));
    }

    public void uploadAvatar(long deviceId, byte[] picture) {
        // NO_WRAP keeps the Base64 text on one line. The reply's Bundle carries the nemoId and
        // avatar that the server returned.
        call(api -> api.nemo(deviceId, "avatar", body("data", Base64.encodeToString(picture, Base64.NO_WRAP))), answer -> {
            Bundle data = new Bundle();
            data.putLong("nemoId", answer.get("nemoId").getAsLong());
            data.putString("avatar", answer.get("avatar").getAsString());
            reply(4076, 200, 0, null, data);
        }, e -> fail(4076, e));
    }

    public void searchUsers(String keyword) {
        // A read, so the cache is not reloaded; obj is the server's result as it came.
        read(api -> api.searchUsers(body("keyword", keyword)), found -> reply(MSG_USERS_FOUND, 200, 0, found, null),
                e -> fail(MSG_USERS_FOUND, e));
    }

    public void queryEnterpriseContacts(String departmentId, int page) {
        Bundle asked = new Bundle();
        asked.putString("departmentId", departmentId);
        // The Bundle echoes departmentId and arg2 holds the page, so a screen can match answers to
        // requests. A refusal with errorCode 404 is replied as 404, and any other failure as 500,
        // with the Throwable as obj.
        read(api -> api.contactsPage(body("departmentId", departmentId, "page", page, "size", CONTACTS_PAGE_SIZE)),
                book -> reply(MSG_CONTACTS, 200, page, book, asked), e -> {
                    RestMessage refusal = refusal(e);
                    reply(MSG_CONTACTS, refusal != null && refusal.getErrorCode() == 404 ? 404 : 500, page, e, asked);
                });
    }

    public void queryContactOnline(long[] userIds) {
        Bundle asked = new Bundle();
        asked.putLongArray("ids", userIds);
        read(api -> api.contactsOnline(body("ids", ids(userIds))), answer -> {
            // Copies the ids in the "online" array into a long[]; failures are only logged and
            // send no reply.
            long[] online = new long[answer.getAsJsonArray("online").size()];
            for (int i = 0; i < online.length; i++) {
                online[i] = answer.getAsJsonArray("online").get(i).getAsLong();
            }
            reply(MSG_ONLINE, 200, 0, online, asked);
        }, e -> L.e(TAG, "online state not read", e));
    }

    private long circleOf(long nemoId) {
        NemoCircle circle = getCircleByDevice(nemoId);
        return circle == null ? -1 : circle.getId();
    }

    /** A read straight from the server; null when it has nothing or can't be reached. */
    private <T> T fetch(ApiCall<T> request) {
        try {
            return Observable.defer(() -> request.on(HttpManager.getInstance().cloudApi())).blockingFirst();
        } catch (RuntimeException e) {
            L.e(TAG, "nothing fetched", e);
            return null;
        }
    }

    /** Sends a change off the main thread; once it succeeds, what the user sees is reloaded first. */
    private <T> void call(ApiCall<T> request, Consumer<T> done, Consumer<Throwable> failed) {
        // doOnNext runs load() on the io thread before done runs, so reply handlers see the
        // reloaded cache. If the change fails, neither the reload nor done runs.
        disposables.add(Observable.defer(() -> request.on(HttpManager.getInstance().cloudApi()))
                .subscribeOn(Schedulers.io())
                .doOnNext(answer -> load())
                .subscribe(done, failed));
    }

    /** Sends a read off the main thread. */
    private <T> void read(ApiCall<T> request, Consumer<T> done, Consumer<Throwable> failed) {
        // Unlike call, this leaves the cache as it is.
        disposables.add(Observable.defer(() -> request.on(HttpManager.getInstance().cloudApi()))
                .subscribeOn(Schedulers.io())
                .subscribe(done, failed));
    }

    /** arg1 200 and no obj on success; else 400 with the server's RestMessage (arg2 its code), or 500 with the Exception. */
    private <T> void status(int what, ApiCall<T> request) {
        call(request, ok -> reply(what, 200, 0, null, null), e -> fail(what, e));
    }

    private void fail(int what, Throwable e) {
        RestMessage refusal = refusal(e);
        if (refusal != null) {
            reply(what, 400, refusal.getErrorCode(), refusal, null);
        } else {
            // A Throwable that is not an Exception, or that has no message, is wrapped in an
            // IOException whose message is its toString. The receiver therefore always gets an
            // Exception that has a message.
            reply(what, 500, 0, e instanceof Exception && e.getMessage() != null ? e : new IOException(e.toString(), e), null);
        }
    }

    private void reply(int what, int arg1, int arg2, Object obj, Bundle data) {
        Message message = Message.obtain(null, what, arg1, arg2, obj);
        if (data != null) {
            message.setData(data);
        }
        sender.send(message);
    }

    private static RestMessage refusal(Throwable e) {
        // Only statuses below 500 are read as refusals; their error body is parsed as a
        // RestMessage.
        if (e instanceof HttpException && ((HttpException) e).code() < 500) {
            ResponseBody body = ((HttpException) e).response().errorBody();
            try {
                RestMessage message = body == null ? null : new Gson().fromJson(body.string(), RestMessage.class);
                // An errorCode of 0 counts as no refusal, and fail() then replies 500 as it does
                // for any other error.
                return message != null && message.getErrorCode() != 0 ? message : null;
            } catch (Exception unreadable) {
                L.e(TAG, "unreadable refusal", unreadable);
            }
        }
        return null;
    }

    /**
     * A null array yields an empty list, so optional id arrays are sent as [].
     */
    private static List<Long> ids(long[] ids) {
        List<Long> list = new ArrayList<>();
        if (ids != null) {
            for (long id : ids) {
                list.add(id);
            }
        }
        return list;
    }

    private static Map<String, Object> body(Object... pairs) {
        Map<String, Object> body = new HashMap<>();
        // Arguments alternate key and value, and every key must be a String. For example,
        // body("name", "Desk", "page", 2) gives {name=Desk, page=2}. A repeated key keeps its last
        // value.
        for (int i = 0; i < pairs.length; i += 2) {
            body.put((String) pairs[i], pairs[i + 1]);
        }
        return body;
    }
}
