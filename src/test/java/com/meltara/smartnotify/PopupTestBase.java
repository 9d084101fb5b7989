package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowLooper;

import stubs.providers.StandInProviders;
import stubs.telephony.StandInSmsService;
import unnamed.AppSettings;
import unnamed.HistoryItem;
import unnamed.PendingCallRecord;
import unnamed.ReminderDatabase;
import unnamed.ViewUtils;

/** The device, settings and items that the popup's tests start from, and what they look at. */
public abstract class PopupTestBase {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected final ContentResolver resolver = app.getContentResolver();

	@Before
	public void setUp() {
		StandInProviders.register();
		// The screen is off, so the popup is started at once.
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		AppSettings.loadSettings(app, true, true);
		shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.READ_CALL_LOG",
				"android.permission.CALL_PHONE", "android.permission.READ_SMS");
		// The device's SMS service as SmsManager asks it before a send; ShadowSmsManager records the sending.
		StandInSmsService.register();
	}

	/** AppSettings keeps what it read statically: the tests after these find the defaults again. */
	@After
	public void restoreDefaults() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		AppSettings.loadSettings(app, true, true);
		AppSettings.readSelectedApps(new Intent());
	}

	/** An unread SMS from number in the inbox, kept as a new item of the popup; returns its row id. */
	protected long newSms(String number, String body) {
		ContentValues v = new ContentValues();
		v.put("address", number);
		v.put("body", body);
		v.put("type", 1);
		v.put("read", 0);
		v.put("date", System.currentTimeMillis() - 60000L);
		long id = Long.parseLong(resolver.insert(Uri.parse("content://sms/inbox"), v).getLastPathSegment());
		ReminderDatabase db = new ReminderDatabase(app);
		db.open();
		v = new ContentValues();
		v.put("id", id);
		v.put("textdata1", "SMS|" + id);
		v.put("type", 0);
		v.put("number", number);
		v.put("new", 1);
		v.put("sent", 0);
		v.put("pending", 0);
		v.put("time", System.currentTimeMillis() - 60000L);
		v.put("timeadded", System.currentTimeMillis());
		db.db.insert("reminders", null, v);
		db.close();
		return id;
	}

	/** A missed call from number in the call log, saved as the call-state listener saves it. */
	protected void missedCall(String number) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
		v.put(CallLog.Calls.DATE, System.currentTimeMillis() - 30000L);
		v.put(CallLog.Calls.NEW, 1);
		PendingCallRecord call = new PendingCallRecord();
		call.uid = Long.parseLong(resolver.insert(CallLog.Calls.CONTENT_URI, v).getLastPathSegment());
		call.text = number;
		call.timeMillis = System.currentTimeMillis() - 30000L;
		call.subtype = CallLog.Calls.MISSED_TYPE;
		ReminderDatabase db = new ReminderDatabase(app);
		db.open();
		db.saveMissedCall(app, call);
		db.close();
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	/** The texts the view shows. */
	protected static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) return ((TextView) view).getText() + "\n";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	/** The popup as ViewUtils.showPopup starts it. */
	protected ActivityController<SmartNotifyPopup> showPopup() {
		ViewUtils.showPopup(app, null, null, false);
		return Robolectric.buildActivity(SmartNotifyPopup.class, nextPopupIntent()).setup();
	}

	/** A tap on the view id of item's row, as a user taps: the row takes no second tap within 500 ms. */
	protected static void tap(View row, int id) throws InterruptedException {
		Thread.sleep(600);
		row.findViewById(id).performClick();
		idle();
	}

	/** The popup's item of type. */
	protected static HistoryItem item(SmartNotifyPopup popup, int type) {
		for (HistoryItem item : popup.controller.sections[0].items) if (item.type == type) return item;
		return null;
	}

	protected int rows(Uri uri) {
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	protected void set(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else e.putString(key, value.toString());
		e.commit();
	}

	/** Sets the hours of key (popuptime, notificationtime) from the present minute to the minute before it, a range that crosses midnight. */
	static void hoursCrossingMidnight(Context context, String key) {
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), before = (minute + 1439) % 1440;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, true)
				.putString(key + "start", String.format("%02d:%02d", minute / 60, minute % 60))
				.putString(key + "end", String.format("%02d:%02d", before / 60, before % 60)).commit();
		AppSettings.loadSettings(context, true, true);
	}

	/** The next activity started, which must be the popup. */
	protected Intent nextPopupIntent() {
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SmartNotifyPopup.class.getName(), started.getComponent().getClassName());
		return started;
	}
}
