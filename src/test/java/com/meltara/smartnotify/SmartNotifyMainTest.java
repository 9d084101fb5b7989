/*
 * Exercises the main screen end to end under Robolectric against a small fixed device: setUp
 * stores one contact with a phone number, one missed call from that number and one inbox message
 * from another number, and the tests check what the call and message pages show. Screens are
 * started from the manifest's launcher entries, and the main looper is idled after every action so
 * queued loading and redrawing finish. Page contents are compared as the joined text of their
 * visible views, with controller.sections[2] the calls page and sections[0] the messages page.
 * Activities started for results are answered by building them from the recorded intent and
 * passing their result back.
 */
package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.providers.StandInProviders;
import unnamed.AppSettings;
import unnamed.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class SmartNotifyMainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        StandInProviders.register();
        // the settings as this test's fresh device has them
        AppSettings.loadSettings(app, true, false);
        long now = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("display_name", "Anna Berg");
        // The new contact's id is the last path segment of the returned URI; the Data row below
        // links the phone number to it through contact_id.
        long contact = Long.parseLong(resolver.insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment());
        v = new ContentValues();
        v.put("contact_id", contact);
        v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        // For the phone mimetype, data1 holds the number, the same one the missed call comes from,
        // so the calls page can show the contact's name.
        v.put("data1", "+420601111111");
        resolver.insert(ContactsContract.Data.CONTENT_URI, v);
        v = new ContentValues();
        v.put("number", "+420601111111");
        v.put("type", CallLog.Calls.MISSED_TYPE);
        v.put("date", now - 60000L);
        resolver.insert(CallLog.Calls.CONTENT_URI, v);
        v = new ContentValues();
        v.put("thread_id", 1);
        v.put("address", "+420777000999");
        // Type 1 is an inbox message; its sender matches no contact, so it is listed by number.
        v.put("type", 1);
        v.put("date", now - 120000L);
        v.put("body", "Your parcel is ready");
        resolver.insert(Uri.parse("content://sms"), v);
    }

    /** The app's entries in the launcher, as the manifest names them. */
    private List<ResolveInfo> launcherEntries() {
        return app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
    }

    /** Runs the main screen's launcher entry, with the permissions it asks for granted when grant is set. */
    private SmartNotifyMain launch(Intent intent, boolean grant) throws Exception {
        // An anonymous BaseActivity instance supplies the full allPermissions list, which is
        // granted to the application before the activity starts.
        if (grant) shadowOf(app).grantPermissions(new BaseActivity() {}.allPermissions);
        // The entry is picked by the ending of its class name and the activity is built with that
        // class, so the test follows what the manifest declares; get() throws if no such entry
        // exists.
        ResolveInfo launcher = launcherEntries().stream().filter(e -> e.activityInfo.name.endsWith(".SmartNotifyMain")).findFirst().get();
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        SmartNotifyMain main = (SmartNotifyMain) Robolectric.buildActivity(type, intent.setClassName(app, launcher.activityInfo.name)).setup().get();
        idle();
        return main;
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next two seconds of the looper clock, so
        // delayed posts run too.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** The texts the view shows. */
    private static String texts(View view) {
        // An invisible or gone view adds nothing and hides its whole subtree; a TextView adds its
        // text and a newline, and a group adds its children's texts in order.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private int calls() {
        // Queries the call log afresh each time; try-with-resources closes the cursor.
        try (Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void launcherListsCallsAndMessagesByNameAndNumberAndDeletesSelectedCall() throws Exception {
        SmartNotifyMain main = launch(new Intent(Intent.ACTION_MAIN), true);

        main.findViewById(R.id.callsbutton).performClick();
        idle();
        String calls = texts(main.controller.sections[2].container);
        // The number is stored as +420601111111 and the page is expected to show it grouped as
        // +420 601 111 111 beside the contact's name.
        assertTrue(calls, calls.contains("Anna Berg") && calls.contains("+420 601 111 111"));
        main.findViewById(R.id.messagesbutton).performClick();
        idle();
        String messages = texts(main.controller.sections[0].container);
        assertTrue(messages, messages.contains("+420 777 000 999") && messages.contains("Your parcel is ready"));

        // menu "select to delete" on the calls page, a tap on the call, menu "delete selected"
        main.findViewById(R.id.callsbutton).performClick();
        idle();
        // Item id 52 turns selection on, the tap marks the only call, and item id 51 deletes what
        // is marked, which must empty the call log.
        main.onContextItemSelected(new RoboMenuItem(52));
        main.controller.sections[2].items.get(0).itemView.findViewById(R.id.itemBackground).performClick();
        main.onContextItemSelected(new RoboMenuItem(51));
        idle();
        assertEquals(0, calls());
        assertFalse(texts(main.controller.sections[2].container).contains("Anna Berg"));
    }

    /** The main screen's calls page, and the entry labelled label in the first call's context menu. */
    private SmartNotifyMain callMenu(int label) throws Exception {
        SmartNotifyMain main = launch(new Intent(Intent.ACTION_MAIN), true);
        main.findViewById(R.id.callsbutton).performClick();
        idle();
        // The long press opens the row's context menu, which Robolectric records as the latest
        // AlertDialog whose entries are MenuItems.
        main.controller.sections[2].items.get(0).itemView.findViewById(R.id.itemBackground).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Every entry whose title equals the label string is clicked; if none matches, nothing
            // is clicked and the caller's checks fail.
            if (((MenuItem) entries.getItem(i)).getTitle().equals(app.getString(label))) shadowOf(menu).clickOnItem(i);
        }
        idle();
        return main;
    }

    @Test
    public void deleteInARowsContextMenuRemovesTheCall() throws Exception {
        SmartNotifyMain main = callMenu(R.string.delete);
        assertEquals(0, calls());
        assertFalse(texts(main.controller.sections[2].container).contains("Anna Berg"));
    }

    @Test
    public void reminderInARowsContextMenuAsksTheTimeAndSetsItsAlarm() throws Exception {
        DetailFixtures.unlock();
        SmartNotifyMain main = callMenu(R.string.reminder);
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        while (ask.requestCode != 15) ask = shadowOf(main).getNextStartedActivityForResult();
        // The time is the current minute rounded down plus 120 minutes: at 10:15:42 it becomes
        // 12:15:00, so the alarm time compared below is a whole minute.
        long at = (System.currentTimeMillis() / 60000L + 120) * 60000L;
        SmartNotifyDateTimePicker picker = Robolectric.buildActivity(SmartNotifyDateTimePicker.class, ask.intent.putExtra("TIME", at)).setup().get();
        picker.findViewById(R.id.okbutton).performClick();
        shadowOf(main).receiveResult(ask.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm's intent action names the pending reminder as
        // SMARTNOTIFY.EVENTREMINDER_PENDING|1|1, and the alarm fires at the picked time.
        assertEquals("SMARTNOTIFY.EVENTREMINDER_PENDING|1|1", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(at, alarm.triggerAtTime);
        // the pending badge and the "Pending items" notification count it at once
        idle();
        // The pending count on the main screen and the notification with id 0, titled with the
        // pendingItems string, must both reflect the new reminder after one idle.
        assertEquals("1", ((TextView) main.findViewById(R.id.numofpendings)).getText().toString());
        Notification pending = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(app.getString(R.string.pendingItems), pending.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void firstRunAndMissingPermissionsOpenThePermissionsScreen() throws Exception {
        SmartNotifyMain main = launch(new Intent(Intent.ACTION_MAIN), true);
        // Even with every permission granted, the first launch starts an activity with request
        // code 998, and firstRunState reads 0 afterwards.
        assertEquals(998, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertEquals(0, AppSettings.firstRunState);

        // later, with a required permission taken back
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_CALL_LOG);
        // grant is false so the denial of READ_CALL_LOG stays in force; this launch must start
        // SmartNotifyPermissions with request code 999.
        main = launch(new Intent(Intent.ACTION_MAIN), false);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SmartNotifyPermissions.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(999, started.requestCode);
        Robolectric.buildActivity(SmartNotifyPermissions.class, started.intent).setup();
        // the pages are there behind it
        assertEquals(1, main.controller.pager.getCurrentItem());
    }

    @Test
    public void launcherEntriesOpenTheMainScreenOnTheDialpadOrTheirPage() throws Exception {
        shadowOf(app).grantPermissions(new BaseActivity() {}.allPermissions);
        Map<String, String> opened = new TreeMap<>();
        for (ResolveInfo entry : launcherEntries()) {
            if (entry.activityInfo.name.equals(SmartNotifyMain.class.getName())) continue;
            // Clearing first means the intent popped below is the one this entry started, not one
            // left by an earlier entry.
            shadowOf(app).clearNextStartedActivities();
            Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class)).setup();
            idle();
            // The intent each entry started is used to build the main screen, which then shows
            // either the dialpad or a page.
            SmartNotifyMain main = Robolectric.buildActivity(SmartNotifyMain.class, shadowOf(app).getNextStartedActivity()).setup().get();
            idle();
            opened.put(entry.loadLabel(app.getPackageManager()).toString(), main.dialpadShown ? "dialpad" : "page " + main.controller.pager.getCurrentItem());
        }
        // TreeMap orders the labels, so the expected string is fixed: Calls opens page 2, Dialer
        // the dialpad and Message page 0.
        assertEquals("{Calls=page 2, Dialer=dialpad, Message=page 0}", opened.toString());
    }

    @Test
    public void pageActionsAndSearchChooseWhatThePagesShow() throws Exception {
        SmartNotifyMain main = launch(new Intent("SMARTNOTIFY.GOTOPAGE").putExtra("SMARTNOTIFY.PAGE", 2), true);
        assertEquals(2, main.controller.pager.getCurrentItem());
        // The same action sent as a broadcast moves the running screen to page 0.
        app.sendBroadcast(new Intent("SMARTNOTIFY.GOTOPAGE").putExtra("SMARTNOTIFY.PAGE", 0));
        idle();
        assertEquals(0, main.controller.pager.getCurrentItem());

        ContentValues v = new ContentValues();
        v.put("thread_id", 2);
        v.put("address", "+420601111111");
        v.put("date", System.currentTimeMillis());
        v.put("body", "See you");
        // A message inserted while the screen is up must appear after idling, without reopening
        // the screen.
        resolver.insert(Uri.parse("content://sms"), v);
        idle();
        View page = main.controller.sections[0].container;
        assertTrue(texts(page).contains("See you"));
        ((EditText) page.findViewById(R.id.searchtext)).setText("parcel");
        idle();
        assertFalse(texts(page).contains("See you"));
        assertTrue(texts(page).contains("Your parcel is ready"));
        // back clears the search
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(texts(page).contains("See you"));
        // The first back press clears the search and leaves the screen open.
        assertFalse(main.isFinishing());
    }
}
