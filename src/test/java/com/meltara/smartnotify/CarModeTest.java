/*
 * Robolectric tests that switch car mode and speak mode in three ways: through broadcasts to
 * SNBroadcastReceiver, through Bluetooth connect and disconnect broadcasts while BackgroundService
 * exists, and through the main screen's start extras. Each test starts from the preferences
 * written in setUp and then checks the static AppSettings fields, the saved preferences and the
 * notification under id 2. Car mode switches on only after DetailFixtures.unlock installs the full
 * version. Nothing sent is handled until the main looper is idled.
 */
package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.providers.StandInProviders;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class CarModeTest {
	/**
	 * The only device listed in "carmodehf", so its connection counts as the car's.
	 */
	private static final String CAR = "00:11:22:33:44:55";
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

	@Before
	public void setUp() {
		StandInProviders.register();
		// Car mode and reading aloud start off, and only CAR is a car device. The preferences are
		// committed before loadSettings runs so that the static settings start from these values.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("carmode", false)
				.putBoolean("autospeak", false).putStringSet("carmodehf", Collections.singleton(CAR)).commit();
		AppSettings.loadSettings(app, true, true);
	}


	private void send(String action) {
		// An explicit intent reaches the receiver directly. Idling the looper delivers the
		// broadcast, and without it the assertions would still see the old state.
		app.sendBroadcast(new Intent(app, SNBroadcastReceiver.class).setAction(action));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reads the stored value, as opposed to the static field, so the tests can check both memory
	 * and storage.
	 */
	private boolean savedCarMode() {
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("carmode", false);
	}

	private Notification carNotification() {
		// Returns null while no notification with that id is shown.
		return shadowOf(notifications).getNotification(2);
	}

	/** SWITCHCARMODE needs the full version; then it switches on with its notification, whose tap switches it off. */
	@Test
	public void switchCarModeFromBroadcastAndNotification() throws Exception {
		// Before the unlock the switch is refused. Car mode stays off, no notification is posted,
		// and an incomingtoast broadcast carries the infullonly text.
		send("SMARTNOTIFY.SWITCHCARMODE");
		assertFalse(AppSettings.carMode);
		assertNull(carNotification());
		boolean told = false;
		// Scans every broadcast sent so far. `told` stays true once any one of them matches.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			told |= "com.meltara.smartnotify.incomingtoast".equals(sent.getAction())
					&& sent.getStringExtra("text").equals(app.getString(R.string.infullonly));
		assertTrue(told);

		DetailFixtures.unlock();
		send("SMARTNOTIFY.SWITCHCARMODE");
		assertTrue(AppSettings.carMode);
		assertTrue(savedCarMode());
		assertEquals(app.getString(R.string.carmodeondesc), carNotification().extras.getString(Notification.EXTRA_TITLE));
		// Switching car mode on also sends UPDATECARBUTTON.
		boolean buttonUpdated = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			buttonUpdated |= "SMARTNOTIFY.UPDATECARBUTTON".equals(sent.getAction());
		assertTrue(buttonUpdated);

		// Fires the notification's tap intent. The idle lets its broadcast run before the checks.
		carNotification().contentIntent.send();
		ShadowLooper.idleMainLooper();
		assertFalse(AppSettings.carMode);
		assertFalse(savedCarMode());
		assertNull(carNotification());
	}

	/** The chosen Bluetooth device switches car mode on when it connects; a disconnect switches it off. */
	@Test
	public void chosenBluetoothDeviceSwitchesCarMode() {
		DetailFixtures.unlock();
		// The service is created before the Bluetooth broadcasts, and it is destroyed at the end
		// of the test.
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// A device that is not listed leaves car mode off.
		connect(BluetoothDevice.ACTION_ACL_CONNECTED, adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"));
		assertFalse(AppSettings.carMode);
		connect(BluetoothDevice.ACTION_ACL_CONNECTED, adapter.getRemoteDevice(CAR));
		assertTrue(AppSettings.carMode);
		assertTrue(carNotification() != null);
		connect(BluetoothDevice.ACTION_ACL_DISCONNECTED, adapter.getRemoteDevice(CAR));
		assertFalse(AppSettings.carMode);
		assertNull(carNotification());
		service.destroy();
	}

	private void connect(String action, BluetoothDevice device) {
		// An implicit intent carrying the device extra, shaped like the system's connection
		// broadcasts.
		app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		ShadowLooper.idleMainLooper();
	}

	/** The main screen's start extras switch car mode (full version only) and speak mode, then it closes. */
	@Test
	public void mainScreenExtrasSwitchCarAndSpeakMode() {
		// Without the unlock, CARMODEON changes nothing, yet the screen still finishes.
		assertTrue(open("CARMODEON").isFinishing());
		assertFalse(AppSettings.carMode);
		DetailFixtures.unlock();
		open("CARMODEON");
		assertTrue(AppSettings.carMode);
		assertTrue(savedCarMode());
		open("CARMODEOFF");
		assertFalse(AppSettings.carMode);
		assertNull(carNotification());
		open("SPEAKMODEON");
		assertTrue(AppSettings.autoSpeak);
		open("SPEAKMODEOFF");
		// The default here is true, so the check fails if the key is missing as well as if it is
		// on.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("autospeak", true));
	}

	private SmartNotifyMain open(String extra) {
		// setup() takes the screen through create, start and resume with the extra set to true.
		// The idle then runs whatever it posted.
		SmartNotifyMain main = Robolectric.buildActivity(SmartNotifyMain.class,
				new Intent(app, SmartNotifyMain.class).putExtra(extra, true)).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** SWITCHSPEAK turns reading aloud on and off and keeps the choice. */
	@Test
	public void switchSpeakTogglesReadingAloud() {
		// Starting from setUp's false, the first broadcast turns reading aloud on, saves it and
		// shows the "on" toast. The second broadcast reverses all three.
		send("SMARTNOTIFY.SWITCHSPEAK");
		assertTrue(AppSettings.autoSpeak);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("autospeak", false));
		assertEquals(app.getString(R.string.autospeakon), ShadowToast.getTextOfLatestToast());
		send("SMARTNOTIFY.SWITCHSPEAK");
		assertFalse(AppSettings.autoSpeak);
		assertEquals(app.getString(R.string.autospeakoff), ShadowToast.getTextOfLatestToast());
	}
}
