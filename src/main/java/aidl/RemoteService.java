package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Messenger;
import android.os.RemoteException;

import com.valvirex.android.rest.model.EnterpriseParams;
import com.valvirex.android.rest.model.BindEmailParam;
import com.valvirex.android.rest.model.LoginResponse;
import com.valvirex.android.rest.model.Promotion;
import com.valvirex.android.rest.model.UserProfile;
import com.valvirex.android.rest.model.CloudMeetingRoom;
import com.valvirex.android.rest.model.oauth.OauthLoginParams;
import com.valvirex.shared.call.NetworkState;

/**
 * The app service's interface, written in the shape AIDL generates. The service runs in the app's
 * own process, so calls go straight to it; results of asynchronous calls come back as Messages to
 * every registered Messenger.
 */
public interface RemoteService extends IInterface {

    void registerMessenger(Messenger messenger) throws RemoteException;

    void unregisterMessenger(Messenger messenger) throws RemoteException;

    /** Reports a user action on a screen to the server; no reply. */
    void reportUserAction(String screen, String action, String category, String label) throws RemoteException;

    /**
     * Signs in. Reply 4080, obj: the LoginResponse, the server's RestMessage when it refuses, or
     * the Exception when the server can't be reached.
     */
    void login(String account, String password) throws RemoteException;

    /**
     * Fetches the server configuration into ServerConfigManager; with force false, a configuration
     * already held is kept. With notify, reply 4087, arg1 200 on success, else the HTTP status or 500.
     */
    void fetchServerConfig(boolean force, boolean notify) throws RemoteException;

    /** The signed-in user's login; null when nobody is signed in. */
    LoginResponse getLoginResponse() throws RemoteException;

    /** The signed-in user's profile; null when nobody is signed in. */
    UserProfile getUserProfile() throws RemoteException;

    /** Third-party sign-in with the code the platform's page handed back. Reply 4080 as login. */
    void loginOauth(OauthLoginParams params) throws RemoteException;

    /** Signs in as a guest the server makes for this device. Reply 4080 as login. */
    void loginAnonymous() throws RemoteException;

    /** Creates the account with the verification code sent to phone and signs in. Reply 4080 as login. */
    void register(String phone, String code, String displayName, String password) throws RemoteException;

    /**
     * The signed-in user's own meeting room, as fetched at sign-in; null when not known yet (a
     * fetch is then started) or nobody is signed in.
     */
    CloudMeetingRoom getCloudMeetingRoom() throws RemoteException;

    // Enterprises, their news, friend requests and meeting rooms. The service also pushes 4072
    // (obj List<FriendReqData>: the friend requests waiting for the user) after sign-in and to
    // each Messenger registered while some are waiting.

    /**
     * Reply 4611: arg1 200 with data "shareUrl", "cmrId", "cmrNumber"; else arg1 the HTTP status
     * (403 for a room not the user's) and obj the server's RestMessage or the Exception.
     */
    void requestShareUrl(String cmrId, String meetingNumber) throws RemoteException;

    /** Reply 5028, obj the CopyLinkContentModel, or the Exception. */
    void requestCopyLinkContent(String meetingNumber) throws RemoteException;

    /**
     * Searches enterprises by a URL-encoded part of their name. Reply 5046, obj the
     * List<CompanyResponse>; 5047 when the search failed or the search limit is reached (then the
     * user is marked limited in EnterprisePreferences).
     */
    void searchEnterprise(String encodedKeyword) throws RemoteException;

    /**
     * Reply 5035 once created (the enterprise stored in EnterprisePreferences); 5037, obj a Bundle
     * with "isJSON" and "data" (the server's error body), when refused.
     */
    void createEnterprise(EnterpriseParams params) throws RemoteException;

    /** Reply 5044, obj the NC20Response; 5045, obj the error's NC20Response or null. */
    void bindNc20ToEnterprise(String deviceSN, String enterpriseId) throws RemoteException;

    /**
     * Applies to join the enterprise with this name or id. Reply 5050 when sent (joined at once
     * when the enterprise needs no approval); 5051, obj a Bundle "isJSON", "data", when refused.
     */
    void applyToJoinEnterprise(String key) throws RemoteException;

    /** Re-reads the user's enterprise into EnterprisePreferences; reply 5054. */
    void refreshEnterpriseSettings() throws RemoteException;

    /** Whether join requests need an admin's approval; reply 5053, obj a Bundle "isJSON", "data". */
    void setAdminCheckEnabled(String enterpriseId, boolean enabled) throws RemoteException;

