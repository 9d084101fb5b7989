/*
 * Robolectric tests of how BackgroundService starts and of its side jobs. Each test registers the
 * providers and grants the read permissions, then either hands an intent to SNBroadcastReceiver or
 * builds the service directly. Effects are checked through shadows: started services, content
 * observers, the telephony listener, alarms, toasts and overlay windows. insertReminder writes
 * rows straight into the reminders table, so that the service's clean-up at start can be checked.
 */
package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import stubs.providers.StandInProviders;
import unnamed.ReminderDatabase;
import unnamed.ViewUtils;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		StandInProviders.register();
		shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG", "android.permission.READ_SMS",
				"android.permission.READ_CALENDAR");
	}

	/**
	 * time and timealarm get the same value, and new is always 0, so only pending and the time
	 * tell rows apart.
	 */
	private void insertReminder(String key, int pending, long alarm) {
		ReminderDatabase db = new ReminderDatabase(app);
		db.open();
		ContentValues values = new ContentValues();
		values.put("textdata1", key);
		values.put("new", 0);
		values.put("pending", pending);
		values.put("time", alarm);
		values.put("timealarm", alarm);
		db.db.insert("reminders", null, values);
		db.close();
	}

	private int observers(Uri uri) {
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		// Counts only observers registered for exactly that URI in the shadow resolver.
		return resolver.getContentObservers(uri).size();
	}

	/** BOOT_COMPLETED starts the service in the foreground; it watches the providers, calls and its broadcasts. */
	@Test
	public void bootStartsTheMonitoringService() {
		long now = System.currentTimeMillis();
		// The first row is one minute in the past and not pending; the second is pending and one
		// hour ahead.
		insertReminder("SMS|1|old", 0, now - 60000);
		insertReminder("SMS|2|later", 1, now + 3600000);

		// The receiver is called directly rather than through a broadcast, so it has run before
		// the next line.
		new SNBroadcastReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) gives flags 0 and start id 1, as for a first start.
		ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class, started)
				.create().startCommand(0, 1);
		BackgroundService service = controller.get();

		assertEquals(10, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("channel_service", shadowOf(service).getLastForegroundNotification().getChannelId());
		// One observer on each URI shows that each was registered exactly once.
		assertEquals(1, observers(CallLog.Calls.CONTENT_URI));
		assertEquals(1, observers(Uri.parse("content://sms/inbox")));
		assertEquals(1, observers(Uri.parse("content://mms/inbox")));
		assertEquals(1, observers(CalendarContract.Events.CONTENT_URI));
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The phone state listener the service registered must be the app's CallStateListener.
		assertTrue(shadowOf(telephony).getListener() instanceof unnamed.CallStateListener);

		// The expired reminder is gone, the pending one stays.
		ReminderDatabase db = new ReminderDatabase(app);
		db.open();
		Cursor cursor = db.db.query("reminders", new String[] { "textdata1" }, null, null, null, null, null);
		// Only one row is left after the start.
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("SMS|2|later", cursor.getString(0));
		cursor.close();
		db.close();

		// A second start request while it runs starts nothing.
		new SNBroadcastReceiver().onReceive(app, new Intent("SMARTNOTIFY.RUNSERVICE"));
		assertNull(shadowOf(app).getNextStartedService());

		// A restart request brings it back after it is destroyed; destroying unregisters the observers.
		BackgroundService.restartOnDestroy = true;
		// The flag is set before destroy, since onDestroy reads it.
		controller.destroy();
		// Zero observers show that onDestroy unregisters what onCreate registered.
		assertEquals(0, observers(CallLog.Calls.CONTENT_URI));
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The flag is cleared once it has been used, so a later destroy does not restart the
		// service again.
		assertFalse(BackgroundService.restartOnDestroy);
	}

	/** As the default SMS app, a new message in the inbox that the service's observer sees schedules the popup. */
	@Test
	public void newInboxSmsSchedulesThePopup() {
		// The app is made the default SMS package before the service is created.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		// No start command is sent; creating the service is enough for its inbox observer to act.
		ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class).create();
		ContentValues sms = new ContentValues();
		sms.put("address", "+420601222333");
		sms.put("body", "See you at six");
		sms.put("date", System.currentTimeMillis());
		// Inserting into the inbox URI notifies the observers registered on it.
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		// Idling lets the observer's callback and any work it posts run.
		ShadowLooper.idleMainLooper();
		// Any alarm whose saved intent has the popup action passes; its trigger time is not
		// checked.
		assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
				.anyMatch(a -> "SMARTNOTIFY.POPUP".equals(shadowOf(a.operation).getSavedIntent().getAction())));
		controller.destroy();
	}

	/** The app's toasts reach the service: a system toast without the overlay permission, else the overlay banner. */
	@Test
	public void toastsShowAsToastOrOverlayBanner() {
		ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class).create();
		// The two calls differ only in their text, so the overlay permission alone decides the
		// form.
		ViewUtils.sendToast(-1, R.drawable.wifiicon, app, "first", true);
		ShadowLooper.idleMainLooper();
		assertEquals("first", ShadowToast.getTextOfLatestToast());

		// The overlay permission stays granted for the rest of this test.
		ShadowSettings.setCanDrawOverlays(true);
		ViewUtils.sendToast(-1, R.drawable.wifiicon, app, "second", true);
		ShadowLooper.idleMainLooper();
		// windowManager is a static field of BackgroundService; its shadow lists the views added
		// to it.
		ShadowWindowManagerImpl windows = Shadow.extract(BackgroundService.windowManager);
		assertEquals(1, windows.getViews().size());
		// The banner's text view is found by id 1 inside the one added view.
		assertEquals("second", ((TextView) windows.getViews().get(0).findViewById(1)).getText().toString());

		// Turning the screen on slides the banner out.
		app.sendBroadcast(new Intent("android.intent.action.SCREEN_ON"));
		// Idling one second of looper time lets the slide-out finish before the views are counted.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(0, windows.getViews().size());
		controller.destroy();
	}
}
