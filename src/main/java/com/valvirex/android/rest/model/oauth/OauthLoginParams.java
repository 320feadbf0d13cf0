/*
 * Holds every field of a third-party sign-in request, all final and set once by the constructor.
 * The class has no getters, so only serialization that reads fields directly, such as
 * reflection-based JSON conversion, sees them.
 */
package com.valvirex.android.rest.model.oauth;

/**
 * A third-party sign-in request: the code the platform's page handed back, and this device.
 */
public class OauthLoginParams {

    private final String code;
    private final String type;
    private final String personId;
    private final String serialNumber;
    private final String deviceModel;
    private final String deviceType;
    private final String deviceName;
    private final String deviceId;
    private final String locale;
    private final String timeZone;
    /**
     * Typed as Object, so how it is serialized depends on the runtime type of the value passed in.
     */
    private final Object extension;
    private final String appVersion;
    private final String osVersion;
    private final String packageName;
    private final String channel;

    /**
     * Stores all fifteen arguments exactly as given, without null checks. Because most are
     * Strings, callers must keep to the order of the parameters.
     */
    public OauthLoginParams(String code, String type, String personId, String serialNumber, String deviceModel,
            String deviceType, String deviceName, String deviceId, String locale, String timeZone, Object extension,
            String appVersion, String osVersion, String packageName, String channel) {
        this.code = code;
        this.type = type;
        this.personId = personId;
        this.serialNumber = serialNumber;
        this.deviceModel = deviceModel;
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.locale = locale;
        this.timeZone = timeZone;
        this.extension = extension;
        this.appVersion = appVersion;
        this.osVersion = osVersion;
        this.packageName = packageName;
        this.channel = channel;
    }
}
