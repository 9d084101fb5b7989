/*
 * Two static calls that only ever set the lock-screen flags to true; nothing in this class turns
 * them off.
 */
package unnamed;

import android.app.Activity;

/**
 * API-level outline class for the lock-screen calls of Activity (API 27).
 */
public final class WindowInsetsHelper {

    public static void showWhenLocked(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
