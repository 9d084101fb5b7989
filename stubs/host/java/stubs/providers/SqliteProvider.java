package stubs.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Base of the host's stand-ins for the device's content providers: one in-memory SQLite database
 * whose tables and views the subclass creates, and a route from each URI to a table. Selections,
 * projections and sort orders go to SQLite as the app passes them.
 */
public abstract class SqliteProvider extends ContentProvider {

    /** Where a URI leads: the table or view, an added condition with its arguments, and the values an insert there takes. */
    protected static final class Route {
        final String table;
        final String where;
        final String[] whereArgs;
        final ContentValues defaults = new ContentValues();

        Route(String table) {
            this(table, null);
        }

        Route(String table, String where, String... whereArgs) {
            this.table = table;
            this.where = where;
            this.whereArgs = whereArgs;
        }

        Route with(String column, Object value) {
            defaults.put(column, value == null ? null : value.toString());
            return this;
        }
    }

    protected SQLiteDatabase db;

    /** The CREATE statements of the tables and views. */
    protected abstract String[] schema();

    /** The route of a URI, or null for a URI this provider does not serve. */
    protected abstract Route route(Uri uri);

    /** The table an insert through a view goes to (the same table by default). */
    protected String insertTable(Route route) {
        return route.table;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            db.execSQL(sql);
        }
        return true;
    }

    /** The long id in a path segment, or -1. */
    protected static long id(Uri uri, int segment) {
        try {
            return Long.parseLong(uri.getPathSegments().get(segment));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String and(String selection, Route route) {
        if (route.where == null) return selection;
        if (selection == null || selection.isEmpty()) return route.where;
        return "(" + selection + ") AND (" + route.where + ")";
    }

    private static String[] args(String[] selectionArgs, Route route) {
        if (route.whereArgs == null || route.whereArgs.length == 0) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + route.whereArgs.length];
        if (n > 0) System.arraycopy(selectionArgs, 0, all, 0, n);
        System.arraycopy(route.whereArgs, 0, all, n, route.whereArgs.length);
        return all;
    }

    private Route need(Uri uri) {
        Route route = route(uri);
        if (route == null) throw new IllegalArgumentException("Unknown URI " + uri);
        return route;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A URI that the device would serve but this stand-in does not gives no cursor, as on a
        // host without the provider.
        Route route = route(uri);
        if (route == null) return null;
        Cursor cursor = db.query(route.table, projection, and(selection, route), args(selectionArgs, route), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Route route = need(uri);
        ContentValues row = new ContentValues(route.defaults);
        if (values != null) row.putAll(values);
        long id = db.insert(insertTable(route), null, row);
        if (id < 0) return null;
        Uri inserted = ContentUris.withAppendedId(uri, id);
        changed(uri);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Route route = need(uri);
        int count = db.update(insertTable(route), values, and(selection, route), args(selectionArgs, route));
        if (count > 0) changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Route route = need(uri);
        int count = db.delete(insertTable(route), and(selection, route), args(selectionArgs, route));
        if (count > 0) changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets null here, while the device's providers return the MIME type of the
        // directory or row that the URI names.
        return null;
    }
}
