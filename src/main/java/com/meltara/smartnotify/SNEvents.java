/*
 * Keeps one shared list of reminders in Prefs.reminders, persists it, and schedules broadcasts to
 * SNBroadcastReceiver for its entries. The entries come from calendar instances that have alarms
 * and from call, SMS and MMS items. GetEventsList queries instances that overlap the next six
 * hours, picks one reminder row per instance and merges it into the list. SetEventsBroadcast then
 * schedules start and optional end broadcasts for entries not yet scheduled, and saves the list.
 * ReadEvents loads the stored list once, before anything changes it, and SaveEvents writes it back
 * to the EVENTS preferences. SetEventsChecker schedules the broadcast that drives the next check.
 */
package com.meltara.smartnotify;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

public class SNEvents
{
	//events checker intervallum mins and hours
	public static final int EVENTSCHECKTIMEHOURS = 1 * 6; 	public static final int EVENTSCHECKTIMEMINS = 60 * 6 / 12;

	
	/**
	 * Mutable entry of Prefs.reminders whose identity matters: GetEventsList updates found entries
	 * in place, and removal by object uses reference equality.
	 */
	public static class Reminder 
	{
		/**
		 * For calendar entries this is eventid_begin_end, built from the unshifted instance times;
		 * entries from AddItemToReminder carry the caller's id, "PENDING" or "-".
		 */
		String id; //instance id
		/**
		 * Epoch milliseconds; all-day calendar instances are shifted to local midnight before
		 * being stored.
		 */
		long begin;
		long end;
		/**
		 * Minutes before begin for calendar entries, with a stored -1 turned into 10; entries from
		 * AddItemToReminder hold 0 or 1.
		 */
		int alarm;
		long eventid;
		/**
		 * AddItemToReminder also accepts 26, which getAlarmId maps to MMS.
		 */
		int type;	//call=1,sms=0,event=-1,endevent=-2
		String piaction;	//the broadcast action string
		/**
		 * True once an alarm has been scheduled. SaveEvents doesn't store it, so ReadEvents
		 * restores it as true, except for unfinished entries after a boot.
		 */
		boolean broadcastset;
	}
	
	//************EVENTS READER*********************
	private static final String[] REMINDERCOLS = new String[] {CalendarContract.Reminders.EVENT_ID, CalendarContract.Reminders.MINUTES};
	private static final String[] CALENDARCOLS = new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_COLOR, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
	

	/**
	 * Projection shared by GetEventsList and GetEventInstance; columns are looked up by name, so
	 * their order is free.
	 */
	public static final String[] INSTANCECOLS = new String[] { 
		CalendarContract.Instances._ID,
		CalendarContract.Instances.EVENT_ID,
		CalendarContract.Instances.BEGIN,
		CalendarContract.Instances.END,
		CalendarContract.Instances.TITLE,
		CalendarContract.Instances.DESCRIPTION,
		CalendarContract.Instances.CALENDAR_ID,
		CalendarContract.Instances.ALL_DAY,
		CalendarContract.Instances.EVENT_COLOR,
		CalendarContract.Instances.HAS_ALARM
		
	  };
	
	/**
	 * Requests a check now by sending the action that SetEventsChecker schedules, but without
	 * naming a target component.
	 */
	public void UpdateEvents(Context context)
	{
	    Intent responseintent = new Intent();
	    responseintent.setAction("SMARTNOTIFY.CHECKEVENTS");
	    
        context.sendBroadcast(responseintent);

	}

	//returns the offset that moves an all-day event time to hour 0, minute 0
	public static long AllDayTimeRepair(long begin)
	{
		// Only hour and minute are zeroed, in the default time zone. Example: an all-day instance
		// starting at UTC midnight, seen in a UTC+2 zone, is 02:00 local, so the result is
		// -7,200,000 ms.
		Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(begin);
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);

