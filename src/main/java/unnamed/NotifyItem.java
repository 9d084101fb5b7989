package unnamed;

/**
 * Notification record; identity is its key alone.
 */
public final class NotifyItem {
    public int priority;
    public long lastUpdate;
    public boolean read;
    public String packageName;
    public String title;
    public String text;
    public String key;
    public String label;
    public String address;
    public String ticker;
    public String sender;
    public String subText;
    public String summary;
    public String groupKey;
    public String channelId;
    public String category;
    public long timeMillis;
    public int count;
    public ContactExtras contact;
    public boolean silent;
    public boolean pinned;
    public int flags;
    public boolean ongoing;
    public int iconRes;
    public int colorValue;
    public String extraText;
    public int retries;
    public int slot;
    /** Contact picker rows: the SIM slot of the row's number, -1 for the default */
    public int simSlot = -1;
    /** Contact picker rows: text and subText hold the lower-case texts to match */
    public boolean dirty;
    /** Contact picker rows: checked in multi-select */
    public boolean checked;
    /** Contact picker rows: text shown instead of the number, when set */
    public String displayText;
    /**
     * -1 means the state has not been set.
     */
    public int state = -1;

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        String str;
        if (obj == this) {
            return true;
        }
        // Equality uses only key, and an item whose key is null equals nothing but itself;
        // hashCode is not overridden, so hash-based collections won't find equal items.
        return (obj instanceof NotifyItem) && (str = ((NotifyItem) obj).key) != null && str.equals(this.key);
    }
}