    /**
     * Stores the user's news newer than the sync key in the news database; reply 5036 when some
     * came, then 5038.
     */
    void syncEnterpriseNews(long userId, String syncKey) throws RemoteException;

    /**
     * Passes ("1") or rejects ("2") a join request. Reply 5048; 5049, obj a Bundle "isJSON",
     * "data", when refused.
     */
    void handleEnterpriseInvitation(String enterpriseId, String msgId, String action) throws RemoteException;
    /** The signed-in user's profile when userId is theirs; null otherwise. */
    UserProfile getUserProfile(long userId) throws RemoteException;

    /**
     * Renames the signed-in user. Reply 4067: arg1 200; 400 with the RestMessage (3063: name
     * refused); 500 with the Exception when the server can't be reached.
     */
    void updateDisplayName(String displayName) throws RemoteException;

    /** Makes the JPEG the user's picture. Reply 4068: arg1 200, obj the picture's URL; else 400 / 500. */
    void uploadProfilePicture(byte[] jpeg) throws RemoteException;

    /** Reply 4083: arg1 200 when the password is the user's; 400 with the RestMessage (2013) if not. */
    void checkPassword(String password, String confirmation) throws RemoteException;

    /** Reply 4084: arg1 200; 400 with the RestMessage (2013 old password wrong, 2040 new one refused); 500. */
    void changePassword(String oldPassword, String newPassword) throws RemoteException;

    /**
     * Signs out. Reply 4086 once the stored login and the sign-in mode are cleared; 4094 with the
     * failure when the server can't be reached (the user stays signed in).
     */
    void logout() throws RemoteException;

    /**
     * Binds an e-mail address to the account. Reply 4090: arg1 200; 400 with the RestMessage
     * (600001 address taken, 8000017 phone not the user's); 500 when the server can't be reached.
     */
    void bindEmail(BindEmailParam param) throws RemoteException;

    /** The signed-in user's e-mail as held here, and whether it is validated; no reply. */
    void updateEmail(String email, boolean validated) throws RemoteException;

    /** The server's current promotion, null when none; waits for the server: call off the main thread. */
    Promotion getPromotion() throws RemoteException;

    /** Marks the current promotion read for the user; no reply. */
    void markPromotionRead() throws RemoteException;

    /** Reports an event ("consumed", ...) of a promotion; no reply. */
    void reportPromotionEvent(String event, String promotionId) throws RemoteException;

    /** The network the device is on. */
    NetworkState getNetworkState() throws RemoteException;

    /** Whether calls save data (lower video quality); no reply. */
    void setSaveNetMode(boolean saveNetMode) throws RemoteException;

    /** The "what's new" page was read: reply 4504 so screens update their new-feature dot. */
    void notifyNewFeatureRead() throws RemoteException;

    /** Sends the user's feedback. Reply 4095: arg1 200; 400 with the RestMessage; 500. */
    void sendFeedback(String text) throws RemoteException;

    // ---- contacts, friends, devices ("nemos") and their circles ----

    /** Whether the phone has a connected network. */
    boolean isNetworkConnected() throws RemoteException;

    /** The devices the signed-in user owns; never null. */
    java.util.List<com.valvirex.android.rest.model.UserDevice> getUserDevices() throws RemoteException;

    /** The circles of the devices the signed-in user manages; never null. */
    java.util.List<com.valvirex.android.rest.model.NemoCircle> getNemoCircles() throws RemoteException;

    /** Asks the user to be friends, offering these of one's devices. Reply 4065, obj null when sent, else the RestMessage or Exception. */
    void addFriend(long userId, String message, long[] deviceIds, com.valvirex.android.rest.model.NemoPrivacy privacy) throws RemoteException;

    /** Accepts the user's friend request, letting him into these devices' circles. Reply 4066, arg1 200 / 400 (obj RestMessage) / 500. */
    void agreeFriend(String userId, long[] deviceIds) throws RemoteException;

    /** Reply 4103, arg1 200 / 400 / 500. */
    void removeFriend(long userId) throws RemoteException;

    /** Lets the requester into the circle of one's device with this number. Reply 4070, arg1 200 / 400 / 500. */
    void agreeAddNemo(String type, String nemoNumber, long requesterId, com.valvirex.android.rest.model.NemoPrivacy privacy) throws RemoteException;

    /** Adds a user ("user") to a circle one manages. Reply 4122, arg1 200 / 400 (obj RestMessage) / 500. */
    void addToNemoCircle(long circleId, long memberId, String type, com.valvirex.android.rest.model.NemoPrivacy privacy) throws RemoteException;

