/*
 * Robolectric tests that drive SmartNotifyPopup through the fixtures of PopupTestBase, which seed
 * unread SMS and missed calls into the providers and the ReminderDatabase, start the popup from
 * the intent that ViewUtils.showPopup or a receiver records, and tap rows. Each test then checks
 * what reaches the outside: the SMS sent, activities started, call-log and SMS rows changed,
 * notifications, wake locks, speech and stream volumes. Many steps call idle(), which runs the
 * main looper for two seconds, so that delayed work such as the sensor lookup, the row taps and
 * the volume restore completes before the asserts run.
 */
package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTextToSpeech;

import unnamed.AppSettings;
import unnamed.HistoryItem;
import unnamed.ReminderDatabase;

@RunWith(RobolectricTestRunner.class)
public class PopupTest extends PopupTestBase {
	@Test
	public void popupListsNewItemsAndActsOnThem() throws Exception {
		// Makes the app the default SMS package as Telephony.Sms reports it, before any row is
		// shown or acted on.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		long sms = newSms("+420777000999", "Your parcel is ready");
		missedCall("+420601111111");
		SmartNotifyPopup popup = showPopup().get();
		idle();
		// texts() walks only visible views, so hidden row parts cannot satisfy the match; the
		// call's number is expected in its formatted form with spaces.
		String shown = texts(popup.controller.sections[0].container);
		assertTrue(shown, shown.contains("Your parcel is ready") && shown.contains("+420 601 111 111")
				&& shown.contains(app.getString(R.string.missedcall)));
		// item() picks by HistoryItem.type: 0 is the SMS row and 1 the missed-call row here.
		HistoryItem message = item(popup, 0), call = item(popup, 1);
		// Its receiver of popup broadcasts takes none from other apps.
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == popup.popupReceiver
				&& (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0 && (w.flags & Context.RECEIVER_EXPORTED) == 0));

		// A reply written in the message's row is sent to its sender.
		tap(message.itemView, R.id.itemsms);
		((EditText) message.editView.findViewById(R.id.SMStext)).setText("On my way");
		// The reply is checked through the multipart parameters, so the popup is expected to send
		// it with sendMultipartTextMessage.
		ShadowSmsManager radio = shadowOf(app.getSystemService(SmsManager.class));
		tap(message.editView, R.id.SMSsendbutton);
		ShadowSmsManager.TextMultipartParams sent = radio.getLastSentMultipartTextMessageParams();
		assertEquals("+420777000999", sent.getDestinationAddress());
		assertEquals("On my way", sent.getParts().get(0));

