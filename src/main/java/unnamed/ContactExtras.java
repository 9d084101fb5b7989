/*
 * Plain data holder with no logic. Several value fields belong to a flag bit named in their
 * comments.
 */
package unnamed;

/**
 * Settings stored for one number, SMS text or app: the option flags and the values that go with
 * them. key and type identify the entry (type 0 number, 1 SMS text, 2 app).
 */
public final class ContactExtras {
    public String key;
    public int type;
    /**
     * Bit set of the option flags for the entry.
     */
    public long flags;
    /** The note (flag 0x800). */
    public String text;
    public String smsTone;
    /** The own colour of a number (flag 0x1000000); for an app, the LED colour index (flag 0x40000). */
    public int color;
    /** Preferred SIM slot, -1 for none. */
    public int defaultSim = -1;
    /** Flag 0x10000000. */
    public String callScreenSymbol;
    /** Phone type shown for the number, -1 when not set. */
    public int state = -1;
}
