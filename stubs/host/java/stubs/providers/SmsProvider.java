package stubs.providers;

import android.net.Uri;

/**
 * Stand-in for the device's SMS provider (authority sms): one sms table with the columns of
 * Telephony.Sms; the folders inbox, sent, draft, outbox, failed and queued are its type values.
 */
public class SmsProvider extends SqliteProvider {
    public static final String AUTHORITY = "sms";

    static final String[] FOLDERS = {"all", "inbox", "sent", "draft", "outbox", "failed", "queued"};

    @Override
    protected String[] schema() {
        // An insert leaves thread_id at 0 and date empty unless the caller sets them, while the
        // device's provider fills in the thread of the address and the current time.
        return new String[] {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER DEFAULT 0, address TEXT, person INTEGER,"
                + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER DEFAULT 0, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                + " type INTEGER DEFAULT 1, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                + " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, creator TEXT,"
                + " sub_id INTEGER DEFAULT -1, sim_id INTEGER DEFAULT -1)"
        };
    }

    @Override
    protected Route route(Uri uri) {
        java.util.List<String> path = uri.getPathSegments();
        if (path.isEmpty()) return new Route("sms");
        int type = java.util.Arrays.asList(FOLDERS).indexOf(path.get(0));
        if (type > 0) {
            if (path.size() > 1) return new Route("sms", "type=? AND _id=?", Integer.toString(type), Long.toString(id(uri, 1))).with("type", type);
            return new Route("sms", "type=?", Integer.toString(type)).with("type", type);
        }
        if (type == 0) return new Route("sms");
        if (id(uri, 0) >= 0) return new Route("sms", "_id=?", Long.toString(id(uri, 0)));
        return null;
    }
}
