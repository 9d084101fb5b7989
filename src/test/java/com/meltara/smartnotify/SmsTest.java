/*
 * Robolectric tests that drive the app's SMS handling from end to end: incoming messages reach
 * smsReceiver as ordered broadcasts, rules drop or quietly store them, and the SmartNotifySMS
 * screen sends them, keeps drafts and times them, as does the HeadlessSmsSendService quick reply.
 * Each test starts from setUp, which registers StandInProviders and StandInSmsService, stores one
 * contact with one phone number, loads AppSettings and makes the app the default SMS package.
 * deliverPdu and statusReport build raw PDUs, receive hands them to the receiver, and result
 * replays radio or network answers through the PendingIntents the app gave the SmsManager.
 * Outcomes are read from the SMS provider's boxes, the reminders database, the notification
 * manager, the started activities and the broadcasts sent.
 */
package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import stubs.providers.StandInProviders;
import stubs.telephony.StandInSmsService;
import unnamed.AppSettings;
import unnamed.ContactExtras;
import unnamed.NotifyItem;
import unnamed.RemindersDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    /**
     * The application Robolectric creates for each test; the resolver below reaches whatever
     * providers setUp registers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        // Registration comes first because the inserts that follow go through this same resolver.
        StandInProviders.register();
        ContentValues v = new ContentValues();
        v.put("display_name", "Anna Berg");
        // The insert returns the new contact's URI, and its last path segment is the id that links
        // the phone row below to this contact.
        String contact = resolver.insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment();
        v = new ContentValues();
        v.put("contact_id", contact);
        v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        // This is the number the "anna" suggestion resolves to in the sending test, which expects
        // it as the last destination.
        v.put("data1", "+420601111111");
        resolver.insert(ContactsContract.Data.CONTENT_URI, v);
        StandInSmsService.register();
        AppSettings.loadSettings(app, true, true);
        // A rule for unknown numbers that another test left in the kept lists.
        AppSettings.accessExtras("UNKNOWNNUMBER", null, 5, 3);
        // The blocking test relies on the app being the default SMS package when it sends
        // SMS_RECEIVED_ACTION.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // The screen is off, so the popup is started at once.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
    }

    /** Semi-octets of digits, low nibble first, padded with F. */
    private static void bcd(ByteArrayOutputStream b, String digits) {
        // Walks the digits in pairs, putting the second of a pair in the high nibble and the first
        // in the low one; an odd last digit gets 0xF above it, so "123" writes 0x21 then 0xF3.
        // Only decimal digits give valid nibbles.
        for (int i = 0; i < digits.length(); i += 2)
            b.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
    }

    /** An SMS-DELIVER PDU from an international number, its text in UCS-2. */
    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The first character, such as '+', is cut off; "+420601222333" leaves 12 digits, written
        // as a length of 12 and then six bcd bytes.
        String digits = from.substring(1);
        b.write(0);
        b.write(0x04);
        b.write(digits.length());
        b.write(0x91);
        bcd(b, digits);
        b.write(0);
        b.write(0x08);
        b.writeBytes(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0});
        // Big-endian UTF-16 takes two bytes per character, so "See you at six" (14 characters)
        // gives a user-data length byte of 28.
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        b.write(ud.length);
        b.writeBytes(ud);
        return b.toByteArray();
    }

    /** The system hands a message to the receiver by its name (it is guarded by BROADCAST_SMS). */
    private void receive(String action, String from, String text) {
        // setClass makes the intent explicit, so it reaches smsReceiver directly; pdus holds a
        // single PDU, and format names the 3GPP encoding.
        app.sendOrderedBroadcast(new Intent(action).setClass(app, smsReceiver.class)
                .putExtra("pdus", new Object[] {deliverPdu(from, text)}).putExtra("format", "3gpp"), null);
        // Idling the main looper runs the receiver and anything it posts before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the inbox rows from one address with the cursor on the first row; callers close it
     * and check getCount before reading columns 0 to 2 (_id, body, read).
     */
    private Cursor inbox(String from) {
        Cursor c = resolver.query(Telephony.Sms.Inbox.CONTENT_URI, new String[] {"_id", "body", "read"}, "address=?", new String[] {from}, null);
        c.moveToFirst();
        return c;
    }

    private Notification notification() {
        // The notification with id 0, which the tests check for incoming messages; it is null when
        // none was posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    /**
     * Stores a ContactExtras rule under key with the given type and flags; the tests pass type 0
     * with a phone number and type 1 with a word looked for in the text.
     */
    private static void rule(String key, int type, long flags) {
        ContactExtras x = new ContactExtras();
        x.flags = flags;
        x.type = type;
        AppSettings.accessExtras(key, x, 4, type);
    }

    @Test
    public void deliveredSmsIsStoredKeptNotifiedAndShownInThePopup() {
        // Notification hours that cross midnight and hold the present minute let it show.
        PopupTestBase.hoursCrossingMidnight(app, "notificationtime");
        // No rule covers this sender, so the message takes the full path: stored, kept, notified
        // and shown.
        receive(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+420601222333", "See you at six");

        String id;
        try (Cursor c = inbox("+420601222333")) {
            assertEquals(1, c.getCount());
            assertEquals("See you at six", c.getString(1));
            // read is 0, so a normal message is stored unread.
            assertEquals(0, c.getInt(2));
            id = c.getString(0);
        }
        // Opens the app's own reminders database by its file name; type=0 with the inbox _id
        // selects the copy kept for this message.
        SQLiteDatabase db = new RemindersDatabaseHelper(app, "sndata.db", null, 1).getReadableDatabase();
        try (Cursor c = db.query("reminders", new String[] {"number", "text", "new"}, "type=0 AND id=?", new String[] {id}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("+420601222333", c.getString(0));
            assertEquals("See you at six", c.getString(1));
            // new is 1, matching the unread inbox row.
            assertEquals(1, c.getInt(2));
        }
        db.close();
        assertEquals("See you at six", notification().extras.getString(Notification.EXTRA_TEXT));
        // The popup receives the number and the text as the NUMBER and SMS extras.
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(SmartNotifyPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals("+420601222333", popup.getStringExtra("NUMBER"));
        assertEquals("See you at six", popup.getStringExtra("SMS"));
    }

    @Test
    public void blockedSendersAndTextsAreDroppedAndSilentOnesKeptAsRead() {
        // Two rules get the same flags, one on a sender and one on a word in the text, and a
        // second sender gets other flags; the assertions expect the first two to drop the message
        // and the third to keep it as read without notifying.
        rule("+420601444555", 0, 0x20L);
        rule("lottery", 1, 0x20L);
        rule("+420601666777", 0, 0x2000000L);
        receive(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+420601444555", "Hello");
        // This sender has no rule of its own, so only the "lottery" word rule can drop it; the
        // match has to ignore case to catch "LOTTERY".
        receive(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+420601888999", "You won the LOTTERY");
        try (Cursor c = resolver.query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // As the default SMS app the received broadcast is left alone: the delivered one comes too.
        receive(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "+420601888999", "Twice?");
        try (Cursor c = resolver.query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // No notification was posted for the dropped messages.
        assertNull(notification());
        receive(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+420601666777", "Quiet one");
        try (Cursor c = inbox("+420601666777")) {
            assertEquals(1, c.getCount());
            // read is 1 for the silent sender, unlike the unread row in the delivery test.
            assertEquals(1, c.getInt(2));
        }
        assertNull(notification());
        // Neither the popup nor any other activity was started for the silent message.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Controller of the screen opened last; the draft test uses it to pause, stop and destroy the
     * activity.
     */
    private ActivityController<SmartNotifySMS> screen;

    /** The SMS screen as the system opens it for an intent. */
    private SmartNotifySMS open(Intent intent) {
        // Both permissions are granted before the activity is built.
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.READ_SMS");
        // Resolving through the package manager as the system does makes the test fail if no
        // declared activity accepts the intent; the component found is then set on it.
        intent.setComponent(app.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        // setup() takes the activity through create, start, resume and visible before the test
        // touches its views.
        screen = Robolectric.buildActivity(SmartNotifySMS.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    @Test
    public void messageWrittenFromSendtoIsSentStoredAndGetsItsStatus() throws Exception {
        ContentValues v = new ContentValues();
        v.put("address", "+420601222333");
        v.put("body", "Are you coming?");
        // An inbox message from the same number, a minute old, which the conversation list must
        // then show.
        v.put("date", System.currentTimeMillis() - 60000L);
        resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, v);
        // The body query parameter of the smsto URI fills in the text field.
        SmartNotifySMS sms = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+420601222333?body=On my way")));
        EditText text = sms.findViewById(R.id.SMStext);
        assertEquals("On my way", text.getText().toString());
        // The conversation list is the first child of the ok_d container.
        ListView conversation = (ListView) ((ViewGroup) sms.findViewById(R.id.ok_d)).getChildAt(0);
        assertTrue(shows(conversation, "Are you coming?"));
        // A second recipient picked from the contacts that the typed name suggests.
        AutoCompleteTextView to = sms.findViewById(R.id.contacts);
        to.setText("anna");
        // Suggestions arrive asynchronously, so this polls up to 100 times, 20 ms apart, idling
        // the looper each time until the adapter has an entry.
        for (int i = 0; i < 100 && to.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        to.showDropDown();
        ListView suggestions = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Clicking the first suggestion adds the contact stored in setUp as a second recipient,
        // next to the number from the URI.
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        assertEquals(2, sms.recipients.size());
        // Appended to the filled-in body, this gives "On my way home".
        text.append(" home");
        sms.findViewById(R.id.SMSsendbutton).performClick();
        // Several recipients are sent to on a thread of their own; each send ends with SN_MAIN_UPDATE.
        for (int i = 0; i < 100 && shadowOf(app).getBroadcastIntents().stream().filter(b -> "SN_MAIN_UPDATE".equals(b.getAction())).count() < 2; i++)
            Thread.sleep(20);
        // The short extra wait and the idle let the updates posted by the sending thread run
        // before the shadows are read.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow keeps only the last multipart send; it went to the contact's number, and the
        // sent box lists the URI's number first.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(app.getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams();
        assertEquals("+420601111111", sent.getDestinationAddress());
        assertEquals("On my way home", String.join("", sent.getParts()));
        // The text field is cleared once the message is sent.
        assertEquals("", text.getText().toString());
        try (Cursor c = resolver.query(Telephony.Sms.Sent.CONTENT_URI, new String[] {"address", "body", "status"}, null, null, "_id")) {
            // There is one sent row for each recipient, and both stay PENDING until reports
            // arrive.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("+420601222333", c.getString(0));
            assertEquals("On my way home", c.getString(1));
            assertEquals(Telephony.Sms.STATUS_PENDING, c.getInt(2));
        }
        // The radio reports the last message sent, then the network its delivery; the other one
        // still waits for its report.
        result(sent.getSentIntents().get(0), Activity.RESULT_OK, null);
        // The delivery report PDU for the contact's number moves only that row to COMPLETE.
        result(sent.getDeliveryIntents().get(0), Activity.RESULT_OK, statusReport("+420601111111"));
        try (Cursor c = resolver.query(Telephony.Sms.Sent.CONTENT_URI, new String[] {"address", "status"}, null, null, "_id")) {
            c.moveToFirst();
            assertEquals(Telephony.Sms.STATUS_PENDING, c.getInt(1));
            c.moveToNext();
            assertEquals("+420601111111", c.getString(0));
            assertEquals(Telephony.Sms.STATUS_COMPLETE, c.getInt(1));
        }
    }

    @Test
    public void aRecipientRowOpensTheContactAndItsCloseButtonRemovesIt() {
        // Two recipients are separated by ';' in one smsto URI, and each gets its own row in
        // recipientGrid.
        SmartNotifySMS sms = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+420601111111;+420601222333")));
        // The row's clickable background opens SmartNotifyNumberDetail with the row's number as
        // the "number" extra.
        sms.recipientGrid.getChildAt(0).findViewById(R.id.itemClickableBackground).performClick();
        Intent contact = shadowOf(sms).getNextStartedActivity();
        assertEquals(SmartNotifyNumberDetail.class.getName() + " +420601111111", contact.getComponent().getClassName() + " " + contact.getStringExtra("number"));
        // The close button on the first row removes that recipient.
        sms.recipientGrid.getChildAt(0).findViewById(R.id.itemclose).performClick();
        assertEquals(1, sms.recipients.size());
        // The remaining recipient is held as a NotifyItem whose key is the number.
        assertEquals("+420601222333", ((NotifyItem) sms.recipients.get(0)).key);
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals text exactly; only
     * views that exist as children are visited.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** An SMS-STATUS-REPORT PDU: the message to a number was received. */
    static byte[] statusReport(String to) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The leading character is cut off here too, so the address matches the one the message
        // was sent to.
        String digits = to.substring(1);
        b.writeBytes(new byte[] {0, 0x06, 1, (byte) digits.length(), (byte) 0x91});
        bcd(b, digits);
        b.writeBytes(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0, 0x52, 0x10, 0x10, 0x21, 0x44, 0x65, 0, 0});
        return b.toByteArray();
    }

    /** The system answers a PendingIntent that the app gave it, with a result code. */
    private void result(PendingIntent pending, int code, byte[] pdu) {
        // The shadow gives back the intent the app wrapped, so sending it again reaches the app's
        // own receiver.
        Intent intent = shadowOf(pending).getSavedIntent();
        // Delivery reports carry the raw report in the pdu extra; sent results pass null and add
        // none.
        if (pdu != null) intent.putExtra("pdu", pdu);
        // Sending it as an ordered broadcast with an initial result code lets the receiver read
        // code as if it came from the radio.
        app.sendOrderedBroadcast(intent, null, null, null, code, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timedMessageWaitsInTheSentBoxAndIsSentByItsAlarm() throws Exception {
        SmartNotifySMS sms = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+420601222333")));
        sms.findViewById(R.id.pendingsms).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(sms).getNextStartedActivityForResult();
        assertEquals(SmartNotifyDateTimePicker.class.getName(), picker.intent.getComponent().getClassName());
        // The pending-time button opens SmartNotifyDateTimePicker for a result under request code
        // 11.
        assertEquals(11, picker.requestCode);
        long due = System.currentTimeMillis() + 3600000L;
        // The picker answers with a time one hour ahead in the TIME extra.
        shadowOf(sms).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("TIME", due));
        // The pending-time label becomes visible once a time is chosen.
        assertEquals(View.VISIBLE, sms.findViewById(R.id.pendingsmstext).getVisibility());
        ((EditText) sms.findViewById(R.id.SMStext)).setText("Happy birthday");
        sms.findViewById(R.id.SMSsendbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowSmsManager radio = shadowOf(app.getSystemService(SmsManager.class));
        // Nothing has reached the radio yet, because the message waits for its time.
        assertNull(radio.getLastSentMultipartTextMessageParams());
        String id;
        try (Cursor c = resolver.query(Telephony.Sms.Sent.CONTENT_URI, new String[] {"_id", "date", "status"}, null, null, null)) {
            c.moveToFirst();
            // The sent row carries the chosen time as its date and STATUS_NONE as its status.
            assertEquals(due, c.getLong(1));
            assertEquals(Telephony.Sms.STATUS_NONE, c.getInt(2));
            id = c.getString(0);
        }
        // After a restart the check of the sent box (CHECKSMSACTIONS) sets the alarm again.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Cancelling the alarm set at sending means that finding one later proves the check set it
        // again.
        alarms.cancel(alarm(id, due).operation);
        app.sendBroadcast(new Intent("SMARTNOTIFY.CHECKSMSACTIONS").setClass(app, SNBroadcastReceiver.class));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // The check may set the alarm after some delay, so this polls up to 100 times, 20 ms
        // apart.
        for (int i = 0; i < 100 && (alarm = alarm(id, due)) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Sending the alarm's saved intent by hand plays the alarm going off.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextMultipartParams sent = radio.getLastSentMultipartTextMessageParams();
        assertEquals("+420601222333", sent.getDestinationAddress());
        assertEquals("Happy birthday", String.join("", sent.getParts()));
    }

    /** The alarm that sends the stored message id at due, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String id, long due) {
        // An alarm matches only when both its trigger time and its action, SMARTNOTIFY.PENDINGSMS
        // followed by the row id (SMARTNOTIFY.PENDINGSMS12 for row 12), agree.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (a.triggerAtTime == due && ("SMARTNOTIFY.PENDINGSMS" + id).equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        return null;
    }

    @Test
    public void draftIsKeptEmptyTextOrRecipientIsRefusedAndAFailedReplyIsMarked() throws Exception {
        ShadowSmsManager radio = shadowOf(app.getSystemService(SmsManager.class));
        EditText text = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+420601555666"))).findViewById(R.id.SMStext);
        text.setText("Half written");
        // Tearing the screen down while text is still typed is what must keep the draft.
        screen.pause().stop().destroy();
        // The next start reads the drafts as a new process would.
        AppSettings.contactCache = null;
        SmartNotifySMS sms = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+420601555666")));
        text = sms.findViewById(R.id.SMStext);
        assertEquals("Half written", text.getText().toString());
        // An empty text is sent next; the null check further down shows it never reached the
        // radio.
        text.setText("");
        sms.findViewById(R.id.SMSsendbutton).performClick();
        // An smsto URI without a number opens the screen with no recipients.
        sms = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")));
        ((EditText) sms.findViewById(R.id.SMStext)).setText("To nobody");
        sms.findViewById(R.id.SMSsendbutton).performClick();
        assertEquals(app.getString(R.string.addrecipientname), ShadowToast.getTextOfLatestToast());
        // Neither the empty text nor the message without a recipient reached the radio.
        assertNull(radio.getLastSentMultipartTextMessageParams());

        // The phone app's quick reply to a caller; the radio fails to send it.
        Robolectric.buildService(HeadlessSmsSendService.class, new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE,
                Uri.parse("smsto:+420601777888")).putExtra(Intent.EXTRA_TEXT, "Can't talk now")).create().startCommand(0, 1);
        ShadowSmsManager.TextMultipartParams sent = null;
        // The service sends on its own schedule, so this waits up to 100 times 20 ms for the radio
        // to receive the reply.
        for (int i = 0; i < 100 && (sent = radio.getLastSentMultipartTextMessageParams()) == null; i++) Thread.sleep(20);
        assertEquals("+420601777888", sent.getDestinationAddress());
        // The radio's failure code is replayed on the sent intent.
        result(sent.getSentIntents().get(0), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        // The failed message then sits in the failed box with STATUS_FAILED.
        try (Cursor c = resolver.query(Uri.parse("content://sms/failed"), new String[] {"body", "status"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("Can't talk now", c.getString(0));
            assertEquals(Telephony.Sms.STATUS_FAILED, c.getInt(1));
        }
        // Takes the last incomingtoast broadcast; its text must be the wasnotsent format filled
        // with the NAME extra the app put on the sent intent.
        Intent toast = shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.meltara.smartnotify.incomingtoast".equals(i.getAction()))
                .reduce((a, b) -> b).get();
        assertEquals(String.format(app.getString(R.string.wasnotsent), shadowOf(sent.getSentIntents().get(0)).getSavedIntent().getStringExtra("NAME")),
                toast.getStringExtra("text"));
    }
}
