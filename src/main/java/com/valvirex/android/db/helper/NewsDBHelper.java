/*
 * Stores a user's news items in a SQLite file named after the user id and reads them back as
 * MessageData lists, newest timestamp first. Reads go through select, and each write opens the
 * writable database itself. All of them hold one static lock and close the helper when done, so no
 * call leaves the database open. query maps cursor columns by their position in COLUMNS and values
 * maps them back by name, so both must change together with the CREATE TABLE.
 */
package com.valvirex.android.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valvirex.android.rest.model.MessageData;

import java.util.ArrayList;
import java.util.List;

/**
 * One user's enterprise news, newest first by time. Every call opens the database, does its work
 * and closes it again; values always go in as parameters.
 */
public class NewsDBHelper extends SQLiteOpenHelper {

    /**
     * Static, so every NewsDBHelper instance, whatever its user, runs its database work one call
     * at a time.
     */
    private static final Object LOCK = new Object();
    private static final int VERSION = 1;
    private static final String TABLE = "news";
    /**
     * The order matters: query reads the cursor by index 0 to 7 in this order.
     */
    private static final String[] COLUMNS = {"msg_id", "msg_type", "title", "description", "img_url", "extra",
            "timestamp", "read"};

    public NewsDBHelper(Context context, long userId) {
        // One file per user, e.g. user 42 gets news_42.db, so different users' news never share a
        // table.
        super(context, "news_" + userId + ".db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (msg_id TEXT PRIMARY KEY, msg_type INTEGER, title TEXT, "
                + "description TEXT, img_url TEXT, extra TEXT, timestamp INTEGER, read INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the items; one already stored (same msgId) is replaced and keeps its read mark. */
    public void saveNewsMessages(List<MessageData> messages) {
        synchronized (LOCK) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                for (MessageData message : messages) {
                    // Looks up the stored row inside the same transaction before replacing it,
                    // because the replace below would otherwise overwrite its read mark.
                    MessageData stored = query(db, "msg_id = ?", new String[]{message.getMsgId()}).stream()
                            .findFirst().orElse(null);
                    // A read mark never goes back: incoming false with stored true gives true. The
                    // caller's MessageData object is changed in place.
                    message.setRead(message.isRead() || (stored != null && stored.isRead()));
                    // msg_id is the primary key, so a duplicate id later in the same list
                    // overwrites the earlier row.
                    db.insertWithOnConflict(TABLE, null, values(message), SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                // endTransaction commits only if setTransactionSuccessful was reached, so an
                // exception inside the loop rolls back the whole batch.
                db.endTransaction();
                close();
            }
        }
    }

    public List<MessageData> selectAllNewsMessage() {
        return select(null, null);
    }

    /** The items whose read mark is the one given. */
    public List<MessageData> queryNewsMessageNoReadList(boolean read) {
        // Read marks are stored as the integers 1 and 0, so the boolean is bound as that string.
        return select("read = ?", new String[]{read ? "1" : "0"});
    }

    public MessageData queryNewsMessageByMsgId(String msgId) {
        List<MessageData> found = select("msg_id = ?", new String[]{msgId});
        // msg_id is the primary key, so at most one row comes back; null when none does.
        return found.isEmpty() ? null : found.get(0);
    }

    public void updateNewsMessage(MessageData message) {
        synchronized (LOCK) {
            try {
                // Rewrites every column of the row with the same msgId; if no row has that id,
                // nothing changes.
                getWritableDatabase().update(TABLE, values(message), "msg_id = ?", new String[]{message.getMsgId()});
            } finally {
                close();
            }
        }
    }

    public void deleteNewsMessage(List<MessageData> messages) {
        synchronized (LOCK) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                for (MessageData message : messages) {
                    // Only each item's msgId is used, and an id that is not stored deletes
                    // nothing.
                    db.delete(TABLE, "msg_id = ?", new String[]{message.getMsgId()});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                close();
            }
        }
    }

    private List<MessageData> select(String where, String[] args) {
        synchronized (LOCK) {
            try {
                // The helper is closed only after query has built the whole list, so callers get
                // plain objects with no open cursor behind them.
                return query(getReadableDatabase(), where, args);
            } finally {
                close();
            }
        }
    }

    private static List<MessageData> query(SQLiteDatabase db, String where, String[] args) {
        List<MessageData> result = new ArrayList<>();
        // Newest first; try-with-resources closes the cursor even when mapping a row fails.
        try (Cursor cursor = db.query(TABLE, COLUMNS, where, args, null, null, "timestamp DESC")) {
            while (cursor.moveToNext()) {
                MessageData message = new MessageData();
                message.setMsgId(cursor.getString(0));
                message.setMsgType(cursor.getInt(1));
                message.setMsgTitle(cursor.getString(2));
                message.setMsgDesc(cursor.getString(3));
                message.setImgUrl(cursor.getString(4));
                message.setExtra(cursor.getString(5));
                message.setTimestamp(cursor.getLong(6));
                // Any non-zero stored value reads as read.
                message.setRead(cursor.getInt(7) != 0);
                result.add(message);
            }
        }
        return result;
    }

    private static ContentValues values(MessageData message) {
        ContentValues values = new ContentValues();
        values.put("msg_id", message.getMsgId());
        values.put("msg_type", message.getMsgType());
        values.put("title", message.getMsgTitle());
        values.put("description", message.getMsgDesc());
        values.put("img_url", message.getImgUrl());
        values.put("extra", message.getExtra());
        values.put("timestamp", message.getTimestamp());
        values.put("read", message.isRead() ? 1 : 0);
        return values;
    }
}
