/*
 * Finds sent SMS rows with status -1 that are dated within the next six hours, on API 11+, and
 * passes each row's id and date to AppSettings.notifySentSms. The Context is params[0], so
 * execute() must be given one.
 */
package com.meltara.smartnotify;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Telephony;
import unnamed.AppSettings;

class SetPendingSMSBroadcastTask extends AsyncTask<Context, Integer, String> {

	@Override
	protected String doInBackground(Context... params) {
		if (Build.VERSION.SDK_INT >= 11) {
			Context context = params[0];

			long currtime = System.currentTimeMillis();
			
			// The window is open at both ends: strictly after now and before now plus 21600000 ms
			// (6 h).
			String whereClause = Telephony.Sms.STATUS + "=-1 AND " + Telephony.Sms.TYPE + "=" + Telephony.Sms.MESSAGE_TYPE_SENT +
			  " AND " + Telephony.Sms.DATE + ">" + currtime +
			  " AND " + Telephony.Sms.DATE + "<" + (currtime + 6 * 60 * 60 * 1000);
			
			// On API 21+ only rows whose creator is this package, empty or null are matched.
			if (Build.VERSION.SDK_INT >= 21)
				whereClause += " AND (" + Telephony.Sms.CREATOR + "='com.meltara.smartnotify' OR " + Telephony.Sms.CREATOR + "='' OR " + Telephony.Sms.CREATOR + " is null)";			
			
			Cursor cursor;
			
			// A failed query or a null cursor ends the task quietly with nothing reported.
			try { 
				cursor = context.getContentResolver().query(Uri.parse("content://sms/sent"),
				  new String[] { Telephony.Sms._ID, Telephony.Sms.DATE },
				  whereClause, null, null);
				
				if (cursor == null)
					return null;
			}
			catch (Exception e) {
				return null;
			}
			
			int currCount = cursor.getCount();

			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

			if (currCount > 0) {
				// Columns 0 and 1 follow the projection order: _ID first, then DATE.
				cursor.moveToFirst();

				do {
					int id = cursor.getInt(0);

					long scd = cursor.getLong(1);

					AppSettings.notifySentSms(context, null, id, scd);
				} while (cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

}
