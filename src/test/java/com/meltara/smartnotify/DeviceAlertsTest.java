/*
 * Drives BackgroundService under Robolectric and checks how it reacts to battery, Wi-Fi and mobile
 * network changes. A test first writes preferences, loads AppSettings and creates the service. It
 * then sends an event and idles the main looper so the receivers run before any assertion. Tones
 * are recognised by the data source each shadow media player was given; the players are collected
 * through a create listener and cleared between steps. Notifications and toasts are checked too,
 * and the BATTNOTIFY alarm is found and fired by hand.
 */
package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import stubs.providers.StandInProviders;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class DeviceAlertsTest {
	/**
	 * Tone URIs used both as preference values and as media player data sources, so played() can
	 * match a player back to a tone by the same URI.
	 */
	private static final String FULL = "content://tones/full", UNPLUGGED = "content://tones/unplugged",
			LEVEL = "content://tones/level", HOT = "content://tones/hot", WIFI_ON = "content://tones/wifion",
			WIFI_OFF = "content://tones/wifioff", NO_SERVICE = "content://tones/noservice";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private ShadowAlarmManager alarms;
	private ServiceController<BackgroundService> service;

	@Before
	public void setUp() {
		StandInProviders.register();
		// Each tone gets shadow media info, 500 ms long with no preparation delay, so a player
		// given that URI can be prepared and played in the shadow.
		for (String tone : new String[] { FULL, UNPLUGGED, LEVEL, HOT, WIFI_ON, WIFI_OFF, NO_SERVICE })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo(500, 0));
		// Every player the service creates is appended here; tests clear the list to see only what
		// a later step plays.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@After
	public void tearDown() {
		// Only set once a test has called start, so a test that never started the service has
		// nothing to destroy.
		if (service != null) service.destroy();
	}

	/**
	 * Settings come as key, value pairs, all stored as strings; an odd count would index past the
	 * array.
	 */
	private void start(String... settings) {
		// Clearing first keeps preferences from one test out of the next.
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit().clear();
		for (int i = 0; i < settings.length; i += 2) editor.putString(settings[i], settings[i + 1]);
		// commit writes synchronously, so the values are in place before AppSettings reads them.
		editor.commit();
		AppSettings.loadSettings(app, true, true);
		// The service is created only after the settings load, so it starts with the values just
		// written.
		service = Robolectric.buildService(BackgroundService.class).create();
	}

	private boolean played(String tone) {
		DataSource source = DataSource.toDataSource(app, Uri.parse(tone));
		// True if any player recorded since the list was last cleared was given this tone's URI.
		for (ShadowMediaPlayer player : players)
			if (source.equals(player.getDataSource())) return true;
		return false;
	}

	private void battery(int level, int plugged, int temperature) {
		// With scale 100 the level is a percentage, so level 20 means 20 %; the temperature extra
		// is in tenths of a degree Celsius, so 41 is sent as 410.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
				.putExtra("plugged", plugged).putExtra("temperature", temperature * 10));
		// Runs the queued broadcast on the main looper so the receivers have finished before the
		// caller asserts.
		ShadowLooper.idleMainLooper();
	}

	private ShadowAlarmManager.ScheduledAlarm batteryAlarm() {
		// Returns the first scheduled alarm whose saved intent's action starts with
		// SMARTNOTIFY.BATTNOTIFY, or null when none is pending.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getAction().startsWith("SMARTNOTIFY.BATTNOTIFY")) return alarm;
		return null;
	}

	/** Fires the BATTNOTIFY alarm as the alarm manager would, and returns its count. */
	private int fireBatteryAlarm() {
		ShadowAlarmManager.ScheduledAlarm alarm = batteryAlarm();
		// The count is read from the alarm's intent before firing, -1 if it has none; a pending
		// alarm must exist, as alarm is used without a null check.
		int count = shadowOf(alarm.operation).getSavedIntent().getIntExtra("count", -1);
		alarms.fireAlarm(alarm);
		// Idling lets the service handle the fired intent, so any alarm it schedules next is
		// visible to batteryAlarm.
		ShadowLooper.idleMainLooper();
		return count;
	}

	/** A charged battery posts its notification and repeats its tone until the charger is pulled. */
	@Test
	public void fullBatteryAlertRepeatsWhileCharging() {
		start("fullbatterytone", FULL, "showbatterynotification", "true", "batterycount", "2", "actone", UNPLUGGED);
		// Charging (plugged 1) at 98 and 99 % schedules no alarm yet; the alert starts only at 100
		// %.
		battery(98, 1, 30);
		battery(99, 1, 30);
		assertNull(batteryAlarm());
		battery(100, 1, 30);
		// The full-battery alert is posted under notification id 1.
		Notification full = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals(app.getString(R.string.fullbatterytone), full.extras.getString(Notification.EXTRA_TITLE));
		// With batterycount set to 2 the first alarm carries a count of 3; firing it plays the
		// full tone and shows the same text as a toast.
		assertEquals(3, fireBatteryAlarm());
		assertTrue(played(FULL));
		assertEquals(app.getString(R.string.fullbatterytone), ShadowToast.getTextOfLatestToast());
		// Another alarm follows the first, which is how the tone repeats.
		assertNotNull(batteryAlarm());

		// Cleared so the next check sees only what pulling the charger plays.
		players.clear();
		// plugged 0 means the charger is pulled at the same level, which plays the actone tone and
		// removes notification 1.
		battery(100, 0, 30);
		assertTrue(played(UNPLUGGED));
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
		players.clear();
		// The alarm left pending from before still fires, but once unplugged it plays nothing and
		// schedules no further alarm.
		fireBatteryAlarm();
		assertFalse(played(FULL));
		assertNull(batteryAlarm());
	}

	/** The temperature alert starts when the battery gets hot; level tones sound on the way down only. */
	@Test
	public void temperatureAndLevelThresholds() {
		// The temperature alert is set above 40 °C, and the level tone for each level listed in
		// battlevelpattern, here 25 and 20.
		start("batterytemptone", HOT, "batterytempvalue", "40", "battleveltone", LEVEL, "battlevelpattern", "25,20");
		// Discharging from 21 to 20 % crosses the 20 threshold going down, so the level tone
		// plays; 38 and 39 °C stay below the limit.
		battery(21, 0, 38);
		battery(20, 0, 39);
		assertTrue(played(LEVEL));
		assertNull(batteryAlarm());
		players.clear();
		// Dropping to 19 and rising back to 20 crosses 20 going up, so no level tone plays; 41 °C
		// passes 40 and schedules the alarm.
		battery(19, 0, 39);
		battery(20, 0, 41);
		assertFalse(played(LEVEL));
		// The temperature alarm carries a count of 16, plays the hot tone, and another is pending
		// after it fires.
		assertEquals(16, fireBatteryAlarm());
		assertTrue(played(HOT));
		assertNotNull(batteryAlarm());
	}

	private void wifi(NetworkInfo.State state, int wifiState) throws InterruptedException {
		// A Wi-Fi NetworkInfo whose detailed state follows the coarse one, CONNECTED or else
		// DISCONNECTED, with subtype 0 and marked available.
		NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, state);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
		ShadowLooper.idleMainLooper();
		// Polls up to 100 times 20 ms, about two seconds, for AppSettings.wifiState to reach the
		// expected value; if it never does, the helper carries on and the assertions report it.
		for (int i = 0; i < 100 && AppSettings.wifiState != wifiState; i++) Thread.sleep(20);
		// Idles again so work posted while waiting runs before the checks.
		ShadowLooper.idleMainLooper();
	}

	/** Wi-Fi connect and disconnect play their tones and name the network in a toast. */
	@Test
	public void wifiChangesSoundAndToast() throws Exception {
		start("wifiserviceon", WIFI_ON, "wifiserviceoff", WIFI_OFF);
		// The connection info names the network Home, which both toasts are expected to show.
		WifiInfo home = ShadowWifiInfo.newInstance();
		shadowOf(home).setSSID("Home");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
		// Starting from 0 makes the CONNECTED broadcast a change to state 1.
		AppSettings.wifiState = 0;
		wifi(NetworkInfo.State.CONNECTED, 1);
		assertTrue(played(WIFI_ON));
		// Formatting wificonnect with an empty name and trimming leaves its fixed text, so this
		// prefix check does not depend on the network name; the next line checks the name.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.wificonnect, "").trim()));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Home"));
		wifi(NetworkInfo.State.DISCONNECTED, 0);
		assertTrue(played(WIFI_OFF));
		// The disconnect toast still names Home, as the connection info is left as it was.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Home"));
	}

	/** Losing and regaining the mobile network plays the chosen tone; the first report only records the state. */
	@Test
	public void mobileServiceOutPlaysItsTone() {
		start("serviceoff", NO_SERVICE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		ServiceState state = new ServiceState();
		state.setState(ServiceState.STATE_OUT_OF_SERVICE);
		shadowOf(telephony).setServiceState(state);
		// Idling lets each state change be delivered before the next one is set.
		ShadowLooper.idleMainLooper();
		ServiceState in = new ServiceState();
		in.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf(telephony).setServiceState(in);
		ShadowLooper.idleMainLooper();
		// Clearing drops anything the earlier reports played, so only the return to out of service
		// is checked.
		players.clear();
		// The out-of-service state object from the first report is set again.
		shadowOf(telephony).setServiceState(state);
		ShadowLooper.idleMainLooper();
		assertTrue(played(NO_SERVICE));
	}
}
