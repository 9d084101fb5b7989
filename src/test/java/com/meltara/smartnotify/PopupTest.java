package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import stubs.providers.StandInProviders;
import unnamed.AppSettings;
import unnamed.HistoryItem;
import unnamed.NotificationRecord2;
import unnamed.ReminderDatabase;
import unnamed.ViewUtils;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	@Before
	public void setUp() {
		StandInProviders.register();
		// The screen is off, so the popup is started at once.
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		AppSettings.loadSettings(app, true, true);
		shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.READ_CALL_LOG",
				"android.permission.CALL_PHONE", "android.permission.READ_SMS");
		// The device's SMS service as SmsManager asks it before a send (the sms branch has it as
		// stubs.telephony.StandInSmsService); ShadowSmsManager records the sending.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return ServiceManager.getService("isms");
			}

			@Override
			public int getPreferredSmsSubscription() {
				return SubscriptionManager.getDefaultSmsSubscriptionId();
			}
		});
	}

	/** An unread SMS from number in the inbox, kept as a new item of the popup; returns its row id. */
	private long newSms(String number, String body) {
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
	private void missedCall(String number) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
		v.put(CallLog.Calls.DATE, System.currentTimeMillis() - 30000L);
		v.put(CallLog.Calls.NEW, 1);
		NotificationRecord2 call = new NotificationRecord2();
		call.uid = Long.parseLong(resolver.insert(CallLog.Calls.CONTENT_URI, v).getLastPathSegment());
		call.text = number;
		call.timeMillis = System.currentTimeMillis() - 30000L;
		call.subtype = CallLog.Calls.MISSED_TYPE;
		ReminderDatabase db = new ReminderDatabase(app);
		db.open();
		db.saveMissedCall(app, call);
		db.close();
	}

	private static void idle() {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	/** The texts the view shows. */
	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) return ((TextView) view).getText() + "\n";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	/** The popup as ViewUtils.showPopup starts it. */
	private ActivityController<SmartNotifyPopup> showPopup() {
		ViewUtils.showPopup(app, null, null, false);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SmartNotifyPopup.class.getName(), started.getComponent().getClassName());
		ActivityController<SmartNotifyPopup> popup = Robolectric.buildActivity(SmartNotifyPopup.class, started).setup();
		idle();
		return popup;
	}

	/** A tap on the view id of item's row, as a user taps: the row takes no second tap within 500 ms. */
	private static void tap(View row, int id) throws InterruptedException {
		Thread.sleep(600);
		row.findViewById(id).performClick();
		idle();
	}

	/** The popup's item of type. */
	private static HistoryItem item(SmartNotifyPopup popup, int type) {
		for (HistoryItem item : popup.controller.sections[0].items) if (item.type == type) return item;
		return null;
	}

	private int rows(Uri uri) {
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void popupListsNewItemsAndActsOnThem() throws Exception {
		newSms("+420777000999", "Your parcel is ready");
		missedCall("+420601111111");
		SmartNotifyPopup popup = showPopup().get();
		String shown = texts(popup.controller.sections[0].container);
		assertTrue(shown, shown.contains("Your parcel is ready") && shown.contains("+420 601 111 111")
				&& shown.contains(app.getString(R.string.missedcall)));
		HistoryItem message = item(popup, 0), call = item(popup, 1);

		// A reply written in the message's row is sent to its sender.
		tap(message.itemView, R.id.itemsms);
		((EditText) message.editView.findViewById(R.id.SMStext)).setText("On my way");
		ShadowSmsManager radio = shadowOf(app.getSystemService(SmsManager.class));
		tap(message.editView, R.id.SMSsendbutton);
		ShadowSmsManager.TextMultipartParams sent = radio.getLastSentMultipartTextMessageParams();
		assertEquals("+420777000999", sent.getDestinationAddress());
		assertEquals("On my way", sent.getParts().get(0));

		// Call back, add to contacts, forward the text (menu 25).
		tap(call.itemView, R.id.itemcall);
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("+420601111111", dial.getData().getSchemeSpecificPart());
		tap(call.itemView, R.id.contactoptions);
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, shadowOf(app).getNextStartedActivity().getAction());
		popup.controller.selectedItem = message;
		popup.onContextItemSelected(new RoboMenuItem(25));
		Intent forward = shadowOf(popup).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals("Your parcel is ready", forward.getStringExtra(Intent.EXTRA_TEXT));

		// Delete: the call goes from the call log and the popup.
		tap(call.itemView, R.id.itemdelete);
		assertEquals(0, rows(CallLog.Calls.CONTENT_URI));
		assertNull(item(popup, 1));

		// A long press on Close closes the popup; the shown message is no longer new.
		popup.findViewById(R.id.closenewswindow).performLongClick();
		idle();
		assertTrue(popup.isFinishing());
		ReminderDatabase db = new ReminderDatabase(app);
		db.open();
		assertEquals(0, db.getCount());
		db.close();
	}
}
