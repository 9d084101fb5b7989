/*
 * Mutable fields only, each starting at 0 or null; ReminderDatabase.saveMissedCall reads them.
 */
package unnamed;

/**
 * A plain data record.
 */
public final class PendingCallRecord {

    public long uid;
    public String text;
    public long timeMillis;
    public int typeCode;
    public int subtype;
    public int colorIndex;
    public int sortIndex;

}
