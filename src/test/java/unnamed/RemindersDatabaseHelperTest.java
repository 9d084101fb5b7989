/*
 * Robolectric tests open RemindersDatabaseHelper on the app's "sndata.db" file. They check that a
 * row stored through one helper reads back through another, with time defaulting to 0. They also
 * check that opening at a lower version than the file has leaves an empty "reminders" table that
 * still takes inserts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemindersDatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static long insert(SQLiteDatabase db, String number) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("textdata1", "sms");
        // Returns the new row id, or -1 when SQLite refuses the row, which the downgrade test
        // checks with > 0.
        return db.insert("reminders", null, values);
    }

    @Test
    public void storesRowsWithDefaultTime() {
        SQLiteDatabase db = new RemindersDatabaseHelper(context, "sndata.db", null, 1).getWritableDatabase();
        insert(db, "+420123456789");
        db.close();
        // A new helper reopens the file after the close, so the row is read from what was written.
        db = new RemindersDatabaseHelper(context, "sndata.db", null, 1).getReadableDatabase();
        try (Cursor c = db.query("reminders", new String[] {"number", "time"}, "textdata1=?",
                new String[] {"sms"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("+420123456789", c.getString(0));
            // time was not given in the insert, so the column's default of 0 is expected.
            assertEquals(0, c.getLong(1));
        }
    }

    @Test
    public void downgradeLeavesAnEmptyUsableTable() {
        // Version 2 creates the file at a higher version with one row; opening it again at version
        // 1 is a downgrade.
        try (SQLiteDatabase newer = new RemindersDatabaseHelper(context, "sndata.db", null, 2).getWritableDatabase()) {
            insert(newer, "123");
        }
        SQLiteDatabase db = new RemindersDatabaseHelper(context, "sndata.db", null, 1).getWritableDatabase();
        try (Cursor c = db.query("reminders", null, null, null, null, null, null)) {
            // The row written at version 2 is gone after the downgrade.
            assertEquals(0, c.getCount());
        }
        assertEquals(true, insert(db, "456") > 0);
        db.close();
    }
}
