package stubs.providers;

import android.net.Uri;

/**
 * Stand-in for the device's call log provider (authority call_log): the calls table with the
 * columns of CallLog.Calls that the app reads and writes, and the SIM columns it may read.
 */
public class CallLogProvider extends SqliteProvider {
    public static final String AUTHORITY = "call_log";

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER DEFAULT 1,"
                + " date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 1, is_read INTEGER DEFAULT 0,"
                + " name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT, normalized_number TEXT,"
                + " formatted_number TEXT, photo_id INTEGER DEFAULT 0, lookup_uri TEXT, features INTEGER DEFAULT 0,"
                + " subscription_id TEXT, subscription_component_name TEXT, sim_id INTEGER DEFAULT -1, sub_id INTEGER DEFAULT -1,"
                + " last_modified INTEGER DEFAULT 0)"
        };
    }

    @Override
    protected Route route(Uri uri) {
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!first.equals("calls")) return null;
        // calls/filter/NUMBER parses "filter" as id -1 here and so matches no row, while the
        // device's provider returns the calls whose number matches.
        if (uri.getPathSegments().size() > 1) return new Route("calls", "_id=?", Long.toString(id(uri, 1)));
        return new Route("calls");
    }
}
