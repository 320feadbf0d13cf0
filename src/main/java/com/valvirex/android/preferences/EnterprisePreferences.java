package com.valvirex.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvirex.android.activity.MobileApplication;

/**
 * The enterprise each user belongs to: membership flag, id and name, kept per user id.
 */
public final class EnterprisePreferences {

    private static final String NAME = "enterprise";

    private static final EnterprisePreferences INSTANCE = new EnterprisePreferences();

    private EnterprisePreferences() {
    }

    public static EnterprisePreferences getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        return MobileApplication.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public boolean isUserEnterprise(long userId) {
        return preferences().getBoolean("member_" + userId, false);
    }

    public void setUserEnterprise(long userId, boolean member) {
        preferences().edit().putBoolean("member_" + userId, member).apply();
    }

    public String getEnterpriseId(long userId) {
        return preferences().getString("id_" + userId, null);
    }

    public void setEnterpriseId(long userId, String enterpriseId) {
        preferences().edit().putString("id_" + userId, enterpriseId).apply();
    }

    public String getEnterpriseName(long userId) {
        return preferences().getString("name_" + userId, null);
    }

    public void saveEnterpriseName(long userId, String name) {
        preferences().edit().putString("name_" + userId, name).apply();
    }
}
