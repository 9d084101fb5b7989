/*
 * The single shared instance holds a plain HashMap, which is not synchronized; nothing here evicts
 * entries, and counter starts at 0.
 */
package unnamed;

import java.util.HashMap;

/**
 * Process-wide store for objects too large or not fit to travel in a Bundle (notifications,
 * bitmaps, pending intents). Only their key travels, e.g. as DATAHOLDERID; counter makes the keys
 * unique.
 */
public final class NotificationHistory {
    public static final NotificationHistory instance = new NotificationHistory();

    public final HashMap<String, Object> entries = new HashMap<>();
    public int counter;
}
