/*
 * Keeps the signed-in user's login as one JSON row in the app database and finds that user's news
 * database. Reads and writes go through one lock shared by all instances, and each call opens the
 * database and closes the helper again when it ends.
 */
package com.valvirex.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.valvirex.android.activity.MobileApplication;
import com.valvirex.android.db.helper.AppDBHelper;
import com.valvirex.android.db.helper.DBManager;
import com.valvirex.android.db.helper.NewsDBHelper;
import com.valvirex.android.rest.model.LoginResponse;

/**
 * Reads and writes the app's stored data.
 */
public class DatabaseAccessor {

    /**
     * Static, so accessors made in different places still take turns on the same database.
     */
    private static final Object LOCK = new Object();

    private final AppDBHelper helper = new AppDBHelper(MobileApplication.getContext());

    private final Gson gson = new Gson();

    /** The stored login; null when nobody is signed in. */
    public LoginResponse getLoginResponse() {
        synchronized (LOCK) {
            // The query asks for one row at most; its only column is the login as JSON, turned
            // back into a LoginResponse by Gson.
            try (Cursor cursor = helper.getReadableDatabase().query(AppDBHelper.TABLE_LOGIN,
                    new String[]{AppDBHelper.COLUMN_DATA}, null, null, null, null, null, "1")) {
                return cursor.moveToFirst() ? gson.fromJson(cursor.getString(0), LoginResponse.class) : null;
            } finally {
                helper.close();
            }
        }
    }

    /** Stores the login in place of the one stored; null clears it. */
    public void saveLoginResponse(LoginResponse loginResponse) {
        synchronized (LOCK) {
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                db.beginTransaction();
                // Deleting all rows first inside the transaction keeps at most one login stored;
                // if anything throws before setTransactionSuccessful, endTransaction rolls the
                // delete back and the old login stays.
                db.delete(AppDBHelper.TABLE_LOGIN, null, null);
                if (loginResponse != null) {
                    ContentValues values = new ContentValues();
                    values.put(AppDBHelper.COLUMN_USER_ID, loginResponse.getId());
                    values.put(AppDBHelper.COLUMN_DATA, gson.toJson(loginResponse));
                    db.insert(AppDBHelper.TABLE_LOGIN, null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                helper.close();
            }
        }
    }

    /** The news database of the stored login's user (user 0 when nobody is signed in). */
    public NewsDBHelper getNewsDBHelper() {
        LoginResponse login = getLoginResponse();
        return DBManager.getNewsDBHelper(login == null || login.getUserProfile() == null ? 0
                : login.getUserProfile().getId());
    }
}
