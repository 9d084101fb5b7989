/*
 * Loads calendar reminders in the background and schedules their broadcasts, but only on API 14+
 * with event alerts and popups on in Prefs. SNEvents.GetEventsList fills the shared
 * Prefs.reminders list, SetEventBroadcast schedules each reminder, and SaveEvents stores the list.
 * The Context comes from the constructor, and the execute() arguments are ignored.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;

class SetEventsBroadcastTask extends AsyncTask<Context, Integer, String> {
	Context context;
	
	boolean update;
	
	public SetEventsBroadcastTask(Context c, boolean u) {
		context = c;
		update = u;
	}
	
	@Override
	protected String doInBackground(Context... params) {
		if (Build.VERSION.SDK_INT >= 14 && Prefs.eventsalert && Prefs.showpopup) {
			// A missing list is reloaded even without update, so the first run always fills
			// Prefs.reminders.
			if (update || Prefs.reminders == null)
				SNEvents.GetEventsList(context);
			
			if (Prefs.reminders == null || Prefs.reminders.size() == 0)
				return null;
			
			// Without update the reminders are only saved, and no broadcasts are scheduled.
			if (update) {
				// now try to fill event text and set broadcasts
				for (int i = 0; i < Prefs.reminders.size(); i++) {
					SNEvents.Reminder e = Prefs.reminders.get(i);
					
					if (e.broadcastset)
						continue;
	
					// A reminder whose instance cursor is null is skipped and left for a later
					// update run.
					Cursor instance = SNEvents.GetEventInstance(context, e.id);
					
					if (instance != null) {
						String t = instance.getString(instance.getColumnIndex(CalendarContract.Instances.TITLE));
						// The DESCRIPTION column is what gets passed on as the location text.
						String loc = instance.getString(instance.getColumnIndex(CalendarContract.Instances.DESCRIPTION));
						
						instance.close();
						
						// set event start alarm
						SNEvents.SetEventBroadcast(context, e, t, loc, false);
						
						// An end broadcast needs the event to last more than eventendtime plus 5
						// minutes; with eventendtime 10 the limit is 900000 ms, so a 20-minute
						// event gets one and a 15-minute event does not.
						if (Prefs.eventendnotification && e.end - e.begin > (Prefs.eventendtime + 5) * 60 * 1000) {
							SNEvents.SetEventBroadcast(context, e, t, loc, true);
						}
					}
				}
			}
			// The save runs whether or not update is set.
			SNEvents.SaveEvents(context);
		}
		return null;
	}

}
