/*
 * Reloads AppSettings.eventRecords off the main thread and saves them back. It raises
 * BackgroundService.contactsLoading while it works. A full rescan also reschedules notices for
 * each record whose enabled flag is false, using the event description. A plain run only saves.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.meltara.smartnotify.BackgroundService;

import java.util.ArrayList;

/**
 * AsyncTask that reloads the stored event records and refreshes their notices.
 */
public final class NotificationRefreshTask extends AsyncTask {

    public Context context;
    public boolean fullRescan;

    public NotificationRefreshTask() {
    }

    public NotificationRefreshTask(Context context, boolean fullRescan) {
        this.context = context;
        this.fullRescan = fullRescan;
    }

    @Override
    public Object doInBackground(Object[] objArr) {
        boolean fullRescan = this.fullRescan;
        Context context = this.context;

        // With event reminders off the task returns at once, without setting the loading flag or
        // saving.
        if (!AppSettings.eventRemindersEnabled) {
            return null;
        }
        // Flags loading to the service; it is cleared again before each return below.
        BackgroundService.contactsLoading = true;

        // Records are reloaded on a full rescan, or when they have never been loaded.
        if (fullRescan || AppSettings.eventRecords == null) {
            AppSettings.loadEventRecords(context);
        }

        ArrayList lastRecords = AppSettings.eventRecords;
        // An empty or missing list clears the flag and skips the save.
        if (lastRecords == null || lastRecords.size() == 0) {
            BackgroundService.contactsLoading = false;
            return null;
        }

        if (fullRescan) {
            ArrayList records = AppSettings.eventRecords;
            int size = records.size();
            for (int i = 0; i < size; i++) {
                NotificationRecord r2 = (NotificationRecord) records.get(i);
                if (!r2.enabled) {
                    Cursor cursor = AppSettings.queryEvent(context, r2.label);
                    // An event the query cannot find gets no notice and is skipped.
                    if (cursor != null) {
                        String smsBody = ViewUtils.getStringColumn(cursor, "description");
                        cursor.close();
                        AppSettings.scheduleEventNotice(context, r2, smsBody, false);
                        // A second notice is scheduled only when the record's time span exceeds
                        // extraNoticeMinutes plus 5 minutes. For example, 10 minutes gives a
                        // threshold of 15 × 60000 = 900000 ms.
                        if (AppSettings.extraNoticeEnabled && r2.lastTimestamp - r2.timestamp > (AppSettings.extraNoticeMinutes + 5) * 60000) {
                            AppSettings.scheduleEventNotice(context, r2, smsBody, true);
                        }
                    }
                }
            }
        }

        AppSettings.saveEventRecords(context);
        BackgroundService.contactsLoading = false;

        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute((String) result);
    }

}
