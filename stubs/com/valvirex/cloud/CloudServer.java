// Stand-in for the vendor's cloud server, which can't be had: a small HTTP server on the JDK's
// com.sun.net.httpserver, listening on the loopback address, keeping its state in memory and
// computing every answer from the requests. Here: accounts and sign-in, the signed-in user's
// profile, the configuration, the H5 pages, user actions and the newest app version. A request of a signed-in
// user carries its session token in TOKEN_HEADER; any request with an unknown token answers 401.
package com.valvirex.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudServer {
    public static final String TOKEN_HEADER = "X-Session-Token";
    public static final int ERROR_WRONG_PASSWORD = 2001;
    public static final int ERROR_UNKNOWN_ACCOUNT = 10300;

    /** One user action as reported by the app. */
    public static final class UserAction {
        public final long userId;
        public final String screen;
        public final String action;
        public final String category;
        public final String label;

        UserAction(long userId, String screen, String action, String category, String label) {
            this.userId = userId;
            this.screen = screen;
            this.action = action;
            this.category = category;
            this.label = label;
        }
    }

    private static final String SERVICE_PHONE = "+1-555-0100";
    /** The version of the H5 pages this server makes under page/ (see page). */
    public static final String H5_VERSION = "2.0";

    private static final class Account {
        long id;
        String cellPhone;
        String displayName;
        String email;
        boolean validate;
        String profilePicture;
        transient String password;
    }

    private static final class Answer {
        final int status;
        final Object body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<UserAction> userActions = new ArrayList<>();
    private long lastUserId;
    private String versionName;
    private int versionCode;
    private HttpServer server;

    /** Starts listening on the loopback address; port 0 takes any free port. */
    public synchronized CloudServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        startDiagnosis();
        return this;
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** The address the app's server setting takes, e.g. http://127.0.0.1:PORT/. */
    public synchronized String getBaseUrl() {
        InetAddress address = server.getAddress().getAddress();
        String host = address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
        return "http://" + host + ":" + getPort() + "/";
    }

    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        // Not under the lock: stopping waits for a request in progress, which needs the lock.
        if (running != null) {
            running.stop(0);
        }
        stopDiagnosis();
    }

    /** Registers an account; answers the new user's id. */
    public synchronized long addAccount(String phone, String password, String displayName) {
        if (accounts.containsKey(phone)) {
            throw new IllegalArgumentException("account exists: " + phone);
        }
        Account account = new Account();
        account.id = ++lastUserId;
        account.cellPhone = phone;
        account.password = password;
        account.displayName = displayName;
        accounts.put(phone, account);
        return account.id;
    }

    /** The user actions reported so far, oldest first. */
    public synchronized List<UserAction> getUserActions() {
        return new ArrayList<>(userActions);
    }

    /** Makes this version the newest the server offers. */
    public synchronized void publishVersion(String name, int code) {
        versionName = name;
        versionCode = code;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            synchronized (this) {
                requestBytes = raw;
                requestQuery = exchange.getRequestURI().getQuery();
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst(TOKEN_HEADER), body);
            }
        } catch (RuntimeException e) {
            answer = error(500, 500, String.valueOf(e));
        }
        byte[] bytes = answer.body == null ? new byte[0] : answer.body instanceof byte[] ? (byte[]) answer.body
                : gson.toJson(answer.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().startsWith("/page/")
                ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer route(String method, String path, String token, String body) {
        Account user = null;
        if (token != null) {
            user = sessions.get(token);
            if (user == null) {
                return error(401, 401, "Unknown session");
            }
        }
        Answer contacts = contacts(method, path, user, body);
        if (contacts != null) {
            return contacts;
        }
        if (method.equals("GET") && path.startsWith("/page/")) {
            return new Answer(200, page(path.substring("/page/".length()), requestQuery));
        }
        String route = method + " " + path;
        Answer signUp = signUpRoute(route, user, body);
        if (signUp != null) {
            return signUp;
        }
        switch (route) {
            case "POST /api/v1/login":
                return login(json(body));
            case "GET /api/v1/profile":
                return user == null ? error(401, 401, "Not signed in") : new Answer(200, user);
            case "GET /api/v1/config":
                return new Answer(200, config());
            case "POST /api/v1/user-actions":
                JsonObject action = json(body);
                userActions.add(new UserAction(user == null ? 0 : user.id, string(action, "screen"),
                        string(action, "action"), string(action, "category"), string(action, "label")));
                return new Answer(204, null);
            case "GET /api/v1/app/version":
                return version();
            // Enterprises, their news, friend requests and meeting rooms.
            case "POST /api/v1/cloud-meeting-rooms/share":
            case "POST /api/v1/cloud-meeting-rooms/copy-link":
            case "POST /api/v1/enterprises":
            case "GET /api/v1/enterprises/mine":
            case "POST /api/v1/enterprises/search":
            case "POST /api/v1/enterprises/join":
            case "POST /api/v1/enterprises/requests":
            case "POST /api/v1/enterprises/admin-check":
            case "POST /api/v1/enterprises/devices":
            case "POST /api/v1/news/sync":
            case "POST /api/v1/friend-requests":
            case "GET /api/v1/friend-requests":
                return user == null ? error(401, 401, "Not signed in") : enterprises(route, user, json(body));
            default:
                return routeProfile(method, path, token, user, body);
        }
    }

    private Answer login(JsonObject request) {
        Account account = accounts.get(string(request, "account"));
        if (account == null) {
            return error(400, ERROR_UNKNOWN_ACCOUNT, "User not found");
        }
        if (!account.password.equals(string(request, "password"))) {
            return error(400, ERROR_WRONG_PASSWORD, "Account and password do not match");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", account.id);
        answer.put("token", token);
        answer.put("userProfile", account);
        answer.put("userDevice", devices.get(account.cellPhone));
        return new Answer(200, answer);
    }

    private Map<String, String> config() {
        String base = getBaseUrl();
        Map<String, String> config = new LinkedHashMap<>();
        config.put("newFeatureUrl", base + "page/new-feature");
        config.put("liveServiceUrl", base + "page/live-service");
        config.put("licenseUrl", base + "page/license");
        config.put("nemoWebUrl", base + "page/nemo-web");
        config.put("privacyPolicyUrl", base + "page/privacy-policy");
        config.put("uploadLogUrl", base + "api/v1/logs");
        config.put("nemoSettingUrl", base + "page/nemo-setting");
        config.put("servicePhone", SERVICE_PHONE);
        config.put("newFeatureVersion", String.valueOf(newFeatureVersion));
        config.put("h5Version", H5_VERSION);
        return config;
    }

    /** An H5 page: plain HTML naming the page and each name and value of its query. */
    private static byte[] page(String name, String query) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(name)).append("</title></head><body><h1>").append(escape(name)).append("</h1><dl>");
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            html.append("<dt>").append(escape(nameValue[0])).append("</dt><dd>")
                    .append(escape(nameValue.length > 1 ? nameValue[1] : "")).append("</dd>");
        }
        return html.append("</dl></body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }

    private Answer version() {
        if (versionName == null) {
            return error(404, 404, "No version published");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("versionName", versionName);
        answer.put("versionCode", versionCode);
        answer.put("downloadUrl", getBaseUrl() + "download/app-" + versionCode + ".apk");
        return new Answer(200, answer);
    }

    private static Answer error(int status, int errorCode, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errorCode", errorCode);
        body.put("message", message);
        return new Answer(status, body);
    }

    private static JsonObject json(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    // Sign-up and its verification codes (a text-message service: the code made for a number is
    // kept here and only a test reads it, through getVerificationCode), password reset, guest
    // sign-in, third-party (OAuth) sign-in with the codes this server issues, and each user's
    // own meeting room.

    public static final int ERROR_PHONE_TAKEN = 2030;
    public static final int ERROR_WRONG_CODE = 2031;
    public static final int ERROR_CODE_EXPIRED = 2032;
    public static final int ERROR_PASSWORD_INVALID = 2040;
    public static final int ERROR_OAUTH_CODE = 4104;
    public static final int ERROR_INVALID_PARAMETER = 1001;
    /** Where a platform's sign-in page sends the browser back, with code, personId and type. */
    public static final String OAUTH_REDIRECT_URI = "valvirex-oauth://callback";
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000;
    private static final int MIN_PASSWORD_LENGTH = 6;

    private static final class SentCode {
        final String code;
        final long expiresAt;

        SentCode(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    private final java.util.Random random = new java.security.SecureRandom();
    private final Map<String, String> oauthPlatforms = new LinkedHashMap<>();
    private final Map<String, String> oauthCodes = new HashMap<>();
    private final Map<String, Account> oauthAccounts = new HashMap<>();
    /** Codes sent per purpose and number, oldest first: only the newest counts, until it expires. */
    private final Map<String, List<SentCode>> sentCodes = new HashMap<>();
    private final Map<String, String> lastCodeByPhone = new HashMap<>();

    /** Offers a third-party sign-in platform. */
    public synchronized void addOauthPlatform(String type, String name) {
        oauthPlatforms.put(type, name);
    }

    /**
     * Signs personId in on the platform's page: answers the redirect the browser is sent to,
     * carrying a code this server takes once.
     */
    public synchronized String issueOauthCode(String type, String personId) {
        String code = UUID.randomUUID().toString();
        oauthCodes.put(code, type + "\n" + personId);
        return OAUTH_REDIRECT_URI + "?code=" + code + "&personId=" + personId + "&type=" + type;
    }

    /** The newest verification code sent to the number, or null. */
    public synchronized String getVerificationCode(String phone) {
        return lastCodeByPhone.get(phone);
    }

    private Answer signUpRoute(String route, Account user, String body) {
        switch (route) {
            case "POST /api/v1/login/anonymous":
                return session(newAccount(null, "Guest " + (lastUserId + 1)));
            case "GET /api/v1/oauth/urls":
                return new Answer(200, oauthUrls());
            case "POST /api/v1/oauth/login":
                return oauthLogin(json(body));
            case "GET /api/v1/meeting-room":
                return user == null ? error(401, 401, "Not signed in") : new Answer(200, meetingRoom(user));
            case "POST /api/v1/verification-codes":
                return sendCode(json(body));
            case "POST /api/v1/verification-codes/check": {
                JsonObject request = json(body);
                Answer refused = checkCode(string(request, "purpose"), string(request, "phone"), string(request, "code"));
                return refused != null ? refused : new Answer(204, null);
            }
            case "POST /api/v1/register":
                return register(json(body));
            case "POST /api/v1/password/reset":
                return resetPassword(json(body));
            default:
                return null;
        }
    }

    private Account newAccount(String phone, String displayName) {
        Account account = new Account();
        account.id = ++lastUserId;
        account.cellPhone = phone;
        account.displayName = displayName;
        account.password = UUID.randomUUID().toString();
        return account;
    }

    private Answer session(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", account.id);
        answer.put("token", token);
        answer.put("userProfile", account);
        return new Answer(200, answer);
    }

    private Map<String, Object> oauthUrls() {
        List<Map<String, String>> platforms = new ArrayList<>();
        for (Map.Entry<String, String> platform : oauthPlatforms.entrySet()) {
            Map<String, String> info = new LinkedHashMap<>();
            info.put("platformName", platform.getValue());
            info.put("url", getBaseUrl() + "oauth/authorize?type=" + platform.getKey() + "&redirect_uri="
                    + java.net.URLEncoder.encode(OAUTH_REDIRECT_URI, StandardCharsets.UTF_8));
            platforms.add(info);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("data", platforms);
        return answer;
    }

    private Answer oauthLogin(JsonObject request) {
        String type = string(request, "type");
        String issued = oauthCodes.remove(String.valueOf(string(request, "code")));
        // WeChat's answer carries the code alone: the code tells whose it is.
        String personId = request.has("personId") || issued == null ? string(request, "personId")
                : issued.substring(issued.indexOf('\n') + 1);
        if (issued == null || !issued.equals(type + "\n" + personId)) {
            return error(400, ERROR_OAUTH_CODE, "Unknown sign-in code");
        }
        return session(oauthAccounts.computeIfAbsent(type + ":" + personId, key -> newAccount(null, personId)));
    }

    private static Map<String, String> meetingRoom(Account user) {
        Map<String, String> room = new LinkedHashMap<>();
        room.put("id", "cmr-" + user.id);
        room.put("meetingNumber", String.valueOf(9000000 + user.id));
        return room;
    }

    private Answer sendCode(JsonObject request) {
        String phone = string(request, "phone");
        String purpose = string(request, "purpose");
        if (phone == null || !phone.matches("\\+?[0-9]{5,15}") || !("register".equals(purpose) || "reset".equals(purpose))) {
            return error(400, ERROR_INVALID_PARAMETER, "Invalid parameter");
        }
        if ("register".equals(purpose) && accounts.containsKey(phone)) {
            return error(400, ERROR_PHONE_TAKEN, "This number is registered");
        }
        if ("reset".equals(purpose) && !accounts.containsKey(phone)) {
            return error(400, ERROR_UNKNOWN_ACCOUNT, "User not found");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        sentCodes.computeIfAbsent(purpose + ":" + phone, key -> new ArrayList<>())
                .add(new SentCode(code, System.currentTimeMillis() + CODE_LIFETIME_MS));
        lastCodeByPhone.put(phone, code);
        return new Answer(204, null);
    }

    /** Null when the code is the newest sent for purpose and number and still valid; else the refusal. */
    private Answer checkCode(String purpose, String phone, String code) {
        List<SentCode> sent = sentCodes.get(purpose + ":" + phone);
        for (int i = sent == null ? -1 : sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).code.equals(code)) {
                return i == sent.size() - 1 && System.currentTimeMillis() < sent.get(i).expiresAt
                        ? null : error(400, ERROR_CODE_EXPIRED, "The code has expired");
            }
        }
        return error(400, ERROR_WRONG_CODE, "Wrong code");
    }

    private static Answer checkPassword(String password) {
        return password == null || password.length() < MIN_PASSWORD_LENGTH
                ? error(400, ERROR_PASSWORD_INVALID, "The password is too short") : null;
    }

    private Answer register(JsonObject request) {
        String phone = string(request, "phone");
        String name = string(request, "displayName");
        String password = string(request, "password");
        if (accounts.containsKey(phone)) {
            return error(400, ERROR_PHONE_TAKEN, "This number is registered");
        }
        Answer refused = checkCode("register", phone, string(request, "code"));
        refused = refused != null ? refused : checkPassword(password);
        if (refused != null) {
            return refused;
        }
        if (name == null || name.trim().isEmpty()) {
            return error(400, ERROR_INVALID_PARAMETER, "Invalid parameter");
        }
        sentCodes.remove("register:" + phone);
        addAccount(phone, password, name.trim());
        return session(accounts.get(phone));
    }

    private Answer resetPassword(JsonObject request) {
        String phone = string(request, "phone");
        Answer refused = checkCode("reset", phone, string(request, "code"));
        refused = refused != null ? refused : checkPassword(string(request, "password"));
        if (refused != null) {
            return refused;
        }
        sentCodes.remove("reset:" + phone);
        accounts.get(phone).password = string(request, "password");
        return new Answer(204, null);
    }

    // Devices and the network diagnosis. The diagnosis server is a plain TCP server on the
    // loopback address, started and stopped with this one, speaking the diagnosis protocol
    // (vulture.nettool.DiagnoseWorker): a greeting, an echo of round-trip stamps, a sink for
    // the bytes sent and a source of the seeded bytes asked for.

    private static final class Device {
        long id;
        String displayName;
        String nemoNumber;
        String avatar;
        long userProfileID;
    }

    private final Map<String, Device> devices = new HashMap<>();
    private final List<Socket> diagnoseClients = new CopyOnWriteArrayList<>();
    private long lastDeviceId;
    private ServerSocket diagnosis;
    private volatile long diagnoseLatency;

    /** Gives the account its device (hardware), the one its sign-in answer names; answers its id. */
    public synchronized long addDevice(String phone, String displayName, String nemoNumber) {
        Account owner = accounts.get(phone);
        if (owner == null) {
            throw new IllegalArgumentException("no account: " + phone);
        }
        Device device = new Device();
        device.id = ++lastDeviceId;
        device.displayName = displayName;
        device.nemoNumber = nemoNumber;
        device.userProfileID = owner.id;
        devices.put(phone, device);
        return device.id;
    }

    public synchronized String getDiagnoseHost() {
        return diagnosis.getInetAddress().getHostAddress();
    }

    public synchronized int getDiagnosePort() {
        return diagnosis.getLocalPort();
    }

    /** The network's latency (hardware): the diagnosis server holds its greeting and each echo this long. */
    public void setDiagnoseLatency(long millis) {
        diagnoseLatency = millis;
    }

    private void startDiagnosis() throws IOException {
        ServerSocket listening = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        diagnosis = listening;
        Thread acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket client = listening.accept();
                    diagnoseClients.add(client);
                    Thread worker = new Thread(() -> diagnose(client), "diagnosis-client");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "diagnosis-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void stopDiagnosis() {
        try {
            if (diagnosis != null) {
                diagnosis.close();
            }
            for (Socket client : diagnoseClients) {
                client.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private void diagnose(Socket client) {
        try (Socket socket = client;
             DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
            if (in.read() != 'H' || in.readInt() != 1) {
                return;
            }
            long deviceId = in.readLong();
            in.readUTF();
            in.readUTF();
            Thread.sleep(diagnoseLatency);
            answerDiagnosis(out, 'H').writeLong(deviceId);
            out.flush();
            while (true) {
                int command = in.read();
                if (command == 'P') {
                    long stamp = in.readLong();
                    Thread.sleep(diagnoseLatency);
                    answerDiagnosis(out, command).writeLong(stamp);
                } else if (command == 'S') {
                    int n = in.readInt();
                    byte[] buffer = new byte[65536];
                    for (int left = n; left > 0; left -= buffer.length) {
                        in.readFully(buffer, 0, Math.min(left, buffer.length));
                    }
                    answerDiagnosis(out, command).writeInt(n);
                } else if (command == 'R') {
                    byte[] bytes = new byte[in.readInt()];
                    new Random(in.readLong()).nextBytes(bytes);
                    answerDiagnosis(out, command).write(bytes);
                } else {
                    return;
                }
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            diagnoseClients.remove(client);
        }
    }

    private static DataOutputStream answerDiagnosis(DataOutputStream out, int command) throws IOException {
        out.writeByte(command);
        return out;
    }

    // ---- Enterprises, their news, friend requests and meeting rooms ----------------------------
    // Enterprise error codes, each produced by its rule: a user in an enterprise can't create
    // (8002) or apply (3064); a name of 4-64 characters without markup (40010) that no enterprise
    // has yet (1009, errorMsg = the existing name); one pending application per enterprise (3065);
    // a join request that was passed (3067), rejected (3066), or whose applicant joined another
    // enterprise (3064) or this one by another request (3068); an NC20 device in an enterprise (4109).

    public static final int ERROR_HAS_ENTERPRISE = 8002;
    public static final int ERROR_NAME_TAKEN = 1009;
    public static final int ERROR_NAME_INVALID = 40010;
    public static final int ERROR_IN_ENTERPRISE = 3064;
    public static final int ERROR_APPLY_PENDING = 3065;
    public static final int ERROR_REQUEST_REJECTED = 3066;
    public static final int ERROR_REQUEST_PASSED = 3067;
    public static final int ERROR_REQUEST_OTHER = 3068;
    public static final int ERROR_DEVICE_IN_ENTERPRISE = 4109;
    public static final int ERROR_NOT_OWN_ROOM = 5003;

    private static final class Enterprise {
        String id;
        String name;
        long creatorId;
        String creatorName;
        boolean adminCheck;
        final Set<Long> admins = new HashSet<>();
    }

    private static final class JoinRequest {
        String msgId;
        Enterprise enterprise;
        Account applicant;
        int status;
    }

    private static final class News {
        final long userId;
        final long seq;
        final Map<String, Object> item = new LinkedHashMap<>();

        News(long userId, long seq) {
            this.userId = userId;
            this.seq = seq;
        }
    }

    private final List<Enterprise> enterprises = new ArrayList<>();
    private final Map<Long, Enterprise> memberships = new HashMap<>();
    private final Map<String, JoinRequest> joinRequests = new HashMap<>();
    private final List<News> news = new ArrayList<>();
    private final Map<String, String> nc20Devices = new HashMap<>();
    private final Map<String, Map<String, String>> friendRequests = new LinkedHashMap<>();
    private long lastEnterpriseId;
    private long lastSeq;

    /** Registers an NC20 device (hardware) by its serial number. */
    public synchronized void addNc20Device(String serialNumber) {
        nc20Devices.put(serialNumber, null);
    }

    /** The enterprise an NC20 device is bound to; null when none. */
    public synchronized String getNc20Enterprise(String serialNumber) {
        return nc20Devices.get(serialNumber);
    }

    private Answer enterprises(String route, Account user, JsonObject request) {
        switch (route) {
            case "POST /api/v1/cloud-meeting-rooms/share":
                if (!meetingRoom(user).get("id").equals(string(request, "cmrId"))) {
                    return error(403, ERROR_NOT_OWN_ROOM, "Not your meeting room");
                }
                Map<String, String> share = new LinkedHashMap<>();
                share.put("shareUrl", shareUrl(user));
                share.put("cmrId", meetingRoom(user).get("id"));
                share.put("cmrNumber", meetingRoom(user).get("meetingNumber"));
                return new Answer(200, share);
            case "POST /api/v1/cloud-meeting-rooms/copy-link":
                return copyLink(string(request, "number"));
            case "POST /api/v1/enterprises":
                return createEnterprise(user, string(request, "name"));
            case "GET /api/v1/enterprises/mine":
                return memberships.containsKey(user.id) ? new Answer(200, enterpriseOf(user))
                        : error(404, 404, "No enterprise");
            case "POST /api/v1/enterprises/search":
                String keyword = decode(string(request, "keyword")).toLowerCase(Locale.ROOT);
                List<Map<String, String>> found = new ArrayList<>();
                for (Enterprise enterprise : enterprises) {
                    if (!keyword.isEmpty() && enterprise.name.toLowerCase(Locale.ROOT).contains(keyword)) {
                        Map<String, String> company = new LinkedHashMap<>();
                        company.put("id", enterprise.id);
                        company.put("name", enterprise.name);
                        found.add(company);
                    }
                }
                return new Answer(200, found);
            case "POST /api/v1/enterprises/join":
                return join(user, string(request, "key"));
            case "POST /api/v1/enterprises/requests":
                return handleJoinRequest(user, string(request, "enterpriseId"), string(request, "msgId"),
                        string(request, "action"));
            case "POST /api/v1/enterprises/admin-check":
                Enterprise managed = memberships.get(user.id);
                if (managed == null || !managed.id.equals(string(request, "enterpriseId"))
                        || !managed.admins.contains(user.id)) {
                    return enterpriseError(403, 403, "Not an admin of this enterprise");
                }
                managed.adminCheck = request.has("enabled") && request.get("enabled").getAsBoolean();
                return new Answer(200, enterpriseOf(user));
            case "POST /api/v1/enterprises/devices":
                return bindNc20(user, string(request, "enterpriseId"), string(request, "deviceSN"));
            case "POST /api/v1/news/sync":
                return syncNews(user, string(request, "syncKey"));
            case "POST /api/v1/friend-requests":
                Account to = accountById(request.has("userId") ? request.get("userId").getAsLong() : 0);
                if (to == null || to == user) {
                    return error(400, 1001, "Invalid user id");
                }
                Map<String, String> friendRequest = new LinkedHashMap<>();
                friendRequest.put("to", String.valueOf(to.id));
                friendRequest.put("id", String.valueOf(user.id));
                friendRequest.put("cellPhone", user.cellPhone);
                friendRequest.put("displayName", user.displayName);
                friendRequest.put("profilePicture", user.profilePicture);
                friendRequest.put("msgId", "fr" + (++lastSeq));
                friendRequests.put(user.id + ">" + to.id, friendRequest);
                return new Answer(200, friendRequest);
            default: // "GET /api/v1/friend-requests"
                List<Map<String, String>> pending = new ArrayList<>();
                for (Map<String, String> pendingRequest : friendRequests.values()) {
                    if (pendingRequest.get("to").equals(String.valueOf(user.id))) {
                        pending.add(pendingRequest);
                    }
                }
                return new Answer(200, pending);
        }
    }

    private String shareUrl(Account user) {
        return getBaseUrl() + "s/" + Long.toString(Long.parseLong(meetingRoom(user).get("meetingNumber")), 36);
    }

    private Answer copyLink(String number) {
        for (Account account : accounts.values()) {
            if (meetingRoom(account).get("meetingNumber").equals(number)) {
                Map<String, String> content = new LinkedHashMap<>();
                content.put("shareUrl", shareUrl(account));
                content.put("linkNumber", number);
                content.put("pstnNumber", SERVICE_PHONE);
                content.put("voiceNumber", number + "#");
                content.put("password", "");
                return new Answer(200, content);
            }
        }
        return error(404, 404, "No such meeting room");
    }

    private Answer createEnterprise(Account user, String rawName) {
        String name = rawName == null ? "" : rawName.trim();
        if (memberships.containsKey(user.id)) {
            return enterpriseError(400, ERROR_HAS_ENTERPRISE, "You already belong to an enterprise");
        }
        if (name.length() < 4 || name.length() > 64 || name.matches(".*[<>\"/\\\\\\p{Cntrl}].*")) {
            return enterpriseError(400, ERROR_NAME_INVALID, "Invalid enterprise name");
        }
        for (Enterprise existing : enterprises) {
            if (existing.name.equalsIgnoreCase(name)) {
                return enterpriseError(400, ERROR_NAME_TAKEN, existing.name);
            }
        }
        Enterprise enterprise = new Enterprise();
        enterprise.id = "ent" + (++lastEnterpriseId);
        enterprise.name = name;
        enterprise.creatorId = user.id;
        enterprise.creatorName = user.displayName;
        enterprise.admins.add(user.id);
        enterprises.add(enterprise);
        memberships.put(user.id, enterprise);
        addNews(user.id, 0, name, "Enterprise created", null, "n");
        return new Answer(200, enterpriseOf(user));
    }

    private Map<String, Object> enterpriseOf(Account user) {
        Enterprise enterprise = memberships.get(user.id);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", enterprise.id);
        answer.put("name", enterprise.name);
        answer.put("creatorName", enterprise.creatorName);
        answer.put("admin", enterprise.admins.contains(user.id));
        answer.put("adminCheck", enterprise.adminCheck);
        return answer;
    }

    private Answer join(Account user, String key) {
        if (memberships.containsKey(user.id)) {
            return enterpriseError(400, ERROR_IN_ENTERPRISE, "You already belong to an enterprise");
        }
        Enterprise enterprise = null;
        for (Enterprise candidate : enterprises) {
            if (candidate.id.equals(key) || candidate.name.equalsIgnoreCase(key == null ? "" : key.trim())) {
                enterprise = candidate;
            }
        }
        if (enterprise == null) {
            return enterpriseError(404, 1001, "No such enterprise");
        }
        for (JoinRequest pending : joinRequests.values()) {
            if (pending.applicant == user && pending.enterprise == enterprise && pending.status == 0) {
                return enterpriseError(400, ERROR_APPLY_PENDING, "Your application is waiting for approval");
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("joined", !enterprise.adminCheck);
        if (!enterprise.adminCheck) {
            memberships.put(user.id, enterprise);
            addNews(user.id, 0, enterprise.name, "You joined the enterprise", null, "n");
            return new Answer(200, answer);
        }
        JoinRequest request = new JoinRequest();
        request.msgId = "jr" + (++lastSeq);
        request.enterprise = enterprise;
        request.applicant = user;
        joinRequests.put(request.msgId, request);
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("enterpriseId", enterprise.id);
        extra.put("userPhone", user.cellPhone);
        extra.put("status", 0);
        for (long admin : enterprise.admins) {
            addNews(admin, 3, user.displayName, "asks to join " + enterprise.name, gson.toJson(extra), request.msgId);
        }
        return new Answer(200, answer);
    }

    private Answer handleJoinRequest(Account admin, String enterpriseId, String msgId, String action) {
        JoinRequest request = joinRequests.get(msgId);
        if (request == null || !request.enterprise.id.equals(enterpriseId)
                || !("1".equals(action) || "2".equals(action))) {
            return enterpriseError(404, 1001, "No such join request");
        }
        if (!request.enterprise.admins.contains(admin.id)) {
            return enterpriseError(403, 403, "Not an admin of this enterprise");
        }
        if (request.status == 1) {
            return enterpriseError(400, ERROR_REQUEST_PASSED, "Already passed");
        }
        if (request.status == 2) {
            return enterpriseError(400, ERROR_REQUEST_REJECTED, "Already rejected");
        }
        Enterprise current = memberships.get(request.applicant.id);
        if (request.status == 3 || current != null) {
            request.status = 3;
            return current != null && current != request.enterprise
                    ? enterpriseError(400, ERROR_IN_ENTERPRISE, "The applicant belongs to another enterprise")
                    : enterpriseError(400, ERROR_REQUEST_OTHER, "The request was settled another way");
        }
        request.status = Integer.parseInt(action);
        if (request.status == 1) {
            memberships.put(request.applicant.id, request.enterprise);
            addNews(request.applicant.id, 0, request.enterprise.name, "You joined the enterprise", null, "n");
        } else {
            addNews(request.applicant.id, 1, request.enterprise.name, "Your request to join was rejected", null, "n");
        }
        return new Answer(200, new LinkedHashMap<>());
    }

    private Answer bindNc20(Account user, String enterpriseId, String serialNumber) {
        Enterprise enterprise = memberships.get(user.id);
        if (enterprise == null || !enterprise.id.equals(enterpriseId) || !enterprise.admins.contains(user.id)) {
            return enterpriseError(403, 403, "Not an admin of this enterprise");
        }
        if (!nc20Devices.containsKey(serialNumber)) {
            return enterpriseError(404, 4110, "No such device");
        }
        if (nc20Devices.get(serialNumber) != null) {
            return enterpriseError(400, ERROR_DEVICE_IN_ENTERPRISE, "The device belongs to an enterprise");
        }
        nc20Devices.put(serialNumber, enterprise.id);
        Map<String, String> resource = new LinkedHashMap<>();
        resource.put("number", String.valueOf(8100000 + (++lastSeq)));
        resource.put("count", "25");
        resource.put("limitTime", new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                .format(new java.util.Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("attachedResource", resource);
        return new Answer(200, answer);
    }

    private Answer syncNews(Account user, String syncKey) {
        long after = syncKey == null || syncKey.isEmpty() ? 0 : Long.parseLong(syncKey);
        long newest = after;
        List<Map<String, Object>> items = new ArrayList<>();
        for (News item : news) {
            if (item.userId == user.id && item.seq > after) {
                items.add(item.item);
                newest = Math.max(newest, item.seq);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("syncKey", String.valueOf(newest));
        answer.put("messages", items);
        return new Answer(200, answer);
    }

    /** A news item for the user; msgId "n" takes the item's own sequence number. */
    private void addNews(long userId, int type, String title, String description, String extra, String msgId) {
        News item = new News(userId, ++lastSeq);
        item.item.put("msgId", "n".equals(msgId) ? "n" + item.seq : msgId);
        item.item.put("msgType", type);
        item.item.put("msgTitle", title);
        item.item.put("msgDesc", description);
        item.item.put("extra", extra);
        item.item.put("timestamp", System.currentTimeMillis());
        news.add(item);
    }

    private Account accountById(long id) {
        for (Account account : accounts.values()) {
            if (account.id == id) {
                return account;
            }
        }
        return null;
    }

    private static Answer enterpriseError(int status, int errorCode, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errorCode", errorCode);
        body.put("errorMsg", message);
        body.put("message", message);
        return new Answer(status, body);
    }

    private static String decode(String text) {
        try {
            return text == null ? "" : java.net.URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    // The user's profile, password, e-mail, promotion, feedback, face photo, log uploads, stored
    // files and app downloads.

    public static final int ERROR_PASSWORD_WRONG = 2013;
    public static final int ERROR_DISPLAY_NAME = 3063;
    public static final int ERROR_EMAIL_TAKEN = 600001;
    public static final int ERROR_PHONE_NOT_SET = 8000017;
    private static final int MAX_DISPLAY_NAME = 32;

    /** A promotion as published, and the users who read it. */
    private static final class PromotionState {
        String id;
        String text;
        String thumbnail;
        String activityUrl;
        transient java.util.Set<Long> readers = new java.util.HashSet<>();
    }

    private byte[] requestBytes = new byte[0];
    private String requestQuery;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<Long, String> faceImages = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private final List<String> promotionEvents = new ArrayList<>();
    private final Map<String, byte[]> uploadedLogs = new LinkedHashMap<>();
    private PromotionState promotion;
    private int promotionCount;
    private int newFeatureVersion;

    /** Makes this the current promotion; answers its id. */
    public synchronized String publishPromotion(String text, String thumbnail, String activityUrl) {
        promotion = new PromotionState();
        promotion.id = "promotion-" + ++promotionCount;
        promotion.text = text;
        promotion.thumbnail = thumbnail;
        promotion.activityUrl = activityUrl;
        return promotion.id;
    }

    /** Reads and reports of promotions, as "userId event promotionId", oldest first. */
    public synchronized List<String> getPromotionEvents() {
        return new ArrayList<>(promotionEvents);
    }

    /** Feedback as "userId: text", oldest first. */
    public synchronized List<String> getFeedback() {
        return new ArrayList<>(feedback);
    }

    /** Uploaded log archives by file name. */
    public synchronized Map<String, byte[]> getUploadedLogs() {
        return new LinkedHashMap<>(uploadedLogs);
    }

    /** Publishes a newer "what's new" page. */
    public synchronized void publishNewFeature() {
        newFeatureVersion++;
    }

    /** The account's password check, as sign-in does it. */
    public synchronized boolean hasPassword(String phone, String password) {
        Account account = accounts.get(phone);
        return account != null && account.password.equals(password);
    }

    private Answer routeProfile(String method, String path, String token, Account user, String body) {
        String route = method + " " + path;
        if (method.equals("GET") && path.startsWith("/files/")) {
            byte[] file = files.get(path.substring("/files/".length()));
            return file == null ? error(404, 404, "No such file") : new Answer(200, file);
        }
        if (route.equals("GET /download/app-" + versionCode + ".apk") && versionName != null) {
            return new Answer(200, ("APK " + versionName).getBytes(StandardCharsets.UTF_8));
        }
        if (route.equals("POST /api/v1/logs")) {
            String name = requestQuery == null ? null : requestQuery.replaceAll(".*(^|&)name=([^&]*).*", "$2");
            if (name == null || name.isEmpty() || requestBytes.length == 0) {
                return error(400, ERROR_INVALID_PARAMETER, "Log name and content needed");
            }
            uploadedLogs.put(name, requestBytes);
            return new Answer(204, null);
        }
        if (user == null) {
            return path.startsWith("/api/") ? error(401, 401, "Not signed in") : error(404, 404, "No such resource: " + route);
        }
        JsonObject request = json(body);
        switch (route) {
            case "PUT /api/v1/profile/display-name": {
                String name = string(request, "displayName");
                if (name == null || name.trim().isEmpty() || name.length() > MAX_DISPLAY_NAME) {
                    return error(400, ERROR_DISPLAY_NAME, "Display name must have 1 to " + MAX_DISPLAY_NAME + " characters");
                }
                user.displayName = name;
                return new Answer(200, user);
            }
            case "POST /api/v1/profile/picture":
                if (requestBytes.length == 0) {
                    return error(400, ERROR_INVALID_PARAMETER, "No picture");
                }
                user.profilePicture = store("avatar-" + user.id, requestBytes);
                return new Answer(200, user);
            case "POST /api/v1/password/check":
                return user.password.equals(string(request, "password")) ? new Answer(204, null)
                        : error(400, ERROR_PASSWORD_WRONG, "Wrong password");
            case "POST /api/v1/password": {
                String newPassword = string(request, "newPassword");
                if (!user.password.equals(string(request, "oldPassword"))) {
                    return error(400, ERROR_PASSWORD_WRONG, "Wrong password");
                }
                if (newPassword == null || newPassword.length() < MIN_PASSWORD_LENGTH) {
                    return error(400, ERROR_PASSWORD_INVALID, "The password is too short");
                }
                user.password = newPassword;
                return new Answer(204, null);
            }
            case "POST /api/v1/logout":
                sessions.remove(token);
                return new Answer(204, null);
            case "POST /api/v1/email": {
                String email = string(request, "email");
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return error(400, ERROR_INVALID_PARAMETER, "Not an e-mail address");
                }
                if (user.cellPhone == null || !user.cellPhone.equals(string(request, "cellPhone"))) {
                    return error(400, ERROR_PHONE_NOT_SET, "Set the account's phone number first");
                }
                for (Account other : accounts.values()) {
                    if (other != user && email.equalsIgnoreCase(other.email)) {
                        return error(400, ERROR_EMAIL_TAKEN, "E-mail address in use");
                    }
                }
                user.email = email;
                user.validate = false;
                return new Answer(200, user);
            }
            case "GET /api/v1/promotion": {
                if (promotion == null) {
                    return error(404, 404, "No promotion");
                }
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("id", promotion.id);
                answer.put("text", promotion.text);
                answer.put("thumbnail", promotion.thumbnail);
                answer.put("activityUrl", promotion.activityUrl);
                answer.put("hasRead", promotion.readers.contains(user.id));
                return new Answer(200, answer);
            }
            case "POST /api/v1/promotion/read":
                if (promotion == null) {
                    return error(404, 404, "No promotion");
                }
                promotion.readers.add(user.id);
                promotionEvents.add(user.id + " read " + promotion.id);
                return new Answer(204, null);
            case "POST /api/v1/promotion/events": {
                String id = string(request, "id");
                if (promotion == null || !promotion.id.equals(id)) {
                    return error(404, 404, "No such promotion: " + id);
                }
                promotionEvents.add(user.id + " " + string(request, "event") + " " + id);
                return new Answer(204, null);
            }
            case "POST /api/v1/feedback": {
                String text = string(request, "text");
                if (text == null || text.trim().isEmpty()) {
                    return error(400, ERROR_INVALID_PARAMETER, "Empty feedback");
                }
                feedback.add(user.id + ": " + text);
                return new Answer(204, null);
            }
            case "GET /api/v1/face-image":
                return new Answer(200, Map.of("url", faceImages.getOrDefault(user.id, "")));
            case "POST /api/v1/face-image":
                if (requestBytes.length == 0) {
                    return error(400, ERROR_INVALID_PARAMETER, "No photo");
                }
                faceImages.put(user.id, store("face-" + user.id, requestBytes));
                return new Answer(200, Map.of("url", faceImages.get(user.id)));
            default:
                return error(404, 404, "No such resource: " + route);
        }
    }

    /** Keeps the bytes as a new file; answers its URL. */
    private String store(String prefix, byte[] content) {
        String name = prefix + "-" + (files.size() + 1) + ".jpg";
        files.put(name, content);
        return getBaseUrl() + "files/" + name;
    }

    // ---- Contacts: devices ("nemos") and their circles, friends, requests ----

    /** Users one device's circle holds at most, its manager included. */
    public static final int MAX_CIRCLE_USERS = 5;
    public static final int ERROR_NO_REQUEST = 2062;
    public static final int ERROR_ALREADY_FRIENDS = 3060;
    public static final int ERROR_INVALID_USER = 3061;
    public static final int ERROR_NOT_MANAGER = 4001;
    public static final int ERROR_OTHER_OWNER = 4002;
    public static final int ERROR_NOT_BOUND = 4003;
    public static final int ERROR_NO_NEMO = 5001;
    public static final int ERROR_CIRCLE_FULL = 7003;

    /** A device, bound to its owner, with its circle (users and nemoDevices, each with its privacy). */
    private static final class Nemo {
        long id;
        long circleId;
        String nemoNumber;
        String displayName;
        String avatar;
        Account owner;
        Account manager;
        final Map<Long, Boolean> users = new LinkedHashMap<>();
        final Map<Long, Boolean> nemos = new LinkedHashMap<>();
        long adviceId;
        int adviceType;
        boolean adviceUnread;
    }

    /**
     * What waits for a user: a friend request ("friend"), a request to join one of his nemoDevices'
     * circles ("nemo", device set), or a notice until read ("accepted": his request was accepted;
     * "removed": he was removed as a friend).
     */
    private static final class PendingRequest {
        String kind;
        long id;
        Account from;
        Account to;
        List<Long> deviceIds = new ArrayList<>();
        boolean privacy;
        Nemo device;
        String type;
    }

    private final Map<Long, Nemo> nemoDevices = new LinkedHashMap<>();
    private final List<PendingRequest> requests = new ArrayList<>();
    private final java.util.Set<String> friendships = new java.util.HashSet<>();
    private long lastRequestId;
    private long lastAdviceId;
    private int avatarVersion;

    /** Binds a new nemo (hardware) to the owner; its circle holds the owner. Answers its device id. */
    public synchronized long addNemo(String ownerPhone, String displayName, String nemoNumber) {
        Nemo device = new Nemo();
        device.id = ++lastDeviceId;
        device.circleId = 100 + device.id;
        device.nemoNumber = nemoNumber;
        device.displayName = displayName;
        device.owner = accounts.get(ownerPhone);
        device.manager = device.owner;
        device.users.put(device.owner.id, true);
        device.nemos.put(device.id, true);
        nemoDevices.put(device.id, device);
        return device.id;
    }

    /** The device's report of its network: a loss of 5% or more gives it an unread advice. */
    public synchronized void reportNetwork(long deviceId, int lossPercent) {
        Nemo device = nemoDevices.get(deviceId);
        if (lossPercent >= 5) {
            device.adviceId = ++lastAdviceId;
            device.adviceType = lossPercent >= 20 ? 2 : 1;
            device.adviceUnread = true;
        }
    }

    /** Whether the two users are friends. */
    public synchronized boolean areFriends(long a, long b) {
        return friendships.contains(Math.min(a, b) + ":" + Math.max(a, b));
    }

    private Answer contacts(String method, String path, Account user, String body) {
        String[] p = path.split("/");
        if (p.length < 4 || !p[1].equals("api") || user == null) {
            return null;
        }
        JsonObject in = json(body);
        String resource = p[3];
        long id = p.length > 4 && p[4].matches("\\d+") ? Long.parseLong(p[4]) : -1;
        String action = p.length > 5 ? p[5] : "";
        switch (method + " " + resource + (id >= 0 ? "/{id}" : p.length > 4 ? "/" + p[4] : "") + (action.isEmpty() ? "" : "/" + action)) {
            case "GET relations":
                return new Answer(200, relations(user));
            case "POST users/search":
                return new Answer(200, search(user, string(in, "keyword")));
            case "POST friends/requests":
                return addFriend(user, in);
            case "POST friends/{id}/agree":
                return agreeFriend(user, id, ids(in, "deviceIds"));
            case "DELETE friends/{id}":
                if (!areFriends(user.id, id)) {
                    return error(400, ERROR_INVALID_USER, "Not a friend");
                }
                friendships.remove(Math.min(user.id, id) + ":" + Math.max(user.id, id));
                notice("removed", user, account(id));
                return ok();
            case "POST notifications/{id}/read":
                requests.removeIf(r -> r.id == id && r.to == user && (r.kind.equals("accepted") || r.kind.equals("removed")));
                return ok();
            case "POST nemo-requests":
                return requestNemo(user, string(in, "phone"), string(in, "type"));
            case "POST nemo-requests/agree":
                return agreeNemo(user, string(in, "nemoNumber"), in.get("requesterId").getAsLong());
            case "GET circles/{id}":
                Nemo circle = circle(id);
                return circle == null || !circle.users.containsKey(user.id)
                        ? error(404, 404, "No such circle") : new Answer(200, circleJson(circle, user));
            case "POST circles/{id}/members":
                return addMembers(user, circle(id), ids(in, "users"), ids(in, "nemos"), in.has("privacy") && in.get("privacy").getAsBoolean());
            case "POST circles/{id}/remove":
                return removeMember(user, circle(id), in.get("id").getAsLong(), string(in, "type"));
            case "POST nemos/{id}/name":
                return renameNemo(user, nemoDevices.get(id), string(in, "name"));
            case "DELETE nemos/{id}":
                return unbind(user, nemoDevices.get(id));
            case "POST nemos/{id}/exit":
                return exit(user, nemoDevices.get(id));
            case "POST nemos/{id}/avatar":
                return avatar(user, nemoDevices.get(id), string(in, "data"));
            case "GET nemos/{id}/advice":
                Nemo advised = nemoDevices.get(id);
                return advised == null || !advised.adviceUnread || !advised.users.containsKey(user.id)
                        ? error(404, 404, "No advice") : new Answer(200, map("id", String.valueOf(advised.adviceId), "adviceType", advised.adviceType));
            case "POST nemos/{id}/advice-read":
                if (nemoDevices.containsKey(id) && nemoDevices.get(id).users.containsKey(user.id)) {
                    nemoDevices.get(id).adviceUnread = false;
                }
                return ok();
            case "POST nemos/{id}/manager":
                return changeManager(user, nemoDevices.get(id), in.get("userId").getAsLong());
            case "POST contacts/page":
                return contactsPage(user, string(in, "departmentId"), in.get("page").getAsInt(), in.get("size").getAsInt());
            case "POST contacts/online":
                List<Long> online = new ArrayList<>();
                for (long asked : ids(in, "ids")) {
                    Account member = account(asked);
                    if (member != null && memberships.get(member.id) != null && memberships.get(member.id) == memberships.get(user.id)
                            && sessions.containsValue(member)) {
                        online.add(asked);
                    }
                }
                return new Answer(200, map("online", online));
            default:
                return null;
        }
    }

    private Answer addFriend(Account user, JsonObject in) {
        Account to = account(in.get("userId").getAsLong());
        if (to == null || to == user) {
            return error(400, ERROR_INVALID_USER, "Invalid user id");
        }
        if (areFriends(user.id, to.id)) {
            return error(400, ERROR_ALREADY_FRIENDS, "Already friends");
        }
        PendingRequest request = new PendingRequest();
        for (long deviceId : ids(in, "deviceIds")) {
            Nemo device = nemoDevices.get(deviceId);
            if (device != null && device.owner == user) {
                if (full(device, 1)) {
                    return error(400, ERROR_CIRCLE_FULL, "The circle is full");
                }
                request.deviceIds.add(deviceId);
            }
        }
        requests.removeIf(r -> r.kind.equals("friend") && r.from == user && r.to == to);
        request.kind = "friend";
        request.id = ++lastRequestId;
        request.from = user;
        request.to = to;
        request.privacy = in.has("privacy") && in.get("privacy").getAsBoolean();
        requests.add(request);
        return ok();
    }

    private Answer agreeFriend(Account user, long fromId, List<Long> deviceIds) {
        Account from = account(fromId);
        if (from == null) {
            return error(400, ERROR_INVALID_USER, "Invalid user id");
        }
        PendingRequest request = null;
        for (PendingRequest r : requests) {
            if (r.kind.equals("friend") && r.from == from && r.to == user) {
                request = r;
            }
        }
        if (request == null) {
            return error(400, ERROR_NO_REQUEST, "No valid friend request");
        }
        List<Nemo> mine = new ArrayList<>();
        for (long deviceId : deviceIds) {
            Nemo device = nemoDevices.get(deviceId);
            if (device != null && device.owner == user) {
                mine.add(device);
            }
        }
        for (Nemo device : mine) {
            if (full(device, 1)) {
                return error(400, ERROR_CIRCLE_FULL, "The circle is full");
            }
        }
        for (long deviceId : request.deviceIds) {
            if (nemoDevices.containsKey(deviceId) && full(nemoDevices.get(deviceId), 1)) {
                return error(400, ERROR_CIRCLE_FULL, "The circle is full");
            }
        }
        for (long deviceId : request.deviceIds) {
            if (nemoDevices.containsKey(deviceId)) {
                nemoDevices.get(deviceId).users.putIfAbsent(user.id, request.privacy);
            }
        }
        for (Nemo device : mine) {
            device.users.putIfAbsent(from.id, false);
        }
        requests.remove(request);
        friendships.add(Math.min(user.id, from.id) + ":" + Math.max(user.id, from.id));
        notice("accepted", user, from);
        return ok();
    }

    private Answer requestNemo(Account user, String phone, String type) {
        Account owner = phone(phone);
        if (owner == null || owner == user) {
            return error(400, ERROR_INVALID_USER, "Invalid user id");
        }
        int made = 0;
        boolean hasDevice = false;
        for (Nemo device : nemoDevices.values()) {
            if (device.owner == owner) {
                hasDevice = true;
                if (!device.users.containsKey(user.id)) {
                    final Nemo asked = device;
                    requests.removeIf(r -> r.device == asked && r.from == user);
                    PendingRequest request = new PendingRequest();
                    request.kind = "nemo";
                    request.id = ++lastRequestId;
                    request.from = user;
                    request.to = owner;
                    request.device = device;
                    request.type = type;
                    requests.add(request);
                    made++;
                }
            }
        }
        if (!hasDevice) {
            return error(400, ERROR_NOT_BOUND, "The user has no nemo");
        }
        return made == 0 ? error(400, ERROR_ALREADY_FRIENDS, "Already in the circle") : new Answer(200, map("count", made));
    }

    private Answer agreeNemo(Account user, String nemoNumber, long requesterId) {
        for (PendingRequest r : requests) {
            if (r.device != null && r.device.owner == user && r.device.nemoNumber.equals(nemoNumber) && r.from.id == requesterId) {
                if (full(r.device, 1)) {
                    return error(400, ERROR_CIRCLE_FULL, "The circle is full");
                }
                r.device.users.putIfAbsent(r.from.id, false);
                requests.remove(r);
                return ok();
            }
        }
        return error(400, ERROR_NO_REQUEST, "No valid request");
    }

    private Answer addMembers(Account user, Nemo device, List<Long> userIds, List<Long> nemoIds, boolean privacy) {
        if (device == null || device.manager != user) {
            return error(400, ERROR_NOT_MANAGER, "Only the manager adds members");
        }
        List<Long> newUsers = new ArrayList<>();
        for (long userId : userIds) {
            if (account(userId) == null) {
                return error(400, ERROR_INVALID_USER, "Invalid user id");
            }
            if (!device.users.containsKey(userId) && !newUsers.contains(userId)) {
                newUsers.add(userId);
            }
        }
        for (long nemoId : nemoIds) {
            if (!nemoDevices.containsKey(nemoId)) {
                return error(400, ERROR_NO_NEMO, "No such nemo");
            }
        }
        if (full(device, newUsers.size())) {
            return error(400, ERROR_CIRCLE_FULL, "The circle is full");
        }
        for (long userId : newUsers) {
            device.users.put(userId, privacy);
        }
        for (long nemoId : nemoIds) {
            device.nemos.putIfAbsent(nemoId, privacy);
        }
        return ok();
    }

    private Answer removeMember(Account user, Nemo device, long memberId, String type) {
        if (device == null || device.manager != user) {
            return error(400, ERROR_NOT_MANAGER, "Only the manager removes members");
        }
        boolean nemo = "NEMO".equalsIgnoreCase(type);
        if (nemo ? memberId == device.id || device.nemos.remove(memberId) == null
                : memberId == device.manager.id || device.users.remove(memberId) == null) {
            return error(400, ERROR_INVALID_PARAMETER, "Not a removable member");
        }
        return ok();
    }

    private Answer renameNemo(Account user, Nemo device, String name) {
        if (device == null) {
            return error(400, ERROR_NOT_BOUND, "Nemo not bound");
        }
        if (device.owner != user) {
            return error(400, ERROR_OTHER_OWNER, "Bound to another user");
        }
        if (name == null || name.trim().isEmpty()) {
            return error(400, ERROR_INVALID_PARAMETER, "Empty name");
        }
        device.displayName = name.trim();
        return new Answer(200, map("name", device.displayName));
    }

    private Answer unbind(Account user, Nemo device) {
        if (device == null) {
            return error(400, ERROR_NOT_BOUND, "Nemo not bound");
        }
        if (device.owner != user) {
            return error(400, ERROR_OTHER_OWNER, "Bound to another user");
        }
        nemoDevices.remove(device.id);
        requests.removeIf(r -> r.device == device);
        for (PendingRequest r : requests) {
            r.deviceIds.remove(Long.valueOf(device.id));
        }
        for (Nemo other : nemoDevices.values()) {
            other.nemos.remove(device.id);
        }
        return ok();
    }

    private Answer exit(Account user, Nemo device) {
        if (device == null) {
            return error(400, ERROR_NO_NEMO, "No such nemo");
        }
        if (device.manager == user || device.users.remove(user.id) == null) {
            return error(400, ERROR_INVALID_PARAMETER, "Not a member that may leave");
        }
        return ok();
    }

    private Answer avatar(Account user, Nemo device, String data) {
        if (device == null || device.owner != user) {
            return error(400, device == null ? ERROR_NOT_BOUND : ERROR_OTHER_OWNER, "Not your device");
        }
        byte[] image;
        try {
            image = java.util.Base64.getDecoder().decode(data == null ? "" : data);
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        if (image.length == 0) {
            return error(400, ERROR_INVALID_PARAMETER, "No picture");
        }
        String file = "nemo-" + device.id + "-" + (++avatarVersion) + ".jpg";
        files.put(file, image);
        device.avatar = getBaseUrl() + "files/" + file;
        return new Answer(200, map("nemoId", device.id, "avatar", device.avatar));
    }

    private Answer changeManager(Account user, Nemo device, long userId) {
        if (device == null || device.manager != user) {
            return error(400, ERROR_NOT_MANAGER, "Only the manager hands over");
        }
        if (!device.users.containsKey(userId)) {
            return error(400, ERROR_INVALID_PARAMETER, "Not in the circle");
        }
        device.manager = account(userId);
        return ok();
    }

    /** A notice to the user about what the other did. */
    private void notice(String kind, Account from, Account to) {
        PendingRequest notice = new PendingRequest();
        notice.kind = kind;
        notice.id = ++lastRequestId;
        notice.from = from;
        notice.to = to;
        requests.add(notice);
    }

    private boolean full(Nemo device, int more) {
        return device.users.size() + more > MAX_CIRCLE_USERS;
    }

    private Nemo circle(long circleId) {
        for (Nemo device : nemoDevices.values()) {
            if (device.circleId == circleId) {
                return device;
            }
        }
        return null;
    }

    private Account account(long id) {
        for (Account account : accounts.values()) {
            if (account.id == id) {
                return account;
            }
        }
        return null;
    }

    /** The account of a phone number, with or without its country code. */
    private Account phone(String number) {
        for (Account account : accounts.values()) {
            if (number != null && !number.isEmpty()
                    && (account.cellPhone.equals(number) || account.cellPhone.endsWith("-" + number))) {
                return account;
            }
        }
        return null;
    }

    /** 4 friends, 1 the other asked the viewer to be friends, 0 otherwise. */
    private int state(Account viewer, Account other) {
        if (areFriends(viewer.id, other.id)) {
            return 4;
        }
        for (PendingRequest r : requests) {
            if (r.kind.equals("friend") && r.from == other && r.to == viewer) {
                return 1;
            }
        }
        return 0;
    }

    private Map<String, Object> profile(Account account, int state) {
        return map("id", account.id, "cellPhone", account.cellPhone, "displayName", account.displayName,
                "profilePicture", account.profilePicture, "state", state);
    }

    private Map<String, Object> deviceJson(Nemo device, Account viewer) {
        return map("id", device.id, "nemoNumber", device.nemoNumber, "displayName", device.displayName,
                "avatar", device.avatar, "userProfileID", device.owner.id,
                "config", map("deviceId", device.id, "hasObserverPermission", device.manager == viewer));
    }

    private Map<String, Object> circleJson(Nemo device, Account viewer) {
        List<Object> users = new ArrayList<>();
        for (Map.Entry<Long, Boolean> entry : device.users.entrySet()) {
            Account member = account(entry.getKey());
            users.add(map("user", profile(member, state(viewer, member)), "privacy", entry.getValue()));
        }
        List<Object> nemos = new ArrayList<>();
        for (Map.Entry<Long, Boolean> entry : device.nemos.entrySet()) {
            if (nemoDevices.containsKey(entry.getKey())) {
                nemos.add(map("device", deviceJson(nemoDevices.get(entry.getKey()), viewer), "privacy", entry.getValue()));
            }
        }
        return map("id", device.circleId, "nemo", deviceJson(device, viewer),
                "manager", profile(device.manager, state(viewer, device.manager)), "users", users, "nemos", nemos);
    }

    /** What the signed-in user sees: nemoDevices and circles he is in, friends, requests to him. */
    private Map<String, Object> relations(Account user) {
        List<Object> deviceList = new ArrayList<>();
        List<Object> circles = new ArrayList<>();
        for (Nemo device : nemoDevices.values()) {
            if (device.users.containsKey(user.id)) {
                deviceList.add(deviceJson(device, user));
                circles.add(circleJson(device, user));
            }
        }
        List<Object> friends = new ArrayList<>();
        for (long id = 1; id <= lastUserId; id++) {
            if (areFriends(user.id, id)) {
                friends.add(profile(account(id), 4));
            }
        }
        List<Object> notifications = new ArrayList<>();
        for (PendingRequest r : requests) {
            if (r.to != user) {
                continue;
            }
            Nemo offered = r.device != null ? r.device : r.deviceIds.isEmpty() ? null : nemoDevices.get(r.deviceIds.get(0));
            int state = r.kind.equals("nemo") ? 8 : r.kind.equals("friend") ? 1 : state(user, r.from);
            notifications.add(map("id", r.id, "kind", r.kind, "title", r.from.displayName,
                    "requester", profile(r.from, state), "requesterId", r.from.id,
                    "requesterNemoDisplayName", offered == null ? "" : offered.displayName,
                    "requesterNemoNumber", offered == null ? "" : offered.nemoNumber,
                    "requesteeNemoDeviceId", r.device == null ? 0 : r.device.id,
                    "requesteeNemoCircleName", r.device == null ? "" : r.device.displayName,
                    "nemoRequestType", r.type));
        }
        return map("devices", deviceList, "circles", circles, "friends", friends, "notifications", notifications);
    }

    /**
     * Members of the user's enterprise whose name or number holds the keyword, and anyone whose
     * number it is; each with his state as the user sees him.
     */
    private List<Object> search(Account user, String keyword) {
        List<Object> found = new ArrayList<>();
        String key = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        Account match = phone(keyword);
        for (long id = 1; id <= lastUserId && !key.isEmpty(); id++) {
            Account other = account(id);
            boolean colleague = memberships.get(user.id) != null && memberships.get(id) == memberships.get(user.id)
                    && (String.valueOf(other.displayName).toLowerCase(Locale.ROOT).contains(key) || other.cellPhone.contains(key));
            if (other != user && (other == match || colleague)) {
                found.add(profile(other, state(user, other)));
            }
        }
        return found;
    }

    /** A department of an enterprise, as its admin console sets it up. */
    private static final class Department {
        String id;
        String name;
        Enterprise enterprise;
        final List<Long> members = new ArrayList<>();
    }

    private final List<Department> departments = new ArrayList<>();

    /** The enterprise admin console's part: a department of the admin's enterprise with these members. */
    public synchronized String addDepartment(String adminPhone, String name, String... memberPhones) {
        Department department = new Department();
        department.id = "dep" + (departments.size() + 1);
        department.name = name;
        department.enterprise = memberships.get(accounts.get(adminPhone).id);
        for (String phone : memberPhones) {
            department.members.add(accounts.get(phone).id);
        }
        departments.add(department);
        return department.id;
    }

    /** The enterprise admin console's part: takes the user out of his enterprise and its departments. */
    public synchronized void removeFromEnterprise(String phone) {
        long id = accounts.get(phone).id;
        memberships.remove(id);
        for (Department department : departments) {
            department.members.remove(id);
        }
    }

    private Department departmentOf(Account account) {
        for (Department department : departments) {
            if (department.enterprise == memberships.get(account.id) && department.members.contains(account.id)) {
                return department;
            }
        }
        return null;
    }

    private Map<String, Object> departmentJson(Department department) {
        return map("id", department.id, "name", department.name, "memberCount", department.members.size());
    }

    /** One page of the enterprise's members (or a department's: "mine" is the user's), by name. */
    private Answer contactsPage(Account user, String departmentId, int page, int size) {
        Enterprise enterprise = memberships.get(user.id);
        if (enterprise == null) {
            return error(404, 404, "No enterprise");
        }
        Department group = departmentOf(user);
        Department asked = "mine".equals(departmentId) ? group : null;
        List<Object> departmentList = new ArrayList<>();
        for (Department department : departments) {
            if (department.enterprise == enterprise) {
                asked = department.id.equals(departmentId) ? department : asked;
                if (departmentId == null && page == 0) {
                    departmentList.add(departmentJson(department));
                }
            }
        }
        List<Account> pool = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (memberships.get(account.id) == enterprise && (departmentId == null || asked != null && asked.members.contains(account.id))) {
                pool.add(account);
            }
        }
        pool.sort((a, b) -> String.valueOf(a.displayName).compareTo(String.valueOf(b.displayName)));
        List<Object> members = new ArrayList<>();
        for (Account member : pool.subList(Math.min(pool.size(), page * size), Math.min(pool.size(), (page + 1) * size))) {
            Department department = departmentOf(member);
            members.add(map("id", member.id, "name", member.displayName, "cellPhone", member.cellPhone,
                    "profilePicture", member.profilePicture, "departmentName", department == null ? null : department.name,
                    "online", sessions.containsValue(member)));
        }
        return new Answer(200, map("company", map("id", enterprise.id, "name", enterprise.name), "departments", departmentList,
                "members", members, "total", pool.size(), "group", group == null ? null : departmentJson(group)));
    }

    private static List<Long> ids(JsonObject object, String name) {
        List<Long> ids = new ArrayList<>();
        if (object.has(name) && object.get(name).isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray(name)) {
                ids.add(element.getAsLong());
            }
        }
        return ids;
    }

    private static Answer ok() {
        return new Answer(200, new LinkedHashMap<String, Object>());
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
