/*
 * Robolectric tests of the call handling in BackgroundService, driven by the call state of the
 * shadow TelephonyManager. setUp adds one contact with a phone number. start writes the settings
 * as key and value pairs, reloads them and builds a new service, so one test can restart with
 * other settings. ring, state, logCall and idle play the system's part: state changes reach the
 * service's listener, the call log row comes afterwards, and idle moves looper time forward.
 * Results are read from the reminders table, started activities, alarms, toasts, notifications,
 * audio state and the calendar provider, while EndedCalls counts the calls the app ends.
 */
package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import stubs.providers.StandInProviders;
import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.ContactExtras;
import unnamed.ReminderDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallsTest.EndedCalls.class)
public class CallsTest {
	/**
	 * Only ANNA is saved as a contact in setUp; STRANGER and BOB are unknown numbers.
	 */
	private static final String ANNA = "+420601111111", STRANGER = "+420777123456", BOB = "+420602222222";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * The alarm shadow lists what the service scheduled, and alarm() searches it by action.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private ServiceController<BackgroundService> service;

	/** The telecom service as the shadow plays it, counting the calls that the app ends. */
	@Implements(TelecomManager.class)
	public static class EndedCalls extends ShadowTelecomManager {
		/**
		 * The counter is static, so setUp resets it, and it keeps counting across service restarts
		 * within a test.
		 */
		static int ended;

		@Implementation
		@Override
		public boolean endCall() {
			// Every end request succeeds, and each one adds one to the count.
			ended++;
			return true;
		}
	}

