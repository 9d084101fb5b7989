package unnamed;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Checks the SMS sent box for messages due in the next six hours and hands each one to
 * AppSettings.notifySentSms. The work runs off the main thread.
 */
public final class CheckEventsTask extends AsyncTask {

        @Override
        public final Object doInBackground(Object... v) {
            // v[0] must be a Context. No other argument is read.
            Context c = (Context) v[0];
            long ct = System.currentTimeMillis();
            // look at scheduled sent messages due within the next six hours
            long et = ct + (6 * 60 * 60 * 1000);
            // Only dates strictly between now and now plus 21,600,000 ms match. The creator filter
            // accepts this package, an empty creator, or no creator at all.
            String wc = "status=-1 AND type=2 AND date>" + ct + " AND date<" + et + " AND (creator='com.meltara.smartnotify' OR creator='' OR creator is null)";
            Cursor cs;
            try {
                cs = c.getContentResolver().query(Uri.parse("content://sms/sent"), new String[]{"_id", "date"}, wc, null, null);
                // A null cursor or a query that throws ends the task with nothing done.
                if (cs == null) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
            int sc = cs.getCount();

            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (sc > 0) {
                cs.moveToFirst();
                do {
                    // Column 0 is _id and column 1 is date, in the order of the projection.
                    AppSettings.notifySentSms(c, null, cs.getInt(0), cs.getLong(1));
                } while (cs.moveToNext());
            }
            cs.close();
            return null;
        }
    }
