/*
 * Robolectric tests of the notification listener path. setUp registers the providers, loads the
 * settings, marks one chat package as chosen, saves, and creates NLService, whose shadow lets the
 * test hold active notifications. post adds a StatusBarNotification to that shadow and calls
 * onNotificationPosted directly, then drains the main looper so the listener's queued work is done
 * before any assert. Results are read back from the reminders table by notification key, from
 * NotificationHistory.instance, and from the activities and broadcasts the shadow application
 * recorded. The settings live in static fields, so every test relies on setUp having run first.
 */
package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.CalendarContract;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.util.NPFog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationListenerService;

import stubs.providers.StandInProviders;
import unnamed.AppController;
import unnamed.AppSettings;
import unnamed.ClickHandler;
import unnamed.ContactExtras;
import unnamed.HistoryItem;
import unnamed.NotificationHistory;
import unnamed.ReminderDatabase;

@RunWith(RobolectricTestRunner.class)
public class AppNotificationsTest {
	private static final String CHAT = "com.example.chat";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<NLService> service;
	private NLService listener;
	private ShadowNotificationListenerService system;

	@Before
	public void setUp() {
		// The providers are registered before anything below queries them.
		StandInProviders.register();
		// The screen is off, so the popup is started at once.
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		AppSettings.loadSettings(app, true, false);
		// The apps chosen in the selection screen, taken as the settings take its result.
		Intent chosen = new Intent().putExtra("NAME0", "Chat").putExtra("PACKAGE0", CHAT);
		// The extras follow numbered NAME and PACKAGE pairs; index 0 is the only app chosen, so
		// every other package is ignored.
		AppSettings.readSelectedApps(chosen);
		AppSettings.saveSettings(app);
		// create() runs only onCreate; no start command is sent to the service.
		service = Robolectric.buildService(NLService.class).create();
		listener = service.get();
		// The shadow lets the test add active notifications and see them cancelled.
		system = shadowOf(listener);
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	/** A chat message from Ann with a reply action and a content intent, as the chat app posts it. */
	private Notification message(String text) {
		return message(text, null);
	}

	private Notification message(String text, Uri picture) {
		// The reply intent must be mutable so that RemoteInput results can be filled into it when
		// it is sent; an immutable one would not carry the typed text.
		PendingIntent replyIntent = PendingIntent.getBroadcast(app, 1, new Intent(CHAT + ".REPLY"), PendingIntent.FLAG_MUTABLE);
		RemoteInput input = new RemoteInput.Builder("reply").setLabel("Reply").build();
		Person ann = new Person.Builder().setName("Ann").build();
		// Image data is set only when a picture is given, so the MIME type and the URI are either
		// both set or both null.
		return new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
				.setStyle(new Notification.MessagingStyle(new Person.Builder().setName("Me").build())
						.addMessage(new Notification.MessagingStyle.Message(text, 1000L, ann).setData(picture == null ? null : "image/png", picture)))
				.addAction(new Notification.Action.Builder(null, "Reply", replyIntent).addRemoteInput(input).build())
				.setContentIntent(PendingIntent.getBroadcast(app, 2, new Intent(CHAT + ".OPEN"), PendingIntent.FLAG_IMMUTABLE))
				.build();
	}

	/** The system posts a notification of pkg to the listener. */
	private StatusBarNotification post(String pkg, int id, Notification n) {
		// The tag is null and the user and uid are fixed, so the key depends only on package and
		// id. Posting the same package and id twice therefore gives the same key.
		StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 10123, 0, 0, n,
				Process.myUserHandle(), System.currentTimeMillis());
		system.addActiveNotification(sbn);
		listener.onNotificationPosted(sbn);
		// Runs the work the listener posted to the main thread before the caller looks at the
		// results.
		shadowOf(Looper.getMainLooper()).idle();
		return sbn;
	}

