/*
 * Keeps one app's posted notifications in two ordered lists: entries, found by their text key, and
 * records, found by id, group and tag together. Both lookups scan in order and return the first
 * match, treating null as equal only to null. The add methods take an item out before appending
 * it, so re-adding moves it to the end instead of duplicating it.
 */
package unnamed;

import com.meltara.smartnotify.OneAppNotification;

import java.util.ArrayList;

/**
 * An app whose notifications are handled, with the notifications of it that are still posted:
 * entries keeps their keys, records the per-id bookkeeping.
 */
public final class AppInfo {
    public String packageName;
    public String name;
    public boolean selected;
    /** Apps are sorted by name within a group. */
    public int group;
    public final ArrayList<StringHolder> entries = new ArrayList<>();
    public final ArrayList<OneAppNotification> records = new ArrayList<>();

    /**
     * The entry whose text is key, or null.
     */
    public final StringHolder findEntry(String key) {
        for (int i = 0; i < entries.size(); i++) {
            StringHolder holder = entries.get(i);
            // A null key matches a holder whose text is null.
            if (key == null ? holder.text == null : key.equals(holder.text)) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Puts holder last in the list, or only takes it out when remove is set.
     */
    public final void addEntry(StringHolder holder, boolean remove) {
        if (holder == null) {
            return;
        }
        // Removing first means a holder already present is moved to the end, not listed twice.
        entries.remove(holder);
        if (!remove) {
            entries.add(holder);
        }
    }

    /**
     * Despite its name, passing false re-appends the holder rather than removing it.
     */
    public final void removeEntry(StringHolder holder, boolean remove) {
        addEntry(holder, remove);
    }

    /**
     * Forgets the posted notification with this key.
     */
    public final void cancel(String key) {
        // An unknown key gives null, which addEntry ignores, so nothing changes.
        removeEntry(findEntry(key), true);
    }

    /**
     * The record with this id, group and tag, or null.
     */
    public final OneAppNotification findRecord(int id, String group, String tag) {
        for (int i = 0; i < records.size(); i++) {
            OneAppNotification record = records.get(i);
            // All three fields must match, and a null group or tag matches only null.
            if (record.id == id && (group == null ? record.group == null : group.equals(record.group))
                    && (tag == null ? record.tag == null : tag.equals(record.tag))) {
                return record;
            }
        }
        return null;
    }

    /**
     * Puts record last in the list, or only takes it out when remove is set.
     */
    public final void putRecord(OneAppNotification record, boolean remove) {
        if (record == null) {
            return;
        }
        records.remove(record);
        if (!remove) {
            records.add(record);
        }
    }
}
