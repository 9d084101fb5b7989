/*
 * Each button in buttonIds goes to ClickHandler case 21. Whenever the screen comes back, through
 * onResume, onActivityResult or onRequestPermissionsResult, refreshState checks every grant again
 * and rebuilds the array of missing permissions. themeChanged and resultCode survive recreation
 * through the saved state bundle. finish turns them, together with the required permissions check,
 * into the result code the caller reads.
 */
package com.meltara.smartnotify;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.ClickHandler;
import unnamed.ViewUtils;

/**
 * First-run and permissions screen: runtime permissions, the phone and SMS roles, notification
 * access, overlay, battery optimisation, Do Not Disturb access, exact alarms, theme, privacy policy
 * and the full version (ClickHandler case 21). Buttons of what is already granted are disabled.
 * The main screen starts it with request 999 or 998 and reads the result code: 996 after "start
 * using" (the main screen checks the permissions), 997 after a theme change (the main screen is
 * recreated), 999 when it is left with the required permissions granted, else RESULT_CANCELED.
 */
public class SmartNotifyPermissions extends BaseActivity {

	/** The permissions not granted yet, asked for by the permissions button. */
	public String[] permissions = new String[0];
	/**
	 * Set when the theme was changed here; finish then reports 997 ahead of every other result.
	 */
	public boolean themeChanged;
	public boolean overlayRequested;
	/**
	 * RESULT_OK, set through setResultCode, makes finish report 996 unless the theme changed.
	 */
	public int resultCode = RESULT_CANCELED;
	public final ClickHandler clickHandler = new ClickHandler(this, 21);
	/**
	 * Wired to clickHandler in onCreate; refreshState enables or disables several of these by what
	 * is already granted.
	 */
	public final int[] buttonIds = new int[] { R.id.setmainpermissions, R.id.setasdefaultphoneapp,
			R.id.setasdefaultsmsapp, R.id.setnotificationsaccess, R.id.selectapps, R.id.overlaysettings,
			R.id.disablebatteryoptimisation, R.id.enablesilentmode, R.id.checkAlarms, R.id.lighttheme, R.id.apperance,
			R.id.privacypolicy, R.id.buyfull, R.id.startusing };

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.loadSettings(this, false, false);
		ViewUtils.applyLocale(this, AppSettings.language);
		setTheme(controller.resolveTheme(1, -1));
		applyImmersiveWindow();
		// A theme change recreates the screen; what it should report is kept.
		if (savedInstanceState != null) {
			themeChanged = savedInstanceState.getBoolean("THEMECHANGED", false);
			resultCode = savedInstanceState.getInt("RESULTCODE", RESULT_CANCELED);
		}
		View root = getLayoutInflater().inflate(R.layout.permissions, null);
		setContentView(root);
		controller.rootView = root;
		ViewUtils.setClickListeners(root, buttonIds, clickHandler, null);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("THEMECHANGED", themeChanged);
		outState.putInt("RESULTCODE", resultCode);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Back from the overlay settings, whatever was chosen there is shown.
		overlayRequested = false;
		refreshState();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 3 returns the chosen apps, which are read into the settings and saved at once.
		if (requestCode == 3 && resultCode == RESULT_OK) {
			AppSettings.readSelectedApps(data);
			AppSettings.saveSettings(this);
		}
		// Refreshes after every result, cancelled ones too, as a setting may have changed in the
		// opened screen.
		refreshState();
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		refreshState();
	}

	public final void setResultCode(int code) {
		resultCode = code;
	}

	/**
	 * Does nothing when no app can open the URL.
	 */
	public final void openUrl(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
		}
	}

	@Override
	public final void finish() {
		int code;
		// The order matters: a theme change wins over start using, which wins over the permissions
		// check; e.g. themeChanged with resultCode RESULT_OK still gives 997.
		if (themeChanged) {
			code = 997;
		} else if (resultCode == RESULT_OK) {
			code = 996;
		} else if (hasAllPermissions(requiredPermissions)) {
			code = 999;
		} else {
			code = RESULT_CANCELED;
		}
		// setResult has to come before super.finish for the caller to receive the code.
		setResult(code);
		super.finish();
	}

	/**
	 * Disables the buttons of what is granted already and labels the theme button.
	 */
	public final void refreshState() {
		View root = controller.rootView;
		ArrayList<String> missing = new ArrayList<String>();
		// Rebuilt from allPermissions on every refresh, so a permission granted meanwhile drops
		// out; when all are granted the array is empty and the permissions button is disabled.
		for (String permission : allPermissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		permissions = missing.toArray(new String[missing.size()]);
		ViewUtils.setViewEnabled(root, R.id.setmainpermissions, permissions.length > 0);
		ViewUtils.setViewEnabled(root, R.id.setasdefaultphoneapp, !AppSettings.isDefaultDialer(this));
		ViewUtils.setViewEnabled(root, R.id.setasdefaultsmsapp, !AppSettings.isDefaultSmsApp(this));
		ViewUtils.setViewEnabled(root, R.id.setnotificationsaccess, !AppSettings.hasNotificationAccess(this));
		ViewUtils.setViewEnabled(root, R.id.overlaysettings, !Settings.canDrawOverlays(this));
		PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A missing PowerManager leaves the button enabled; the Do Not Disturb check below does
		// the same for a missing NotificationManager.
		ViewUtils.setViewEnabled(root, R.id.disablebatteryoptimisation,
				power == null || !power.isIgnoringBatteryOptimizations(getPackageName()));
		NotificationManager notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		ViewUtils.setViewEnabled(root, R.id.enablesilentmode,
				notifications == null || !notifications.isNotificationPolicyAccessGranted());
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Below API 31 exact alarms need no grant, so the button stays disabled there.
		ViewUtils.setViewEnabled(root, R.id.checkAlarms,
				Build.VERSION.SDK_INT >= 31 && alarms != null && !alarms.canScheduleExactAlarms());
		// With themeIndex 6 the button offers the dark look, otherwise the light theme.
		ViewUtils.setTextViewOrHide(root, R.id.lighttheme,
				ViewUtils.getStringSafe(this, AppSettings.themeIndex == 6 ? R.string.darklook : R.string.lighttheme), -1);
		ViewUtils.setViewVisibility(root, R.id.buyfull, AppSettings.hasFullVersion() ? View.GONE : View.VISIBLE);
	}
}
