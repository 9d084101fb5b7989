/*
 * Wraps one SQLite database whose rows are keyed by textdata1: saveBundle, saveMissedCall and
 * insertReminder add rows, updateReminder and remove change or delete them by key, and count and
 * summary feed the counts and name lists. Bundles and calls enter with new=1 and pending=0,
 * scheduled reminders with new=0 and pending=1, and these two flags decide what getCount and
 * pendingCount see. open must come before any other call, since db is null until then and again
 * after close. Every insert also stores the current time in AppSettings.lastReminderTime.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

/**
 * The table of items the popup shows (sndata.db, table reminders): rows that are new, and rows
 * that are pending until their alarm time. textdata1 holds each row's key. Open it before use and
 * close it after.
 */
public final class ReminderDatabase {
    public final Context context;
    public RemindersDatabaseHelper helper;
    public SQLiteDatabase db;

    public ReminderDatabase(Context context) {
        this.context = context;
    }

    public final void open() {
        helper = new RemindersDatabaseHelper(context, "sndata.db", null, 1);
        db = helper.getWritableDatabase();
    }

    public final void close() {
        // Calling close twice or before open only nulls the fields, because helper is checked
        // first.
        if (helper != null) {
            helper.close();
        }
        helper = null;
        db = null;
    }

    /**
     * Row id of the row with this key, or -1.
     */
    public final long findReminderId(String key) {
        long rowId = -1;
        // Only the first row counts; with duplicate keys the id is whichever row the query yields
        // first.
        Cursor cursor = db.query("reminders", new String[] { "_id" }, "textdata1=?", new String[] { key }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rowId = cursor.getLong(0);
            }
            cursor.close();
        }
        return rowId;
    }

    /**
     * Deletes the rows with this key; with keepPending set, rows waiting for their alarm stay.
     * Returns whether a row was deleted.
     */
    public final boolean remove(String key, boolean keepPending) {
        // A null key returns false without touching the table.
        if (key == null) {
            return false;
        }
        // pending<>1 alone is not true for NULL in SQL, hence the IS NULL test, so rows with
        // pending unset are also treated as not pending.
        String where = keepPending ? "textdata1=? AND (pending IS NULL OR pending<>1)" : "textdata1=?";
        return db.delete("reminders", where, new String[] { key }) > 0;
    }

    /**
     * Updates the row with this key, or when key is null the row whose time is time. A -1 for
     * isNew or pending and a 0 for alarmTime leave that column as it is. Returns whether a row was
     * updated.
     */
    public final boolean updateReminder(String key, long time, int isNew, int pending, long alarmTime) {
        ContentValues values = new ContentValues();
        // Example: updateReminder(key, 0, 0, -1, 0L) writes only new=0, leaving pending and
        // timealarm as they are.
        if (isNew != -1) {
            values.put("new", isNew);
        }
        if (pending != -1) {
            values.put("pending", pending);
        }
        if (alarmTime != 0L) {
            values.put("timealarm", alarmTime);
        }
        // An update with empty ContentValues throws, so nothing to write returns false before the
        // query.
        if (values.size() == 0) {
            return false;
        }
        if (key != null) {
            return db.update("reminders", values, "textdata1=?", new String[] { key }) > 0;
        }
        // Without a key the match is on the exact millisecond time, so every row with that time is
        // updated.
        return db.update("reminders", values, "time=?", new String[] { Long.toString(time) }) > 0;
    }

    /**
     * Stores a popup item given as a Bundle (TYPE, ID, NAME, NUMBER, TEXT, ...) as a new row of
     * type 22; ITEMTYPE, when given, is the kind of item it stands for. A row with the same ID is
     * replaced; NEWID, when given, is the id of the stored message that replaces ID's.
     */
    public final void saveBundle(Bundle bundle) {
        long now = System.currentTimeMillis();
        String key = bundle.getString("ID");
        ContentValues values = new ContentValues();
        values.put("textdata1", key);
        values.put("type", 22);
        values.put("intdata1", bundle.getInt("ITEMTYPE", -1));
        long id = -1;
        // The id is NOTIFICATIONNUMBER when present, otherwise NEWID or, without NEWID, the key
        // itself parsed as a number; a non-numeric value keeps -1.
        if (bundle.containsKey("NOTIFICATIONNUMBER")) {
            id = bundle.getInt("NOTIFICATIONNUMBER");
        } else if (key != null) {
            try {
                id = Long.parseLong(bundle.getString("NEWID", key));
            } catch (NumberFormatException e) {
            }
        }
        values.put("id", id);
        values.put("title", bundle.getString("NAME"));
        values.put("number", bundle.getString("NUMBER"));
        values.put("text", bundle.getString("TEXT"));
        values.put("bigtext", bundle.getString("BIGTEXT"));
        values.put("description", bundle.getString("DESCRIPTION"));
        // PERSON and NOTIFICATIONNUMBER default to -1, COLOR to 0 and TIME to the current time.
        values.put("longdata1", bundle.getInt("PERSON", -1));
        values.put("color", bundle.getInt("COLOR"));
        values.put("simid", bundle.getInt("NOTIFICATIONNUMBER", -1));
        values.put("time", bundle.getLong("TIME", now));
        // Pictures are stored as PNG bytes; anything that is not a Bitmap, null included, stores
        // null.
        values.put("blobdata1", toBytes(bundle.getParcelable("PICTURE")));
        values.put("blobdata2", toBytes(bundle.getParcelable("BITMAP")));
        values.put("new", 1);
        values.put("pending", 0);
        values.put("timeadded", now);
        // Delete then insert replaces any row with the same key; a null key skips the delete, so
        // rows without a key are never replaced.
        if (key != null) {
            db.delete("reminders", "textdata1=?", new String[] { key });
        }
        db.insert("reminders", null, values);
        AppSettings.lastReminderTime = now;
    }

    /**
     * Stores a call from the call log (uid its row, text its number, timeMillis its date,
     * subtype its type, colorIndex the seconds it rang) as a new row of type 1.
     */
    public final void saveMissedCall(Context context, PendingCallRecord call) {
        long now = System.currentTimeMillis();
        // Example: uid 42 with date 1000 gives key CALL-42-1000, so the same call-log entry is
        // stored only once however often it is offered.
        String key = "CALL-" + call.uid + "-" + call.timeMillis;
        if (findReminderId(key) != -1) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", call.uid);
        values.put("textdata1", key);
        values.put("type", 1);
        // The title is whatever getContactName returns for the number when the row is inserted.
        values.put("title", AppSettings.getContactName(context, call.text, false, false));
        values.put("number", call.text);
        values.put("calltype", call.subtype);
        values.put("ringing", call.colorIndex);
        values.put("time", call.timeMillis);
        values.put("timeadded", now);
        values.put("new", 1);
        values.put("sent", 0);
        values.put("pending", 0);
        db.insert("reminders", null, values);
        AppSettings.lastReminderTime = now;
    }

    /**
     * Stores a scheduled reminder as a pending row unless its key is stored already: its type is
     * the record's priority, its id the first part of the key (an event's "eventId_begin_end").
     */
    public final long insertReminder(String key, NotificationRecord record) {
        if (key == null) {
            return -1;
        }
        // A known key returns the stored row id and leaves that row unchanged.
        long rowId = findReminderId(key);
        if (rowId != -1) {
            return rowId;
        }
        int type = record.priority;
        long id = -1;
        try {
            // Example: key 17_1000_2000 or 17|x gives id 17; if the first part is not a number, id
            // stays -1.
            id = Long.parseLong(key.split("[_|]")[0]);
        } catch (NumberFormatException e) {
        }
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("textdata1", key);
        values.put("type", type);
        values.put("id", id);
        values.put("title", record.sender);
        values.put("text", record.body);
        values.put("time", record.timestamp);
        // timealarm starts equal to the record's time, and new=0 with pending=1 keeps the row out
        // of getCount but in pendingCount.
        values.put("timealarm", record.timestamp);
        values.put("timeadded", now);
        values.put("new", 0);
        values.put("pending", 1);
        rowId = db.insert("reminders", null, values);
        AppSettings.lastReminderTime = now;
        return rowId;
    }

    /**
     * Number of new rows.
     */
    public final int getCount() {
        return count("new=1");
    }

    /**
     * Names of the new rows, for a notification text.
     */
    public final String getSummary() {
        return summary("new=1");
    }

    /**
     * Number of rows waiting for their alarm.
     */
    public final int pendingCount() {
        return count("pending=1");
    }

    public final String pendingSummary() {
        return summary("pending=1");
    }

    private int count(String where) {
        int count = 0;
        Cursor cursor = db.query("reminders", new String[] { "_id" }, where, null, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Titles (or numbers, for rows without one) joined by ", ", each name once, oldest first.
     */
    private String summary(String where) {
        String text = "";
        Cursor cursor = db.query("reminders", new String[] { "title", "number" }, where, null, null, null, "timeadded ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (ViewUtils.isEmpty(name)) {
                    name = cursor.getString(1);
                }
                // Padding both sides with ", " matches only whole names: with text "Ann, Bob",
                // "Bo" is not found but "Bob" is.
                if (ViewUtils.isEmpty(name) || (", " + text + ", ").contains(", " + name + ", ")) {
                    continue;
                }
                text = text.length() == 0 ? name : text + ", " + name;
            }
            cursor.close();
        }
        return text;
    }

    private static byte[] toBytes(Object bitmap) {
        if (!(bitmap instanceof Bitmap)) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ((Bitmap) bitmap).compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
