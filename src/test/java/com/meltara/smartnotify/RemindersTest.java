package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.AppSettings;
import unnamed.HistoryItem;
import unnamed.ReminderDatabase;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest extends PopupTestBase {
	private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

	/** The device plays any sound (half a second long). */
	@Before
	public void playSounds() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** The alarm set for an action that starts with action, or null. */
	private ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getAction().startsWith(action)) return a;
		return null;
	}

	/**
	 * The alarm goes off: its broadcast reaches the receiver it names (alone, as on a device;
	 * Robolectric would hand it to the popup's receiver of the same action too), and what it
	 * sends on is handled; nothing timed after it runs yet.
	 */
	private void fire(ScheduledAlarm alarm) {
		alarms.cancel(alarm.operation);
		new SNBroadcastReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void newItemsBeepAtTheIntervalLouderLast() throws Exception {
		set("noticescount", 2);
		set("reminderhighvolume", true);
		AppSettings.loadSettings(app, true, true);
		AudioManager audio = app.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		newSms("+420777000999", "Your parcel is ready");
		long start = SystemClock.elapsedRealtime();
		SmartNotifyPopup popup = showPopup().get();

		// A minute after the message came, the first beep: its sound, a notice (12) and the next alarm.
		ScheduledAlarm beep = alarm("SMARTNOTIFY.BEEP");
		assertEquals(start + 60000L, beep.triggerAtTime);
		fire(beep);
		assertTrue(players.get(0).isPlaying());
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		Notification notice = shadowOf(notifications).getNotification(12);
		assertTrue(notice.extras.getString(Notification.EXTRA_TITLE).startsWith("1." + app.getString(R.string.reminder)));
		beep = alarm("SMARTNOTIFY.BEEP");
		assertEquals(3, shadowOf(beep.operation).getSavedIntent().getIntExtra("COUNTER", 0));

		// The last one is louder (4 * 1.6) and ends the reminder.
		fire(beep);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertNull(alarm("SMARTNOTIFY.BEEP"));
	}

	@Test
	public void reminderStopsFromItsNoticeAndSnoozeBringsTheItemsBack() throws Exception {
		// Popup hours that cross midnight and hold the present minute let the popup show.
		hoursCrossingMidnight(app, "popuptime");
		newSms("+420777000999", "Your parcel is ready");
		SmartNotifyPopup popup = showPopup().get();
		fire(alarm("SMARTNOTIFY.BEEP"));

		// "No reminder" on the beep's notice stops the beeps.
		shadowOf(notifications).getNotification(12).actions[0].actionIntent.send();
		ShadowLooper.idleMainLooper();
		assertNull(alarm("SMARTNOTIFY.BEEP"));

		// Postpone: the popup closes, the message stays new and comes back in 5 minutes with a notice.
		long now = SystemClock.elapsedRealtime();
		popup.findViewById(R.id.odlozit).performClick();
		assertTrue(popup.isFinishing());
		ScheduledAlarm snooze = alarm("SMARTNOTIFY.DELAYPOPUPITEMS");
		assertEquals(now + 5 * 60000L, snooze.triggerAtTime);
		fire(snooze);
		Notification notice = shadowOf(notifications).getNotification(0);
		assertEquals(app.getString(R.string.reminder), notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("+420777000999", notice.extras.getString(Notification.EXTRA_TEXT));
		Intent back = nextPopupIntent();
		assertEquals("SMARTNOTIFY.ODLOZIT", back.getAction());
		ActivityController<SmartNotifyPopup> again = Robolectric.buildActivity(SmartNotifyPopup.class, back).setup();
		assertTrue(texts(again.get().controller.sections[0].container).contains("Your parcel is ready"));
		assertTrue(alarm("SMARTNOTIFY.BEEP") != null);

		// Postponed from the notice: the popup closes again until the next snooze alarm.
		notice.actions[0].actionIntent.send();
		ShadowLooper.idleMainLooper();
		again.newIntent(nextPopupIntent());
		assertTrue(again.get().isFinishing());
		assertNull(alarm("SMARTNOTIFY.BEEP"));
		assertTrue(alarm("SMARTNOTIFY.DELAYPOPUPITEMS") != null);
	}


	/** The key and alarm time of each pending row. */
	private List<String> pendingRows() {
		List<String> rows = new ArrayList<>();
		ReminderDatabase db = new ReminderDatabase(app);
		db.open();
		try (Cursor c = db.db.query("reminders", new String[] {"textdata1", "timealarm"}, "pending=1", null, null, null, null)) {
			while (c.moveToNext()) rows.add(c.getString(0) + "@" + c.getLong(1));
		}
		db.close();
		return rows;
	}

	@Test
	public void pendingItemWithItsReminderTimeComesBackAfterARestart() throws Exception {
		newSms("+420777000999", "Your parcel is ready");
		SmartNotifyPopup popup = showPopup().get();
		idle();
		HistoryItem message = item(popup, 0);

		// "Set as pending" is for the full version only.
		popup.controller.selectedItem = message;
		popup.onContextItemSelected(new RoboMenuItem(302));
		assertTrue(pendingRows().isEmpty());
		DetailFixtures.unlock();
		popup.onContextItemSelected(new RoboMenuItem(302));
		assertEquals(1, pendingRows().size());
		Notification summary = shadowOf(notifications).getNotification(0);
		assertEquals(app.getString(R.string.pendingItems), summary.extras.getString(Notification.EXTRA_TITLE));

		// The row's reminder button: a time two hours ahead, picked in the date-time picker.
		tap(message.itemView, R.id.itemreminder);
		ShadowActivity.IntentForResult ask = shadowOf(popup).getNextStartedActivityForResult();
		assertEquals(15, ask.requestCode);
		SmartNotifyDateTimePicker picker = Robolectric.buildActivity(SmartNotifyDateTimePicker.class, ask.intent).setup().get();
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, 2);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		picker.datePicker.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		picker.timePicker.setHour(at.get(Calendar.HOUR_OF_DAY));
		picker.timePicker.setMinute(at.get(Calendar.MINUTE));
		picker.findViewById(R.id.okbutton).performClick();
		shadowOf(popup).receiveResult(ask.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		String key = "PENDING|0|" + message.number;
		assertEquals(Collections.singletonList(key + "@" + at.getTimeInMillis()), pendingRows());
		ScheduledAlarm reminder = alarm("SMARTNOTIFY.EVENTREMINDER_" + key);
		assertEquals(AlarmManager.RTC_WAKEUP, reminder.type);
		assertEquals(at.getTimeInMillis(), reminder.triggerAtTime);

		// Closed, the message is no longer new but stays pending. The phone is off at the reminder
		// time (the row's time moved back by the two hours instead of the clock forward).
		popup.findViewById(R.id.closenewswindow).performLongClick();
		alarms.cancel(reminder.operation);
		ReminderDatabase db = new ReminderDatabase(app);
		db.open();
		db.updateReminder(key, 0, -1, -1, at.getTimeInMillis() - 2 * 3600000L);
		db.close();

		// The service starts: the pending summary, and the popup at once for the reminder that passed.
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
		idle();
		assertEquals(app.getString(R.string.pendingItems),
				shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
		SmartNotifyPopup due = Robolectric.buildActivity(SmartNotifyPopup.class, nextPopupIntent()).setup().get();
		assertTrue(texts(due.controller.sections[0].container).contains("Your parcel is ready"));
		service.destroy();
	}

	/** An event of calendar at begin (an hour long) with a reminder minutes before; returns its id. */
	private long event(long calendar, String title, long begin, int minutes) {
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Events.CALENDAR_ID, calendar);
		v.put(CalendarContract.Events.TITLE, title);
		v.put(CalendarContract.Events.DTSTART, begin);
		v.put(CalendarContract.Events.DTEND, begin + 3600000L);
		v.put(CalendarContract.Events.HAS_ALARM, 1);
		long id = Long.parseLong(resolver.insert(CalendarContract.Events.CONTENT_URI, v).getLastPathSegment());
		v = new ContentValues();
		v.put(CalendarContract.Reminders.EVENT_ID, id);
		v.put(CalendarContract.Reminders.MINUTES, minutes);
		resolver.insert(CalendarContract.Reminders.CONTENT_URI, v);
		return id;
	}

	/** Events added and moved while the service runs (it watches the calendar). */
	@Test
	public void eventsOfTheChosenCalendarsAreRemindedBeforeTheyBegin() {
		shadowOf(app).grantPermissions("android.permission.READ_CALENDAR");
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
		for (String name : new String[] {"Work", "Home"}) {
			ContentValues v = new ContentValues();
			v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
			resolver.insert(CalendarContract.Calendars.CONTENT_URI, v);
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("calendars", Collections.singleton("1")).commit();
		AppSettings.loadSettings(app, true, true);
		long begin = (System.currentTimeMillis() / 60000L + 30) * 60000L;
		long meeting = event(1, "Meeting", begin, 10);
		event(2, "Dentist", begin, 10);

		// The calendars are read: an alarm 10 minutes before the meeting, none for the other calendar.
		idle();
		ScheduledAlarm alarm = alarm("SMARTNOTIFY.EVENTREMINDER_" + meeting + "_");
		assertEquals(begin - 600000L, alarm.triggerAtTime);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().stream().filter(a ->
				shadowOf(a.operation).getSavedIntent().getAction().startsWith("SMARTNOTIFY.EVENTREMINDER_")).count());

		// Moved half an hour later: the old alarm shows nothing, the new time has its own.
		ContentValues moved = new ContentValues();
		moved.put(CalendarContract.Events.DTSTART, begin + 1800000L);
		moved.put(CalendarContract.Events.DTEND, begin + 5400000L);
		resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, meeting), moved, null, null);
		idle();
		fire(alarm);
		assertNull(shadowOf(notifications).getNotification(0));
		alarm = alarm("SMARTNOTIFY.EVENTREMINDER_" + meeting + "_" + (begin + 1800000L));
		assertEquals(begin + 1200000L, alarm.triggerAtTime);

		// That alarm: the event's notification, and the popup with the event.
		fire(alarm);
		Notification n = shadowOf(notifications).getNotification(0);
		assertEquals("Meeting", n.extras.getString(Notification.EXTRA_TITLE));
		SmartNotifyPopup popup = Robolectric.buildActivity(SmartNotifyPopup.class, nextPopupIntent()).setup().get();
		assertTrue(texts(popup.controller.sections[0].container).contains("Meeting"));
		service.destroy();
	}

	@Test
	public void beepsFollowTheIntervalListAndTheActiveHoursAndAMutedPhoneFlashes() {
		set("useremindertimespattern", true);
		set("remindertimespattern", "30,90,150");
		set("ledflashvibrsms", true);
		AppSettings.loadSettings(app, true, true);
		app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		newSms("+420777000999", "Your parcel is ready");
		long start = SystemClock.elapsedRealtime();
		SmartNotifyPopup popup = showPopup().get();

		// 30 s, 90 s, then 150 s, and none after the list's last entry. Muted: a vibration and the torch, no sound.
		ScheduledAlarm beep = alarm("SMARTNOTIFY.BEEP");
		assertEquals(start + 30000L, beep.triggerAtTime);
		fire(beep);
		assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
		assertTrue(players.isEmpty());
		Intent flash = shadowOf(app).getBroadcastIntents().stream().filter(i -> "SMARTNOTIFY.FLASH".equals(i.getAction())).findFirst().get();
		assertEquals(3, flash.getIntExtra("count", 0));
		beep = alarm("SMARTNOTIFY.BEEP");
		assertEquals(SystemClock.elapsedRealtime() + 90000L, beep.triggerAtTime);
		fire(beep);
		beep = alarm("SMARTNOTIFY.BEEP");
		assertEquals(SystemClock.elapsedRealtime() + 150000L, beep.triggerAtTime);
		fire(beep);
		assertNull(alarm("SMARTNOTIFY.BEEP"));

		// Active hours that cross midnight and hold the present minute let a beep be set.
		hoursCrossingMidnight(app, "notificationtime");
		popup.scheduleBeep(30000L, 1);
		assertTrue(alarm("SMARTNOTIFY.BEEP") != null);

		// Outside the active hours (and on a day without reminders) no beep is set for a message.
		Calendar now = Calendar.getInstance();
		set("notificationtime", true);
		set("notificationtimestart", String.format("%02d:00", (now.get(Calendar.HOUR_OF_DAY) + 1) % 24));
		set("notificationtimeend", String.format("%02d:59", (now.get(Calendar.HOUR_OF_DAY) + 1) % 24));
		AppSettings.loadSettings(app, true, true);
		popup.scheduleBeep(30000L, 1);
		assertNull(alarm("SMARTNOTIFY.BEEP"));
		set("notificationtime", false);
		set("day" + (now.get(Calendar.DAY_OF_WEEK) - 1), false);
		AppSettings.loadSettings(app, true, true);
		popup.scheduleBeep(30000L, 1);
		assertNull(alarm("SMARTNOTIFY.BEEP"));
	}

	@Test
	public void aReminderTimeAlreadyPastOrClearedSetsNothingAndTheSnoozeMenuDelaysByItsTime() throws Exception {
		DetailFixtures.unlock();
		newSms("+420777000999", "Your parcel is ready");
		SmartNotifyPopup popup = showPopup().get();
		idle();
		HistoryItem message = item(popup, 0);
		popup.controller.selectedItem = message;

		// The picker (from the row's button, then from menu entry 300) answers with an hour ago, then
		// with its clear button: no pending row, no alarm.
		for (boolean clear : new boolean[] {false, true}) {
			if (clear) popup.onContextItemSelected(new RoboMenuItem(300));
			else tap(message.itemView, R.id.itemreminder);
			ShadowActivity.IntentForResult ask = shadowOf(popup).getNextStartedActivityForResult();
			assertEquals(SmartNotifyDateTimePicker.class.getName(), ask.intent.getComponent().getClassName());
			ask.intent.putExtra("TIME", System.currentTimeMillis() - 3600000L);
			SmartNotifyDateTimePicker picker = Robolectric.buildActivity(SmartNotifyDateTimePicker.class, ask.intent).setup().get();
			picker.findViewById(clear ? R.id.deletebutton : R.id.okbutton).performClick();
			shadowOf(popup).receiveResult(ask.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			assertTrue(pendingRows().isEmpty());
			assertNull(alarm("SMARTNOTIFY.EVENTREMINDER_"));
		}

		// Snooze menu entry 33 (the fourth time, 15 minutes).
		long now = SystemClock.elapsedRealtime();
		popup.onContextItemSelected(new RoboMenuItem(33));
		assertTrue(popup.isFinishing());
		assertEquals(now + 15 * 60000L, alarm("SMARTNOTIFY.DELAYPOPUPITEMS").triggerAtTime);
	}
}
