/*
 * performFiltering runs on the Filter's worker thread. It reads every phone row of the contacts
 * provider, sorted by the adapter's sort column, and matches each number against the typed text.
 * publishResults then runs on the main thread: it replaces the adapter's items in place and
 * refreshes the list. filterKey and sortKey set the name and sort columns, with display_name when
 * unset.
 */
package unnamed;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.Filter;

import com.meltara.smartnotify.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Filter of ContactAdapter: the phone numbers of contacts whose name holds every word of the text
 * (with or without accents) or whose number holds the typed digits, each number once, as rows
 * "Name", "Phone", "Type" and "Person". Typed text that is itself a new number comes first.
 * With one match left, that number becomes the adapter's pendingNumber.
 */
public final class ContactFilter extends Filter {
    public final ContactAdapter adapter;

    public ContactFilter(ContactAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * True when text holds every space-separated word of input.
     */
    private static boolean containsWords(String text, String input) {
        for (String word : input.split(" ")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected final FilterResults performFiltering(CharSequence constraint) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        FilterResults results = new FilterResults();
        // Null or empty text gives an empty list, so publishResults clears the items.
        if (constraint != null && constraint.length() > 0) {
            String nameColumn = adapter.filterKey != null ? adapter.filterKey : "display_name";
            String sortColumn = adapter.sortKey != null ? adapter.sortKey : "display_name";
            Cursor phones;
            // If the query fails, phones stays null and only the typed-number row can be offered.
            try {
                phones = adapter.context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[] { "contact_id", nameColumn, "data1", "data2", "data3" }, "mimetype=?",
                        new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
                        sortColumn + " COLLATE LOCALIZED ASC");
            } catch (Exception e) {
                phones = null;
            }
            String text = constraint.toString().toLowerCase();
            String plainText = ViewUtils.removeDiacritics(text);
            // digits is the typed text normalised as a number, for comparison with the normalised
            // contact numbers below.
            String digits = AppSettings.normalizeNumber(text, true, false, true);
            // Normalised numbers already listed. A number shared by several rows appears once,
            // under the first name in sort order.
            HashSet<String> seen = new HashSet<>();
            if (phones != null) {
                while (phones.moveToNext()) {
                    String number = AppSettings.normalizeNumber(phones.getString(2), true, false, true);
                    String name = phones.getString(1);
                    if (number == null || seen.contains(number)) {
                        continue;
                    }
                    String lowerName = name == null ? "" : name.toLowerCase();
                    // Name words are tried as typed and again with accents removed on both sides.
                    // The digits test is skipped when digits is empty, because every string
                    // contains the empty string.
                    if (containsWords(lowerName, text) || containsWords(ViewUtils.removeDiacritics(lowerName), plainText)
                            || (!ViewUtils.isEmpty(digits) && number.contains(digits))) {
                        seen.add(number);
                        HashMap<String, String> row = new HashMap<>();
                        row.put("Name", name);
                        row.put("Type", ContactsContract.CommonDataKinds.Phone.getTypeLabel(adapter.context.getResources(),
                                phones.getInt(3), phones.getString(4)) + ":");
                        row.put("Phone", AppSettings.formatNumber(number, false));
                        row.put("Person", phones.getString(0));
                        rows.add(row);
                    }
                }
                phones.close();
            }
            // The typed text becomes an extra row when it is a phone number that no contact row
            // matched. This row has no Person entry, and its Phone is the text as typed.
            if (AppSettings.isPhoneNumber(text) && !seen.contains(digits)) {
                HashMap<String, String> row = new HashMap<>();
                row.put("Name", ViewUtils.getStringSafe(adapter.context, R.string.addrecipient));
                row.put("Type", ViewUtils.getStringSafe(adapter.context, R.string.unknownumber) + ":");
                row.put("Phone", text);
                // Index 0 puts it ahead of the contact matches.
                rows.add(0, row);
            }
        }
        results.values = rows;
        results.count = rows.size();
        return results;
    }

    @Override
    protected final void publishResults(CharSequence constraint, FilterResults results) {
        ArrayList items = adapter.items;
        // Missing results or a missing items list leave the list unchanged.
        if (results == null || results.values == null || items == null) {
            return;
        }
        items.clear();
        items.addAll((ArrayList) results.values);
        adapter.searchText = constraint == null ? null : constraint.toString();
        // When exactly one row is left, for example only the typed-number row, its Phone becomes
        // pendingNumber; otherwise pendingNumber is null.
        adapter.pendingNumber = items.size() == 1 ? ((HashMap<String, String>) items.get(0)).get("Phone") : null;
        adapter.notifyDataSetChanged();
    }
}
