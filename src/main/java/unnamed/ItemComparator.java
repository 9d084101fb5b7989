/*
 * Comparator whose ordering is chosen by kind, each kind casting both arguments to its own item
 * type, so one instance must only sort items of the type its kind expects.
 */
package unnamed;

import java.util.Comparator;

public final class ItemComparator implements Comparator {
    public final int kind;

    public ItemComparator(int _kind) {
        kind =_kind;
    }
    @Override
    public final int compare(Object first, Object second) {
        final int p=kind;
        switch (p){
            case 0:{
                final NotificationRecord o1=(NotificationRecord)first;
                final NotificationRecord o2=(NotificationRecord)second;
                int diff=0;
                // If either record is null, or both timestamps are equal, the pair counts as
                // equal; otherwise the older timestamp sorts first.
                if (o1 != null && o2 != null) {
                    if (o1.timestamp - o2.timestamp != 0L) {
                        if (o1.timestamp > o2.timestamp) {
                            diff = 1;
                        } else if (o1.timestamp < o2.timestamp) {
                            diff = -1;
                        }
                    }
                }
                return diff;
            }
            case 1:{
                final HistoryItem o1=(HistoryItem)first;
                final HistoryItem o2=(HistoryItem)second;
                // Sorted alphabetically by extra, ignoring case.
                return o1.extra.compareToIgnoreCase(o2.extra);
            }
            case 2:{
                final AppInfo o1=(AppInfo)first;
                final AppInfo o2=(AppInfo)second;
                int diff=0;
                // Items are ordered by group first; items in the same group are ordered by label.
                if(o1.group == o2.group){
                    return o1.name.compareToIgnoreCase(o2.name);
                }
                diff = o1.group < o2.group ? -1 : 1;
                return diff;
            }
            default:{
                final OrderedItem o1=(OrderedItem)first;
                final OrderedItem o2=(OrderedItem)second;
                // Ascending by order: order 3 against order 5 gives -2, so the first item sorts
                // before the second.
                return o1.order - o2.order;
            }
        }
    }
}
