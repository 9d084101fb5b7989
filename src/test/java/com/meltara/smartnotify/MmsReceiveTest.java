/*
 * Drives the whole MMS receive path under Robolectric. A WAP push broadcast to mmsReceiver makes
 * the app store a notice in the inbox, post a notification, start the popup and ask the shadowed
 * SmsManager for a download. The test then plays the carrier: it writes a composed retrieve-conf
 * to the download's content URI and sends back the download's result intent. For each message,
 * push must run before deliver, and each returns what the next step needs. The state from setUp is
 * shared by every step, so inbox rows and notification id 0 build up across both messages.
 */
package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.meltara.smartnotify.PopupTestBase.idle;
import static com.meltara.smartnotify.PopupTestBase.item;
import static com.meltara.smartnotify.PopupTestBase.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.PowerManager;
import android.telephony.SmsManager;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import stubs.providers.StandInProviders;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class MmsReceiveTest {
    /**
     * These fields are set per test instance, and Robolectric builds a fresh application for each
     * test, so inbox rows and notifications from one test never reach another.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        StandInProviders.register();
        // The screen is off, so the popup is started at once.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // Settings are loaded before any broadcast, so the receiver and the popup start with them
        // already in place.
        AppSettings.loadSettings(app, true, true);
        // Grants exactly the permission list the popup declares, so the test needs no runtime
        // grant flow.
        shadowOf(app).grantPermissions(new SmartNotifyPopup().permissions);
    }

    /** The m-notification-ind of a WAP push: a message from +15551234567 waiting at location. */
    private static byte[] notificationInd(String location) throws Exception {
        // The header bytes are fixed; only the sender field's length and the location depend on
        // the arguments.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {(byte) 0x8c, (byte) 0x82, (byte) 0x98, 'T', '1', 0, (byte) 0x8d, (byte) 0x92});
        byte[] from = "+15551234567/TYPE=PLMN".getBytes();
        // The length byte covers the address plus the byte before it and the zero written after
        // it: the 22-byte address gives 24.
        b.write(new byte[] {(byte) 0x89, (byte) (from.length + 2), (byte) 0x80});
        b.write(from);
        // class personal, size 100, expiry in 100 s, then the content location
        b.write(new byte[] {0, (byte) 0x8a, (byte) 0x80, (byte) 0x8e, 1, 100, (byte) 0x88, 3, (byte) 0x81, 1, 100, (byte) 0x83});
        // The location is written as a zero-terminated string, so it must not contain a zero byte;
        // push later matches the download by this same string.
        b.write(location.getBytes());
        b.write(0);
        return b.toByteArray();
    }

    private static PduPart part(String type, String location, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes());
        part.setContentLocation(location.getBytes());
        // Only text/ types get charset 106, so the picture part has no charset set.
        if (type.startsWith("text/")) part.setCharset(106);
        part.setData(data);
        return part;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 4×3 bitmap compressed to PNG gives real image bytes; the large-icon assertions
        // below depend on this part.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The m-retrieve-conf that the carrier hands over: a subject, a text part and a picture part. */
    private byte[] retrieveConf(String subject, String text) throws Exception {
        RetrieveConf conf = new RetrieveConf();
        conf.setFrom(new EncodedStringValue("+15551234567"));
        // This is the same transaction id as in the push header, and both messages use it.
        conf.setTransactionId("T1".getBytes());
        conf.setSubject(new EncodedStringValue(subject));
        // The PDU date is in seconds, so the milliseconds are divided by 1000.
        conf.setDate(System.currentTimeMillis() / 1000);
        conf.setContentType("application/vnd.wap.multipart.related".getBytes());
        PduBody body = new PduBody();
        body.addPart(part("text/plain", "text.txt", text.getBytes("UTF-8")));
        body.addPart(part("image/png", "pic.png", png()));
        conf.setBody(body);
        // Encodes the whole conf into the bytes that deliver writes to the download's file.
        return new PduComposer(app, conf).make();
    }

    private Notification posted(int id) {
        // Reads what the NotificationManager holds for id; the test reads id 0 for every message,
        // so each call sees only the latest post.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private int count(String uri) {
        // Counts every row at uri; try-with-resources closes the cursor, and a null cursor makes
        // getCount throw, failing the test.
        try (Cursor c = resolver.query(Uri.parse(uri), null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The next activity started, which must be the popup. */
    private Intent nextPopupIntent() {
        // getNextStartedActivity takes the start off the queue, so each call checks a new one;
        // with none queued it returns null and getComponent throws.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SmartNotifyPopup.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The system hands the push to the default SMS app's receiver by its name; the download that it asks for. */
    private ShadowSmsManager.DownloadMultimediaMessageParams push(String location) throws Exception {
        // The explicit class sends the broadcast only to mmsReceiver; the data extra carries the
        // raw notification PDU.
        app.sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setClass(app, mmsReceiver.class)
                .setType("application/vnd.wap.mms-message").putExtra("data", notificationInd(location)));
        // Runs the queued work so the receiver finishes handling the push before any download is
        // looked for.
        idle();
        ShadowSmsManager carrier = shadowOf(app.getSystemService(SmsManager.class));
        ShadowSmsManager.DownloadMultimediaMessageParams download = null;
        // Polls up to 100 times, 50 ms apart, about 5 s in all. It matches on the location URL
        // because during the second push the last download can still be the first push's.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            download = carrier.getLastDownloadedMultimediaMessageParams();
            if (download != null && location.equals(download.getLocationUrl())) return download;
        }
        throw new AssertionError("no download of " + location);
    }

    /** The carrier: the downloaded message written to the download's file, and its result sent. */
    private Intent deliver(ShadowSmsManager.DownloadMultimediaMessageParams download, byte[] message) throws Exception {
        // Plays the carrier: the message bytes go to the URI the app passed with its download
        // request.
        try (OutputStream out = resolver.openOutputStream(download.getContentUri())) {
            out.write(message);
        }
        // getSavedIntent unwraps the PendingIntent the app gave for completion, so that intent,
        // with its filename extra, is the one broadcast back.
        Intent result = shadowOf(download.getDownloadedIntent()).getSavedIntent();
        // Sent ordered with RESULT_OK as the initial result code, which is how the download's
        // outcome reaches the app; the failure case below resends it with an error code.
        app.sendOrderedBroadcast(result, null, null, null, Activity.RESULT_OK, null, null);
        idle();
        return result;
    }

    @Test
    public void twoPushedMmsAreDownloadedNotifiedAndShownInThePopup() throws Exception {
        // After the first push alone there is one notice row, notification 0 carries the
        // incoming-MMS text, and the popup start's TEXT says the message will be downloaded.
        ShadowSmsManager.DownloadMultimediaMessageParams first = push("http://mmsc.test/m1");
        assertEquals(1, count("content://mms/inbox"));
        assertEquals(app.getString(R.string.incomingmms), posted(0).extras.getString(Notification.EXTRA_TEXT));
        Intent notice = nextPopupIntent();
        assertEquals(app.getString(R.string.mmswillbedownloaded), notice.getStringExtra("TEXT"));
        assertEquals("+15551234567", notice.getStringExtra("NUMBER"));
        // The popup stays open with the notice while the messages are downloaded.
        ActivityController<SmartNotifyPopup> open = Robolectric.buildActivity(SmartNotifyPopup.class, notice).setup();
        // The second push comes a moment later, before the first message is downloaded.
        ShadowSmsManager.DownloadMultimediaMessageParams second = push("http://mmsc.test/m2");
        // The second notice adds a row before any download finishes, and its own popup start is
        // consumed on the next line.
        assertEquals(2, count("content://mms/inbox"));
        nextPopupIntent();

        // Each download's result carries its own message: both take their notices' places in the
        // inbox, are acknowledged to the network, notified with their text and picture and shown.
        Intent result = deliver(first, retrieveConf("Holiday", "See you at the beach"));
        // The file named by the result's filename extra is gone once the message has been taken
        // in.
        assertFalse(new File(result.getStringExtra("filename")).exists());
        // A sent-message record on SmsManager is the acknowledgement to the network.
        assertNotNull(shadowOf(app.getSystemService(SmsManager.class)).getLastSentMultimediaMessageParams());
        Notification n = posted(0);
        assertEquals("See you at the beach", n.extras.getString(Notification.EXTRA_TEXT));
        // The large icon comes from the PNG part of the delivered message.
        assertNotNull(n.getLargeIcon());
        // Each finished download starts the popup again; consuming that start here leaves the
        // later start for the second message.
        nextPopupIntent();
        result = deliver(second, retrieveConf("Party", "Bring a cake"));
        assertFalse(new File(result.getStringExtra("filename")).exists());
        assertEquals("Bring a cake", posted(0).extras.getString(Notification.EXTRA_TEXT));
        // Sorted by _id, the inbox still holds exactly two rows, now the retrieved messages with
        // their subjects in arrival order, so each notice was replaced rather than joined by a new
        // row.
        try (Cursor c = resolver.query(Uri.parse("content://mms/inbox"), new String[] {"m_type", "sub"}, null, null, "_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(0x84, c.getInt(0));
            assertEquals("Holiday", c.getString(1));
            c.moveToNext();
            assertEquals(0x84, c.getInt(0));
            assertEquals("Party", c.getString(1));
        }
        // This start is kept to hand the final state to the popup that is already open.
        Intent shows = nextPopupIntent();
        // A failed download is only told in a toast.
        app.sendOrderedBroadcast(result, null, null, null, SmsManager.MMS_ERROR_IO_ERROR, null, null);
        idle();
        assertEquals("MMS error: " + SmsManager.MMS_ERROR_IO_ERROR, ShadowToast.getTextOfLatestToast());
        assertEquals(2, count("content://mms/inbox"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // newIntent gives the latest start to the popup built earlier instead of making a new
        // instance.
        SmartNotifyPopup popup = open.newIntent(shows).get();
        idle();
        // Section 0 must show both messages as subject and text lines, and the download notice
        // must be gone.
        String shown = texts(popup.controller.sections[0].container);
        assertTrue(shown, shown.contains("Holiday\nSee you at the beach") && shown.contains("Party\nBring a cake"));
        assertFalse(shown, shown.contains(app.getString(R.string.mmswillbedownloaded)));
        assertNotNull(item(popup, 26).largeIcon);

        // As the default SMS app: mark read (menu 2) on the first message, delete (menu 17) the second.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // There are exactly two items, so indexes 0 and 1 are the two messages.
        assertEquals(2, popup.controller.sections[0].items.size());
        // The context menu acts on selectedItem, so it is set before each onContextItemSelected
        // call.
        popup.controller.selectedItem = popup.controller.sections[0].items.get(0);
        popup.onContextItemSelected(new RoboMenuItem(2));
        popup.controller.selectedItem = popup.controller.sections[0].items.get(1);
        popup.onContextItemSelected(new RoboMenuItem(17));
        // A single row with read set to 1 is left: one message was deleted and the other marked
        // read.
        try (Cursor c = resolver.query(Uri.parse("content://mms/inbox"), new String[] {"read"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }
}
