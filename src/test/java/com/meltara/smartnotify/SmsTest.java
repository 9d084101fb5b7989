package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import stubs.providers.StandInProviders;
import stubs.telephony.StandInSmsService;
import unnamed.AppSettings;
import unnamed.ContactExtras;
import unnamed.RemindersDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        StandInProviders.register();
        StandInSmsService.register();
        AppSettings.loadSettings(app, true, true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // The screen is off, so the popup is started at once.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
    }

    /** Semi-octets of digits, low nibble first, padded with F. */
    private static void bcd(ByteArrayOutputStream b, String digits) {
        for (int i = 0; i < digits.length(); i += 2)
            b.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
    }

    /** An SMS-DELIVER PDU from an international number, its text in UCS-2. */
    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        String digits = from.substring(1);
        b.write(0);
        b.write(0x04);
        b.write(digits.length());
        b.write(0x91);
        bcd(b, digits);
        b.write(0);
        b.write(0x08);
        b.writeBytes(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0});
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        b.write(ud.length);
        b.writeBytes(ud);
        return b.toByteArray();
    }

    /** The system hands a message to the receiver by its name (it is guarded by BROADCAST_SMS). */
    private void receive(String action, String from, String text) {
        app.sendOrderedBroadcast(new Intent(action).setClass(app, smsReceiver.class)
                .putExtra("pdus", new Object[] {deliverPdu(from, text)}).putExtra("format", "3gpp"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cursor inbox(String from) {
        Cursor c = resolver.query(Telephony.Sms.Inbox.CONTENT_URI, new String[] {"_id", "body", "read"}, "address=?", new String[] {from}, null);
        c.moveToFirst();
        return c;
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    private static void rule(String key, int type, long flags) {
        ContactExtras x = new ContactExtras();
        x.flags = flags;
        x.type = type;
        AppSettings.accessExtras(key, x, 4, type);
    }

    @Test
    public void deliveredSmsIsStoredKeptNotifiedAndShownInThePopup() {
        receive(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+420601222333", "See you at six");

        String id;
        try (Cursor c = inbox("+420601222333")) {
            assertEquals(1, c.getCount());
            assertEquals("See you at six", c.getString(1));
            assertEquals(0, c.getInt(2));
            id = c.getString(0);
        }
        SQLiteDatabase db = new RemindersDatabaseHelper(app, "sndata.db", null, 1).getReadableDatabase();
        try (Cursor c = db.query("reminders", new String[] {"number", "text", "new"}, "type=0 AND id=?", new String[] {id}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("+420601222333", c.getString(0));
            assertEquals("See you at six", c.getString(1));
            assertEquals(1, c.getInt(2));
        }
        db.close();
        assertEquals("See you at six", notification().extras.getString(Notification.EXTRA_TEXT));
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(SmartNotifyPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals("+420601222333", popup.getStringExtra("NUMBER"));
        assertEquals("See you at six", popup.getStringExtra("SMS"));
    }

    @Test
    public void blockedSendersAndTextsAreDroppedAndSilentOnesKeptAsRead() {
        rule("+420601444555", 0, 0x20L);
        rule("lottery", 1, 0x20L);
        rule("+420601666777", 0, 0x2000000L);
        receive(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+420601444555", "Hello");
        receive(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+420601888999", "You won the LOTTERY");
        try (Cursor c = resolver.query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // As the default SMS app the received broadcast is left alone: the delivered one comes too.
        receive(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "+420601888999", "Twice?");
        try (Cursor c = resolver.query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertNull(notification());
        receive(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+420601666777", "Quiet one");
        try (Cursor c = inbox("+420601666777")) {
            assertEquals(1, c.getCount());
            assertEquals(1, c.getInt(2));
        }
        assertNull(notification());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The SMS screen as the system opens it for an intent. */
    private SmartNotifySMS open(Intent intent) {
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.READ_SMS");
        intent.setComponent(app.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        SmartNotifySMS sms = Robolectric.buildActivity(SmartNotifySMS.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return sms;
    }

    @Test
    public void messageWrittenFromSendtoIsSentStoredAndGetsItsStatus() throws Exception {
        SmartNotifySMS sms = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+420601222333?body=On my way")));
        EditText text = sms.findViewById(R.id.SMStext);
        assertEquals("On my way", text.getText().toString());
        text.append(" home");
        sms.findViewById(R.id.SMSsendbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextMultipartParams sent = shadowOf(app.getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams();
        assertEquals("+420601222333", sent.getDestinationAddress());
        assertEquals("On my way home", String.join("", sent.getParts()));
        assertEquals("", text.getText().toString());
        String id;
        try (Cursor c = resolver.query(Telephony.Sms.Sent.CONTENT_URI, new String[] {"_id", "address", "body", "status"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("+420601222333", c.getString(1));
            assertEquals("On my way home", c.getString(2));
            assertEquals(Telephony.Sms.STATUS_PENDING, c.getInt(3));
            id = c.getString(0);
        }
        // The radio reports the message sent, then the network its delivery.
        result(sent.getSentIntents().get(0), Activity.RESULT_OK, null);
        assertEquals(Telephony.Sms.STATUS_PENDING, status(id));
        result(sent.getDeliveryIntents().get(0), Activity.RESULT_OK, statusReport("+420601222333"));
        assertEquals(Telephony.Sms.STATUS_COMPLETE, status(id));
    }

    /** An SMS-STATUS-REPORT PDU: the message to a number was received. */
    static byte[] statusReport(String to) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        String digits = to.substring(1);
        b.writeBytes(new byte[] {0, 0x06, 1, (byte) digits.length(), (byte) 0x91});
        bcd(b, digits);
        b.writeBytes(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0, 0x52, 0x10, 0x10, 0x21, 0x44, 0x65, 0, 0});
        return b.toByteArray();
    }

    /** The system answers a PendingIntent that the app gave it, with a result code. */
    private void result(PendingIntent pending, int code, byte[] pdu) {
        Intent intent = shadowOf(pending).getSavedIntent();
        if (pdu != null) intent.putExtra("pdu", pdu);
        app.sendOrderedBroadcast(intent, null, null, null, code, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int status(String id) {
        try (Cursor c = resolver.query(Uri.parse("content://sms/" + id), new String[] {"status"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
