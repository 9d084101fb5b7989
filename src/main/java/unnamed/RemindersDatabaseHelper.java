/*
 * SQLiteOpenHelper for a single reminders table with many generic text, integer and blob columns,
 * plus a composite index. Upgrades leave the database untouched, and downgrades drop the table and
 * create it again.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class RemindersDatabaseHelper extends SQLiteOpenHelper
{
    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        // In SQLite the INT(n) sizes are not enforced and every such column gets integer affinity.
        // The _id INTEGER PRIMARY KEY column is the rowid. Only time has a default, which is 0.
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY,"
                +"number TEXT,"
                +"title TEXT,"
                +"message TEXT,"
                +"bigtext TEXT,"
                +"text TEXT,"
                +"description TEXT,"
                +"textdata1 TEXT,"
                +"textdata2 TEXT,"
                +"textdata3 TEXT,"
                +"textdata4 TEXT,"
                +"textdata5 TEXT,"
                +"type INT(10),"
                +"longdata1 INT(10),"
                +"longdata2 INT(10),"
                +"longdata3 INT(10),"
                +"longdata4 INT(10),"
                +"longdata5 INT(10),"
                +"longdata6 INT(10),"
                +"longdata7 INT(10),"
                +"longdata8 INT(10),"
                +"longdata9 INT(10),"
                +"ringing INT(3),"
                +"new INT(1),"
                +"sent INT(1),"
                +"pending INT(1),"
                +"calltype INT(1),"
                +"simid INT(1),"
                +"intdata1 INT(1),"
                +"intdata2 INT(1),"
                +"intdata3 INT(1),"
                +"intdata4 INT(1),"
                +"intdata5 INT(1),"
                +"blobdata1 BLOB,"
                +"blobdata2 BLOB,"
                +"blobdata3 BLOB,"
                +"blobdata4 BLOB,"
                +"blobdata5 BLOB,"
                +"icon BLOB,"
                +"color INT(10),"
                +"delivered INT(32),"
                +"time INT(32) DEFAULT 0,"
                +"timealarm INT(32),"
                +"timeadded INT(32),"
                +"timeend INT(32),"
                +"id INT(32),"
                +"infotext TEXT)");

        // SQLite can use this composite index only for lookups that constrain its leftmost column,
        // textdata1, and then number, time and so on in order.
        db.execSQL("CREATE INDEX notificationsindex ON reminders "
                +"(textdata1,"
                +"number,"
                +"time,"
                +"bigtext,"
                +"text,"
                +"infotext,"
                +"description)");
    }

    /**
     * onCreate runs only when the database file is first created. A version increase keeps the
     * existing schema and rows as they are.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    /**
     * The name picks the database file, and the version compared with the stored one decides
     * whether onUpgrade or onDowngrade runs.
     */
    public RemindersDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    /**
     * Drops the table and creates it anew, so a downgrade starts with an empty schema.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS reminders");
        // Dropping the table also drops its index, so onCreate rebuilds both.
        onCreate(db);
    }

}