    /** Reply 4123, arg1 200 / 400 / 500. */
    void removeFromNemoCircle(long circleId, long memberId, String type) throws RemoteException;

    /** The circle of a device the user sees; null when none. */
    com.valvirex.android.rest.model.NemoCircle getCircleByDevice(long deviceId) throws RemoteException;

    /** The circle as the server has it now (a network request: call it off the main thread); null when none. */
    com.valvirex.android.rest.model.NemoCircle getCircle(long circleId) throws RemoteException;

    /** A device the user sees; null when none. */
    com.valvirex.android.rest.model.UserDevice getDevice(long deviceId) throws RemoteException;

    com.valvirex.android.rest.model.Config getDeviceConfig(long deviceId) throws RemoteException;

    /** Keeps a device configuration for this session (the server computes the real one). */
    void updateConfig(com.valvirex.android.rest.model.Config config) throws RemoteException;

    /** The device's unread network advice (a network request: off the main thread); null when none. */
    com.valvirex.android.rest.model.NemoNettoolAdvice getNettoolAdvice(long deviceId) throws RemoteException;

    void markAdviceRead(long deviceId) throws RemoteException;

    /** Reply 4076, arg1 200 with data "nemoId" and "avatar" (the picture's URL), else 400 / 500. */
    void uploadAvatar(long deviceId, byte[] picture) throws RemoteException;

    /** Reply 4102, arg1 200 / 400 (arg2 the error code) / 500. */
    void unbindDevice(long deviceId) throws RemoteException;

    /** Leaves the device's circle. Reply 4108, arg1 200 / 400 (arg2 the error code) / 500. */
    void exitCircle(long deviceId) throws RemoteException;

    /** Reply 4105, arg1 200 with obj the new name, else 400 / 500. */
    void updateNemoName(String name, long deviceId) throws RemoteException;

    /** Adds a user or device ("USER" / "NEMO") to the device's circle. Reply 4122 as addToNemoCircle. */
    void addMember(long nemoId, long memberId, String type, com.valvirex.android.rest.model.NemoPrivacy privacy) throws RemoteException;

    /** Adds the "users" and "nemos" of the JSON body to the device's circle. Reply 4121, arg1 200 / 400 / 500. */
    void addMembers(long nemoId, String body) throws RemoteException;

    /** Reply 4123, arg1 200 / 400 / 500. */
    void removeMember(long nemoId, long memberId, String type) throws RemoteException;

    /** Reloads devices, circles, friends and requests from the server. Reply 4140 once done. */
    void refreshNemos() throws RemoteException;

    /** Every device whose circle the user is in, his own first; never null. */
    java.util.List<com.valvirex.android.rest.model.UserDevice> getCircleDevices() throws RemoteException;

    java.util.List<com.valvirex.android.rest.model.UserProfile> getFriends() throws RemoteException;

    /** The friend and device requests waiting for the user. */
    java.util.List<com.valvirex.android.rest.model.Notification> getNotifications() throws RemoteException;

    /** Asks the owner of this phone number to let the requester into his devices' circles. Reply 4141, arg1 200 / 400 (obj RestMessage) / 500. */
    void requestNemo(long requesterId, String type, String ownerPhone) throws RemoteException;

    /** Finds people by number. Reply 4142, arg1 200 with obj the List of UserProfile, else 400 / 500. */
    void searchUsers(String keyword) throws RemoteException;

    /** Hands the device's circle over to one of its users. Reply 4143, arg1 200 / 400 / 500. */
    void changeManager(long deviceId, long userId) throws RemoteException;

    /** A notice read is gone from the list; no reply. */
    void markNotificationRead(long id) throws RemoteException;

    /**
     * A page of the user's enterprise address book: departmentId null for the whole enterprise
     * (its departments come with page 0), "mine" for the user's own department, else that
     * department. Reply 4150, arg1 200 (obj AllDepartments) / 404 (no enterprise) / 500, arg2 the
     * page, data "departmentId" as asked.
     */
    void queryEnterpriseContacts(String departmentId, int page) throws RemoteException;

    /** Which of these users are online. Reply 4152, obj the long[] of those online, data "ids" the asked ones. */
    void queryContactOnline(long[] userIds) throws RemoteException;

    abstract class Stub extends Binder implements RemoteService {

        private static final String DESCRIPTOR = "aidl.RemoteService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder from the app's own process; null for any other binder. */
        public static RemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof RemoteService ? (RemoteService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
