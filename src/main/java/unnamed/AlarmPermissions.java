/*
 * Asks the AlarmManager whether this app may schedule exact alarms.
 */
package unnamed;

import android.app.AlarmManager;

/**
 * API-level outline class for the exact-alarm permission check (API 31).
 */
public final class AlarmPermissions {

    public static boolean canScheduleExact(AlarmManager alarmManager) {
        return alarmManager.canScheduleExactAlarms();
    }
}
