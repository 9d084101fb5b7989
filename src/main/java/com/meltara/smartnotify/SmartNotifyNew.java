/*
 * Shows a popup window of new items (SMS, calls, events and type-21 items), all held on page 0 of
 * a per-activity SNFunctions instance, and drives the reminder cycle while the window exists.
 * onCreate wires context objects into that instance and builds the window. It then gathers item
 * ids from saved state, intent extras and stored notification items, and calls CheckNewItems,
 * which either finishes the activity when nothing is left or arms the reminder alarm, sensors and
 * screen wake-up. A runtime broadcast receiver adds and removes items, closes the window and, on
 * each BEEP, replays the reminder vibration, LED flash and sound. MessageHandler runs view edits
 * and timed tasks by message code on the main thread, such as 60 for the minute refresh, 61 for
 * finish and 106 for the proximity check. The proximity and accelerometer listeners wake the
 * screen or vibrate when the device is uncovered or lifted, and StartSensors and StopSensors keep
 * listener registrations and the optional WakeLocker paired.
 */
package com.meltara.smartnotify;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

@TargetApi(11)
public class SmartNotifyNew extends Activity implements SensorEventListener {

	/**
	 * Call-log observer, created only when Prefs.deleteaftercall is set; onDestroy unregisters it
	 * through DeleteListener.
	 */
	MyCallListener calllistener;
	IntentFilter intentFilter;
	SensorManager mySensorManager;
	Sensor myProximitySensor;
	Sensor myGyroscopeSensor;
	/**
	 * Own lock overlay, created in onCreate only when Prefs.ownlocker is set and the frame layout
	 * exists; otherwise it stays null, so every use checks for null.
	 */
	private SNLocker newlock;
	/**
	 * Time of the back press that started a double-press sequence; onKeyDown compares the next
	 * press against it.
	 */
	long lastbackpress;
	/**
	 * Set by onSaveInstanceState; onDestroy then leaves the status notification in place instead
	 * of cancelling it.
	 */
	private boolean issave;
	/**
	 * Copied into info.NUMOFPAGES; onCreate creates only one page, index 0.
	 */
	int NUMOFVIEWS = 1;
	Handler handler;
	/**
	 * Time of the last CheckNewItems pass that found new items. Close and back within 1 s of it
	 * are ignored, and REMOVENOTIFICATIONITEM broadcasts stamped before it are dropped.
	 */
	long lastitemupdate;
	/**
	 * Index into beepcounter; the BEEP branch sets it to 0 before each playback.
	 */
	private int type;
	/**
	 * Reminder repetitions left. CheckNewItems sets it and each BEEP lowers it by one; when it
	 * reaches zero, no further reminder alarm is armed and the sensors stop.
	 */
	private long noticescount;
	/**
	 * Capacity of the remindersounds buffer; playback walks the slots in order and stops at the
	 * first null.
	 */
	private final int NUMOFREMINDERS = 132;
	/**
	 * Plays left for the current reminder MediaPlayer; the completion listener counts it down to
	 * zero before releasing the player.
	 */
	private long[] beepcounter;
	private String[] remindersounds = new String[NUMOFREMINDERS];
    /**
     * Slot in remindersounds that is playing now; the BEEP branch resets it to 0 and the
     * completion listener advances it.
     */
    private int remindersoundscounter;
	/**
	 * Volume of the reminder stream before a boost, or -1 when no boost was applied; it is
	 * restored once the last sound ends.
	 */
	int streamvolumebak;
	/**
	 * True while CheckNewItems rebuilds the lists, so the close button cannot act on a
	 * half-updated window.
	 */
	boolean checkingnew = false;
	boolean nodelayed = false;
	/**
	 * Mirrors window focus; while unfocused, new items outside the popup time window send the task
	 * to the background.
	 */
	private boolean focused;
	int newcount = 0;
	/**
	 * Final and created in the constructor, so each activity instance has its own SNFunctions;
	 * onCreate fills in its context objects before this class uses it further.
	 */
	final SNFunctions info;
	/**
	 * Adds menu id 50; onContextItemSelected handles it by setting Prefs.dontnotify and closing
	 * the window.
	 */
	private View.OnCreateContextMenuListener MenuClose = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.add(1, 50, 0, info.GetString(R.string.dontnotify));
		}
	};

	/**
	 * Builds one entry per Prefs.odlozeni slot with id 30+i, which onContextItemSelected maps back
	 * to Prefs.odlozenitimes[i]. The label shows odlozenitimes[i] divided by odlozenidiv[i]; for
	 * example, a time of 120 with a divisor of 60 shows 2.
	 */
	private View.OnCreateContextMenuListener MenuOdlozeni = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(R.string.delaynotice);
			for (int i = 0; i < Prefs.odlozeni.length; i++) {
				menu.add(
						1,
						30 + i,
						0,
						String.format(
								Prefs.GetString(info.maincontext,
										Prefs.odlozeni[i]),
								Prefs.odlozenitimes[i] / Prefs.odlozenidiv[i]));

			}
		}
	};
	boolean proximity = false;
	boolean proximityreg = false;
	boolean gyroscopereg = false;
	float maxproximity = 0f;
	/**
	 * -1 means no proximity reading yet in this sensor run; StartSensors resets it so the next
	 * event becomes the baseline.
	 */
	float beginproximity = -1f;
	float accelvalue = 0f;
	/**
	 * Sensor timestamp of the baseline proximity reading, in nanoseconds like
	 * SensorEvent.timestamp.
	 */
	long firsttime = 0;
	/**
	 * Becomes true once the accelerometer has delivered its first reading, so that the
	 * first-reading flat test runs only once.
	 */
	boolean first = false;
	/**
	 * Returns false, so the long click is not reported as consumed.
	 */
	public View.OnLongClickListener LongListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.closenewswindow:
				CloseNewWindow(true);
				break;
			}
			return false;
		}
	};

	private View.OnClickListener buttonlistener = new View.OnClickListener() {
		// Every button first asks the handler (code 63) to finish if the list is empty, then stops
		// the pending reminder alarm and the sensors.
		public void onClick(View v) {
			info.viewhandler.sendEmptyMessage(63);
			info.DestroyAlarmUpominka(true);
			StopSensors();
			if (Prefs.nonotify)
				info.CancelNotification(info.maincontext, 0);
			switch (v.getId()) {
			case R.id.TopBar:
				info.ShowMainApp();
				break;
			case R.id.closenewswindow:
				if (Prefs.longclosepopup) {
					Toast.makeText(
							info.maincontext,
							info.GetString(R.string.closewithlongpressdesc),
							Toast.LENGTH_LONG).show();
				} else {
					// Skips the close when an item arrived less than a second ago or the lists are
					// still being rebuilt, so a tap aimed at older content does not dismiss a new
					// item.
					if (System.currentTimeMillis() - lastitemupdate < 1000
							|| checkingnew)
						break;
					// Clears the one-shot suppression so the next popup shows normally.
					Prefs.dontnotify = false;
					CloseNewWindow(true);
				}
				break;
			case R.id.contextmenu:
				v.showContextMenu();
				break;
			case R.id.odlozit:
				// Arms a new alarm Prefs.odlozitmins ahead and marks the items through SetReaded
				// before dropping the notification and listener entries and finishing.
				info.AlarmOdlozit(Prefs.odlozitmins, null, true);
				info.SetReaded(0, false, true, true);
				info.CancelNotification(info.maincontext, 0);
				RemoveNotifications();
				finish();
				break;
			}
		}
	};
	private void cancelMissedCallsNotification() {
		// Asks the app's notification listener to clear missed-call notifications; sent only from
		// API 18, the first level with notification listeners.
		if (Build.VERSION.SDK_INT >= 18) {
			Intent i = new Intent("com.meltara.smartnotify.NOTIFICATION_LISTENER");
			i.putExtra("command", "clearmissedcalls");
			sendBroadcast(i);
		}

	}

	boolean IsScreenOn() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Reports false when no PowerManager is available.
		return pm != null && pm.isScreenOn();
	}

	// A zero timestamp comes from the delayed handler check and is ignored.
	void CheckSensors(float value, long timestamp) {
		if (timestamp != 0) {
			// Uncovered case: the baseline was 0 (covered) and the new reading is above 0. With
			// baseline 0 and reading 5, the vibration and screen-on branches below run.
			if (value > 0 && beginproximity == 0) {
				if (Prefs.s3vibration) {
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					if (vibrator != null) {
						vibrator.vibrate(150);
					}
					info.DestroyAlarmUpominka(false);
				}
				if (Prefs.newscreenon) {
					info.DestroyAlarmUpominka(false);
					// When the screen is off, the own locker is locked first, so the display wakes
					// onto the locker.
					if (newlock != null && !Prefs.nokeylock && !IsScreenOn())
						newlock.Lock();
					ScreenOn();
				}
			} else if (value == 0 && beginproximity > 0
					&& Prefs.proximityscreenon) {
				info.DestroyAlarmUpominka(false);
				if (newlock != null && !Prefs.nokeylock && !IsScreenOn())
					newlock.Lock();
				ScreenOn();
			}
			// The proximity check is one-shot, so the listener is removed after a real reading is
			// judged.
			mySensorManager.unregisterListener(this, myProximitySensor);
			proximityreg = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// The first reading becomes the baseline, and code 106 is posted to run CheckSensors
			// 999 ms later if no second reading comes.
			if (beginproximity == -1) {
				beginproximity = event.values[0];
				firsttime = event.timestamp;
				info.viewhandler.sendEmptyMessageDelayed(106, 999);
			} else {
				info.viewhandler.removeMessages(106);
				// Timestamps are in nanoseconds, so 999 * 1000000 is 999 ms. A reading at 1.2 s
				// after the baseline is judged against it; a reading at 0.5 s replaces the
				// baseline instead.
				if ((event.timestamp - firsttime) > (999 * 1000000)) {
					CheckSensors(event.values[0], event.timestamp);
				} else {
					beginproximity = event.values[0];
				}
			}
		}
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && gyroscopereg
				&& (Prefs.autoondisplay || Prefs.autoonvibrate)) {
			// The first reading must show the device lying still and flat; later readings wait for it to be lifted.
			if ((Math.abs(event.values[0]) > 3f
					|| Math.abs(event.values[1]) > 3f || event.values[2] < 7f)
					&& !first) {
				mySensorManager.unregisterListener(this, myGyroscopeSensor);
				gyroscopereg = false;
			} else if (event.values[2] > 7.5) {
				first = true;
				return;
			} else if (event.values[2] <= 7.5) {
				if (Prefs.autoonvibrate) {
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					if (vibrator != null) {
						vibrator.vibrate(200);
					}
					info.DestroyAlarmUpominka(false);
				}
				if (Prefs.autoondisplay) {
					ScreenOn();
					info.DestroyAlarmUpominka(false);
				}
				mySensorManager.unregisterListener(this, myGyroscopeSensor);
				gyroscopereg = false;
			}
			first = true;
		}
	}

	/**
	 * Returns false when no sensor feature is enabled. It returns true early when the manager was
	 * obtained before, keeping the sensors found then. A sensor may be null when the device lacks
	 * it, and StartSensors checks that.
	 */
	public boolean SetSensors() {
		if (Prefs.s3vibration || Prefs.autoondisplay || Prefs.autoonvibrate
				|| Prefs.newscreenon || Prefs.proximityscreenon) {
			if (mySensorManager != null)
				return true;
		} else {
			return false;
		}
		mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (mySensorManager == null) {
			return false;
		}
		// The proximity sensor serves three preferences, and the accelerometer, kept in
		// myGyroscopeSensor, serves the two auto-on ones.
		if (Prefs.s3vibration || Prefs.newscreenon || Prefs.proximityscreenon) {
			myProximitySensor = mySensorManager
					.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
		if (Prefs.autoondisplay || Prefs.autoonvibrate) {
			myGyroscopeSensor = mySensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Prefs.NumberFlags nf;
			// Request 1 comes from the number settings screen (menu 70), 11 from ContactPicker
			// (menu 26) or SmartNotifyDetail (handler 105), and 12 from speech recognition
			// (handler 71).
			switch (requestCode) {
			case 1:
				long flags = data.getLongExtra("FLAGS", 0);
				String id = data.getStringExtra("ID");
				int type = data.getIntExtra("TYPE", 0);
				int pagenumber = 1;
				// activitytype is set to 1 in onCreate and by ODLOZIT, so items are looked up on
				// page 0 here.
				if (info.activitytype == 1)
					pagenumber = 0;
				SNFunctions.OneItem oi = info.FindItemById(pagenumber, id, -1);
				if (oi == null)
					break;
				oi.flags = flags;
				oi.flagstype = type;
				nf = new Prefs.NumberFlags();
				nf.flags = oi.flags;
				nf.smstone = data.getStringExtra("SMSTONE");
				nf.text = data.getStringExtra("TEXT");
				nf.type = type;
				// Flag bit 0x800 decides whether the returned TEXT is kept on the item or cleared.
				if ((nf.flags & 0x800L) > 0) {
					oi.poznamka = nf.text;
				} else {
					oi.poznamka = "";
				}
				if (!Prefs.fullversion) {
					Toast.makeText(getBaseContext(),
							R.string.numberlistlimited, Toast.LENGTH_LONG)
							.show();
				}
				// Stores the new flags under the item's flagskey, persists the preferences and
				// recolours the item to match.
				Prefs.SetGetNumberFlags(oi.flagskey, nf, 4, nf.type);
				Prefs.SavePrefs(this);
				oi.SetItemColor(true);
				break;
			// Sends the picked contact to the selected item's sender as an SMS in the form "name,
			// number type: formatted number".
			case 11:
				// selecteditem is set by menu 26 or handler 71 before the activity is started, so
				// the result knows which item it belongs to.
				if (selecteditem != null) {
					String number = data.getStringExtra("NUMBER");
					if (number != null) {
						SNFunctions.OneItem item = info.CreateItem();
						item.number = number;
						if (info.GetContactInfo(item)) {
							String text;
							String datum = item.name + ", "
									+ SNFunctions.GetNumberType(this, item.numbertype)
									+ ": " + PhoneNumberUtils.formatNumber(item.number);
							text = datum;
							info.sendSms(selecteditem.name, selecteditem.number, text,
									null);
						}
					}
				}
				break;
			case 12:
				SNFunctions.OneItem snitem = selecteditem;
				if (snitem != null) {
					ArrayList<String> matches = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					// The first, best-ranked speech match is written into the item's quick-SMS
					// field.
					if (snitem.fastsmsview != null && matches.size() > 0) {
						EditText et = (EditText) snitem.fastsmsview
								.findViewById(R.id.SMStext);
						et.setText(matches.get(0));
					}
				}
				break;
			}
		}
	}

	void StartSensors() {
		if (!SetSensors()) {
			return;
		}
		// Acquires the wake lock only when neither listener is registered yet, so a second call
		// while the sensors run does not acquire it again; StopSensors releases it.
		if (Prefs.disablesleepmodesensor && !proximityreg && !gyroscopereg) {
			WakeLocker.acquire(this);
		}
		// Resets the baseline so the first event of this run is stored rather than judged.
		beginproximity = -1;
		if (myProximitySensor != null && !proximityreg) {
			maxproximity = myProximitySensor.getMaximumRange();
			mySensorManager.registerListener(this, myProximitySensor,
					SensorManager.SENSOR_DELAY_NORMAL);
			proximityreg = true;
		}
		if (myGyroscopeSensor != null && !gyroscopereg) {
			mySensorManager.registerListener(this, myGyroscopeSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
			gyroscopereg = true;
		}
	}

	void StopSensors() {
		// Does nothing before SetSensors has obtained a manager; the two flags stop it from
		// unregistering the same listener twice.
		if (mySensorManager == null)
			return;
		if (proximityreg) {
			mySensorManager.unregisterListener(this, myProximitySensor);
			proximityreg = false;
		}
		if (gyroscopereg) {
			mySensorManager.unregisterListener(this, myGyroscopeSensor);
			gyroscopereg = false;
		}
		if (Prefs.disablesleepmodesensor) {
			WakeLocker.release();
		}
	}

	boolean RemoveNotifications() {
		// Returns false when page 0 has no list, otherwise true after the loop.
		if (info.pages == null || info.pages[0] == null
				|| info.pages[0].itemslist == null)
			return false;
		int i;
		for (i = 0; i < info.pages[0].itemslist.size(); i++) {
			SNFunctions.OneItem oi = info.pages[0].itemslist.get(i);
			// For each type-21 item, the notification listener is asked to clear the entry whose
			// package is the item's id.
			if (oi != null && oi.type == 21) {
				if (Build.VERSION.SDK_INT >= 18) {
					Intent intent = new Intent(
							"com.meltara.smartnotify.NOTIFICATION_LISTENER");
					intent.putExtra("command", "clearnotification");
					intent.putExtra("package", oi.id);
					sendBroadcast(intent);
				}
			}
		}
		return true;
	}

	/**
	 * Stops the sensors, hides the window, clears the listener entries and optionally marks the
	 * items read. It then cancels the notification and drops the remembered ids, and finish runs
	 * through handler code 61 half a second later.
	 */
	void CloseNewWindow(boolean setreaded) {
		StopSensors();
		// When automatic checking is on but the app cannot write SMS, the default SMS app
		// selection is asked for again.
		if (Prefs.autocheck && !StaticFunctions.CanWriteSMS(this)) {
			SNFunctions.SetDefaultSMSApp(this);
		}
		if (info.pages[0].itemsview != null) {
			info.mainview.setVisibility(View.INVISIBLE);
			RemoveNotifications();
			if (setreaded)
				info.SetReaded(0, true, false, false);
		}
		info.UpdateWidget();
		info.CancelNotification(info.maincontext, 0);
		// onCreate appends the stored notification items to its ids, so they are cleared and saved
		// here to keep closed items from coming back on the next open.
		info.ids = null;
		Prefs.notificationitems = null;
		Prefs.SaveNotificationWindowItems(this);
		info.viewhandler.sendEmptyMessageDelayed(61, 500);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each case acts on the item that SNFunctions marked as selected.
		SNFunctions.OneItem mi = info.selecteditem;
		switch (item.getItemId()) {
		case 1:
			if (mi != null) {
				mi.isnew = true;
				mi.UpdateSMSReadedFlag();
			}
			break;
		case 2:
			if (mi != null) {
				mi.isnew = false;
				mi.UpdateSMSReadedFlag();
			}
			break;
		case 3:
			if (mi != null) {
				try {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + mi.number));
					// The SIM slot extras are added only when the item knows its SIM and dual-SIM
					// support is on.
					if (mi.simid != -1 && Prefs.dualsimsupport) {
						intent.putExtra("simSlot", mi.simid);
						intent.putExtra("subscription", mi.simid);
					}
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
			break;
		case 4:
			if (mi != null) {
				SNFunctions.SMS(this, mi.number, -1, false, false);
				mi.isnew = false;
			}
			break;
		case 5:
			if (mi != null) {
				Intent intent = new Intent(
						ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
						Uri.parse("tel:" + mi.number));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
			break;
		case 6:
			if (mi != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, mi.person));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
			break;
		case 7:
			if (mi != null) {
				// Returns straight after deleting, so the recolour and delay handling below do not
				// run; the activity finishes only when the delete succeeded.
				if (info.DeleteOneNewItem(mi, false)) {
					info.UpdateWidget();
					finish();
				}
				return super.onContextItemSelected(item);
			}
			break;
		case 8:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("sms:"));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
			break;
		case 9:
			intent = new Intent(Intent.ACTION_VIEW,
					ContactsContract.Contacts.CONTENT_URI);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
			break;
		case 10:
			intent = new Intent(Intent.ACTION_DIAL);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
			break;
		case 11:
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType("vnd.android-dir/mms-sms");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
			break;
		case 12:
			String url = Prefs.GetString(this, R.string.kdovolalcz);
			info.CheckNumberOnWeb(mi.number, url);
			break;
		case 13:
			if (mi != null) {
				String text = mi.text;
				if (text == null) {
					text = mi.desc;
				}
				intent = new Intent(this, SmartSelect.class);
				if (text != null && mi.type != 1) {
					intent.putExtra("text", text);
				}
				if (mi.number != null && !mi.privatenumber) {
					intent.putExtra("number", mi.number);
				}
				if (mi.name != null && !mi.unknownperson) {
					intent.putExtra("name", mi.name);
				}
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
			break;
		case 15:
			if (mi != null)
				mi.EditContact();
			break;
		case 17:
			if (mi != null) {
				mi.UpdateSMSReadFlag(false, false);
				info.DeleteItemById(0, mi.type, mi.id, false, true, true);
				info.selecteditem = null;
				// When the last item is removed, the window closes without marking anything read.
				if (info.pages[0].itemslist.size() == 0) {
					
					CloseNewWindow(false);
				}
			}
			break;
		case 19:
			if (mi != null)
				info.ToCalendar(mi);
			break;
		case 20:
			info.Detail(mi.number);
			break;
		case 25:
			if (mi != null)
				info.ShareItem(mi);
			break;
		case 26:
			if (mi != null) {
				selecteditem = mi;
				intent = new Intent(info.maincontext, ContactPicker.class);
				try {
					startActivityForResult(intent, 11);
				} catch (ActivityNotFoundException e) {
				}
			}
			break;
		case 27:
			if (mi != null) {
				Prefs.AddTextToExceptions(this, mi.id, mi.desc);
				Toast.makeText(
						info.maincontext,
						Prefs.GetString(info.maincontext,
								R.string.addtoexceptionsdesc),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 29:
			intent = new Intent(this, SmartNotifySMS.class);
			intent.putExtra(Intent.EXTRA_TEXT, mi.text);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
			break;
		case 50:
			Prefs.dontnotify = true;
			CloseNewWindow(true);
			break;
			
		case 53:
			Prefs.NumberFlags nf = new Prefs.NumberFlags();
			// Sets bit 1, the bit DeleteCallItemByNumber checks to delete a call item outright
			// after a call-back; case 54 clears it with the mask ~1.
			nf.flags = 1;
			Prefs.SetGetNumberFlags(mi.flagskey, nf, 2, mi.flagstype);
			Toast.makeText(getBaseContext(), R.string.autodeleteontext,
					Toast.LENGTH_LONG).show();
			mi.flags = mi.flags | 1;
			Prefs.SavePrefs(this);
			mi.SetItemColor(false);
			break;
		case 54:
			nf = new Prefs.NumberFlags();
			nf.flags = 1;
			Prefs.SetGetNumberFlags(mi.flagskey, nf, 3, mi.flagstype);
			mi.flags = mi.flags & (0xFFFFFFFFFFFFFFFEl);
			Toast.makeText(getBaseContext(), R.string.autodeleteofftext,
					Toast.LENGTH_LONG).show();
			Prefs.SavePrefs(this);
			mi.SetItemColor(false);
			break;
		case 70:
			if (mi != null) {
				intent = new Intent(info.maincontext, SmartNotifyNumberSettings.class);
				try {
					// Mode 1 reads the stored settings for the item, which are passed on; the
					// edited values return as request 1 in onActivityResult.
					nf = Prefs.SetGetNumberFlags(mi.flagskey, null, 1,
							mi.flagstype);
					intent.putExtra("FLAGS", mi.flags);
					intent.putExtra("NUMBER", mi.number);
					intent.putExtra("NAME", mi.name);
					intent.putExtra("ID", mi.id);
					intent.putExtra("ACTIVITYTYPE", 1);
					intent.putExtra("TYPE", mi.flagstype);
					if (nf != null) {
						intent.putExtra("SMSTONE", nf.smstone);
						intent.putExtra("TEXT", nf.text);
					}
					startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
				}
			}
			break;
		case 73:
			url = Prefs.GetString(this, R.string.kdovolalsk);
			info.CheckNumberOnWeb(mi.number, url);
			break;
		case 74:
			url = Prefs.GetString(this, R.string.googlecom);
			info.CheckNumberOnWeb(mi.number, url);
			break;
		case 300:
			if (mi != null)
				info.PopupOdlozeni(this, mi);
			break;
		}
		// Recolours the item after any action that may have changed its flags or read state.
		if (mi != null)
			mi.SetItemColor(true);
		// Ids from 30 come from MenuOdlozeni, and id 30+i uses Prefs.odlozenitimes[i], so id 32
		// arms the alarm with odlozenitimes[2] before marking, clearing and finishing.
		if (item.getItemId() >= 30
				&& item.getItemId() <= 30 + Prefs.odlozeni.length) {
			info.DestroyAlarmUpominka(true);
			info.AlarmOdlozit(Prefs.odlozenitimes[item.getItemId() - 30], null,
					true);
			info.SetReaded(0, false, true, true);
			info.CancelNotification(info.maincontext, 0);
			RemoveNotifications();
			finish();
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// Turns the screen on for ten seconds.
	@SuppressLint("Wakelock")
	void ScreenOn() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the display on, and ON_AFTER_RELEASE keeps it lit briefly
		// afterwards. Each call makes a new lock that the timed acquire releases by itself.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
		wl.acquire(10000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the one-minute time refresh; onPause removes it, so times refresh only while the
		// window is in front.
		if (info!= null && info.viewhandler != null)
			info.viewhandler.sendEmptyMessageDelayed(60, 60000);
		Intent i = getIntent();
		// Opening from the notification action removes the own locker.
		if (i != null && i.getAction() != null && newlock != null)
			if (i.getAction().compareTo("SMARTNOTIFY.FROMNOTIFY") == 0)
				newlock.Unlock();
		info.UpdateItemsTime(0);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		// Hides the soft keyboard if SNFunctions recorded it as shown, then clears that record.
		if (info != null && info.keyboardshow) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = getCurrentFocus();
			if (view != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			info.keyboardshow = false;
		}
		if (info != null && info.viewhandler != null)
			info.viewhandler.removeMessages(60);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Undoes the receiver registration from onCreate and the call-log observer.
		unregisterReceiver(intentReceiver);
		DeleteListener();
		info.DestroyAlarmUpominka(true);
		Prefs.SaveSettings(this);
		Intent intent = getIntent();
		if (intent != null) {
			// Writes the current item list into this activity's intent as "events", which onCreate
			// reads back from the extras.
			String events = info.GetItemsList(0, null, false);
			if (events != null)
				intent.putExtra("events", events);
		}
		// After a state save the notification is kept, since the window may be recreated from that
		// state.
		if (issave == false) {
			info.CancelNotification(info.maincontext, 0);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Every key stops the reminder alarm; the true argument is passed only for back with
		// Prefs.nonotify.
		info.DestroyAlarmUpominka(Prefs.nonotify && keyCode == KeyEvent.KEYCODE_BACK);
		StopSensors();
		if (Prefs.nonotify) {
			info.CancelNotification(info.maincontext, 0);
		}
		// While the own locker is visible, every key is consumed here and does nothing else.
		if  (newlock != null && newlock.getVisibility() != View.GONE)
			return true;
		switch (keyCode) {
		// The volume keys page through the item list instead of changing the volume, and the event
		// counts as handled.
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			ScrollView sv = (ScrollView) info.mainlayout
					.findViewById(R.id.smsView);
			if (sv != null)
				sv.pageScroll(View.FOCUS_DOWN);
			ret = true;
		}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP: {
			ScrollView sv = (ScrollView) info.mainlayout
					.findViewById(R.id.smsView);
			if (sv != null)
				sv.pageScroll(View.FOCUS_UP);
			ret = true;
		}
			break;
		case KeyEvent.KEYCODE_MENU:
			info.DialPad(null);
			ret = true;
			break;
		case KeyEvent.KEYCODE_SEARCH:
			info.ShowContacts();
			ret = true;
			break;
		case KeyEvent.KEYCODE_BACK: {
			long time = System.currentTimeMillis();
			// A back press within 1 s of a new item is ignored.
			if (time - lastitemupdate < 1000) {
				return false;
			}
			// With double press on, a press more than 500 ms after the last recorded one only
			// restarts the sequence. For example, presses at 0 and 300 ms go through, while 0 and
			// 800 ms count as two first presses. The hint shows only after 4 s without presses.
			if (time - lastbackpress > 500 && Prefs.doublepress) {
				if ((time - lastbackpress) > (4 * DateUtils.SECOND_IN_MILLIS))
					Toast.makeText(this,
							info.GetString(R.string.doublepress),
							Toast.LENGTH_LONG).show();
				lastbackpress = time;
				return false;
			}
			// The window closes only in these modes; otherwise the task moves back and the items
			// stay.
			if (Prefs.nonotify || (Prefs.popupwithoutbuttons && Prefs.noborder)) {
				CloseNewWindow(true);
			} else
				moveTaskToBack(true);
		}
			break;
		}
		if (!ret)
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	void SetListener() {
		// The Handler is created on the thread running onCreate, so onChange is delivered on the
		// main thread.
		calllistener = new MyCallListener(new Handler());
		getBaseContext().getContentResolver().registerContentObserver(
				CallLog.Calls.CONTENT_URI, false, calllistener);
	}

	class MyCallListener extends ContentObserver {

		public MyCallListener(Handler handler) {
			super(handler);
		}

		/**
		 * Returning true also delivers changes the app makes to the call log itself.
		 */
		public boolean deliverSelfNotifications() {
			return true;
		}

		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			info.lastTimeofCall = System.currentTimeMillis();
			// Runs only when more than threshold_time has passed since info.lastTimeofUpdate.
			if (info.lastTimeofCall - info.lastTimeofUpdate > info.threshold_time) {
				String number = StaticFunctions.GetLastReceivedCallNumber(
						info.maincontext, -1);
				if (number != null) {
					// The number is normalised with RepairNumber before the exact string
					// comparisons below.
					number = StaticFunctions.RepairNumber(number, false, false);
					if (info.selecteditem != null
							&& info.selecteditem.number != null) {
						// If the selected item is from the caller, it is deleted and code 13
						// closes the window; the selection is cleared either way.
						if (info.selecteditem.number.compareTo(number) == 0) {
							if (info.DeleteOneNewItem(info.selecteditem, false))
								info.viewhandler.sendEmptyMessage(13);
						}
						info.selecteditem = null;
					}
					DeleteCallItemByNumber(number);
					// Closes and stops when removing the call items emptied the list, otherwise
					// rechecks and hides when unfocused outside the popup window.
					if (info.pages[0].itemslist.size() == 0) {
						CloseNewWindow(false);
						return;
					}
				}

				CheckNewItems();
				if (!focused && !TimeCheck())
					moveTaskToBack(true);
			}
		}
	}

	public class MessageHandler extends Handler {

		WeakReference<SmartNotifyNew> mFrag;

		MessageHandler(SmartNotifyNew aFragment) {
			mFrag = new WeakReference<SmartNotifyNew>(aFragment);
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Attaches a page's item layout to its scroll view once, with addedviews guarding
				// against a second add.
				if (info.pages[msg.arg1].itemsview != null
						&& !info.pages[msg.arg1].addedviews) {
					info.pages[msg.arg1].tabview.addView(
							info.pages[msg.arg1].itemsview,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					info.pages[msg.arg1].addedviews = true;
				}
				break;
			case 3:
				SNFunctions.OneItem item = (SNFunctions.OneItem) msg.obj;
				String timestring = StaticFunctions.GetMyTime(info.maincontext,
						item.time, 0, item.type);
				// In the free version, items of types 0, 1, 20 and 21 get limited texts when
				// msg.arg1 is above 2.
				if (!Prefs.fullversion
						&& msg.arg1 > 2
						&& (item.type == 1
								|| item.type == 0
								|| item.type == 21 || item.type == 20))
					info.SetLimitedTexts(info.maincontext, item, false);
				info.SetItemText(item.view, R.id.Datum, timestring, true, -1, 0,
						-1, null);
				break;
			case 5:
				SNFunctions.OneItem mi = (SNFunctions.OneItem) msg.obj;
				if (mi.view != null) {
					// With noborder each item is preceded by a spacer, so child positions double.
					// Item position 3 puts the spacer at 6 and the item at 7.
					if (Prefs.noborder) {
						msg.arg1 = msg.arg1 * 2;
						View space = info.inflater.inflate(R.layout.item_space, null);
						info.pages[msg.arg2].itemsview.addView(space, msg.arg1);
						msg.arg1++;
					}
					info.pages[msg.arg2].itemsview.addView(mi.view, msg.arg1);
					mi.SetOnTouch();
				}
				break;
			case 13:
				CloseNewWindow(false);
				break;
			case 15:
				StartSensors();
				break;
			case 10:
				View view = (View) msg.obj;
				// Removes the item view and, with noborder, the spacer just before it, matching
				// the layout code 5 builds.
				if (view != null && info.pages.length >= msg.arg1) {
					if (Prefs.noborder) {
						int index = info.pages[msg.arg1].itemsview.indexOfChild(view);
						if (index > 0) {
							info.pages[msg.arg1].itemsview.removeViewAt(index - 1);
						}
					}
					info.pages[msg.arg1].itemsview.removeView(view);	
				}
				break;
			case 14:
				InputMethodManager imm = (InputMethodManager)
						getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				break;
			case 105:
				String number = (String) msg.obj;
				Intent intent = new Intent(info.maincontext, SmartNotifyDetail.class);
				intent.putExtra("number", number);
				try {
					startActivityForResult(intent, 11);
				} catch (ActivityNotFoundException e) {
				}
				break;
			case 60:
				info.UpdateItemsTime(0);
				// Removes any queued refresh before re-posting, so onResume and CheckNewItems
				// cannot stack two minute loops.
				removeMessages(60);
				sendEmptyMessageDelayed(60,
						60000);
				break;
			case 61:
				finish();
				break;
			case 62:
				moveTaskToBack(true);
				break;
			case 71:
				item = (SNFunctions.OneItem) msg.obj;
				if (item != null) {
					// Remembers the target item so the speech result (request 12) fills that
					// item's field.
					selecteditem = item;
					Intent i = new Intent(
							RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
							RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					i.putExtra(RecognizerIntent.EXTRA_PROMPT,
							Prefs.GetString(getBaseContext(),
									R.string.messagetext));
					try {
						startActivityForResult(i, 12);
					} catch (ActivityNotFoundException e) {
					}
				}
				break;
			case 11:
				SNFunctions.OneItem snitem = (SNFunctions.OneItem) msg.obj;
				if (snitem != null) {
					// An SMS item opens the SMS app when this app cannot write SMS; otherwise the
					// read flag is updated directly. Either way the item is deleted, and the
					// window closes when none remain.
					if (snitem.type == 0
							&& !StaticFunctions.CanWriteSMS(SmartNotifyNew.this)) {
						SNFunctions.SMS(info.maincontext, snitem.number,
								snitem.threadId, true, true);
					} else {
						snitem.UpdateSMSReadFlag(false, false);
					}
					info.DeleteItemById(0, snitem.type, snitem.id, false,
							StaticFunctions.CanWriteSMS(SmartNotifyNew.this), true);
					if (info.GetNumOfItems(0) == 0) {
						info.UpdateWidget();
						CloseNewWindow(false);
					}
				}

				break;
			case 80:
				item = (SNFunctions.OneItem) msg.obj;
				if (item != null) {
					// A known contact opens the quick-contact card; an unknown number opens
					// show-or-create by number.
					if (item.person != -1) {
						ContactsContract.QuickContact.showQuickContact(info.maincontext, item.view,
								ContentUris
								.withAppendedId(
										ContactsContract.Contacts.CONTENT_URI,
										item.person), ContactsContract.QuickContact.MODE_SMALL,
								null);
					} else {
						intent = new Intent(
								ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
								Uri.parse("tel:" + item.number));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
					}
				}
				break;
			case 63:
				// Posted by every button click; finishes once page 0 holds no items.
				if (info.pages[0].itemslist == null || info.pages[0].itemslist.size() == 0) {
					info.CancelNotification(info.maincontext, 0);
					finish();
				}
				break;
			case 106:
				// The zero timestamp marks this as the delayed check that runs when no second
				// proximity reading came.
				CheckSensors(beginproximity, 0);
				break;
			}
		}
	}

	SNFunctions.OneItem selecteditem;
	
	public BroadcastReceiver intentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.compareTo("SMARTNOTIFY.REMOVENOTIFICATIONITEM") == 0) {
					Bundle bundle = intent.getExtras();
					if (bundle != null
							&& (bundle.getLong("TIME") > lastitemupdate || lastitemupdate == 0)) {
						info.DeleteItemById(0, 21,
								bundle.getString("ID"), false, false, false);
						if (info.GetNumOfItems(0) == 0) {
							info.UpdateWidget();
							CloseNewWindow(false);
						}
					}
					return;
				}
				if (action.compareTo("SMARTNOTIFY.SCREENON") == 0) {
					ScreenOn();
					return;
				}
				if (action.equals("SMARTNOTIFY.POPUPFINISH")) {
					CloseNewWindow(false);
					return;
				}
				if (action.compareTo("SMARTNOTIFY.POPUP") == 0) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						info.AddEventItem(bundle, 0);
						info.AddNotificationItem(bundle, 0);
						// A new popup item refreshes the lists; when the window is not focused and
						// the time is outside the popup window, the task moves to the background.
						CheckNewItems();
						if (!focused && !TimeCheck())
							moveTaskToBack(true);
						if (bundle.getString("cancelnotification") != null) {
							if (Build.VERSION.SDK_INT >= 18) {
								Intent i = new Intent(
										"com.meltara.smartnotify.NOTIFICATION_LISTENER");
								i.putExtra("command", "clearnotification");
								i.putExtra("package",
										bundle.getString("cancelnotification"));
								sendBroadcast(i);
							}
						}
					}
					return;
				}
				if (action.compareTo("SMARTNOTIFY.ODLOZIT") == 0) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						info.ids = bundle.getString("SMARTNOTIFY.IDS");
						// An empty id string is treated as no ids.
						if (info.ids != null && info.ids.length() == 0)
							info.ids = null;
						info.activitytype = 1;
						info.CheckNoticationsExtras(info.ids, bundle);
						CheckNewItems();
					}
					return;
				}

				if (action.compareTo("SMARTNOTIFY.SMS") == 0) {
					CheckNewItems();
					// An SMS arriving while unfocused, during a non-idle call or outside the popup
					// time window, sends the task to the background.
					if (!focused
							&& ((Prefs.extrastate != null && !Prefs.extrastate
									.equals(TelephonyManager.EXTRA_STATE_IDLE)) || !TimeCheck()))
						moveTaskToBack(true);
				}
				if (action.compareTo("SMARTNOTIFY.BEEP") == 0
						&& info.upominkasender != null) {
					int count;
					boolean showbeep;
					showbeep = true;

					// Counts items of types 0, 1 and 20; type-21 items are added only after the
					// sound list is built.
					count = info.CountTypes(0, 0, false)
							+ info.CountTypes(0, 1, false)
							+ info.CountTypes(0, 20, false);

					for (int i = 0; i < remindersounds.length; i++) {
						remindersounds[i] = null;
					}
					// With individual reminders, each type appends its own sound to the buffer;
					// the default alarm tone is used only when none was added.
					if (Prefs.useindividualreminder) {
						info.AddSoundTypes(remindersounds, 0,
								Prefs.remindersoundsms);
						info.AddSoundTypes(remindersounds, 1,
								Prefs.remindersoundcall);
						info.AddSoundTypes(remindersounds, 20,
								Prefs.remindersoundevent);
					}
					if (count > 0 && remindersounds[0] == null) {
						SNFunctions.AddToSoundBuffer(remindersounds, Prefs.alarmtone);
					}
					if (info.CountTypes(0, 21, true) > 0) {
						info.AddServicesReminder(0, remindersounds);
					}
					count += info.CountTypes(0, 21, false);
					TelephonyManager telephony = (TelephonyManager) (info.maincontext
							.getSystemService(Context.TELEPHONY_SERVICE));
					// With nothing pending or a call in progress, the cycle ends here and the
					// sensors and wake lock are released.
					if (count == 0 || !showbeep
							|| telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
						StopSensors();
						WakeLocker.release();
						return;
					}
					// The last repetition arms no new alarm. Otherwise the next one is armed
					// Prefs.noticemins minutes ahead, so 2.5 gives 150000 ms, with COUNTER passed
					// through.
					noticescount--;
					if (noticescount == 0) {
						StopSensors();
					} else {
						int counter = 1;
						Bundle extrabundle = intent.getExtras();
						if (extrabundle != null) {
							counter = extrabundle.getInt("COUNTER", 1);
						}
						info.AlarmUpominka(Math.round(Prefs.noticemins * 60 * 1000),
								counter);
					}
					AudioManager audioManager = (AudioManager) info.maincontext
							.getSystemService(Context.AUDIO_SERVICE);
					if (Prefs.vibrate) {
						// With vibrateinsilent, vibration is skipped while the ringer is in normal
						// mode.
						boolean vibrate = true;
						if (Prefs.vibrateinsilent
								&& audioManager != null
								&& audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
							vibrate = false;
						if (vibrate) {
							Vibrator vibrator = (Vibrator) SmartNotifyNew.this
									.getSystemService(Context.VIBRATOR_SERVICE);
							if (vibrator != null)
								vibrator.vibrate(Prefs
										.GetPatternFromString(
												Prefs.remindervibrationpattern,
												false, true, 250), -1);
						}
					}
					if (Prefs.reminderdisplayon) {
						if (newlock != null && !IsScreenOn()
								&& !Prefs.nokeylock)
							newlock.Lock();
						ScreenOn();
					}
					int ringmode = audioManager.getRingerMode();
					// LED flash is requested when the ringer is not normal with ledflashreminder
					// set, or in every mode with ledflashremindernormal.
					if ((Prefs.ledflashreminder
							&& ringmode != AudioManager.RINGER_MODE_NORMAL)
							|| Prefs.ledflashremindernormal) {
						intent = new Intent(context, SNBroadcastReceiver.class);
						intent.setAction("SMARTNOTIFY.FLASH");
						intent.putExtra("count", 3);
						intent.putExtra("type", 1);
						context.sendBroadcast(intent);
					}
					// Sound plays only when the ringer is not set to vibrate and no call is
					// off-hook.
					if (ringmode != AudioManager.RINGER_MODE_VIBRATE
							&& (Prefs.extrastate == null || Prefs.extrastate
									.compareTo(TelephonyManager.EXTRA_STATE_OFFHOOK) != 0)) {
						AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						int currentVolume = audio
								.getStreamVolume(Prefs.reminderstream);
						int maxRingerVolume = audio
								.getStreamMaxVolume(Prefs.reminderstream);
						// Both maxima come from the same stream, so the target starts at the
						// current volume. For example, 5 of 15 gives 0.333 * 15 = 5.
						double proportion = (double) currentVolume
								/ maxRingerVolume;
						int maxMusicVolume = audio
								.getStreamMaxVolume(Prefs.reminderstream);
						int desiredMusicVolume = (int) (maxMusicVolume * proportion);
						streamvolumebak = -1;
						// The last repetition with maxremvolume boosts by 1.6, so 5 becomes 8.
						// Otherwise reminderhighvolume boosts by 1.3, so 5 becomes round(6.5) = 7,
						// and the result is capped at the maximum.
						if (noticescount == 0 && Prefs.maxremvolume) {
							desiredMusicVolume = (int) Math
									.round(desiredMusicVolume * 1.6);
							streamvolumebak = audio
									.getStreamVolume(Prefs.reminderstream);
						} else if (Prefs.reminderhighvolume) {
							desiredMusicVolume = (int) Math
									.round(desiredMusicVolume * 1.3);
							streamvolumebak = audio
									.getStreamVolume(Prefs.reminderstream);
						}
						if (desiredMusicVolume > maxMusicVolume)
							desiredMusicVolume = maxMusicVolume;
						audio.setStreamVolume(Prefs.reminderstream,
								desiredMusicVolume, 0);
						MediaPlayer mp = new MediaPlayer();
						remindersoundscounter = 0;
						// These modes play from the sound buffer starting at slot 0; otherwise the
						// bundled sms resource is used.
						if (Prefs.dontbeep || Prefs.useindividualreminder) {
							if (remindersounds[0] != null) {
								try {
									mp.setDataSource(info.maincontext,
											Uri.parse(remindersounds[0]));
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (SecurityException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
								    @Override
								    public void onSeekComplete(MediaPlayer mp) {
								        if (remindersounds[remindersoundscounter] == null) {
								        	mp.stop();
								        	mp.release();
								        	if (streamvolumebak != -1) {
												AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
												audio.setStreamVolume(Prefs.reminderstream,
													streamvolumebak, 0);
								        	}
								        }
								    }
								});
								// On the buffer path the list plays once, or not at all when slot
								// 0 is empty. On the bundled path count keeps the item count, so 3
								// items play the sound 3 times.
								count = 1;
							} else {
								count = 0;
							}
						} else {
							AssetFileDescriptor afd = context.getResources()
									.openRawResourceFd(R.raw.sms);
							try {
								mp.reset();
								mp.setDataSource(afd.getFileDescriptor(),
										afd.getStartOffset(),
										afd.getDeclaredLength());
								afd.close();
							} catch (IllegalArgumentException e) {
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (count > 0) {
							mp.setAudioStreamType(Prefs.reminderstream);
							try {
								mp.prepare();
							} catch (IllegalStateException e) {
								e.printStackTrace();
								mp.release();
								// A failed prepare releases the player and zeroes count, so no
								// playback starts.
								count = 0;
							} catch (IOException e) {
								e.printStackTrace();
								mp.release();
								count = 0;
							}
							type = 0;
							beepcounter = new long[2];
							beepcounter[type] = count;
							if (beepcounter[type] > 0) {
								mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mp) {
										// Only with Prefs.dontbeep does playback chain to the next
										// non-null slot, stopping two short of the buffer end;
										// otherwise only the first sound plays.
										if (Prefs.dontbeep
												&& remindersoundscounter < (remindersounds.length - 2)
												&& remindersounds[remindersoundscounter + 1] != null) {
											remindersoundscounter++;
											try {
												mp.reset();
												mp.setDataSource(info.maincontext,Uri.parse(remindersounds[remindersoundscounter]));
												mp.prepare();
												mp.start();
											} catch (IllegalArgumentException e) {
												e.printStackTrace();
											} catch (SecurityException e) {
												e.printStackTrace();
											} catch (IllegalStateException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}
										} else {
											// Each completed play lowers the count; at zero the
											// player is released and any boosted volume is
											// restored, otherwise the sound plays again.
											beepcounter[type]--;

											if (beepcounter[type] == 0) {
												mp.release();
												if (streamvolumebak != -1) {
													AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
													audio.setStreamVolume(Prefs.reminderstream,
														streamvolumebak, 0);
												}
											} else {
												mp.start();
											}
										}
									}
								});
								mp.start();
							}
						}
					}
					// This matches the WakeLocker.acquire in StartSensors when
					// disablesleepmodesensor is set.
					WakeLocker.release();
					return;
				}
				if (action.compareTo("SMARTNOTIFY.REMOVEALARM") == 0) {
					info.DestroyAlarmUpominka(false);
					StopSensors();
					return;
				}
			}
		}
	};

	/**
	 * Delay in seconds before CheckNewItems schedules the time refresh.
	 */
	static final private int TIMENOTICEEXT = 60;

	/**
	 * Walks the type-1 call items whose number matches exactly. The loop index steps back after
	 * each removal so the next item is not skipped. The result is false on every path.
	 */
	boolean DeleteCallItemByNumber(String number) {
		if (info.pages == null || info.pages[0] == null
				|| info.pages[0].itemslist == null || number == null
				|| number.length() == 0)
			return false;
		for (int i = 0; i < info.pages[0].itemslist.size(); i++) {
			SNFunctions.OneItem mi = info.pages[0].itemslist.get(i);
			if (mi.number != null && mi.number.compareTo(number) == 0
					&& mi.type == 1) {
				if (mi.view != null && !info.usegridview)
					info.DeleteView(mi);
				// Items with flag bit 1 are deleted through DeleteItemById, which counts as a
				// removal only when it reports success. Other items just lose their new flag and
				// leave the list.
				if (mi.CheckFlags(1L)) {
					if (info.DeleteItemById(0, mi.type, mi.id, false, true,
							false)) {
						i--;
					}
				} else {
					mi.UpdateCallNewFlag(false);
					info.pages[0].itemslist.remove(i);
					i--;
				}
			}
		}
		return false;
	}

	void DeleteListener() {
		if (calllistener != null)
			getBaseContext().getContentResolver().unregisterContentObserver(
					calllistener);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		focused = hasFocus;
	}

	/**
	 * True when the popup time window is off, or when the current minute of the day lies between
	 * popuptimestart and popuptimeend inclusive, e.g. 22:30 is minute 1350. A window with start
	 * after end crosses midnight.
	 */
	boolean TimeCheck() {
		Time akttime = new Time();
		akttime.setToNow();
		// With start 1320 (22:00) and end 420 (07:00), 23:30 (1410) passes and 12:00 (720) fails.
		if ((Prefs.popuptimestart <= Prefs.popuptimeend
				? (akttime.hour * 60 + akttime.minute) >= Prefs.popuptimestart && (akttime.hour * 60 + akttime.minute) <= Prefs.popuptimeend
				: (akttime.hour * 60 + akttime.minute) >= Prefs.popuptimestart || (akttime.hour * 60 + akttime.minute) <= Prefs.popuptimeend)
				|| !Prefs.popuptime)
			return true;
		return false;
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves the item ids, popup time and locker state that onCreate restores from
		// savedInstanceState.
		String ides = info.GetItemsList(0, savedInstanceState, false);
		if (ides != null)
			savedInstanceState.putString("items", ides);
		savedInstanceState.putLong("time", info.lastTimeofUpdatePopup);
		savedInstanceState.putBoolean("locked", newlock == null ? false : newlock.locked);
		issave = true;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The SNFunctions instance gets its context, resolver, package manager and inflater before
		// this class calls anything else on it.
		info.contentresolver = getContentResolver();
		info.maincontext = this;
		info.packagemanager = getPackageManager();
		info.inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		info.activitytype = 1;
		Prefs.ReadPrefs(this, false, false);
		
		Intent i = getIntent();
		String action = i.getAction();
		SNFunctions.ChangeLanguage(this, Prefs.language);
		// The handler must exist before CheckNewItems and the buttons post codes to it.
		info.viewhandler = new MessageHandler(SmartNotifyNew.this);
		StaticFunctions.CheckFullVersion(this);
		Prefs.CheckVoice(this);
		setTheme(info.GetNewTheme(Prefs.popuptheme));
		setContentView(R.layout.window_notification);
		Window window = getWindow();
		View dcview = window.getDecorView();
		if (dcview != null) {
			// The percentage turns into the alpha of a black backdrop, so 50 gives round(0.5 *
			// 255) = 128.
			float f = ((float)Prefs.popupbacktransparency / 100f);
			int color = Color.argb(Math.round((1 - f) * 255), 0, 0, 0);
			dcview.setBackgroundColor(color);
		}
		MyFrameLayout mfl = (MyFrameLayout)findViewById(R.id.framelayout);
		if (window != null && !Prefs.nokeylock) {
			// The window shows over the keyguard, or with Prefs.removelock dismisses it instead;
			// this is skipped when Prefs.nokeylock is set.
			int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
			if (Prefs.removelock)
				flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
			window.setFlags(flags, flags);
			if (mfl != null)
				mfl.window = window;
		}
		info.mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
		info.mainview = (View) info.mainlayout;
		if (Prefs.noborder) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.mainlayout2);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			ll.setLayoutParams(params);
		}
		Button delaybutton = (Button) info.mainview.findViewById(R.id.odlozit);
		long odlozitmins = Prefs.odlozitmins;
		int odlozenires = R.string.min2;
		// Values of an hour or more are labelled in hours by integer division, so 90 shows as 1
		// hour and 30 as 30 minutes.
		if (odlozitmins >= 60) {
			odlozenires = R.string.hour2;
			odlozitmins /= 60;
		}
		delaybutton.setText(String.format(info.GetString(R.string.delaybutton),
				info.GetString(R.string.delaynotify),
				String.format(info.GetString(odlozenires),
						odlozitmins)));
		info.pages = new PageStruct[1];
		info.pages[0] = new PageStruct();
		info.NUMOFPAGES = NUMOFVIEWS;

		info.mainlayout.findViewById(R.id.closenewswindow)
				.setOnClickListener(buttonlistener);
		info.mainlayout.findViewById(R.id.odlozit)
				.setOnClickListener(buttonlistener);
		info.mainlayout.findViewById(R.id.contextmenu)
				.setOnClickListener(buttonlistener);
		if (Build.VERSION.SDK_INT >= 11) {
			// Popup transparency is a percentage, so 20 gives an alpha of 0.8.
			info.mainlayout.setAlpha(1f - (float)Prefs.popuptransparency/100f);
		}
		if (Prefs.noborder) {
			info.mainlayout.setBackgroundResource(0);
			info.mainlayout.findViewById(R.id.TopBar).setBackgroundResource(0);
			info.mainlayout.findViewById(R.id.mainlayout2).setBackgroundResource(0);
			info.mainlayout.findViewById(R.id.header).setBackgroundResource(0);
			info.mainlayout.findViewById(R.id.downbuttons).setBackgroundResource(SNFunctions.popupitemscolorbackgrounds[Prefs.popuptheme]);
			if (Prefs.popupwithoutbuttons) {
				SNFunctions.SetViewVisibility(info.mainlayout, R.id.downbuttons, View.GONE);
			}
		}
		info.pages[0].itemsview = new LinearLayout(this);
		info.pages[0].itemsview.setOrientation(LinearLayout.VERTICAL);
		info.pages[0].tabview = (ScrollView) info.mainlayout
				.findViewById(R.id.smsView);
		info.pages[0].tabview.addView(info.pages[0].itemsview);
		registerForContextMenu(info.mainlayout
				.findViewById(R.id.odlozit));
		registerForContextMenu(info.mainlayout
				.findViewById(R.id.contextmenu));
		// Both the delay button and the menu button build the delay-choice menu. The close button
		// gets the menu-id-50 menu, or, with longclosepopup, closes on a long press while a short
		// tap only shows a hint.
		info.mainlayout.findViewById(R.id.contextmenu)
				.setOnCreateContextMenuListener(MenuOdlozeni);
		info.mainlayout.findViewById(R.id.odlozit)
				.setOnCreateContextMenuListener(MenuOdlozeni);
		if (Prefs.longclosepopup == false)
			info.mainlayout.findViewById(R.id.closenewswindow)
					.setOnCreateContextMenuListener(MenuClose);
		else
			info.mainlayout.findViewById(R.id.closenewswindow)
					.setOnLongClickListener(LongListener);
		boolean hideafterstart = false;
		Bundle extras = i.getExtras();
		if (action != null) {
			// Opening from the notification or a delay alarm sets skipdontnotify, which bypasses
			// the hidden start below.
			if (action.compareTo("SMARTNOTIFY.FROMNOTIFY") == 0
					|| action.compareTo("SMARTNOTIFY.ODLOZENI") == 0) {
				info.skipdontnotify = true;
			}
			if (action.compareTo("SMARTNOTIFY.POPUP") == 0 && extras != null) {
				info.AddEventItem(extras, 0);
				info.AddNotificationItem(extras, 0);
					if (extras.getString("cancelnotification") != null) {
						if (Build.VERSION.SDK_INT >= 18) {
						Intent intent = new Intent(
								"com.meltara.smartnotify.NOTIFICATION_LISTENER");
						intent.putExtra("command", "clearnotification");
						intent.putExtra("package",
								extras.getString("cancelnotification"));
						sendBroadcast(intent);
					}
				}
			}
		}
		if (!Prefs.nonotify && Prefs.extrastate != null
				&& !Prefs.extrastate.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			hideafterstart = true;
		}
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Hides at start when noscreenon is set and the launch is not for a missed call, or when
		// dontnotify applies, but only while the screen is on. With the screen off, a pending
		// dontnotify is cleared instead.
		if ((Prefs.noscreenon
				&& (extras == null || extras.getBoolean("MISSEDCALL") == false) || Prefs.dontnotify
				&& !info.skipdontnotify) && pm != null) {
			if (pm.isScreenOn())
				hideafterstart = true;
			else if (Prefs.dontnotify) {
				Prefs.dontnotify = false;
				Prefs.SavePrefs(this);
			}
		}
		if (Prefs.deleteaftercall) {
			SetListener();
		}
		if (savedInstanceState != null) {
			info.ids = savedInstanceState.getString("items");
			info.lastTimeofUpdatePopup = savedInstanceState.getLong("time", System.currentTimeMillis());
			if (info.ids != null) {
				info.CheckNoticationsExtras(info.ids, savedInstanceState);
			}
		} else 
			info.lastTimeofUpdatePopup =  System.currentTimeMillis();
		if (extras != null) {
			info.ids = extras.getString("SMARTNOTIFY.IDS");
			if (info.ids != null && info.ids.length() == 0)
				info.ids = null;
			// The "events" extra, written by onDestroy, is joined to the ids from SMARTNOTIFY.IDS.
			if (info.ids == null)
				info.ids = extras.getString("events");
			else
				info.ids = info.ids + extras.getString("events");
			info.CheckNoticationsExtras(info.ids, extras);
		}
		Prefs.ReadNotificationWindowItems(this);
		if (Prefs.notificationitems != null) {
			if (info.ids != null)
				info.ids = info.ids + Prefs.notificationitems;
			else
				info.ids = Prefs.notificationitems;
		}
		if (!TimeCheck())
			hideafterstart = true;
		// For a hidden start, the lists are loaded and their ids saved as Prefs.notificationitems,
		// so a later open restores them, before the task moves back.
		if (hideafterstart && !info.skipdontnotify) {
			if (Prefs.smsalert)
				info.FillSMSList(0, true, false);
			if (Prefs.callsalert)
				info.FillCallsList(0, true);
			info.CheckEventItems(0);
			Intent intent = new Intent(this, SNBroadcastReceiver.class);
			String time = String.format(StaticFunctions.GetEnLocale(), "%d", System.currentTimeMillis());
			intent.setAction(new StringBuilder("SMARTNOTIFY.SHOWPOPUPWINDOW").append(time).toString());
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			String ides = info.GetItemsList(0, bundle, false);
			Prefs.notificationitems = ides;
			Prefs.SaveNotificationWindowItems(this);
			if (ides != null) {
				intent.putExtra("SMARTNOTIFY.IDS", ides);
				PendingIntent.getBroadcast(this, 0, intent,
						Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
				Prefs.GetString(this, R.string.app_name);
				Prefs.GetString(this, R.string.taptoshowpopup);
			}
			moveTaskToBack(true);
		}
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		if (Prefs.ownlocker) {
			boolean lockit = false;
			boolean screenon;
			if (savedInstanceState != null) {
				lockit = savedInstanceState.getBoolean("locked", false);
			}
			if (mfl != null) {
				newlock = new SNLocker(this, null);
				newlock.setLayoutParams(layoutParams);
				mfl.addView(newlock, 1);
				screenon = IsScreenOn();
				// The locker stays locked only when state was restored as locked, or when
				// displayon is set, the screen was off and nokeylock is not set.
				if (!lockit && (!Prefs.displayon || screenon || Prefs.nokeylock))
						newlock.Unlock();

			}
		} else
			newlock = null;
		// The first item check runs before the receiver is registered, and it may finish the
		// activity when nothing is pending.
		CheckNewItems();
		intentFilter = new IntentFilter();
		intentFilter.addAction("SMARTNOTIFY.SMS");
		intentFilter.addAction("SMARTNOTIFY.DURATION");
		intentFilter.addAction("SMARTNOTIFY.BEEP");
		intentFilter.addAction("SMARTNOTIFY.REMOVEALARM");
		intentFilter.addAction("SMARTNOTIFY.SCREENON");
		intentFilter.addAction("SMARTNOTIFY.ODLOZIT");
		intentFilter.addAction("SMARTNOTIFY.POPUP");
		intentFilter.addAction("SMARTNOTIFY.POPUPFINISH");
		intentFilter.addAction("SMARTNOTIFY.REMOVENOTIFICATIONITEM");

		// From API 33 a runtime receiver must declare whether it is exported; these actions are
		// kept inside the app, below API 33 by the app's own signature permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(intentReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(intentReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	public SmartNotifyNew() {
		info = new SNFunctions();
	}

	/**
	 * Refills the SMS, call and event lists on page 0, and UpdateItemsList returns how many are
	 * new. The ids gathered in onCreate or by ODLOZIT are then dropped as used. New items may arm
	 * reminders and wake the screen, an empty list finishes the activity, and otherwise the time
	 * refresh is rescheduled.
	 */
	void CheckNewItems() {
		checkingnew = true;
		if (Prefs.smsalert)
			info.FillSMSList(0, true, false);
		if (Prefs.callsalert)
			info.FillCallsList(0, true);
		info.CheckEventItems(0);
		newcount = info.UpdateItemsList(0, null, true);
		info.ids = null;
		if (newcount > 0) {
			// When any call item (type 1) is present, the system missed-call notification is
			// cleared.
			if (Build.VERSION.SDK_INT >= 18  && info.CountTypes(0, 1, false) > 0) {
				cancelMissedCallsNotification();
			}
			if (StaticFunctions.CanWriteSMS(this))
				info.SetSeen(0);
			long smstime = info.GetLastSMSTime(0);
			if (smstime != 0 && Prefs.lastsmstime != smstime) {
				Prefs.lastsmstime = smstime;
				Prefs.SavePrefs(this);
			}
			lastitemupdate = System.currentTimeMillis();
			if (Prefs.noticescount > 0 && Prefs.notices
					&& info.CheckItemsFlag(0,
							2L,
							newcount, false)
					&& info.CheckItemsFlag(0, 0L,
							newcount, true)) {
				// The reminder count comes from Prefs.noticescount, or, in the full version with a
				// times pattern, from the pattern length, so a four-entry pattern gives 4
				// reminders. Code 15 then starts the sensors.
				noticescount = Prefs.noticescount;
				if (Prefs.useremindertimespattern && Prefs.fullversion) {
					long[] times = Prefs.GetPatternFromString(
							Prefs.remindertimespattern, false, false, 60);
					noticescount = times.length;
				}
				info.AlarmUpominka(Math.round(Prefs.noticemins * 60 * 1000), 0);
				info.viewhandler.sendEmptyMessage(15);
			}
			// Wakes the screen only when no call is active, locking the own locker first if the
			// screen is off.
			if (Prefs.displayon
					&& info.CheckItemsFlag(0,
							64L,
							newcount, false)
					&& (Prefs.extrastate == null || Prefs.extrastate
							.compareTo(TelephonyManager.EXTRA_STATE_IDLE) == 0)) {
				if (newlock != null && !IsScreenOn() && !Prefs.nokeylock)
					newlock.Lock();
				ScreenOn();
			}
		}
		if (info.pages[0].itemslist == null || info.pages[0].itemslist.size() == 0) {
			// checkingnew is cleared before finish so the close button is not left blocked.
			checkingnew = false;
			finish();
			return;
		}
		info.UpdateItemsTime(0);
		info.viewhandler.removeMessages(60);
		info.viewhandler.sendEmptyMessageDelayed(60,
				TIMENOTICEEXT * 1000);
		checkingnew = false;
	}
}
