package stubs.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the device's MMS-SMS provider (authority mms-sms), for its threadID lookup: the
 * thread of a set of recipients, made on first use (what Telephony.Threads.getOrCreateThreadId
 * asks when an MMS is stored with its thread).
 */
public class MmsSmsProvider extends SqliteProvider {
    public static final String AUTHORITY = "mms-sms";

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT UNIQUE, date INTEGER DEFAULT 0)"
        };
    }

    @Override
    protected Route route(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1 && path.get(0).equals("threadID")) return new Route("threads");
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (route(uri) == null) throw new IllegalArgumentException("Unknown URI " + uri);
        List<String> recipients = new java.util.ArrayList<>(uri.getQueryParameters("recipient"));
        java.util.Collections.sort(recipients);
        // The key is the sorted addresses themselves, compared exactly, while the device stores
        // the ids of canonical address rows in recipient_ids and matches numbers loosely, so "+1
        // 555 0100" and "5550100" can share a thread there but get two threads here.
        String key = String.join(" ", recipients);
        ContentValues values = new ContentValues();
        values.put("recipient_ids", key);
        db.insertWithOnConflict("threads", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE);
        return db.query("threads", new String[] {"_id"}, "recipient_ids=?", new String[] {key}, null, null, null);
    }
}
