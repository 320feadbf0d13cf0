/*
 * Opens the app-wide SQLite file app.db and, on its first open, creates the login table, keyed by
 * user id with a required text payload.
 */
package com.valvirex.android.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the stored login (one row at most).
 */
public class AppDBHelper extends SQLiteOpenHelper {

    public static final String TABLE_LOGIN = "login";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_DATA = "data";

    private static final String NAME = "app.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, and onUpgrade
     * here changes nothing.
     */
    private static final int VERSION = 1;

    public AppDBHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_LOGIN + " (" + COLUMN_USER_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_DATA + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
