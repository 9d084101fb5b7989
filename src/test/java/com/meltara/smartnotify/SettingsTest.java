/*
 * Drives the app's settings screens under Robolectric the way a user would: each screen is opened
 * through AppSettings.openPreferences from a plain activity, rows are tapped through the screen's
 * own list adapter, dialogs are filled in and confirmed, and results of started activities are
 * passed back with receiveResult. The checks read the static fields of AppSettings, so each test
 * asserts on the values loaded into that shared state and not only on what was stored. Backup and
 * restore go through a folder served by FolderDocumentsProvider. The selection screens are built
 * from the intents the settings screen started, so each started intent must be popped before it
 * can be answered.
 */
package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract;
import android.widget.ListView;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import stubs.providers.FolderDocumentsProvider;
import stubs.providers.StandInProviders;
import unnamed.AppSettings;

/** Job 26: the settings screens, their actions, and backup and restore to a chosen folder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences of the application; the backup test writes into them directly with
     * commit(), which writes at once, so the values are in place before anything loads or backs
     * them up.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // Runs before every test, so whatever this registers is in place before any screen is
        // opened.
        StandInProviders.register();
    }

    /** Opens a settings screen the way the menus do, through AppSettings.openPreferences. */
    private ActivityController<PrefsActivity> open(int xml) {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric does not launch what openPreferences starts; the intent is only recorded, so
        // it is popped from the helper's shadow and used to build the settings activity, which
        // setup() takes through create, start and resume.
        AppSettings.openPreferences(main, xml, false);
        return Robolectric.buildActivity(PrefsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** A tap on the row of the preference in its screen's list. */
    private static Preference tap(PrefsActivity screen, String key) {
        Preference p = screen.findPreference(key);
        // The cast requires the preference to sit directly on a PreferenceScreen, whose root
        // adapter lists its rows.
        PreferenceScreen parent = (PreferenceScreen) p.getParent();
        // Finds the row holding this very preference object and clicks that position, which runs
        // the same handling as a real tap, including starting intents and opening dialogs; the
        // identity check lets only one row match.
        for (int i = 0; i < parent.getRootAdapter().getCount(); i++) {
            if (parent.getRootAdapter().getItem(i) == p) parent.onItemClick(null, null, i, 0);
        }
        return p;
    }

    private static ShadowActivity.IntentForResult started(PrefsActivity screen) {
        // Each call pops the next activity started for a result, so the calls must follow the
        // order of the taps that started them.
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void settingsRunTheirActions() {
        // A resource of 0 gives the main settings screen, as the PREFSRES extra checked next
        // shows.
        PrefsActivity screen = open(0).get();
        assertEquals(R.xml.prefs, screen.getIntent().getIntExtra("PREFSRES", 0));

        // The popup test row both posts a notification and starts SmartNotifyPopup, with the
        // popuptest string as its NUMBER extra.
        tap(screen, "popuptest");
        assertFalse(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        Intent popup = shadowOf(screen).getNextStartedActivity();
        assertEquals(SmartNotifyPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals(app.getString(R.string.popuptest), popup.getStringExtra("NUMBER"));

        tap(screen, "enablenotifications");
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        tap(screen, "setasdefault");
        assertEquals(0, started(screen).requestCode);
        tap(screen, "selectapplications");
        assertEquals(SmartNotifySelectApps.class.getName(), started(screen).intent.getComponent().getClassName());

        // Options for unknown numbers: the number settings screen, its result kept for the callers.
        tap(screen, "unknownoptions");
        ShadowActivity.IntentForResult numberSettings = started(screen);
        // The unknown-numbers row starts the number settings screen for a result with request code
        // 7 and the UNKNOWNNUMBER marker as its number.
        assertEquals(7, numberSettings.requestCode);
        assertEquals("UNKNOWNNUMBER", numberSettings.intent.getStringExtra("NUMBER"));
        // The answer names UNKNOWNNUMBER and carries flags 0x20; afterwards a number with no
        // settings of its own, 123456, reads back those same flags.
        shadowOf(screen).receiveResult(numberSettings.intent, Activity.RESULT_OK,
                new Intent().putExtra("NUMBER", "UNKNOWNNUMBER").putExtra("FLAGS", 0x20L));
        assertEquals(0x20L, AppSettings.getUnknownNumberExtras("123456").flags);
    }

    /** Taps a dialog preference, lets set fill in its dialog, and presses OK. */
    private static <P extends DialogPreference> void edit(PrefsActivity screen, String key, java.util.function.Consumer<P> set) {
        // The cast is unchecked: the type named in the caller's lambda must match the preference
        // class behind key, or the lambda call throws a ClassCastException.
        P p = (P) tap(screen, key);
        set.accept(p);
        ((AlertDialog) p.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the OK click posted before the caller checks
        // anything.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aSettingWrittenOnTheScreenIsTheValueTheAppLoads() {
        ActivityController<PrefsActivity> c = open(R.xml.popupprefs);
        // This tap toggles the popuptime check box, which the test expects to leave
        // quietRangeEnabled on.
        tap(c.get(), "popuptime");
        // The start time 7:30 is expected back as minutes since midnight: 7 * 60 + 30 = 450.
        edit(c.get(), "popuptimestart", (TimePreference p) -> { p.picker.setHour(7); p.picker.setMinute(30); });
        edit(c.get(), "popuptransparency", (SeekBarPreference p) -> p.seekBar.setProgress(60));
        edit(c.get(), "popupposition", (EditTextPreference p) -> p.getEditText().setText("2"));
        // The screen is paused, stopped and destroyed before any check, so the values asserted are
        // those AppSettings holds once the screen is gone.
        c.pause().stop().destroy();
        assertTrue(AppSettings.quietRangeEnabled);
        assertEquals(7 * 60 + 30, AppSettings.quietStartMinute);
        assertEquals(60, AppSettings.popupTransparency);
        assertEquals(2, AppSettings.popupGravity);

        c = open(0);
        // With the first and third bars at 255 and the middle one at 0, the colour is expected as
        // the opaque ARGB value 0xFFFF00FF: alpha FF, red FF, green 00, blue FF.
        edit(c.get(), "ledcolor", (ColorPickerPreference p) -> { p.bars[0].setProgress(255); p.bars[1].setProgress(0); p.bars[2].setProgress(255); });
        c.pause().stop().destroy();
        assertEquals(0xFFFF00FF, AppSettings.notificationColor);
    }

    @Test
    public void aRestoreBringsBackWhatTheBackupSaved() {
        // The folder's URI is what the picker result hands back below.
        Uri folder = FolderDocumentsProvider.register(new File(app.getCacheDir(), "picked"));
        // Each value here differs from the one written later, so the restore shows in every one of
        // them.
        prefs.edit().putBoolean("popuptime", true).putString("language", "de").putInt("popuptransparency", 60)
                .putStringSet("carmodehf", new HashSet<>(Arrays.asList("00:11:22:33:44:55"))).commit();
        ActivityController<PrefsActivity> c = open(0);
        // Loads these preferences into AppSettings, adds one selected app from the NAME0 and
        // PACKAGE0 extras and saves, so the backup covers both the preferences and the app list.
        AppSettings.loadSettings(app, false, false);
        AppSettings.readSelectedApps(new Intent().putExtra("NAME0", "Chat").putExtra("PACKAGE0", "com.example.chat"));
        AppSettings.saveSettings(app);
        tap(c.get(), "backupsave");
        ShadowActivity.IntentForResult picker = started(c.get());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Backup save is answered with request code 5 and backup read with 6; the folder URI comes
        // back as the result's data.
        assertEquals(5, picker.requestCode);
        shadowOf(c.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(folder));
        // The backup is written as SmartNotifyBackup inside the chosen folder; any non-empty
        // content passes.
        assertTrue(new File(app.getCacheDir(), "picked/SmartNotifyBackup").length() > 0);

        // Every backed-up value is changed and wifissid, a key absent from the backup, is added;
        // the empty intent clears the selected apps.
        prefs.edit().putBoolean("popuptime", false).putString("language", "fr").putInt("popuptransparency", 5)
                .putStringSet("carmodehf", new HashSet<String>()).putString("wifissid", "home").commit();
        AppSettings.readSelectedApps(new Intent());
        AppSettings.saveSettings(app);
        tap(c.get(), "backupread");
        picker = started(c.get());
        assertEquals(6, picker.requestCode);
        shadowOf(c.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(folder));
        // a folder that is gone by then changes nothing
        Uri gone = FolderDocumentsProvider.register(new File(app.getCacheDir(), "gone"));
        // Deleting the directory after registering leaves a URI whose folder no longer exists when
        // the read runs.
        new File(app.getCacheDir(), "gone").delete();
        tap(c.get(), "backupread");
        shadowOf(c.get()).receiveResult(started(c.get()).intent, Activity.RESULT_OK, new Intent().setData(gone));
        c.pause().stop().destroy();
        // Every value matches the first state: the restore replaced the later values, removed
        // wifissid and brought the app back, and the failed read left all of it as restored.
        assertTrue(AppSettings.quietRangeEnabled);
        assertEquals("de", AppSettings.language);
        assertEquals(60, AppSettings.popupTransparency);
        assertEquals(new HashSet<>(Arrays.asList("00:11:22:33:44:55")), AppSettings.carBluetoothDevices);
        assertFalse(prefs.contains("wifissid"));
        assertEquals("com.example.chat", AppSettings.apps.get(0).packageName);
    }

    /** Ticks the rows named in the list of a selection screen and presses OK. */
    private static void choose(Activity list, String... names) {
        ListView view = list.findViewById(R.id.listView);
        // populateItems lays out the rows so they exist as children; each row is matched by its
        // itemName text, clicked, and OK is pressed last.
        shadowOf(view).populateItems();
        for (int i = 0; i < view.getChildCount(); i++) {
            android.widget.TextView name = view.getChildAt(i).findViewById(R.id.itemName);
            if (Arrays.asList(names).contains(name.getText().toString())) view.getChildAt(i).performClick();
        }
        list.findViewById(R.id.okbutton).performClick();
    }

    @Test
    public void selectionScreensReturnWhatWasTicked() {
        // The calendar list and the bonded device list are read under these permissions.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.BLUETOOTH_CONNECT);
        for (String name : new String[] { "Home", "Work" }) {
            ContentValues v = new ContentValues();
            v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
            app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v);
        }
        ActivityController<PrefsActivity> c = open(0);
        tap(c.get(), "selectcalendars");
        ShadowActivity.IntentForResult request = started(c.get());
        assertEquals(12, request.requestCode);
        Activity calendars = Robolectric.buildActivity(SmartNotifySelectCalendars.class, request.intent).setup().get();
        choose(calendars, "Work");
        // OK finishes the list screen; its result code and intent are taken from its shadow and
        // passed back to the settings screen.
        assertTrue(calendars.isFinishing());
        shadowOf(c.get()).receiveResult(request.intent, shadowOf(calendars).getResultCode(), shadowOf(calendars).getResultIntent());
        // Work was inserted second, so the id 2 of its row is what the selection keeps, as a
        // string.
        assertEquals(new HashSet<>(Arrays.asList("2")), AppSettings.selectedCalendars);

        android.bluetooth.BluetoothAdapter bluetooth = app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
        android.bluetooth.BluetoothDevice car = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        // Two devices are bonded but only one is named Car, so ticking Car must keep just its
        // address.
        shadowOf(bluetooth).setBondedDevices(new HashSet<>(Arrays.asList(car, bluetooth.getRemoteDevice("66:77:88:99:AA:BB"))));
        c = open(R.xml.carmodeprefs);
        tap(c.get(), "selectbluetoothdevices");
        request = started(c.get());
        assertEquals(11, request.requestCode);
        Activity devices = Robolectric.buildActivity(SmartNotifySelectBluetoothDevices.class, request.intent).setup().get();
        choose(devices, "Car");
        shadowOf(c.get()).receiveResult(request.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        assertEquals(new HashSet<>(Arrays.asList("00:11:22:33:44:55")), AppSettings.carBluetoothDevices);
    }

    @Test
    public void selectedAppsComeBackFromTheAppList() throws InterruptedException {
        android.content.pm.PackageInfo chat = new android.content.pm.PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new android.content.pm.ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        ActivityController<PrefsActivity> c = open(0);
        tap(c.get(), "selectapplications");
        ShadowActivity.IntentForResult request = started(c.get());
        SmartNotifySelectApps apps = Robolectric.buildActivity(SmartNotifySelectApps.class, request.intent).setup().get();
        // The app list loads off the main thread; this polls up to 100 times at 20 ms, about two
        // seconds, idling the main looper each time so results posted back are delivered, until
        // adapter.enabled turns true.
        for (int i = 0; i < 100 && !apps.adapter.enabled; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        ListView list = apps.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Adapter positions match child indices here because populateItems has laid out every
            // row.
            if (((unnamed.AppInfo) apps.adapter.getItem(i)).packageName.equals("com.example.chat")) {
                list.getChildAt(i).findViewById(R.id.isselected).performClick();
            }
        }
        apps.findViewById(R.id.okbutton).performClick();
        shadowOf(c.get()).receiveResult(request.intent, shadowOf(apps).getResultCode(), shadowOf(apps).getResultIntent());
        assertEquals(1, AppSettings.apps.size());
        assertEquals("com.example.chat", AppSettings.apps.get(0).packageName);
    }
}
