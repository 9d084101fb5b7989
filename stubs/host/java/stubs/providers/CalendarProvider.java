package stubs.providers;

import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the device's calendar provider (authority com.android.calendar): the calendars,
 * events and reminders tables (CalendarContract.Calendars, Events, Reminders) and the instances of
 * events in a time range (CalendarContract.Instances, instances/when/BEGIN/END: one instance per
 * event that overlaps the range; repeating events are not expanded).
 */
public class CalendarProvider extends SqliteProvider {
    public static final String AUTHORITY = "com.android.calendar";

    @Override
    protected String[] schema() {
        // The instances view reuses each event's _id as the instance _id, so an instance row and
        // its event share one id here, while the device gives every instance an _id of its own
        // next to event_id.
        return new String[] {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                + " visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1, account_name TEXT, account_type TEXT, ownerAccount TEXT,"
                + " calendar_access_level INTEGER DEFAULT 700, isPrimary INTEGER DEFAULT 0)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, description TEXT,"
                + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0,"
                + " eventColor INTEGER, eventTimezone TEXT, rrule TEXT, availability INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER DEFAULT 1)",
            "CREATE VIEW instances AS SELECT e._id AS _id, e._id AS event_id, e.dtstart AS begin, coalesce(e.dtend, e.dtstart) AS \"end\","
                + " e.calendar_id, e.title, e.description, e.eventLocation, e.allDay, e.hasAlarm, coalesce(e.eventColor, c.calendar_color) AS eventColor,"
                + " e.eventTimezone, c.calendar_color, c.calendar_displayName, c.visible FROM events e LEFT JOIN calendars c"
                + " ON c._id=e.calendar_id WHERE e.deleted=0"
        };
    }

    @Override
    protected Route route(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty()) return null;
        String table = path.get(0);
        if (table.equals("instances")) {
            if (path.size() == 4 && path.get(1).equals("when")) {
                return new Route("instances", "begin<CAST(? AS INTEGER) AND \"end\">=CAST(? AS INTEGER)", Long.toString(id(uri, 3)), Long.toString(id(uri, 2)));
            }
            return null;
        }
        // An event goes in with whatever columns it is given, while the device's provider turns
        // down an event insert that lacks calendar_id, dtstart or eventTimezone.
        if (!table.equals("calendars") && !table.equals("events") && !table.equals("reminders")) return null;
        if (path.size() > 1) return new Route(table, "_id=?", Long.toString(id(uri, 1)));
        return new Route(table);
    }
}