	    return cal.getTimeInMillis() - begin;
	}

	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	static void GetEventsList(Context context)
	{
		if (Build. VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return;
		// Nothing is read or changed while event alerts are off.
		if (Prefs.eventsalert == false) return;
		
		ContentResolver cr = context.getContentResolver();
		if (cr == null) return;
		
		Cursor event;
		long akttime = System.currentTimeMillis();
		    
		// Construct the query with the desired date range.
		Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
		// The Instances URI takes the range as two appended millisecond values and returns
		// instances overlapping now to now + 6 hours.
		ContentUris.appendId(eventsUriBuilder, akttime);
		ContentUris.appendId(eventsUriBuilder, akttime + (1000 * 60 * 60 * EVENTSCHECKTIMEHOURS));
		Uri eventsUri = eventsUriBuilder.build();

        String filter = CalendarContract.Instances.HAS_ALARM + "=1";
        try
        {
        	event = cr.query(eventsUri, INSTANCECOLS, filter, null, CalendarContract.Instances.BEGIN + " ASC");
        	if (event == null) return;
        }
        catch (Exception e)	{ return; }
        
        // ReadEvents loads the saved list only on its first call, so instances found here merge
        // into stored entries rather than into an empty list.
        event.moveToFirst();
        long id;
        long begin,end;
        Cursor reminder;

        ReadEvents(context, false);
        
        if (event.getCount() > 0)
            try
            {
	            do
	            {
	                id = event.getLong(event.getColumnIndex(CalendarContract.Instances.EVENT_ID));
	                begin = event.getLong(event.getColumnIndex(CalendarContract.Instances.BEGIN));
	                end = event.getLong(event.getColumnIndex(CalendarContract.Instances.END));
	                
	                // The returned cursor sits on the chosen reminder row; it is closed below once
	                // its minutes are read.
	                reminder = GetReminder(context, cr, id, begin);
	                if (reminder != null)
	                {
	                    boolean exists = true;
	                    // The id uses begin and end from before the all-day shift, so
	                    // GetEventInstance later queries the calendar with the original instance
	                    // times.
	                    String instanceid = GetEventInstanceId(Long.toString(id), begin, end);
	                    // A stored -1 is mapped to 10 here as well, so the lookup key equals the
	                    // alarm value stored for the entry.
	                    SNEvents.Reminder onereminder = SNEvents.FindReminder(instanceid, reminder.getInt(reminder.getColumnIndex(CalendarContract.Reminders.MINUTES)) == -1 ? 10 : reminder.getInt(reminder.getColumnIndex(CalendarContract.Reminders.MINUTES)));
	                    if (onereminder == null)
	                    {
	                        onereminder = new SNEvents.Reminder();
	                        exists = false;
	                    }
	                    
	                    int allday = event.getInt(event.getColumnIndex(CalendarContract.Instances.ALL_DAY));
	                    int alarm = reminder.getInt(reminder.getColumnIndex(CalendarContract.Reminders.MINUTES));

	                    if (alarm == -1) alarm = 10; //default reminder time in minutes

	                    reminder.close();
	                    
	                    if (allday == 1)
	                    {
	                        long timerepair = AllDayTimeRepair(begin);
	                        begin += timerepair;
	                        end += timerepair;
	                    }

	                    // Entries that are already scheduled are left alone. New or unscheduled
	                    // ones are filled in, and existing ones change in place through the shared
	                    // reference.
	                    if (!exists || !onereminder.broadcastset)
	                    {
	                        if  (end > akttime)
	                        {
	                            onereminder.id = instanceid;
	                            onereminder.begin = begin;
	                            onereminder.end = end;
	                            onereminder.alarm = alarm;
	                            onereminder.eventid = id;
	                            onereminder.type = -1;

	                            // Only new objects are appended; found ones are already in the
	                            // list.
	                            if (!exists) Prefs.reminders.add(onereminder);
	                        }
	                        else
	                        	if (exists && onereminder.type < 0) Prefs.reminders.remove(onereminder);
	                    }
	                }

	            } while (event.moveToNext());
	        }
            catch (Exception e){}
	    
            event.close();

	    // Keeps the list ordered by begin, earliest first.
	    if (Prefs.reminders != null)
	        if (Prefs.reminders.size() > 1) Collections.sort(Prefs.reminders, new CustomComparator());

	    // Also prunes stored entries that ended outside the query window.
	    DeleteEndedEvents(context);
    }

    public static String GetEventInstanceId(String eventid, long begin, long end)
    {
    	// Example: event 123 from 1000 to 2000 gives "123_1000_2000".
    	return eventid + "_" + begin + "_" + end;	
    }
    
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static Cursor GetEventInstance(Context context, String id)
    {
        ContentResolver cr = context.getContentResolver();
        Cursor event;
        
        // Reverses GetEventInstanceId: "123_1000_2000" yields event 123 and the range 1000 to
        // 2000. Any other shape, or non-numeric times, yields null.
        String[] parseid = id.split("_");
        if (parseid.length != 3) return null;
      
        // Construct the query with the desired date range.
        Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        
        try
        {
        	ContentUris.appendId(eventsUriBuilder, Long.parseLong(parseid[1]));
        	ContentUris.appendId(eventsUriBuilder, Long.parseLong(parseid[2]));

        }
        catch (Exception e)	{ return null; }
        
        
        Uri eventsUri = eventsUriBuilder.build();
        
        String filter = CalendarContract.Instances.EVENT_ID + " =" + parseid[0];
        try
        {
        	event = cr.query(eventsUri, INSTANCECOLS, filter, null, CalendarContract.Instances.BEGIN + " ASC");
        	if (event == null) return null;
        }
        catch (Exception e)	{ return null; }
        
        event.moveToFirst();
        int count = event.getCount();
        // The cursor is returned on its first row and belongs to the caller, who must close it.
        if (count > 0)	return event;
       	event.close();
       	
        return null;
    }
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	static Cursor GetReminder(Context context, ContentResolver cr, long eventid, long begin)
	{
		if (cr == null) return null;
		
	    // Accepts methods up to METHOD_ALERT, which includes METHOD_DEFAULT. The English locale
	    // keeps %d digits ASCII for SQL.
	    String filter = String.format(StaticFunctions.GetEnLocale(),CalendarContract.Reminders.EVENT_ID + "='%d' AND " + CalendarContract.Reminders.METHOD + "<=" + CalendarContract.Reminders.METHOD_ALERT, eventid);

	    Cursor reminder = null;
	    try
	    {
	    	// Largest lead time first, so the loop below tries the earliest alarm first.
	    	reminder = cr.query(CalendarContract.Reminders.CONTENT_URI, REMINDERCOLS, filter, null, CalendarContract.Reminders.MINUTES + " DESC");
	    	if (reminder == null) return null;
	    }
	    catch (Exception e)	{ return null; }

	    long akttime = System.currentTimeMillis();
	    int count = reminder.getCount();
	    if (count > 0)
	    {
	    	while (reminder.moveToNext())
	    	{
	            long alarm = reminder.getInt(reminder.getColumnIndex(CalendarContract.Reminders.MINUTES));
		        // Returns the first row whose alarm time is still ahead, or else the last,
		        // smallest one. Example: begin 12:00, now 11:50, rows 30, 15, 5: 11:30 and 11:45
		        // are past, so the 5 row is returned.
		        if (begin - (alarm * 1000 * 60) > akttime || reminder.isLast()) return reminder;
		    }
	    }
	       	
	    reminder.close();
	    return null;
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	static Cursor GetCalendar(Context context, long id)
	{
	    ContentResolver cr = context.getContentResolver();

	    // Filters on the single calendar id.
	    String filter = String.format(StaticFunctions.GetEnLocale(), CalendarContract.Calendars._ID + "='%d'", id);
	    Cursor calendar = null;
	    
	    try
	    {
	    	calendar = cr.query(CalendarContract.Calendars.CONTENT_URI, CALENDARCOLS, filter, null, null);
	    	if (calendar == null)	return null;
	    }
	    catch (Exception e)	{ return null; }        

	    int count = calendar.getCount();
	    // The cursor is returned on its first row (id, color, display name); the caller closes it.
	    if (count > 0) calendar.moveToFirst();
	    else
	    {
           	calendar.close();
	        return null;
	    }

	    return calendar;
	}
	
	//**********EVENTS ALARM BROADCAST SENDER**********
	
	static void DeleteEndedEvents(Context context)
	{
		if (Prefs.reminders == null) return;
		if (Prefs.reminders.size() == 0) return;
		
		long akttime = System.currentTimeMillis();
		for (int i = 0; i < Prefs.reminders.size(); i++)
		{
		    SNEvents.Reminder rem = Prefs.reminders.get(i);
		    // Keeps a 3-minute grace period: an entry ending at 10:00 is removed from 10:03 on.
		    if (rem.end < akttime - (1000 * 60 * 3)) //remove event end + 3 mins later
		    {
		        Prefs.reminders.remove(i);
		        // Steps back so the element shifted into slot i is not skipped.
		        i--;
		    }
			
		}
	}
	
	//sets the events checker alarm
	@SuppressLint("NewApi")
	public static void SetEventsChecker(Context context, long time)
	{		
        Intent intent = new Intent(context, SNBroadcastReceiver.class);
        intent.setAction("SMARTNOTIFY.CHECKEVENTS");
 
        // Zero means the default next check, 30 minutes from now.
        if (time == 0) time = System.currentTimeMillis() + (1000 * 60 * EVENTSCHECKTIMEMINS);
        // The fixed action and request code 0 give the same PendingIntent on every call, so
        // rescheduling targets one intent instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // StaticFunctions.SetAlarm gets a delay from now here, not an absolute time.
        long timediff = time - System.currentTimeMillis();
        
        StaticFunctions.SetAlarm(context, pi, timediff, -1);
	}
	
	@SuppressLint("NewApi")
	static void SetEventBroadcast(Context context, Reminder reminder, String title, String description, boolean endnotification)
	{
        if (reminder == null) return;
        Intent intent = new Intent(context, SNBroadcastReceiver.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("DESCRIPTION", description);
        intent.putExtra("BEGIN", reminder.begin);
        intent.putExtra("END", reminder.end);
        if (endnotification) intent.putExtra("ENDNOTIFICATION", true);
        intent.putExtra("ID", reminder.id);
        intent.putExtra("ALARM", reminder.alarm);
        intent.putExtra("EVENTID", reminder.eventid);
        
        // Data and action both include the instance id, and end notifications add _END. Each
        // instance and each of its two notifications therefore gets a distinct PendingIntent that
        // doesn't overwrite another.
        Uri uri = Uri.parse("myalarms://" + reminder.id);
        intent.setData(uri);
         
        String endnotificationid = "";
        if (endnotification) endnotificationid = "_END";
        intent.setAction("SMARTNOTIFY.REMINDER_" + reminder.id + endnotificationid);
        // Marked before scheduling; SetEventsBroadcast skips marked entries on later passes.
        reminder.broadcastset = true;
        
        // Example: begin 10:00 with alarm 15 fires at 09:45; end 11:00 with Prefs.eventendtime 10
        // fires the end notice at 10:50.
        long time = reminder.begin - (reminder.alarm * 60 * 1000);
        if (endnotification) time = reminder.end - (Prefs.eventendtime * 60 * 1000);
        
        // The request code is begin truncated to an int; the data and action are what keep the
        // intents apart.
        PendingIntent pi = PendingIntent.getBroadcast(context, (int)reminder.begin, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        StaticFunctions.SetAlarm(context, pi, time - System.currentTimeMillis(), -1);
	}
	
	@SuppressLint("NewApi")
	static void SetPendingSMSAlarm(Context context, AlarmManager am, String name, int id, long time)
	{
	        Intent intent = new Intent(context, SNBroadcastReceiver.class);
	        intent.putExtra("DATE", time);
	        intent.putExtra("ID", id);
	        if (name != null) intent.putExtra("NAME", name);
	      
	        // alarmtime is the target moved onto the elapsed-realtime clock. It only goes into the
	        // action, making the action unique per id and time.
	        long alarmtime = SystemClock.elapsedRealtime() + (time - System.currentTimeMillis());
	        intent.setAction("SMARTNOTIFY.PENDINGSMS_" + time + "_" + id + "-" + alarmtime);
	        PendingIntent pi = PendingIntent.getBroadcast(context, (int)time, intent, 0);
	        StaticFunctions.SetAlarm(context, pi, time - System.currentTimeMillis(), -1);
	}
		
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) //sets the events broadcast alarms
	static void SetEventsBroadcast(Context context, boolean update)
	{
		if (Build. VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return;
		// Scheduling needs both event alerts and popups enabled.
		if (Prefs.eventsalert == false || Prefs.showpopup == false) return;

		// Refreshes from the calendar when asked, or when the list was never loaded.
		if (update || Prefs.reminders == null) GetEventsList(context);

		if (Prefs.reminders == null) return;
		if (Prefs.reminders.size() == 0) return;

		// Without update, existing entries are only saved and no broadcasts are created.
		if (update)
		{
			for (int i = 0; i < Prefs.reminders.size(); i++)
			{
			    Reminder reminder = Prefs.reminders.get(i);
			    if (reminder.broadcastset) continue;
		    	// Title and description come live from the calendar; entries whose instance can't
		    	// be found are skipped and stay unscheduled.
		    	Cursor event = GetEventInstance(context, reminder.id);
		    	if (event == null) continue;

		    	String title = event.getString(event.getColumnIndex(CalendarContract.Instances.TITLE));
		    	String description = event.getString(event.getColumnIndex(CalendarContract.Instances.DESCRIPTION));
		    	event.close();

		        SetEventBroadcast(context, reminder, title, description, false);
		        
		        if (Prefs.eventendnotification)
		        {
		        	// Example: with Prefs.eventendtime 10, only events longer than 15 minutes get
		        	// an end notification.
		        	if (reminder.end - reminder.begin > 60000 * (Prefs.eventendtime + 5)  ) //event must be longer than the end notification time + 5 mins
		        		SetEventBroadcast(context, reminder, title, description, true);
		        }
			}
		}

		SaveEvents(context);
	}

	//************EVENTS STORAGE*******************8
		
	public static boolean IsReminderRemoved(int type, long eventid, String piaction)
	{
	    // Returns false only when some entry has this exact piaction, type and eventid. Entries
	    // without a piaction, such as those built by GetEventsList, never match.
	    if (Prefs.reminders == null) return true;
	    if (Prefs.reminders.size() == 0) return true;

	    boolean removed = true;
	    
	    for (int i=0; i<Prefs.reminders.size(); i++)
	    {
	        Reminder rem = Prefs.reminders.get(i);
	        
	        if (rem.piaction != null)
	        {
	        	if (rem.piaction.equals(piaction) && rem.type == type && rem.eventid == eventid)
	        	{
	        		removed = false;
	        		break;
	        	}
	        }
	    }

	    return removed;
	}
		
	/**
	 * Linear search on id and alarm together, so the same id with another alarm value is a
	 * different entry.
	 */
	static Reminder FindReminder(String id, int alarm)
	{
	    if (Prefs.reminders == null) return null;
	    if (Prefs.reminders.size() == 0) return null;


	    for (int i=0; i<Prefs.reminders.size(); i++)
	    {
	        Reminder rem = Prefs.reminders.get(i);
	        if (rem.id.equals(id)  && rem.alarm == alarm) return rem;
	    }
	   
	    return null;
	}
	
	public static long InsertEventToCalendar(ContentResolver contentresolver, String title, String addInfo, long startDate, long endDate)
	{
		// API level 14 is ICE_CREAM_SANDWICH, when CalendarContract appeared.
		if (Build.VERSION.SDK_INT >= 14)
		{
		    long calID = Prefs.calendarid;

		    String eventUriString = "content://com.android.calendar/events";
		    ContentValues eventValues = new ContentValues();

		    // A zero start means now, and a zero end makes a zero-length event at the start.
		    if (startDate == 0) startDate = System.currentTimeMillis();
		    if (endDate == 0) endDate = startDate;
		    
		    eventValues.put("calendar_id", calID);
		    eventValues.put("title", title);
		    eventValues.put("description", addInfo);
		    eventValues.put("dtstart", startDate);
		    eventValues.put("dtend", endDate);
		    eventValues.put("hasAlarm", 0); 
		    eventValues.put("eventTimezone", TimeZone.getDefault().getID());

              
		    // Failures are ignored, and the result is always 0; the inserted row's URI is
		    // discarded.
		    try{contentresolver.insert(Uri.parse(eventUriString), eventValues);} catch(Exception e){}
		}
	    return 0;
	}
	
	
	public static class CustomComparator implements Comparator<Reminder> 
	{
	    @Override
	    public int compare(Reminder o1, Reminder o2) 
	    {
	    	if (o1 != null && o2 != null)
	    	{
    	        // Compares instead of casting the long difference to int, so large gaps can't
    	        // overflow; null entries compare as equal.
    	        if (o1.begin - o2.begin != 0) return o1.begin > o2.begin ? 1 : -1;
    	        else return 0;	    		
	    	}
	    	else return 0;
	    }
	}
	
	//writes out events preferenes to preferences file
	public static void SaveEvents(Context context)
	{
	    if (Prefs.reminders == null) return;
        SharedPreferences settings = context.getSharedPreferences("EVENTS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

	    // The whole file is rewritten, so entries removed from the list vanish from storage too.
	    editor.clear();

	//reindex events to fill event preferences selecting only the wanted dates
	    int j = 0;
	    int size = Prefs.reminders.size();

	    // Only the first 512 entries are looked at, the same limit ReadEvents reads back.
	    if (size > 512) size = 512; //storing limit
	    	    
	    editor.putLong("LASTSAVE", System.currentTimeMillis());

	    long akttime = System.currentTimeMillis();
	    for (int i = 0; i < size; i++)
	    {
	        Reminder reminder = Prefs.reminders.get(i);
	        
	        // An entry is kept if either begin or end is still in the future.
	        if (reminder.end > akttime || reminder.begin > akttime) //not ended yet
	        {
		        // j renumbers kept entries without gaps, because ReadEvents stops at the first
		        // missing eventid index.
		        editor.putString("eventid" + j, reminder.id);
		        editor.putLong("eventbegin" + j, reminder.begin);
		        editor.putLong("eventend" + j, reminder.end);
		        editor.putInt("eventalarm" + j, reminder.alarm);
		        editor.putLong("eventeventid" + j, reminder.eventid);
		        editor.putInt("eventtype" + j, reminder.type);
		        editor.putString("eventpiaction" + j, reminder.piaction);
		        j++;
	        }
	    }

	  // commit writes synchronously before returning.
	  editor.commit();

	}

	static void RemovePendingIntent(Context context, String pendingaction)
	{
	    Intent intent = new Intent(context, SNBroadcastReceiver.class);
	    intent.setAction(pendingaction);
	    // This matches a PendingIntent built with the same action, request code 0 and no data,
	    // like the one in SetAlarm.
	    PendingIntent closeIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager closeservice = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    closeservice.cancel(closeIntent);
	}

	public static void RemoveItemFromReminder(Context context, long eventid, long time, int type, boolean removepi)
	{
	    if (Prefs.reminders == null) return;
	    if (Prefs.reminders.size() == 0) return;
	    
	    for (int i=0; i<Prefs.reminders.size(); i++)
	    {
	        Reminder rem = Prefs.reminders.get(i);
	        // && binds before ||: an entry matches on eventid plus end, or on being an end
	        // notification (-2) with that end.
	        if (rem.eventid == eventid && rem.end == time || (rem.type == -2 && rem.end == time)) //looking for an event or an event end notification
	        {
	            // End notifications with a matching end are removed whatever type was asked for.
	            if (type == rem.type || rem.type == -2)
	            {
	                Prefs.reminders.remove(i);
	                i--;
	                
	                // "PENDING" entries get no cancel call; the list is saved after each removal.
	                if (!rem.id.equals("PENDING") && removepi) RemovePendingIntent(context, rem.piaction); //removes the pending alarm manager
	                SaveEvents(context);
	            }
	        }
	    } 
	}
	
	//checks a string for numeric value
	public static boolean isNumeric ( String maybeNumeric ) {

	       // Accepts strings made only of digits and hyphens, such as "42" or "-1"; null or empty
	       // gives false.
	       return maybeNumeric != null && maybeNumeric.matches ("[0-9-]+");

	   }


	/**
	 * Example: type 0, id "42", time 1000 gives "SMS|42|1000|0|-1;"; types other than 1, 0 and 26
	 * give null.
	 */
	static String getAlarmId(int itemitype, String id, long time)
	{
		String type = null;
		String output = null;
		switch (itemitype)
		{
			case 1 : type = "CALL"; break;
			case 0 : type = "SMS"; break;
			case 26 : type = "MMS"; break;		
		}
		
		if (type != null)
			output = type + "|" + id + "|" + time + "|" + 0 + "|" + "-1" + ";";

		return output;
	}
	
	//creates an alarm
	@SuppressLint("NewApi")
	static void SetAlarm(SNFunctions info, Context context, String action, String id, long begintime, long time, int type)
	{
		if (id == null) return;
		
	    Intent intent = new Intent(context, SNBroadcastReceiver.class);
	    intent.setAction(action);
	    intent.putExtra("SMARTNOTIFY.IDS", id);
	    
		// A time that has already passed is delivered at once instead of being scheduled.
		if (time < System.currentTimeMillis()) context.sendBroadcast(intent);
		else
		{
		    PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		    // Unlike the other callers, this passes the time itself, not a delay from now, with 0
		    // rather than -1 as the last argument.
		    StaticFunctions.SetAlarm(context, pi, time, 0);
		}
	}
	
	//create alarms from the current events
	public static void CreateReminderAlarms(Context context)
	{
	    if (Prefs.reminders == null) return;
	    	    
	    String id = null;
	    SNFunctions info = new SNFunctions();
	    
	    int size = Prefs.reminders.size();
	    if (size > 512) size = 512;
	    for (int i = 0; i < size; i++)
	    {
	        // Stops as soon as i passes the list's current size.
	        if  (i >= Prefs.reminders.size()) return;
	        
	        Reminder reminder = Prefs.reminders.get(i);

	        // End notifications are skipped; SetEventBroadcast is what schedules those.
	        if (reminder.type == -2) continue; //ignoring end notifications

	        // Numeric ids are wrapped into the TYPE|id|time form; other ids are passed through
	        // unchanged.
	        if (isNumeric(reminder.id)) id = getAlarmId(reminder.type, reminder.id, reminder.begin);
	        else id = reminder.id;
	        
	        // The entry's end is used as the alarm time, with its stored piaction as the action.
	        if (id != null) SetAlarm(info, context, reminder.piaction, id, reminder.begin, reminder.end, reminder.type);
	    }

	    return;
	}
	
	//adds an item to the events reminder
	public static void AddItemToReminder(Context context, String piaction, String id, OneItem oi, int type, long time)
	{
	    // The list is created even when the item is rejected below.
	    if (Prefs.reminders == null) Prefs.reminders = new ArrayList<Reminder>();
	    if (oi == null) return;

	    // Only call (1), SMS (0), MMS (26) and end-notification (-2) items are stored.
	    if (type != 1 && type != 0 &&
	       type != 26 && type != -2) return;
	    
	    Reminder reminder = new Reminder();

	    if (id == null) id = "-";
	    
	    reminder.id = id;
	    // Marked as scheduled so SetEventsBroadcast never creates a calendar broadcast for it.
	    reminder.broadcastset = true;
	    reminder.begin = oi.time;
	    reminder.end = time;
	    reminder.alarm = 0;
	    reminder.piaction = piaction;
	    
	    // Alarm is 1 only when oi carries flag 1024.
	    if (oi.CheckFlag(1024L)) reminder.alarm = 1;

	    // Non-numeric item ids fall back to the item's time as eventid.
	    if (isNumeric(oi.id)) reminder.eventid = Long.parseLong(oi.id);
	    else reminder.eventid = oi.time;
	    
	    reminder.type = type;
		
	    // "PENDING" entries go to the end, all others to the front, until GetEventsList sorts the
	    // list by begin.
	    if (id.equals("PENDING")) Prefs.reminders.add(reminder);
	    else Prefs.reminders.add(0, reminder);

	    SaveEvents(context);
	}
	
	//read preferences events into reminder
	//if onboot set, so it leaving the broadcast receivers, because they has been removed on boot
	public static void ReadEvents(Context context, boolean onboot)
	{	
	    // A non-null list means storage was already read, so later calls never reload or overwrite
	    // it.
	    if (Prefs.reminders == null) Prefs.reminders = new ArrayList<Reminder>();
	    else return; //already read

	    SharedPreferences settings = context.getSharedPreferences("EVENTS", Context.MODE_PRIVATE);
	    String id;
	    long lastsave = settings.getLong("LASTSAVE", 0);
	    // The checker is scheduled after a boot, or when nothing was ever saved.
	    if (onboot || lastsave == 0) SetEventsChecker(context, 0); //if it's not started yet, or from boot
	    
	    long akttime = System.currentTimeMillis();	    
	    for (int i = 0; i < 512; i++)
	    {
	        try
	        {
		    	id = settings.getString("eventid" + i, null);
		    	// Reading stops at the first missing index, which SaveEvents' gapless numbering
		    	// relies on.
		    	if (id == null) return;
	    
		    	Reminder reminder = new Reminder();
		        reminder.id = id;
		        reminder.broadcastset = true;
		        reminder.begin = settings.getLong("eventbegin" + i, 0);
		        reminder.end = settings.getLong("eventend" + i, 0);
		        reminder.alarm = settings.getInt("eventalarm" + i, 0);
		        reminder.eventid = settings.getLong("eventeventid" + i, 0);
		        reminder.type = settings.getInt("eventtype" + i, -1);
		        reminder.piaction = settings.getString("eventpiaction" + i, null);

		        // Only unfinished entries are flagged for rescheduling; finished ones stay marked
		        // as set.
		        if (onboot && reminder.end > akttime) reminder.broadcastset = false; //if reboot happens no broadcast receivers will be set
		        
		        Prefs.reminders.add(reminder);
	        }
	        catch (Exception e) {return;};
	    }	    
	    return;
	}
}
