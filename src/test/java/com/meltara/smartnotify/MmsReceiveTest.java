package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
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
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import stubs.providers.StandInProviders;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class MmsReceiveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        StandInProviders.register();
        AppSettings.loadSettings(app, true, true);
    }

    /** The m-notification-ind of a WAP push: a message from +15551234567 waiting at location. */
    private static byte[] notificationInd(String location) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {(byte) 0x8c, (byte) 0x82, (byte) 0x98, 'T', '1', 0, (byte) 0x8d, (byte) 0x92});
        byte[] from = "+15551234567/TYPE=PLMN".getBytes();
        b.write(new byte[] {(byte) 0x89, (byte) (from.length + 2), (byte) 0x80});
        b.write(from);
        // class personal, size 100, expiry in 100 s, then the content location
        b.write(new byte[] {0, (byte) 0x8a, (byte) 0x80, (byte) 0x8e, 1, 100, (byte) 0x88, 3, (byte) 0x81, 1, 100, (byte) 0x83});
        b.write(location.getBytes());
        b.write(0);
        return b.toByteArray();
    }

    private static PduPart part(String type, String location, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes());
        part.setContentLocation(location.getBytes());
        if (type.startsWith("text/")) part.setCharset(106);
        part.setData(data);
        return part;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The m-retrieve-conf that the carrier hands over: a subject, a text part and a picture part. */
    private byte[] retrieveConf(String text) throws Exception {
        RetrieveConf conf = new RetrieveConf();
        conf.setFrom(new EncodedStringValue("+15551234567"));
        conf.setTransactionId("T1".getBytes());
        conf.setSubject(new EncodedStringValue("Holiday"));
        conf.setDate(System.currentTimeMillis() / 1000);
        conf.setContentType("application/vnd.wap.multipart.related".getBytes());
        PduBody body = new PduBody();
        body.addPart(part("text/plain", "text.txt", text.getBytes("UTF-8")));
        body.addPart(part("image/png", "pic.png", png()));
        conf.setBody(body);
        return new PduComposer(app, conf).make();
    }

    private Notification posted(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private int count(String uri) {
        try (Cursor c = resolver.query(Uri.parse(uri), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void pushedMmsIsDownloadedNotifiedAndShownInThePopup() throws Exception {
        // The screen is off, so the popup is started at once.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // The system hands the push to the default SMS app's receiver by its name.
        app.sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setClass(app, mmsReceiver.class)
                .setType("application/vnd.wap.mms-message").putExtra("data", notificationInd("http://mmsc.test/m1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("content://mms/inbox"));
        assertEquals(app.getString(R.string.incomingmms), posted(0).extras.getString(Notification.EXTRA_TEXT));
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getString(R.string.mmswillbedownloaded), notice.getStringExtra("TEXT"));
        assertEquals("+15551234567", notice.getStringExtra("NUMBER"));

        // The carrier: the download asked for, its file written, its result sent.
        ShadowSmsManager carrier = shadowOf(app.getSystemService(SmsManager.class));
        ShadowSmsManager.DownloadMultimediaMessageParams download = null;
        for (int i = 0; i < 100 && (download = carrier.getLastDownloadedMultimediaMessageParams()) == null; i++) Thread.sleep(50);
        assertEquals("http://mmsc.test/m1", download.getLocationUrl());
        try (OutputStream out = resolver.openOutputStream(download.getContentUri())) {
            out.write(retrieveConf("See you at the beach"));
        }
        Intent result = shadowOf(download.getDownloadedIntent()).getSavedIntent();
        app.sendOrderedBroadcast(result, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The message took its notice's place in the inbox, and the network got its acknowledgement.
        String id;
        try (Cursor c = resolver.query(Uri.parse("content://mms/inbox"), new String[] {"_id", "m_type", "sub"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(0x84, c.getInt(1));
            assertEquals("Holiday", c.getString(2));
            id = c.getString(0);
        }
        assertNotNull(carrier.getLastSentMultimediaMessageParams());
        assertFalse(new File(result.getStringExtra("filename")).exists());
        Notification n = posted(0);
        assertEquals("See you at the beach", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.getLargeIcon());
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(SmartNotifyPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals(26, popup.getIntExtra("ITEMTYPE", 0));
        assertEquals(id, popup.getStringExtra("NEWID"));
        assertEquals("See you at the beach", popup.getStringExtra("TEXT"));
        assertEquals("Holiday", popup.getStringExtra("DESCRIPTION"));

        // A failed download is only told in a toast.
        app.sendOrderedBroadcast(result, null, null, null, SmsManager.MMS_ERROR_IO_ERROR, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MMS error: " + SmsManager.MMS_ERROR_IO_ERROR, ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("content://mms/inbox"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void textAndPicturePartsAreToldApart() throws Exception {
        ContentValues v = new ContentValues();
        v.put("m_type", 0x84);
        String id = resolver.insert(Uri.parse("content://mms/inbox"), v).getLastPathSegment();
        Uri parts = Uri.parse("content://mms/" + id + "/part");
        v = new ContentValues();
        v.put("ct", "application/smil");
        v.put("text", "<smil/>");
        resolver.insert(parts, v);
        v = new ContentValues();
        v.put("ct", "text/plain");
        v.put("text", "first");
        resolver.insert(parts, v);
        // A second text kept in the part's file, and a picture.
        v.put("text", (String) null);
        String second = resolver.insert(parts, v).getLastPathSegment();
        try (OutputStream out = resolver.openOutputStream(Uri.parse("content://mms/part/" + second))) {
            out.write("second".getBytes());
        }
        v.put("ct", "image/png");
        String picture = resolver.insert(parts, v).getLastPathSegment();
        try (OutputStream out = resolver.openOutputStream(Uri.parse("content://mms/part/" + picture))) {
            out.write(png());
        }

        ArrayList<?> list = AppSettings.loadAttachments(app, resolver, id);
        assertEquals(3, list.size());
        MMSPart text = (MMSPart) list.get(1), image = (MMSPart) list.get(2);
        assertEquals(2, ((MMSPart) list.get(0)).type);
        assertEquals(2, text.type);
        assertEquals("second", text.text);
        assertNull(text.image);
        assertEquals(1, image.type);
        assertEquals(picture, image.partId);
        assertNotNull(image.image);
        assertEquals("first\nsecond", AppSettings.getMmsText(resolver, id));
        assertNotNull(AppSettings.getMmsImage(resolver, id));
    }
}
