/*
 * Keeps enterprise facts in one private SharedPreferences file, building each key by appending the
 * user id to a prefix, so several users on one device keep separate values. saveEnterprise writes
 * the enterprise set in one edit and clearEnterprise removes the same six keys, while the single
 * setters change one value each. The search time and search-limited keys sit outside that set, so
 * they survive clearEnterprise. Reads fall back to false, an empty string or 0 when nothing is
 * stored.
 */
package com.valvirex.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvirex.android.activity.MobileApplication;

/**
 * The signed-in user's enterprise as the service last read it from the server (membership, id,
 * name, creator, admin flags) and the enterprise-name search limit, each kept per user id.
 * Two names read one stored value each: hasEnterprise / isUserEnterprise, getEnterpriseId /
 * getCompanyId, getEnterpriseName / getCompanyName.
 */
public final class EnterprisePreferences {

    private static final String NAME = "enterprise_preferences";
    /**
     * Each prefix ends in an underscore and takes the user id, e.g. user 42 gives
     * has_enterprise_42.
     */
    private static final String KEY_HAS_ENTERPRISE = "has_enterprise_";
    private static final String KEY_ID = "enterprise_id_";
    private static final String KEY_NAME = "enterprise_name_";
    private static final String KEY_CREATOR = "creator_name_";
    private static final String KEY_ADMIN = "enterprise_admin_";
    private static final String KEY_ADMIN_CHECK = "admin_check_";
    private static final String KEY_SEARCH_TIME = "search_time_";
    private static final String KEY_SEARCH_LIMITED = "search_limited_";

    private static final EnterprisePreferences INSTANCE = new EnterprisePreferences();

    private EnterprisePreferences() {
    }

    public static EnterprisePreferences getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        return MobileApplication.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** Stores the user's enterprise as the server gave it. */
    public void saveEnterprise(long userId, String id, String name, String creatorName, boolean admin,
                               boolean adminCheck) {
        // One edit applies all six values together, and membership is always set true here.
        preferences().edit()
                .putBoolean(KEY_HAS_ENTERPRISE + userId, true)
                .putString(KEY_ID + userId, id)
                .putString(KEY_NAME + userId, name)
                .putString(KEY_CREATOR + userId, creatorName)
                .putBoolean(KEY_ADMIN + userId, admin)
                .putBoolean(KEY_ADMIN_CHECK + userId, adminCheck)
                .apply();
    }

    /** Forgets the user's enterprise (the user belongs to none). */
    public void clearEnterprise(long userId) {
        // Removing the keys, rather than writing false, returns every getter to its default; the
        // search window keys are left as they were.
        preferences().edit()
                .remove(KEY_HAS_ENTERPRISE + userId)
                .remove(KEY_ID + userId)
                .remove(KEY_NAME + userId)
                .remove(KEY_CREATOR + userId)
                .remove(KEY_ADMIN + userId)
                .remove(KEY_ADMIN_CHECK + userId)
                .apply();
    }

    public boolean hasEnterprise(long userId) {
        return preferences().getBoolean(KEY_HAS_ENTERPRISE + userId, false);
    }

    public boolean isUserEnterprise(long userId) {
        return hasEnterprise(userId);
    }

    public void setUserEnterprise(long userId, boolean member) {
        // Changes only the membership flag; the stored id, name, creator and admin values keep
        // whatever they held.
        preferences().edit().putBoolean(KEY_HAS_ENTERPRISE + userId, member).apply();
    }

    public String getEnterpriseId(long userId) {
        // Returns an empty string, not null, when no id is stored.
        return preferences().getString(KEY_ID + userId, "");
    }

    public String getCompanyId(long userId) {
        return getEnterpriseId(userId);
    }

    public void setCompanyId(long userId, String id) {
        // Writes the same key that getEnterpriseId and getCompanyId read.
        preferences().edit().putString(KEY_ID + userId, id).apply();
    }

    public void setEnterpriseId(long userId, String id) {
        setCompanyId(userId, id);
    }

    public String getEnterpriseName(long userId) {
        return preferences().getString(KEY_NAME + userId, "");
    }

    public String getCompanyName(long userId) {
        return getEnterpriseName(userId);
    }

    public void saveEnterpriseName(long userId, String name) {
        preferences().edit().putString(KEY_NAME + userId, name).apply();
    }

    public String getCreatorName(long userId) {
        return preferences().getString(KEY_CREATOR + userId, "");
    }

    public boolean isEnterpriseAdmin(long userId) {
        return preferences().getBoolean(KEY_ADMIN + userId, false);
    }

    /** Whether join requests wait for an admin's approval. */
    public boolean isAdminCheckEnabled(long userId) {
        return preferences().getBoolean(KEY_ADMIN_CHECK + userId, false);
    }

    public void setAdminCheckEnabled(long userId, boolean enabled) {
        preferences().edit().putBoolean(KEY_ADMIN_CHECK + userId, enabled).apply();
    }

    /** Start of the current name-search window, epoch ms; 0 when none. */
    public long getSearchTime(long userId) {
        return preferences().getLong(KEY_SEARCH_TIME + userId, 0L);
    }

    public void setSearchTime(long userId, long time) {
        // The value is stored as given; nothing here checks or measures the window.
        preferences().edit().putLong(KEY_SEARCH_TIME + userId, time).apply();
    }

    public boolean isSearchLimited(long userId) {
        // Returns false until a limit is set for that user.
        return preferences().getBoolean(KEY_SEARCH_LIMITED + userId, false);
    }

    public void setSearchLimited(long userId, boolean limited) {
        preferences().edit().putBoolean(KEY_SEARCH_LIMITED + userId, limited).apply();
    }
}
