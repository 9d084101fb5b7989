package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import stubs.providers.StandInProviders;
import unnamed.AppSettings;
import unnamed.ReminderDatabase;

@RunWith(RobolectricTestRunner.class)
public class WidgetProvidersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        StandInProviders.register();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        shadowApp = shadowOf(app);
        // The settings stay in static fields between tests: read this test's (default) ones.
        AppSettings.loadSettings(app, true, true);
    }

    /**
     * Adds an inbox row; read 0 is what the SMS widget counts as unread.
     */
    private void sms(String number, String body, int read) {
        ContentValues v = new ContentValues();
        v.put("address", number);
        v.put("body", body);
        v.put("read", read);
        v.put("date", System.currentTimeMillis());
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
    }

    /**
     * Adds a call-log row; its type and new value together decide whether the calls widget counts
     * it.
     */
    private void call(String number, int type, int isNew) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.NEW, isNew);
        v.put(CallLog.Calls.DATE, System.currentTimeMillis());
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    private void pending(String number, String text) {
        // Writes a pending reminder row straight into the app's reminders table, e.g. textdata1
        // "PENDING|0|+420333" for number +420333, with pending set to 1. The database is opened
        // and closed around the insert.
        ReminderDatabase db = new ReminderDatabase(app);
        db.open();
        ContentValues v = new ContentValues();
        v.put("textdata1", "PENDING|0|" + number);
        v.put("number", number);
        v.put("text", text);
        v.put("type", 0);
        v.put("pending", 1);
        v.put("time", System.currentTimeMillis());
        db.db.insert("reminders", null, v);
        db.close();
    }

    private static String text(View root, int id) {
        TextView t = root.findViewById(id);
        // A hidden view gives null, so a hidden count or label fails an equals against a string.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    /** Taps the view; returns the action of the activity the tap opened, or of the broadcast it sent. */
    private String tap(View root, int id) {
        // Clearing first makes sent.get(0) this tap's broadcast; a started activity takes
        // precedence over any broadcast.
        shadowApp.clearBroadcastIntents();
        root.findViewById(id).performClick();
        Intent started = shadowApp.getNextStartedActivity();
        if (started != null) return started.getAction();
        List<Intent> sent = shadowApp.getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(0).getAction();
    }

    @Test
    public void smsWidgetShowsUnreadCountAndOpensMessages() {
        sms("+420111", "one", 0);
        sms("+420222", "two", 0);
        sms("+420333", "three", 1);
        int id = widgets.createWidget(SMSWidgetProvider.class, R.layout.widget_sms);
        View v = widgets.getViewFor(id);
        // Two of the three messages are unread.
        assertEquals("2", text(v, R.id.smscount));
        // The button only broadcasts; the main screen is started by the app's receiver once the
        // looper is idled.
        assertEquals("SMARTNOTIFY.GOTOPAGE0", tap(v, R.id.button));
        // The receiver opens the main screen at the messages page.
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowApp.getNextStartedActivity();
        assertEquals(SmartNotifyMain.class.getName(), main.getComponent().getClassName());
        assertEquals(0, main.getIntExtra("SMARTNOTIFY.PAGE", -1));

        // The app's own update after a message was read shows the new count.
        ContentValues read = new ContentValues();
        read.put("read", 1);
        // Marking "+420111" read leaves one unread message.
        app.getContentResolver().update(Uri.parse("content://sms/inbox"), read, "address=?", new String[] {"+420111"});
        // The count is expected to change after the app's widget update broadcast, which the idle
        // below lets run.
        AppSettings.sendWidgetUpdate(app, "WIDGET_UPDATE", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(widgets.getViewFor(id), R.id.smscount));
    }

    @Test
    public void callsWidgetCountsNewMissedCalls() {
        // Only new missed calls count: the third is no longer new and the fourth is not missed, so
        // the widget shows 2.
        call("+420111", CallLog.Calls.MISSED_TYPE, 1);
        call("+420222", CallLog.Calls.MISSED_TYPE, 1);
        call("+420333", CallLog.Calls.MISSED_TYPE, 0);
        call("+420444", CallLog.Calls.INCOMING_TYPE, 1);
        int id = widgets.createWidget(CallsWidgetProvider.class, R.layout.widget_call);
        View v = widgets.getViewFor(id);
        // The calls layout uses the smscount id for its count too.
        assertEquals("2", text(v, R.id.smscount));
        assertEquals("SMARTNOTIFY.GOTOPAGE2", tap(v, R.id.button));
    }

    @Test
    public void mainWidgetListsPendingItemsWithToolbar() {
        sms("+420111", "see you", 0);
        call("+420222", CallLog.Calls.MISSED_TYPE, 1);
        pending("+420333", "call back");
        int id = widgets.createWidget(SNWidgetProvider.class, R.layout.widget);
        View v = widgets.getViewFor(id);
        ViewGroup rows = v.findViewById(R.id.mainlayout);
        // three item rows and the toolbar
        assertEquals(4, rows.getChildCount());
        String texts = "";
        // Row order is not fixed, so descriptions are joined with ';' and checked with contains; a
        // hidden desc adds "null;".
        for (int i = 0; i < 3; i++) texts += text(rows.getChildAt(i), R.id.desc) + ";";
        assertTrue(texts, texts.contains("see you;") && texts.contains("call back;"));
        // The missed call's row opens the main screen at the calls page.
        for (int i = 0; i < 3; i++)
            if (text(rows.getChildAt(i), R.id.itemName).contains("420222")) tap(rows.getChildAt(i), R.id.itemBackground);
        // The row tap only broadcasts; idling runs the receiver, which starts the main screen with
        // page 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowApp.getNextStartedActivity().getIntExtra("SMARTNOTIFY.PAGE", -1));
        // Tapping the list area itself asks for the pending items.
        assertEquals("SMARTNOTIFY.PENDINGCALLS", tap(v, R.id.mainlayout));
        assertEquals("SMARTNOTIFY.DIALPAD", tap(v, R.id.newcallbutton));
        assertEquals(Intent.ACTION_SENDTO, tap(v, R.id.newsmsbutton));
        assertEquals("SMARTNOTIFY.GOTOPAGE0", tap(v, R.id.itemsms));
        assertEquals("SMARTNOTIFY.GOTOPAGE1", tap(v, R.id.itemactivity));
        assertEquals("SMARTNOTIFY.GOTOPAGE2", tap(v, R.id.itemcall));
        // The contacts button starts ContactPicker directly, so it is checked by class rather than
        // by action.
        v.findViewById(R.id.contactsbutton).performClick();
        Intent contacts = shadowApp.getNextStartedActivity();
        assertEquals(ContactPicker.class.getName(), contacts.getComponent().getClassName());
    }

    @Test
    public void mainWidgetWithoutToolbarSumsUpPendingItems() {
        // widgetnoactions drops the toolbar; the settings are loaded again because they sit in
        // static fields.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("widgetnoactions", true).commit();
        AppSettings.loadSettings(app, true, true);
        int id = widgets.createWidget(SNWidgetProvider.class, R.layout.widget);
        ViewGroup rows = widgets.getViewFor(id).findViewById(R.id.mainlayout);
        assertEquals(1, rows.getChildCount());
        // With nothing pending, the widget shows a single header row with the widgetnocalls text.
        assertEquals(app.getString(R.string.widgetnocalls), text(rows, R.id.header));

        // Three pending items are summed into one otherpendings row with the count 3 rather than
        // listed.
        pending("+420111", "a");
        pending("+420222", "b");
        pending("+420333", "c");
        AppSettings.sendWidgetUpdate(app, "WIDGET_UPDATE", false);
        shadowOf(Looper.getMainLooper()).idle();
        View v = widgets.getViewFor(id);
        rows = v.findViewById(R.id.mainlayout);
        assertEquals(1, rows.getChildCount());
        assertEquals(app.getString(R.string.otherpendings), text(rows, R.id.itemName));
        assertEquals("3", text(rows, R.id.desc));
        // Without the toolbar, newcallbutton is not in the view tree at all.
        assertNull(v.findViewById(R.id.newcallbutton));
        assertEquals("SMARTNOTIFY.PENDINGCALLS", tap(v, R.id.mainlayout));
    }

    /** The companion app signed with cert asks the app, started anew, for the recent contacts; returns the answers sent. */
    private int askRecentContacts(byte[] cert) {
        // Clearing signatureHash before reloading keeps a value from an earlier call from carrying
        // over into this one.
        AppSettings.signatureHash = 0;
        AppSettings.loadSettings(app, true, true);
        PackageInfo widgetApp = new PackageInfo();
        widgetApp.packageName = "com.meltara.recentcontactswidget";
        widgetApp.signatures = new Signature[] {new Signature(cert)};
        // The second call in the test installs the same package name again, now signed with the
        // other key.
        shadowOf(app.getPackageManager()).installPackage(widgetApp);
        shadowApp.clearBroadcastIntents();
        app.sendBroadcast(new Intent("SMARTNOTIFY.GETRECENTCONTACTS").putExtra("WIDGETID", 7));
        shadowOf(Looper.getMainLooper()).idle();
        // Counts the SENDRECENTCONTACTS answers among all broadcasts since the clear, so 0 means
        // the app refused and 1 means it answered once.
        int answers = 0;
        for (Intent sent : shadowApp.getBroadcastIntents())
            if ("SMARTNOTIFY.SENDRECENTCONTACTS".equals(sent.getAction())) answers++;
        return answers;
    }

    @Test
    public void recentContactsGoOnlyToAnAcceptedSigner() {
        // An accepted hash held in the settings passes no unknown signer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("widgetsignature", 556510450).commit();
        assertEquals(0, askRecentContacts(new byte[] {1, 2, 3}));
        // A key whose hash (556510450) is accepted.
        assertEquals(1, askRecentContacts(new byte[] {-12, 14, -13, 15, 5, 0}));
    }
}
