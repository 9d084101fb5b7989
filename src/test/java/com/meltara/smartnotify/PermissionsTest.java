/*
 * Tests the permissions and first-run screen as the main screen starts it. startFrom launches the
 * screen for a result from a plain activity and builds the screen from the started intent, so the
 * screen sees the chosen request code. The tests check which intents the buttons start, that
 * buttons for rights already granted are disabled after refreshState, and which result code the
 * screen finishes with. The shadows of the system services stand in for what the user has granted.
 */
package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephony;
import unnamed.AppSettings;

/** Job 27: the permissions and first-run screen, started as the main screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The main screen's start: startActivityForResult(new Intent(this, SmartNotifyPermissions.class), code). */
    private ActivityController<SmartNotifyPermissions> startFrom(int requestCode) {
        // The bare activity only issues the start; the screen is built from the started intent.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        main.startActivityForResult(new Intent(main, SmartNotifyPermissions.class), requestCode);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The request code is checked so that each test knows the screen was started with the code
        // it chose.
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(SmartNotifyPermissions.class, started.intent).setup();
    }

    private static Intent tap(Activity screen, int id) {
        // Clicks the view and returns the start it caused, taken off the queue; it is null if
        // nothing was started.
        screen.findViewById(id).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void firstRunButtonsOpenTheirSettingsAndStartUsingReturns996() {
        // Makes the SMS role available so that the default-SMS button can request it.
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
        SmartNotifyPermissions screen = startFrom(998).get();
        String pkg = "package:" + app.getPackageName();
        // Each row gives a button id as text, the action that button must start and, where not
        // null, the exact data string; pkg is this app's package URI.
        String[][] expected = {
                { "" + R.id.setasdefaultphoneapp, RoleManager.ACTION_REQUEST_ROLE, null },
                { "" + R.id.setasdefaultsmsapp, RoleManager.ACTION_REQUEST_ROLE, null },
                { "" + R.id.setnotificationsaccess, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, null },
                { "" + R.id.overlaysettings, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg },
                { "" + R.id.disablebatteryoptimisation, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg },
                { "" + R.id.enablesilentmode, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, null },
                { "" + R.id.checkAlarms, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg },
                { "" + R.id.privacypolicy, Intent.ACTION_VIEW, "http://www.app-privacy.example/download/sn-privacy.htm" },
                { "" + R.id.buyfull, Intent.ACTION_VIEW, "market://details?id=com.meltara.smartnotifyunlock" } };
        for (String[] e : expected) {
            Intent started = tap(screen, Integer.parseInt(e[0]));
            assertEquals(e[1], started.getAction());
            if (e[2] != null) assertEquals(e[2], started.getDataString());
        }
        assertEquals(SmartNotifySelectApps.class.getName(), tap(screen, R.id.selectapps).getComponent().getClassName());
        // A second tap is read from the for-result queue to check which role it requests.
        screen.findViewById(R.id.setasdefaultsmsapp).performClick();
        assertEquals(RoleManager.ROLE_SMS, shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_ROLE_NAME));

        screen.findViewById(R.id.setmainpermissions).performClick();
        // All of the screen's permissions are requested in one call with request code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(screen.allPermissions.length, shadowOf(screen).getLastRequestedPermission().requestedPermissions.length);

        screen.findViewById(R.id.startusing).performClick();
        assertTrue(screen.isFinishing());
        // startusing finishes the screen with 996.
        assertEquals(996, shadowOf(screen).getResultCode());
    }

    @Test
    public void buttonsOfWhatIsGrantedAreDisabled() {
        // Nothing is granted yet, so every button is enabled and the buy button is visible.
        SmartNotifyPermissions screen = startFrom(999).get();
        int[] all = { R.id.setmainpermissions, R.id.setasdefaultphoneapp, R.id.setasdefaultsmsapp, R.id.setnotificationsaccess,
                R.id.overlaysettings, R.id.disablebatteryoptimisation, R.id.enablesilentmode, R.id.checkAlarms };
        for (int id : all) assertTrue(screen.findViewById(id).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buyfull).getVisibility());

        // Every checked right is granted through its shadow, and unlock stands for the full
        // version.
        shadowOf(app).grantPermissions(screen.allPermissions);
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationListenerAccessGranted(new ComponentName(app, NLService.class), true);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        DetailFixtures.unlock();

        // refreshState reads the state again without recreating the screen; afterwards every
        // button is disabled and the buy button is gone.
        screen.refreshState();
        for (int id : all) assertFalse(screen.findViewById(id).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.buyfull).getVisibility());
    }

    @Test
    public void resultCodesTellTheMainScreenWhatHappened() {
        // Left without the required permissions: cancelled, so the main screen closes.
        ActivityController<SmartNotifyPermissions> c = startFrom(999);
        // Finishing without the required permissions gives RESULT_CANCELED.
        c.get().finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());

        // Left with them granted: 999.
        c = startFrom(999);
        // Granting requiredPermissions alone, not allPermissions, is enough for 999.
        shadowOf(app).grantPermissions(c.get().requiredPermissions);
        c.get().finish();
        assertEquals(999, shadowOf(c.get()).getResultCode());

        // The theme settings opened from the screen: 997, so the main screen is recreated.
        c = startFrom(998);
        Intent themeScreen = tap(c.get(), R.id.apperance);
        assertEquals(PrefsActivity.class.getName(), themeScreen.getComponent().getClassName());
        // The PREFSRES extra must name the theme preferences resource.
        assertEquals(R.xml.themeprefs, themeScreen.getIntExtra("PREFSRES", 0));
        c.get().finish();
        assertEquals(997, shadowOf(c.get()).getResultCode());

        // The theme switched on the screen: 997 after the screen is recreated, and the theme is saved.
        c = startFrom(998);
        // themeIndex is a static field, so it is read before and after the tap.
        int theme = AppSettings.themeIndex;
        c.get().findViewById(R.id.lighttheme).performClick();
        assertNotEquals(theme, AppSettings.themeIndex);
        // recreate rebuilds the screen as the theme switch would, and the 997 must survive it.
        c.recreate();
        c.get().findViewById(R.id.startusing).performClick();
        assertEquals(997, shadowOf(c.get()).getResultCode());
        // Reloading settings shows the new theme was saved and not only set in memory.
        AppSettings.loadSettings(app, true, true);
        assertNotEquals(theme, AppSettings.themeIndex);
    }
}