		// Mark read (menu 2), call back, add to contacts, forward the text (menu 25).
		popup.controller.selectedItem = message;
		// Menu ids are passed bare, and selectedItem is set first because no context menu was
		// opened to set it.
		popup.onContextItemSelected(new RoboMenuItem(2));
		// Column read of the message's own row must be 1 after the menu action.
		try (Cursor c = resolver.query(Uri.parse("content://sms/" + sms), new String[] {"read"}, null, null, null)) {
			assertTrue(c.moveToFirst() && c.getInt(0) == 1);
		}
		tap(call.itemView, R.id.itemcall);
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		// The scheme-specific part of the tel: data keeps the raw number, not the spaced form the
		// row shows.
		assertEquals("+420601111111", dial.getData().getSchemeSpecificPart());
		tap(call.itemView, R.id.contactoptions);
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, shadowOf(app).getNextStartedActivity().getAction());
		popup.controller.selectedItem = message;
		popup.onContextItemSelected(new RoboMenuItem(25));
		// The started activity wraps the forwarded intent in EXTRA_INTENT, as a chooser does.
		Intent forward = shadowOf(popup).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals("Your parcel is ready", forward.getStringExtra(Intent.EXTRA_TEXT));

		// Delete: the call goes from the call log and the popup.
		tap(call.itemView, R.id.itemdelete);
		// Only one call-log row was inserted, so a count of 0 means that row was deleted.
		assertEquals(0, rows(CallLog.Calls.CONTENT_URI));
		assertNull(item(popup, 1));

		// A long press on Close closes the popup; the shown message is no longer new.
		popup.findViewById(R.id.closenewswindow).performLongClick();
		idle();
		assertTrue(popup.isFinishing());
		ReminderDatabase db = new ReminderDatabase(app);
		db.open();
		// No rows remain counted once closing has marked the message as not new.
		assertEquals(0, db.getCount());
		db.close();
	}

	/**
	 * Timestamps are in nanoseconds, so 1000000000L is one second.
	 */
	private static SensorEvent event(Sensor sensor, long time, float... values) {
		return SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(time).setValues(values).build();
	}

	/** A touch on the lock slider at the fraction x, y of its size. */
	private static void touch(View lock, int action, float x, float y) {
		// Fractions are scaled by the view's laid-out size; the down and event times of 0 do not
		// matter to the slider.
		lock.onTouchEvent(MotionEvent.obtain(0, 0, action, x * lock.getWidth(), y * lock.getHeight(), 0));
	}

	@Test
	public void popupWindowFollowsItsSettingsAndWakesOnUncoverAndPickUp() {
		set("popupposition", 2);
		set("popuptransparency", 40);
		set("proximityscreenon", true);
		set("pickupscreenon", true);
		set("shakeaction", true);
		// The preferences written by set() take effect only after this reload.
		AppSettings.loadSettings(app, true, true);
		newSms("+420777000999", "Your parcel is ready");
		SmartNotifyPopup popup = showPopup().get();
		// The device's sensors, which the popup looks up a second after the new message came.
		SensorManager sensors = popup.getSystemService(SensorManager.class);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY), motion = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(proximity);
		shadowOf(sensors).addSensor(motion);
		// The two seconds run past the one-second delay, so the popup's listeners are registered
		// on both sensors.
		idle();

		// At the bottom, 40 % transparent, locked by the slider as the screen is off.
		assertEquals(Gravity.BOTTOM, ((LinearLayout.LayoutParams) popup.controller.rootView.getLayoutParams()).gravity);
		// A transparency of 40 gives an alpha of 1 - 40/100 = 0.6.
		assertEquals(0.6f, popup.controller.rootView.getAlpha(), 0.01f);
		assertEquals(View.VISIBLE, popup.lockView.getVisibility());

		// Uncovered after lying covered for over a second: the screen wakes.
		shadowOf(sensors).sendSensorEventToListeners(event(proximity, 1000000000L, 0f));
		assertNull(ShadowPowerManager.getLatestWakeLock());
		// Uncovered at 3 s after being covered at 1 s is two seconds covered, so the screen is
		// woken and the proximity listener is removed.
		shadowOf(sensors).sendSensorEventToListeners(event(proximity, 3000000000L, 5f));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(shadowOf(sensors).hasListener(popup, proximity));

		// Picked up from lying flat: the screen wakes again.
		ShadowPowerManager.clearWakeLocks();
		// Gravity on z alone means lying flat; this first reading alone wakes nothing.
		shadowOf(sensors).sendSensorEventToListeners(event(motion, 1L, 0f, 0f, 9.8f));
		assertNull(ShadowPowerManager.getLatestWakeLock());
		// Gravity moving to the y axis reads as a pick-up.
		shadowOf(sensors).sendSensorEventToListeners(event(motion, 2L, 0f, 9.8f, 1f));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// A key does nothing while locked (and stops the sensors); dragging the knob away unlocks.
		assertTrue(popup.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		// The knob is dragged upward from 80 % to 30 % of the slider's height.
		touch(popup.lockView, MotionEvent.ACTION_DOWN, 0.5f, 0.8f);
		touch(popup.lockView, MotionEvent.ACTION_MOVE, 0.5f, 0.3f);
		touch(popup.lockView, MotionEvent.ACTION_UP, 0.5f, 0.3f);
		assertEquals(View.GONE, popup.lockView.getVisibility());
	}

	@Test
	public void missedCallNotificationOpensThePopupAndActsOnTheCall() throws Exception {
		missedCall("+420601111111");
		// An explicit broadcast to the receiver checks the missed call, which should post the
		// notification and record a popup start that nextPopupIntent() takes.
		app.sendBroadcast(new Intent(app, SNBroadcastReceiver.class).setAction("SMARTNOTIFY.CHECKMISSEDPOPUP"));
		idle();
		ActivityController<SmartNotifyPopup> popup = Robolectric.buildActivity(SmartNotifyPopup.class, nextPopupIntent()).setup();
		idle();

		// Notification 0 on its channel: a tap opens the popup as shown, a swipe removes its first item.
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals(app.getString(R.string.notifynewcall), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(n.getChannelId()).getImportance());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SmartNotifyPopup.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("show", false));
		// Actions 1 and 2 are used below as call back and reply.
		assertEquals(3, n.actions.length);

		// Call back from the notification.
		n.actions[1].actionIntent.send();
		idle();
		assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());

		// A reply typed in the notification goes by SMS to the caller, through the popup's item.
		Bundle typed = new Bundle();
		typed.putString("SN_KEY_REPLY", "Call you later");
		Intent reply = new Intent();
		// The result bundle is stored under the remote input's key, so the reply key has to match
		// the action's input.
		RemoteInput.addResultsToIntent(n.actions[2].getRemoteInputs(), reply, typed);
		ShadowSmsManager radio = shadowOf(app.getSystemService(SmsManager.class));
		// The fill-in intent merges the typed results into the action's intent.
		n.actions[2].actionIntent.send(app, 0, reply);
		idle();
		// The reply goes through the popup's item, so the popup must receive the intent the action
		// recorded before the send is checked.
		popup.newIntent(nextPopupIntent());
		ShadowSmsManager.TextMultipartParams sent = radio.getLastSentMultipartTextMessageParams();
		assertEquals("+420601111111", sent.getDestinationAddress());
		assertEquals("Call you later", sent.getParts().get(0));

		// Swiped away: the popup drops its only item and closes, and the notification goes.
		n.deleteIntent.send();
		idle();
		popup.newIntent(nextPopupIntent());
		idle();
		assertTrue(popup.get().isFinishing());
		assertNull(shadowOf(nm).getNotification(0));
	}

	@Test
	public void newMessageIsReadAloudWithTheMusicMutedMeanwhile() {
		set("autospeak", true);
		set("displaytts", false);
		AppSettings.loadSettings(app, true, true);
		// Without this the default locale is reported unavailable to the speech engine.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		AudioManager audio = app.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
		newSms("+420777000999", "Your parcel is ready");
		SmartNotifyPopup popup = showPopup().get();
		// The speech engine is ready.
		shadowOf(popup.speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// A bare idle runs only what is due now, so the music stays muted while the check runs.
		ShadowLooper.idleMainLooper();

		String spoken = shadowOf(popup.speech).getLastSpokenText();
		assertTrue(spoken, spoken.startsWith(app.getString(R.string.notifynewmessage)) && spoken.contains("Your parcel is ready"));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		idle();
		// The two-second idle lets the popup restore the volume it saved, 9.
		assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void otherAppsNotificationInThePopupRepliesThroughItsOwnAction() throws Exception {
		AppSettings.loadSettings(app, true, false);
		// Extras NAME0 and PACKAGE0 give the first selected app, whose notifications the listener
		// then picks up.
		AppSettings.readSelectedApps(new Intent().putExtra("NAME0", "Chat").putExtra("PACKAGE0", "com.example.chat"));
		AppSettings.saveSettings(app);
		ServiceController<NLService> service = Robolectric.buildService(NLService.class).create();
		// A mutable intent is needed for the remote-input results to be filled into it on send.
		PendingIntent replyIntent = PendingIntent.getBroadcast(app, 1, new Intent("com.example.chat.REPLY"), PendingIntent.FLAG_MUTABLE);
		Notification chat = new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
				.setContentTitle("Ann").setContentText("Lunch at noon?")
				.addAction(new Notification.Action.Builder(null, "Reply", replyIntent)
						.addRemoteInput(new RemoteInput.Builder("reply").setLabel("Your answer").build()).build())
				.build();
		StatusBarNotification sbn = new StatusBarNotification("com.example.chat", "com.example.chat", 7, null, 10123, 0, 0, chat,
				Process.myUserHandle(), System.currentTimeMillis());
		// Registered as active so getActiveNotifications() lists it; onNotificationPosted is then
		// delivered by hand.
		shadowOf(service.get()).addActiveNotification(sbn);
		service.get().onNotificationPosted(sbn);
		idle();
		SmartNotifyPopup popup = Robolectric.buildActivity(SmartNotifyPopup.class, nextPopupIntent()).setup().get();
		idle();

		// The row shows the message and the app's action as a button, which opens a reply box.
		HistoryItem message = item(popup, 2);
		assertTrue(texts(message.itemView).contains("Lunch at noon?"));
		// The test expects the app's action button under view id 1000.
		TextView reply = message.itemView.findViewById(1000);
		assertEquals("Reply", reply.getText().toString());
		tap(message.itemView, 1000);
		EditText box = message.editView.findViewById(R.id.SMStext);
		// The box's hint comes from the remote input's label.
		assertEquals("Your answer", box.getHint().toString());
		box.setText("Yes");
		tap(message.editView, R.id.SMSsendbutton);
		Intent answered = null;
		// The last REPLY broadcast is kept, which carries the typed answer.
		for (Intent i : shadowOf(app).getBroadcastIntents()) if ("com.example.chat.REPLY".equals(i.getAction())) answered = i;
		assertEquals("Yes", RemoteInput.getResultsFromIntent(answered).getCharSequence("reply"));
		// Close takes the notification off the status bar.
		assertEquals(1, service.get().getActiveNotifications().length);
		popup.findViewById(R.id.closenewswindow).performLongClick();
		idle();
		// Closing the popup cancels the chat notification through the listener service.
		assertEquals(0, service.get().getActiveNotifications().length);
		service.destroy();
	}
}
