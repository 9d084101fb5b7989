/*
 * Wraps two Activity calls that, on newer API levels, let the activity show above the keyguard and
 * wake the screen.
 */
package unnamed;

import android.app.Activity;

/**
 * API-level outline class: from API 27 an activity shows over the lock screen and turns the screen
 * on through these calls rather than through its window flags.
 */
public final class InsetsHelper {

    public static void applyInsets(Activity activity) {
        activity.setShowWhenLocked(true);
        activity.setTurnScreenOn(true);
    }
}