	@Before
	public void setUp() {
		StandInProviders.register();
		shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG", "android.permission.READ_PHONE_STATE",
				"android.permission.READ_CONTACTS", "android.permission.CALL_PHONE");
		ContentValues v = new ContentValues();
		v.put("display_name", "Anna Berg");
		// The contact id is taken from the last path segment of the URI the insert returned.
		long contact = Long.parseLong(resolver.insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment());
		v = new ContentValues();
		v.put("contact_id", contact);
		// The phone row is linked to the contact through contact_id and the phone MIME type.
		v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		v.put("data1", ANNA);
		resolver.insert(ContactsContract.Data.CONTENT_URI, v);
		EndedCalls.ended = 0;
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		// Runs accessExtras with null for each test number after every test, the counterpart of
		// the store done in flag.
		for (String number : new String[] { ANNA, STRANGER, BOB }) AppSettings.accessExtras(number, null, 5, 0);
	}

	/** Settings as the settings screen stores them (key, value pairs), then the service that listens to the phone. */
	private void start(Object... settings) {
		// clear() comes first, so any setting not named keeps its default; start() with no
		// arguments gives the settings as shipped.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit().clear();
		for (int i = 0; i < settings.length; i += 2) {
			// Only Boolean and Integer values are expected; any other type fails on the Integer
			// cast.
			if (settings[i + 1] instanceof Boolean) editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			else editor.putInt((String) settings[i], (Integer) settings[i + 1]);
		}
		editor.commit();
		// A running service is destroyed before the settings are reloaded and a new one is built.
		if (service != null) service.destroy();
		AppSettings.loadSettings(app, true, true);
		// the service's first report of the phone state is the one its registration gets
		AppSettings.CallStateInitialized = false;
		// Only onCreate runs, and the service registers its phone listener there.
		service = Robolectric.buildService(BackgroundService.class).create();
	}

	/** The flags of a number, as the number's settings screen saves them. */
	private void flag(String number, long flags) {
		ContactExtras extras = new ContactExtras();
		extras.flags = flags;
		// The extras are stored for the number, then saved with the other settings.
		AppSettings.accessExtras(number, extras, 4, 0);
		AppSettings.saveSettings(app);
	}

	/** The phone rings for number (null: a hidden number) for seconds, then the call is answered or ends. */
	private long ring(String number, int seconds) {
		long time = System.currentTimeMillis();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		// Looper time moves on by the given seconds while the phone is still ringing.
		idle(seconds);
		// The wall-clock start is returned so that the call log row can use it as the call's date.
		return time;
	}

	private void state(int state) {
		// The shadow reports the new state without a number.
		shadowOf(telephony).setCallState(state);
	}

	private static void idle(long seconds) {
		// Moves the main looper's clock on by that many seconds, running delayed work that falls
		// due.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	/** The system writes the call to its call log. */
	private void logCall(String number, int type, long date, long duration) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("type", type);
		v.put("date", date);
		v.put("duration", duration);
		resolver.insert(CallLog.Calls.CONTENT_URI, v);
	}

	private int count(Uri uri, String where, String... args) {
		try (Cursor c = resolver.query(uri, null, where, args, null)) {
			return c.getCount();
		}
	}

	/** The saved rows of the app's reminders table, as "number type calltype ringing". */
	private List<String> saved() {
		List<String> rows = new ArrayList<String>();
		ReminderDatabase db = new ReminderDatabase(app);
		db.open();
		// Each row becomes four space-separated values, with type, calltype and ringing read as
		// ints.
		try (Cursor c = db.db.query("reminders", new String[] { "number", "type", "calltype", "ringing" }, null, null, null, null, null)) {
			while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3));
		}
		db.close();
		return rows;
	}

	/** The intents of the activities started since the last look, of the class or with the action given. */
	private List<Intent> started(Object what) {
		// A Class picks intents by component class name; any other value is compared with the
		// intent's action.
		String name = what instanceof Class ? ((Class<?>) what).getName() : null;
		List<Intent> found = new ArrayList<Intent>();
		Intent intent;
		// Drains the whole started-activity queue, so intents that do not match are dropped and
		// the next call sees only newer ones.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null)
			if (name != null ? intent.getComponent() != null && intent.getComponent().getClassName().equals(name)
					: what.equals(intent.getAction())) found.add(intent);
		return found;
	}

	/** A call from number that rings out unanswered and then shows in the call log. */
	private void missedCall(String number) {
		// Five seconds of ringing, then idle, then a missed row in the call log dated at the start
		// of the ring.
		long rang = ring(number, 5);
		state(TelephonyManager.CALL_STATE_IDLE);
		logCall(number, CallLog.Calls.MISSED_TYPE, rang, 0);
		idle(1);
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
		return null;
	}

	private static String texts(View view) {
		// A view that is not visible adds nothing, and neither do its children.
		if (view.getVisibility() != View.VISIBLE) return "";
		// Each text view adds its text and a newline; a group adds its children's texts in order.
		if (view instanceof TextView) return ((TextView) view).getText() + "\n";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	/** The main screen as SNBroadcastReceiver opens it for action. */
	private SmartNotifyMain openMain(String action) {
		// The receiver runs directly, and the activity it starts is taken from the queue below.
		new SNBroadcastReceiver().onReceive(app, new Intent(action));
		Intent intent = started(SmartNotifyMain.class).get(0);
		assertEquals(action, intent.getAction());
		// An anonymous BaseActivity is made only to read its permission list, which is then
		// granted in full.
		shadowOf(app).grantPermissions(new BaseActivity() {}.allPermissions);
		// setup() runs the activity through create, start and resume with the receiver's intent.
		SmartNotifyMain main = Robolectric.buildActivity(SmartNotifyMain.class, intent).setup().get();
		idle(2);
		return main;
	}

	/** With the settings as shipped, a contact's call rings out unanswered: it is saved with its ring length, notified, the popup opens and the main screen lists it. */
	@Test
	public void missedCallIsSavedNotifiedShownAndListed() throws Exception {
		// No arguments, so the shipped settings apply.
		start();
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		long rang = ring(ANNA, 1);
		// A real second passes on top of the idled looper second, since the ring length comes from
		// wall-clock time.
		Thread.sleep(1000);
		state(TelephonyManager.CALL_STATE_IDLE);
		logCall(ANNA, CallLog.Calls.MISSED_TYPE, rang, 0);
		idle(2);

		// the ring length as the call's record keeps it (2 s or more)
		assertEquals(List.of(ANNA + " 1 3 " + ((CallRecord) AppSettings.CallRecords.get(0)).duration), saved());
		// The missed-call notification is posted with id 0.
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
		assertEquals("Missed call", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Anna Berg", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent popup = started(SmartNotifyPopup.class).get(0);
		// Both extras must be true.
		assertTrue(popup.getBooleanExtra("MISSEDCALL", false) && popup.getBooleanExtra("ISMISSEDCALL", false));

		SmartNotifyMain main = openMain("SMARTNOTIFY.MISSEDHISTORY");
		assertEquals(2, main.controller.pager.getCurrentItem());
		assertEquals(3, main.controller.sections[2].kind);
		assertTrue(texts(main.controller.sections[2].container).contains("Anna Berg"));

		// Set as pending (full version): the pending calls list keeps it as a missed call.
		DetailFixtures.unlock();
		// The context menu acts on selectedItem, so the first listed item is chosen before menu
		// item 302 is picked.
		main.controller.selectedItem = main.controller.sections[2].items.get(0);
		main.onContextItemSelected(new RoboMenuItem(302));
		// The main screen is opened again with the pending action, so the list is built again.
		main = openMain("SMARTNOTIFY.PENDINGCALLS");
		assertEquals(4, main.controller.sections[2].kind);
		assertEquals("Pending calls (1)", ((TextView) main.findViewById(R.id.callsbutton)).getText().toString());
		String pending = texts(main.controller.sections[2].container);
		// The list text doubles as the failure message, so a failure shows what was listed.
		assertTrue(pending, pending.contains("Missed call") && !pending.contains("Incoming"));
	}

	/**
	 * A contact rings whose settings raise the ring to full volume, a second one's silence it, and
	 * a third's (in vibrate mode) ring at the set volume: the ringer follows and comes back after
	 * each call; the caller shows in a toast, the torch flashes and the sensor service runs.
	 */
	@Test
	public void ringingCallerGetsTheRingRulesOfTheNumber() throws Exception {
		// Torch flashing for normal and vibrate mode, mute by sensor, volume 60 and no popup;
		// every other setting keeps its default.
		start("ledflashnormalcalls", true, "ledflashvibrcalls", true, "sensorsilent", true, "volume", 60, "showpopup", false);
		// The camera flash feature and one camera are added so the torch has hardware to use.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		CameraManager cameras = app.getSystemService(CameraManager.class);
		shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		// The ring volume starts at 2, and after every call it must be 2 again.
		audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
		flag(ANNA, 0x80);
		flag(BOB, 0x8000);
		flag(STRANGER, 0x8);

		// popupShown is true only during this ring, so the background broadcast below can only
		// come from it.
		AppSettings.popupShown = true;
		ring(ANNA, 0);
		AppSettings.popupShown = false;
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(b -> "SMARTNOTIFY.MOVEPOPUPTOBACKGROUND".equals(b.getAction())));
		// The volume is raised to the stream maximum while the phone rings.
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_RING));
		idle(1);
		assertEquals("Anna Berg", ShadowToast.getTextOfLatestToast());
		assertEquals(SensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// the torch blinks while the phone rings, and the next blink is set
		for (int i = 0; i < 50 && alarm("SMARTNOTIFY.FLASH") == null; i++) Thread.sleep(20);
		assertNotNull(alarm("SMARTNOTIFY.FLASH"));
		state(TelephonyManager.CALL_STATE_OFFHOOK);
		state(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
		// A RINGER_VOLUME alarm is left scheduled after the call.
		assertNotNull(alarm("RINGER_VOLUME"));

		ring(BOB, 1);
		// The ringer is silent while the phone rings and normal again once the call is answered.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		state(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		state(TelephonyManager.CALL_STATE_IDLE);

		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		ring(STRANGER, 1);
		// Vibrate mode is turned into normal ringing for this caller.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		// The expected volume is round(0.6 × 0.5 × max); with a maximum of 10 that is 3.
		assertEquals(Math.round(0.6f * 0.5f * max), audio.getStreamVolume(AudioManager.STREAM_RING));
		state(TelephonyManager.CALL_STATE_IDLE);
		// After the call both the ringer mode and the volume are back to what they were before the
		// ring.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	/** With mute by the sensor on, covering the ringing phone mutes the ring; after the call the ring volume is as before. */
	@Test
	public void proximityMuteIsUndoneAfterTheCall() {
		start("sensorsilent", true);
		SensorManager sensors = app.getSystemService(SensorManager.class);
		// A proximity sensor is added, so the sensor service has one to listen to.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).addSensor(proximity);
		audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		ring(STRANGER, 0);
		// The service the ring started is built from its start intent, so its registration for the
		// sensor happens here.
		Robolectric.buildService(SensorService.class, shadowOf(app).getNextStartedService()).create();
		// uncovered, then covered a second and a half later
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setTimestamp(1000000000L).setValues(new float[] { 5 }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setTimestamp(2500000000L).setValues(new float[] { 0 }).build());
		// The ring volume is 0 after the sensor is covered.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
		state(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	/**
	 * A caller with the block flag is rejected (and, with the flag that hides it, its call leaves
	 * the call log); one with the hang-up flag is answered and hung up by an alarm; a hidden
	 * number is rejected only while blocking hidden numbers is set.
	 */
	@Test
	public void blockedAndHiddenCallersAreRejected() throws Exception {
		start("blockprivatenumber", true);
		flag(BOB, 0x30);
		flag(STRANGER, 0x8000000);
		long rang = ring(BOB, 1);
		// Ended at once while the phone rings.
		assertEquals(1, EndedCalls.ended);
		state(TelephonyManager.CALL_STATE_IDLE);
		logCall(BOB, CallLog.Calls.REJECTED_TYPE, rang, 0);
		idle(1);
		// The rejected call's row is gone from the call log after the observer has run.
		assertEquals(0, count(CallLog.Calls.CONTENT_URI, "number=?", BOB));

		ring(null, 1);
		assertEquals(2, EndedCalls.ended);
		state(TelephonyManager.CALL_STATE_IDLE);

		ring(STRANGER, 0);
		// This caller is not ended while the phone rings, because the end waits for the hang-up
		// alarm.
		assertEquals(2, EndedCalls.ended);
		// The alarm is fired by hand, and idle(0) runs what it posts.
		alarm("SMARTNOTIFY.HANGUP").operation.send();
		idle(0);
		assertEquals(3, EndedCalls.ended);
		state(TelephonyManager.CALL_STATE_IDLE);

		// The restart clears the hidden-number setting, so only showpopup is set.
		start("showpopup", false);
		ring(null, 1);
		assertEquals(3, EndedCalls.ended);
		// The hidden caller is only shown in a toast.
		assertEquals("Private number", ShadowToast.getTextOfLatestToast());
		state(TelephonyManager.CALL_STATE_IDLE);
	}

	/** A missed caller with the call-back flag is called back at once, or by an alarm after the set delay; others are not. */
	@Test
	public void flaggedMissedCallerIsCalledBack() throws Exception {
		// With a delay of 0 the call-back is immediate.
		start("callbackdelay", 0);
		flag(ANNA, 0x1000);
		missedCall(ANNA);
		assertEquals("Calling back", ShadowToast.getTextOfLatestToast());
		// The CALL intent's tel: URI carries the number.
		assertEquals(ANNA, started(Intent.ACTION_CALL).get(0).getData().getSchemeSpecificPart());

		start("callbackdelay", 5);
		missedCall(ANNA);
		assertEquals("Calling back in 5 s", ShadowToast.getTextOfLatestToast());
		assertTrue(started(Intent.ACTION_CALL).isEmpty());
		// The number is appended to the alarm's action, so each number gets its own alarm.
		ShadowAlarmManager.ScheduledAlarm callBack = alarm("SMARTNOTIFY.CALLNUMBER-" + ANNA);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, callBack.type);
		// The trigger is about 5000 ms from now, within a tolerance of 1000 ms.
		assertEquals(5000, callBack.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
		callBack.operation.send();
		idle(0);
		assertEquals(ANNA, started(Intent.ACTION_CALL).get(0).getData().getSchemeSpecificPart());

		// This number has no call-back flag, so there is no alarm and no call.
		missedCall(BOB);
		assertNull(alarm("SMARTNOTIFY.CALLNUMBER-" + BOB));
		assertTrue(started(Intent.ACTION_CALL).isEmpty());
	}

	private List<String> events() {
		List<String> titles = new ArrayList<String>();
		// Ordered by _id, so the titles follow the order in which events were added.
		try (Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, new String[] { "title" }, null, null, "_id")) {
			while (c.moveToNext()) titles.add(c.getString(0));
		}
		return titles;
	}

	/**
	 * After an answered call from an unknown number the app offers to save it (a contact's call
	 * gets no offer); received, outgoing and missed calls go to the calendar as each is set.
	 */
	@Test
	public void afterCallTheCallerIsOfferedToContactsAndCallsGoToTheCalendar() throws Exception {
		start("askunknown", true, "receivedcallstocal", true, "outgoingcallstocal", true);
		long rang = ring(STRANGER, 2);
		state(TelephonyManager.CALL_STATE_OFFHOOK);
		// The call stays answered for thirty seconds of looper time.
		idle(30);
		state(TelephonyManager.CALL_STATE_IDLE);
		logCall(STRANGER, CallLog.Calls.INCOMING_TYPE, rang, 30);
		idle(1);
		// The offer is an AddNumber activity start with the number in its extras.
		Intent add = started(AddNumber.class).get(0);
		assertEquals(STRANGER, add.getStringExtra("number"));
		AddNumber addNumber = Robolectric.buildActivity(AddNumber.class, add).create().get();
		// AddNumber goes straight on to the contacts app with the tel: URI.
		Intent contacts = shadowOf(addNumber).getNextStartedActivityForResult().intent;
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, contacts.getAction());
		assertEquals("tel:" + STRANGER, contacts.getDataString());
		// a call placed next asks nothing
		state(TelephonyManager.CALL_STATE_OFFHOOK);
		state(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(started(AddNumber.class).isEmpty());

		ring(ANNA, 2);
		state(TelephonyManager.CALL_STATE_OFFHOOK);
		state(TelephonyManager.CALL_STATE_IDLE);
		// An answered call from a contact gives no offer.
		assertTrue(started(AddNumber.class).isEmpty());

		// This call rings for four seconds and stops unanswered, while missed calls are not yet
		// set to go to the calendar.
		ring(ANNA, 4);
		state(TelephonyManager.CALL_STATE_IDLE);

		long dialled = System.currentTimeMillis();
		state(TelephonyManager.CALL_STATE_OFFHOOK);
		idle(10);
		state(TelephonyManager.CALL_STATE_IDLE);
		logCall(ANNA, CallLog.Calls.OUTGOING_TYPE, dialled, 10);
		idle(0);
		// The calendar check is an alarm, fired by hand here.
		alarm("SMARTNOTIFY.CHECKCALLTOCALENDAR").operation.send();
		idle(0);
		// The unknown number shows formatted and the contact by name; the missed call is absent,
		// as that setting was off.
		assertEquals(List.of("Incoming call: +420 777 123 456", "Outgoing calls: Anna Berg"), events());

		// The restart keeps the two earlier events in the provider, so the missed call is the
		// third.
		start("missedcallstocal", true);
		ring(ANNA, 4);
		state(TelephonyManager.CALL_STATE_IDLE);
		assertEquals("Missed call: Anna Berg", events().get(2));
	}

	/** The call summary keeps the last unanswered call among the items only in the full version. */
	@Test
	public void callSummaryNeedsTheFullVersion() throws Exception {
		start("showlastconnectedcall", true, "showpopup", false);
		long dialled = System.currentTimeMillis();
		state(TelephonyManager.CALL_STATE_OFFHOOK);
		state(TelephonyManager.CALL_STATE_IDLE);
		logCall(BOB, CallLog.Calls.OUTGOING_TYPE, dialled, 0);
		idle(2);
		// Without the full version nothing is saved.
		assertTrue(saved().isEmpty());

		DetailFixtures.unlock();
		state(TelephonyManager.CALL_STATE_OFFHOOK);
		state(TelephonyManager.CALL_STATE_IDLE);
		idle(2);
		// No new call log row is written, so the earlier row is used, and the saved row has
		// ringing 0.
		assertEquals(List.of(BOB + " 1 2 0"), saved());
	}
}
