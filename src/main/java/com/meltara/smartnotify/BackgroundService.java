/*
 * Runs as a sticky foreground service that watches call log, SMS, MMS and calendar changes and
 * keeps reminder alarms in step. onCreate purges expired reminder rows. Then, only on the first
 * run in the process, it loads settings and registers observers, a call-state listener, a camera
 * callback and a broadcast receiver, each behind a permission check or a catch. It then schedules
 * a repeating broadcast, stores and schedules upcoming reminders and posts a notice for pending
 * items. onDestroy undoes what the static flags and fields record, and the static overlay methods
 * update and animate the call banners.
 */
package com.meltara.smartnotify;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.BannerAnimListener;
import unnamed.CallStateListener;
import unnamed.CameraAvailabilityCallback;
import unnamed.CheckEventsTask;
import unnamed.HistoryItem;
import unnamed.NotificationRecord;
import unnamed.NotificationRefreshTask;
import unnamed.ReminderDatabase;
import unnamed.ActionReceiver2;
import unnamed.ActionRunnable;
import unnamed.ServiceAnimatorListener;
import unnamed.ServiceBinder;
import unnamed.SmsContentObserver;
import unnamed.ViewUtils;

public class BackgroundService extends Service {
	/**
	 * This and the observers below are static, so they outlive a single instance; onDestroy
	 * unregisters them and sets them to null.
	 */
	public static CallStateListener phoneStateListener;
	public TelephonyManager telephonyManager;
	public final Handler handler;
	public static SmsContentObserver calendarObserver, smsObserver
			, mmsObserver, callLogObserver;
	/**
	 * Set on the first onCreate in the process and cleared by onDestroy, so registrations are not
	 * repeated while they are live.
	 */
	public static boolean initialized;
	/**
	 * When set, onDestroy starts the service again and then clears the flag.
	 */
	public static boolean restartOnDestroy;
	public static long lastNotifyTime;
	public static long lastToastTime;
	public static int pendingCount;
	public static boolean contactsLoading;
	public static boolean receiverRegistered;
	public final ActionReceiver2 broadcastReceiver;
	public static final String[] receiverActions = new String[] {
		"android.bluetooth.device.action.ACL_CONNECTED"
		, "android.bluetooth.device.action.ACL_DISCONNECTED"
		, "android.intent.action.BATTERY_CHANGED"
		, "android.net.wifi.STATE_CHANGE"
		, "com.meltara.smartnotify.showtoast"
		, "com.meltara.smartnotify.incomingtoast"
		, "android.intent.action.SCREEN_ON"
	};
	public final ServiceBinder binder;
	public BackgroundService serviceContext;
	public static LinearLayout callOverlay;
	public static WindowManager windowManager;
	public LinearLayout overlayLayout;
	public ActionRunnable overlayListener;
	public static boolean overlayShown;
	public int overlayState;
	public static long lastUpdateTime;
	public BackgroundService() {
		handler = new Handler();
		new IntentFilter();
		broadcastReceiver = new ActionReceiver2(this, 0);
		binder = new ServiceBinder();
	}
	@Override
	public final IBinder onBind(final Intent intent) {
		return binder;
	}
	@Override
	public final void onCreate() {
		serviceContext = this;
		super.onCreate();
		serviceContext = this;
		// Remove expired reminders
		ReminderDatabase database = new ReminderDatabase(this);
		database.open();
		long now = System.currentTimeMillis();
		// Rows with new=1 are kept. Of the rest, it deletes non-pending rows with a past positive
		// alarm time, rows whose end time has passed, and non-pending rows whose start has passed
		// and that have no end time. The only value spliced in is the current time as a number.
		String deleteQuery = "DELETE FROM reminders WHERE new<>1 AND ((pending<>1 AND (timealarm<" + now
				+ " AND timealarm>0)) OR timeend<" + now + " OR (time<" + now
				+ " AND pending<>1 AND (timeend=0 OR timeend IS NULL)))";
		((SQLiteDatabase)database.db).execSQL(deleteQuery);
		database.close();
		// The purge above runs on every create; everything below runs only once until onDestroy
		// clears the flag.
		if (initialized) return;
		initialized = true;
		AppSettings.checkFullVersion(serviceContext);
		AppSettings.loadSettings(serviceContext, false, true);
		windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		ContentResolver resolver = getContentResolver();
		if (resolver != null) {
			AppSettings.loadSettings(this, false, true);
			// Each observer is registered only when its permission check passes; it is created
			// once and then reused.
			if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) == 0) {
				if (callLogObserver == null)
					callLogObserver = new SmsContentObserver(this, new Handler(), 0);
				resolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
			}
			telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			AppSettings.contactsLoaded = false;
			CallStateListener listener = phoneStateListener = new CallStateListener(this);
			// A failure to listen is ignored; the listener stays in the static field, and
			// onDestroy tries to stop it.
			try { telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE
					| PhoneStateListener.LISTEN_SERVICE_STATE); } catch (Exception e) { }
			ViewUtils.checkSetup(this);
			if (checkSelfPermission(Manifest.permission.READ_SMS) == 0) {
				try {
					if (smsObserver == null)
						smsObserver = new SmsContentObserver(this,
								new Handler(), 2);
					resolver.registerContentObserver(Uri.parse("content://sms/inbox"), true
							, smsObserver);
					if (mmsObserver == null)
						mmsObserver = new SmsContentObserver(this,
								new Handler(), 2);
					resolver.registerContentObserver(Uri.parse("content://mms/inbox"), true,
							mmsObserver);
					new CheckEventsTask().execute(serviceContext);
				} catch (Exception e) { }
			}
			if (checkSelfPermission(Manifest.permission.READ_CALENDAR) == 0) {
				try {
					// If anything here throws, calendarObserver is set to null so that onDestroy
					// does not try to unregister it.
					syncContacts(serviceContext);
					if (calendarObserver == null)
						calendarObserver = new SmsContentObserver(this,
								new Handler(), 1);
					resolver.registerContentObserver(CalendarContract.Events.CONTENT_URI, true,
							calendarObserver);
				}
				catch (Exception e) { calendarObserver = null; }
			}
			try {
				final CameraManager manager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
				if (manager != null)
					manager.registerAvailabilityCallback(new CameraAvailabilityCallback(), new Handler());
			} catch (final Exception e) { }
			try {
				final IntentFilter filter = ViewUtils.buildIntentFilter(receiverActions);
				ViewUtils.registerReceiverCompat(this, broadcastReceiver, filter);
				// Set only after registration succeeds, because onDestroy unregisters only when it
				// is true.
				receiverRegistered = true;
			}
			catch (final Exception e) { }
			AppSettings.sendWidgetUpdate(serviceContext, "WIDGET_UPDATE", true);
		}
		Intent intent = new Intent(serviceContext, SNBroadcastReceiver.class);
		intent.setAction("com.meltara.smartnotify.showappnotification");
		// Request code 1 with FLAG_UPDATE_CURRENT means a later create replaces this pending
		// intent rather than adding another.
		final PendingIntent repeatPendingIntent = ViewUtils.getBroadcastPendingIntentLegacy(serviceContext,
				1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		ViewUtils.scheduleAlarm(serviceContext, repeatPendingIntent, 15000L, -1);
		AppSettings.setServiceRunning(serviceContext, true);
		AppSettings.refreshReminders(serviceContext);
		// Store and schedule upcoming reminders
		Context context = serviceContext;
		ArrayList records = AppSettings.reminderList;
		if (records != null) {
			int size = records.size();
			// At most 512 records are handled, and the loop also checks the live list size, so it
			// stops early if the list is shorter.
			if (size > 512) size = 512;
			long currentTime = System.currentTimeMillis();
			ReminderDatabase recordDB = new ReminderDatabase(context);
			recordDB.open();
			long lastAlarm = 0L;
			for (int index = 0; index < size && index < AppSettings.reminderList.size(); index++) {
				NotificationRecord record = (NotificationRecord)AppSettings.reminderList.get(index);
				// Only unflagged records whose lastTimestamp lies in the future are handled; those
				// with priority 0, 1, 20, 26 or 28 are also written to the record database.
				if (!record.flagged && record.lastTimestamp > currentTime) {
					int type = record.priority;
					if (type == 0 || type == 1 || type == 20 || type == 26 || type == 28)
						recordDB.insertReminder(record.label, record);
					// A record without a label resets the lastAlarm marker and gets no alarm.
					if (record.label == null) {
						lastAlarm = 0L;
					} else {
						long sendTime = System.currentTimeMillis();
						Intent alarmIntent = new Intent(context, SNBroadcastReceiver.class);
						String action = record.note;
						// Without a stored action, a time-stamped one is built. Pending intents
						// that differ only in extras match each other, so distinct actions keep
						// the reminders' alarms apart.
						if (action == null) action = "SMARTNOTIFY.EVENTREMINDER_" + sendTime;
						alarmIntent.setAction(action);
						ReminderDatabase reminderDB = new ReminderDatabase(context);
						reminderDB.open();
						String[] selectionArgs = {record.label};
						// Uses timealarm from the row matching the label, but only if that row is
						// pending and the time is positive; otherwise it falls back to the
						// record's timestamp.
						Cursor cursor = ((SQLiteDatabase)reminderDB.db)
								.query("reminders", null, "textdata1=?", selectionArgs, null, null, null);
						long alarmTime;
						if (cursor != null) {
							cursor.moveToFirst();
							if (cursor.getCount() > 0) {
								alarmTime = ViewUtils.getLongColumn(cursor, "timealarm");
								if (ViewUtils.getIntColumn(cursor, "pending") <= 0 || alarmTime <= 0L) alarmTime = 0L;
							} else {
								alarmTime = 0L;
							}
							cursor.close();
						} else {
							alarmTime = 0L;
						}
						if (alarmTime == 0L) alarmTime = record.timestamp;
						// Marks the row with the chosen alarm time, and inserts the row when no
						// existing row was updated.
						if (!reminderDB.updateReminder(record.label, 0L, -1, 1, alarmTime))
							reminderDB.insertReminder(record.label, record);
						reminderDB.close();
						alarmIntent.putExtra("SMARTNOTIFY.IDS", record.label);
						alarmIntent.putExtra("time", record.timestamp);
						// Consecutive records with the same alarm time fire once: if A and B both
						// resolve to T, A schedules T and B is skipped. A zero marker never
						// suppresses a record. Future times get an alarm, while past ones are
						// broadcast at once.
						if (lastAlarm != alarmTime || lastAlarm == 0L) {
							if (alarmTime >= sendTime) {
								ViewUtils.scheduleAlarm(context, ViewUtils.getBroadcastPendingIntent(context, 0, alarmIntent,
										PendingIntent.FLAG_UPDATE_CURRENT), alarmTime, 0);
								lastAlarm = alarmTime;
								continue;
							}
							context.sendBroadcast(alarmIntent);
						}
						lastAlarm = alarmTime;
					}
				}
			}
			recordDB.close();
		}
		// Reopened because it was closed after the purge; the notice is shown only when rows are
		// pending, and car mode also shows a popup.
		database.open();
		if (database.pendingCount() > 0) {
			AppSettings.showNotification(serviceContext, null, null, ViewUtils.getStringSafe(serviceContext, R.string.pendingItems),
					database.pendingSummary(), null, null, AppSettings.notificationColor, true, null, 2
					, 5, null, null, false,
					null);
			if (AppSettings.isCarModeOn()) ViewUtils.showPopup(serviceContext, null, null, true);
		}
		database.close();
	}
	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Teardown runs only after onCreate has registered. A null resolver returns before the
		// flag is cleared or any restart happens.
		if (initialized) {
			final ContentResolver resolver = getContentResolver();
			if (resolver == null) return;
			initialized = false;
			if (calendarObserver != null)
				resolver.unregisterContentObserver(calendarObserver);
			if (smsObserver != null)
				resolver.unregisterContentObserver(smsObserver);
			if (mmsObserver != null)
				resolver.unregisterContentObserver(mmsObserver);
			if (callLogObserver != null)
				resolver.unregisterContentObserver(callLogObserver);
			calendarObserver = null;
			smsObserver = null;
			mmsObserver = null;
			callLogObserver = null;
			if (receiverRegistered) {
				unregisterReceiver(broadcastReceiver);
				receiverRegistered = false;
			}
			try {
				// Remove phone listeners
				if (phoneStateListener != null)
					telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			} catch (final Exception e) { }
			phoneStateListener = null;
			this.stopForeground(true);
		}
		if (restartOnDestroy) {
			try {
				startForegroundService(new Intent(this, BackgroundService.class));
			} catch (final Exception e) { }
			restartOnDestroy = false;
		}
	}
	@Override
	public final int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (serviceContext == null) serviceContext = this;
		// Channels are created before the builder refers to "channel_service"; tapping the notice
		// opens this app's system settings page.
		ViewUtils.createNotificationChannels(serviceContext);
		Notification.Builder builder = new Notification.Builder(serviceContext, "channel_service");
		Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		settingsIntent.setData(Uri.parse("package:com.meltara.smartnotify"));
		PendingIntent contentIntent = ViewUtils.getActivityPendingIntent(serviceContext, 1, settingsIntent, 0);
		builder.setContentTitle(ViewUtils.getStringSafe(serviceContext, R.string.snservice)).setContentIntent(contentIntent)
				.setStyle(new Notification.BigTextStyle().bigText(ViewUtils.getStringSafe(serviceContext, R.string.deletebackgroundservice)))
				.setSmallIcon(R.drawable.build_circle_20px);
		Notification notification = builder.build();
		if (notification != null) {
			try {
				// A failure to go foreground is ignored; START_STICKY asks the system to recreate
				// the service after it is killed.
				startForeground(10, notification);
			} catch (Exception e) { }
		}
		return START_STICKY;
	}
	/**
	 * Does nothing until a banner exists and an identity is given. i selects the buttons: answer
	 * shows only for 2, and end shows for 1, 2 and 4. j colours the name unless the identity's
	 * cachedIcon is non-zero.
	 */
	public static void updateCallOverlay(final Context context, final int i, final int j
			, final String stateText, final HistoryItem identity) {
		if (callOverlay == null) return;
		if (identity == null) return;
		ViewUtils.setTextViewOrHide(callOverlay, R.id.stateText, stateText
				, -1);
		ViewUtils.setViewVisibility(callOverlay, R.id.answerbutton, i == 2 ? View.VISIBLE : View.GONE);
		ViewUtils.setViewVisibility(callOverlay, R.id.endbutton
				, (i == 2 ||
				i == 4 ||
				i == 1) ? View.VISIBLE : View.GONE);
		ViewUtils.setTextViewOrHide(callOverlay, R.id.name, identity.extra, -1);
		ViewUtils.setOptionalImageBitmap(callOverlay, R.id.contactimage, identity.contactIcon);
		ViewUtils.setTextViewColor(callOverlay, R.id.name
				, (identity.cachedIcon != 0) ? identity.cachedIcon : j);
		String number = null;
		// On dual-SIM devices the SIM label comes first, joined to the secondary line with a
		// middle dot.
		if (AppSettings.dualSim)
			number
					= ViewUtils.getStringSafe(context, (CallActivity.accountIndex == 0)
					? R.string.sim1 : R.string.sim2);
		number = ViewUtils.joinNonEmpty(number, identity.secondaryLine, " \u00b7 ");
		ViewUtils.setTextViewOrHide(callOverlay, R.id.number, number, -1);
	}
	/**
	 * Hides and dims the banner before removing it, ignores a failed removal, and resets the state
	 * to 0 in every case.
	 */
	public final void removeOverlay() {
		if (overlayLayout != null) {
			ViewUtils.setViewVisibility(overlayLayout, -1, View.INVISIBLE);
			overlayLayout.setAlpha(0.8f);
			try {
				windowManager.removeView(overlayLayout);
			} catch (Exception e) { }
			overlayLayout = null;
		}
		overlayState = 0;
	}
	public final void slideOutOverlay() {
		if (windowManager == null) return;
		View popup = overlayLayout;
		if (popup == null) return;
		popup.clearAnimation();
		// State 1 marks a slide-out in progress: a 500 ms fade while the view moves 128 px right.
		overlayState = 1;
		overlayLayout.animate().alpha(0f).setDuration(500)
			.translationX(128f)
			.setListener(new ServiceAnimatorListener(this, 0)).start();
	}
	public static void syncContacts(Context context) {
		// Skipped while contactsLoading is set; otherwise it starts a full-rescan task.
		if (!contactsLoading) {
			NotificationRefreshTask task = new NotificationRefreshTask();
			task.context = context;
			task.fullRescan = true;
			task.execute(new Context[] { context });
		}
	}
	/**
	 * Fades the call banner while moving it 128 px up over 500 ms; does nothing without a banner
	 * or a window manager.
	 */
	public static void animateOverlayOut() {
		final View view = callOverlay;
		if (view == null) return;
		if (windowManager == null) return;
		view.clearAnimation();
		callOverlay.animate().alpha(0f).setDuration(500)
			.translationY(-128f)
			.setListener(new BannerAnimListener(0)).start();
	}
}