	/** The popup row stored under key: title, big text and whether it has a picture; null when none. */
	private String[] stored(String key) {
		ReminderDatabase db = new ReminderDatabase(app);
		db.open();
		// Rows are matched on textdata1, which holds the notification key.
		try (Cursor c = db.db.query("reminders", new String[] {"title", "bigtext", "blobdata1"}, "textdata1=?", new String[] {key}, null, null, null)) {
			// Two rows with the same key fail the test here instead of being hidden by
			// moveToFirst.
			assertTrue(c.getCount() <= 1);
			// The third value is the text "true" or "false", telling whether blobdata1 holds
			// bytes; the result is null when no row has the key.
			return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), String.valueOf(c.getBlob(2) != null)} : null;
		} finally {
			// Closed in finally, so a failed assertion does not leave the database open.
			db.close();
		}
	}

	private void command(String command, String key, int action) {
		// The broadcast is limited to the app's own package, and the same package is named in
		// every command; only the command, key and action change.
		app.sendBroadcast(new Intent("com.meltara.smartnotify.NOTIFICATION_LISTENER").setPackage(app.getPackageName())
				.putExtra("command", command).putExtra("package", CHAT).putExtra("KEY", key).putExtra("ACTION", action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent lastBroadcast(String action) {
		Intent found = null;
		// The loop keeps the last match, so the latest broadcast of that action wins.
		for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) found = i;
		return found;
	}

	@Test
	public void chosenAppsMessageIsKeptShownAndActedOn() {
		StatusBarNotification sbn = post(CHAT, 7, message("Lunch at noon?"));
		String key = sbn.getKey();

		// The message is in the history and the popup is started for it.
		assertEquals("Ann", stored(key)[0]);
		// The title is the sender's name from MessagingStyle, and the big text is the message
		// body.
		assertEquals("Lunch at noon?", stored(key)[1]);
		// The history holds the posted Notification under the same key, and the reply step below
		// reads its actions.
		assertNotNull(NotificationHistory.instance.entries.get(key));
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(SmartNotifyPopup.class.getName(), popup.getComponent().getClassName());

		// A reply typed in the popup item goes to the app through its RemoteInput action: the item
		// as the popup builds it from the stored row and the kept notification, with its reply box.
		AppController controller = new AppController(app);
		// Mode 1 is set before the item is built, as the item reads its controller.
		controller.mode = 1;
		HistoryItem item = new HistoryItem(controller);
		item.parent = item;
		item.type = 2;
		item.number = item.notificationKey = key;
		// The actions come from the kept Notification, so the RemoteInput and PendingIntent are
		// the ones that were posted.
		item.attachments = ((Notification) NotificationHistory.instance.entries.get(key)).actions;
		item.itemView = new LinearLayout(app);
		LinearLayout replyArea = new LinearLayout(app);
		replyArea.setId(NPFog.d(R.id.time));
		((LinearLayout) item.itemView).addView(replyArea);
		EditText field = new EditText(app);
		field.setId(R.id.SMStext);
		field.setText("Yes");
		item.editView = field;
		replyArea.addView(field);
		// Both the field and draftText hold the reply.
		item.draftText = "Yes";
		View send = new View(app);
		send.setId(R.id.SMSsendbutton);
		// Handler kind 12 with a view that carries the send button id starts the send.
		new ClickHandler(item, 12).onClick(send);
		shadowOf(Looper.getMainLooper()).idle();
		// getResultsFromIntent reads the RemoteInput bundle from the last REPLY broadcast; the key
		// "reply" is the one built in message.
		assertEquals("Yes", RemoteInput.getResultsFromIntent(lastBroadcast(CHAT + ".REPLY")).getCharSequence("reply"));

		// The popup runs the app's content intent and dismisses the notification in the listener.
		command("sendcontentintent", key, -1);
		// Any broadcast with the open action counts, which proves the content intent was sent.
		assertNotNull(lastBroadcast(CHAT + ".OPEN"));
		command("clearnotification", key, -1);
		// The listener's cancel reaches the shadow, which then has no active notifications left.
		assertEquals(0, listener.getActiveNotifications().length);
		// The system reports the removal; the item leaves the history and the popup is told.
		listener.onNotificationRemoved(sbn);
		assertNull(stored(key));
		// The removal notice is an activity start with that action, not a broadcast.
		assertEquals("SMARTNOTIFY.REMOVENOTIFICATIONITEM", shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void otherAppsAreIgnoredRepeatsUpdateAndAppOptionsApply() throws Exception {
		// This package is not among the chosen apps, so nothing is stored and no popup starts.
		StatusBarNotification other = post("com.example.game", 3, message("Play again"));
		assertNull(stored(other.getKey()));
		assertNull(shadowOf(app).getNextStartedActivity());

		// The app's options (as its options screen stores them): LED colour 1 and logging to the calendar.
		ContactExtras options = new ContactExtras();
		options.flags = 0x140000L;
		options.color = 1;
		// The options are stored under the package name, as for a number, and read back when a
		// message from that package arrives.
		AppSettings.accessExtras(CHAT, options, 4, 2);
		// with the wake lock setting on, a message turns the screen on
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoonvibrate", true).commit();
		// The settings are reloaded so that the new preference is in force before the next post.
		AppSettings.loadSettings(app, true, false);
		File file = new File(app.getCacheDir(), "photo.png");
		try (OutputStream out = new FileOutputStream(file)) {
			// An 8x8 PNG in the cache directory gives the second message a picture file that can
			// be read.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StatusBarNotification first = post(CHAT, 7, message("Lunch at noon?"));
		// The shadow keeps the latest wake lock the code created.
		assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
		// Same package and id as the first post, so the stored row is replaced rather than a
		// second one being added.
		StatusBarNotification second = post(CHAT, 7, message("Or at one?", Uri.fromFile(file)));
		assertEquals(first.getKey(), second.getKey());
		// stored also checks that only one row exists, so this proves the replacement.
		assertEquals("Or at one?", stored(first.getKey())[1]);
		// The picture's bytes end up in blobdata1.
		assertEquals("true", stored(first.getKey())[2]);
		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		// The last notification the app posted carries the LED colour from the options.
		assertEquals(Color.RED, shown.get(shown.size() - 1).color);
		try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
				CalendarContract.Events.DESCRIPTION + "=?", new String[] {"Or at one?"}, null)) {
			// Exactly one calendar event has the newer text as its description.
			assertEquals(1, c.getCount());
		}
	}
}
