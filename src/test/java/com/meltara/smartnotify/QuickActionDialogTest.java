/*
 * Checks the quick-call dialog opened from the main screen's grid and the QR code shown for a
 * number's history, on the device and main screen that DetailFixtures prepares. The call path is
 * checked through the started intent and the dialog finishing. The QR path is checked by reading
 * the image's pixels and decoding them with ZXing back to the vCard text.
 */
package com.meltara.smartnotify;

import static com.meltara.smartnotify.DetailFixtures.ANNA;
import static com.meltara.smartnotify.DetailFixtures.open;
import static com.meltara.smartnotify.DetailFixtures.started;
import static com.meltara.smartnotify.DetailFixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickActionDialogTest {

    @Before
    public void setUp() {
        // Every test starts from the device state DetailFixtures sets up.
        DetailFixtures.setUpDevice();
    }

    @Test
    public void quickCallTileOffersTheLastContactAndCallsAndTheHistoryShowsTheNumbersQrCode() throws Exception {
        SmartNotifyMain main = DetailFixtures.launchMain();
        // The grid's first tile is built through its helper with no recycled view, then its
        // contact button is clicked.
        main.helper.getView(0, null, main.quickCallGrid).findViewById(R.id.starredcontacts_d).performClick();
        SMSorCallDialog dialog = open(SMSorCallDialog.class, started(main, SMSorCallDialog.class));
        String shown = texts(dialog.dialogLayout);
        // texts joins the fields with |, so the prefix fixes the order: name, grouped number, then
        // the last message.
        assertTrue(shown, shown.startsWith("Anna Berg|+420 601 111 111|Your parcel is ready|"));
        dialog.findViewById(R.id.callbutton).performClick();
        Intent call = shadowOf(dialog).getNextStartedActivity();
        // Action and number are joined into one string so a single assert reports both on failure.
        assertEquals(Intent.ACTION_CALL + " " + ANNA, call.getAction() + " " + call.getData().getSchemeSpecificPart());
        assertTrue(dialog.isFinishing());

        // the QR button of the number's history: a vCard of the contact, without the call buttons
        SmartNotifyNumberDetail detail = open(SmartNotifyNumberDetail.class, new Intent().putExtra("number", ANNA));
        detail.findViewById(R.id.qrcode).performClick();
        SMSorCallDialog qr = open(SMSorCallDialog.class, shadowOf(detail).getNextStartedActivity());
        // In the QR mode the container with the call buttons is hidden.
        assertEquals(View.GONE, qr.findViewById(R.id.buttons).getVisibility());
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // Pixels are copied row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String vcard = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // The decoded text must match exactly, line breaks included.
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nFN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Anna Berg\n"
                + "TEL;TYPE=Mobile:+420 601 111 111\nEND:VCARD", vcard);
    }
}
