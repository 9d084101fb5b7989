package stubs.providers;

import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts): the contacts table
 * (ContactsContract.Contacts), the data table (ContactsContract.Data, read through a view with the
 * contact's columns; data/phones is its phone rows) and the phone_lookup view
 * (ContactsContract.PhoneLookup, matched on the last 7 digits as the device matches numbers
 * loosely). contacts/filter and data/phones/filter match the name or number; contacts/ID/photo is
 * the contact's photo row.
 */
public class ContactsProvider extends SqliteProvider {
    public static final String AUTHORITY = "com.android.contacts";
    static final String PHONE = "vnd.android.cursor.item/phone_v2";
    static final String CONTACT_COLUMNS = "c.display_name, c.display_name_alt, c.sort_key, c.sort_key_alt, c.starred,"
        + " c.custom_ringtone, c.send_to_voicemail, c.photo_id, c.photo_uri, c.photo_thumb_uri, c.lookup,"
        + " c.in_visible_group, c.has_phone_number, c.times_contacted, c.last_time_contacted";
    static final String DIGITS = "replace(replace(replace(replace(replace(replace(d.data1,' ',''),'-',''),'(',''),')',''),'+',''),'.','')";

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, display_name_alt TEXT, sort_key TEXT,"
                + " sort_key_alt TEXT, starred INTEGER DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0,"
                + " photo_id INTEGER, photo_uri TEXT, photo_thumb_uri TEXT, lookup TEXT, in_visible_group INTEGER DEFAULT 1,"
                + " has_phone_number INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0)",
            "CREATE TRIGGER contacts_names AFTER INSERT ON contacts BEGIN UPDATE contacts SET"
                + " display_name_alt=coalesce(display_name_alt, display_name), sort_key=coalesce(sort_key, display_name),"
                + " sort_key_alt=coalesce(sort_key_alt, display_name_alt, display_name), lookup=coalesce(lookup, _id)"
                + " WHERE _id=NEW._id; END",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT,"
                + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0, data1 TEXT,"
                + " data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
                + " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT)",
            "CREATE TRIGGER data_phone AFTER INSERT ON data WHEN NEW.mimetype='" + PHONE + "' BEGIN"
                + " UPDATE contacts SET has_phone_number=1 WHERE _id=NEW.contact_id; END",
            "CREATE VIEW view_data AS SELECT d.*, coalesce(d.raw_contact_id, d.contact_id) AS name_raw_contact_id, " + CONTACT_COLUMNS
                + ", " + DIGITS + " AS match_digits FROM data d LEFT JOIN contacts c ON c._id=d.contact_id",
            "CREATE VIEW view_phone_lookup AS SELECT c._id AS _id, d.contact_id AS contact_id, d._id AS data_id, d.data1 AS number,"
                + " d.data2 AS type, d.data3 AS label, d.data4 AS normalized_number, " + CONTACT_COLUMNS + ", " + DIGITS + " AS match_digits"
                + " FROM data d JOIN contacts c ON c._id=d.contact_id WHERE d.mimetype='" + PHONE + "'"
        };
    }

    @Override
    protected Route route(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty()) return null;
        String first = path.get(0);
        if (first.equals("contacts")) {
            if (path.size() == 1) return new Route("contacts");
            if (path.get(1).equals("filter")) {
                return new Route("contacts", "display_name LIKE ?", "%" + (path.size() > 2 ? path.get(2) : "") + "%");
            }
            if (path.size() > 2 && path.get(2).equals("photo"))
                return new Route("view_data", "contact_id=? AND mimetype=?", Long.toString(id(uri, 1)), "vnd.android.cursor.item/photo");
            return new Route("contacts", "_id=?", Long.toString(id(uri, 1)));
        }
        if (first.equals("data")) {
            if (path.size() == 1) return new Route("view_data");
            if (path.get(1).equals("phones")) {
                if (path.size() > 3 && path.get(2).equals("filter")) {
                    String text = path.get(3);
                    return new Route("view_data", "mimetype=? AND (display_name LIKE ? OR match_digits LIKE ?)",
                        PHONE, "%" + text + "%", "%" + digits(text) + "%").with("mimetype", PHONE);
                }
                if (path.size() > 2) return new Route("view_data", "mimetype=? AND _id=?", PHONE, Long.toString(id(uri, 2)));
                return new Route("view_data", "mimetype=?", PHONE).with("mimetype", PHONE);
            }
            return new Route("view_data", "_id=?", Long.toString(id(uri, 1)));
        }
        if (first.equals("phone_lookup") && path.size() > 1) {
            String digits = digits(path.get(1));
            if (digits.length() > 7) digits = digits.substring(digits.length() - 7);
            if (digits.isEmpty()) return new Route("view_phone_lookup", "0");
            return new Route("view_phone_lookup", "match_digits LIKE ?", "%" + digits);
        }
        return null;
    }

    @Override
    protected String insertTable(Route route) {
        return route.table.equals("contacts") ? "contacts" : "data";
    }

    static String digits(String number) {
        StringBuilder digits = new StringBuilder();
        for (char c : number.toCharArray()) {
            if (Character.isDigit(c)) digits.append(c);
        }
        return digits.toString();
    }
}
