/*
 * Wraps two PendingIntent calls: one sets options so the intent's target may start an activity
 * from the background, and the other sends the intent with such options.
 */
package unnamed;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.os.Bundle;

/**
 * API-level outline class for starting a PendingIntent with background activity starts allowed
 * (API 34).
 */
public final class ActivityStartHelper {

    public static void allowBackgroundStart(ActivityOptions options) {
        options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    }

    public static void sendWithOptions(PendingIntent pendingIntent, Bundle options) throws PendingIntent.CanceledException {
        // The bundle usually comes from ActivityOptions.toBundle() after allowBackgroundStart has
        // set its mode.
        pendingIntent.send(options);
    }
}
