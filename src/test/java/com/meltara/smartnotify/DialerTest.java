/*
 * Exercises the dialpad of SmartNotifyMain under Robolectric against contacts inserted into the
 * contacts provider. Typed keys filter the contact list by the letters of names or the digits of
 * numbers, and the call key starts ACTION_CALL intents. Quick call slots are filled from a contact
 * picker and dial only after DetailFixtures.unlock. Tel links, SIM choice, secret codes, paste and
 * a fling of the panel are also covered. Helpers open the activity and idle the main looper for
 * two seconds of simulated time. press() also waits while the activity reports countersBusy,
 * because matching can end after the clicks return.
 */
package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.provider.ContactsContract;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.providers.StandInProviders;
import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.NotifyItem;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Contacts are written through the app's resolver into the providers registered in setUp.
     */
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        StandInProviders.register();
        // Settings are loaded before any activity opens; a test that needs other preferences
        // writes them and loads again.
        AppSettings.loadSettings(app, true, false);
        contact("Anna Berg", "+420601111111");
        contact("Bob Dunn", "+420777000999");
        // Grants every permission listed by a throwaway BaseActivity, so the activity's permission
        // checks pass without prompts.
        shadowOf(app).grantPermissions(new BaseActivity() {}.allPermissions);
    }

    private void contact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        // A contact takes two rows: a Contacts row holding the name, whose new id is the last path
        // segment of the returned URI, and then a phone Data row.
        long contact = Long.parseLong(resolver.insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment());
        v = new ContentValues();
        // The Data row points back at the contact through contact_id and holds the number in
        // data1.
        v.put("contact_id", contact);
        v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        v.put("data1", number);
        resolver.insert(ContactsContract.Data.CONTENT_URI, v);
    }

    private SmartNotifyMain open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before the test touches them.
        SmartNotifyMain main = Robolectric.buildActivity(SmartNotifyMain.class, intent).setup().get();
        idle();
        return main;
    }

    private static void idle() {
        // Advances the main looper's clock by two seconds, running every posted or delayed task
        // that falls due within it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Presses the keys and waits until the dialpad's list has been matched against the number. */
    private static void press(SmartNotifyMain main, int... keys) throws InterruptedException {
        for (int key : keys) main.dialpadView.findViewById(key).performClick();
        idle();
        // Up to 100 rounds of 20 ms, about two seconds; if countersBusy never clears, the loop
        // just ends and the list check reports it.
        for (int i = 0; i < 100 && main.countersBusy; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** The names the dialpad's list shows. */
    private static String listed(SmartNotifyMain main) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < main.contactAdapter.getCount(); i++) {
            NotifyItem item = (NotifyItem) main.contactAdapter.getItem(i);
            // Entries with a negative retries value are the offer to add the typed number, not
            // contacts, so they are left out; each name ends with a newline and no match gives an
            // empty string.
            if (item.retries >= 0) names.append(item.title).append('\n');
        }
        return names.toString();
    }

    private Intent nextCall() {
        Intent call = shadowOf(app).getNextStartedActivity();
        while (call != null && !Intent.ACTION_CALL.equals(call.getAction())) call = shadowOf(app).getNextStartedActivity();
        return call;
    }

    @Test
    public void dialerFindsContactsByLettersAndNumberAndAQuickCallSlotCallsIt() throws Exception {
        // the dialer's icon opens the main screen on its dialpad
        Robolectric.buildActivity(SmartNotifyDialer.class).setup();
        // SmartNotifyDialer only starts an intent for the main screen, which the test then opens
        // itself.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("SMARTNOTIFY.DIALPAD", started.getAction());
        SmartNotifyMain main = open(started);
        assertTrue(main.dialpadShown);

        // 2-6-6 spells A-N-N, the start of Anna; Bob is B-O-B, 2-6-2, so only Anna matches.
        press(main, R.id.two, R.id.six, R.id.six);
        assertEquals("Anna Berg\n", listed(main));
        // Three deletes empty the number; 777 then appears only in Bob's number +420777000999.
        press(main, R.id.btndel, R.id.btndel, R.id.btndel, R.id.seven, R.id.seven, R.id.seven);
        assertEquals("Bob Dunn\n", listed(main));
        main.dialpadView.findViewById(R.id.btncall).performClick();
        // The call key dials what was typed, not the matched contact's number.
        assertEquals(Uri.parse("tel:777"), nextCall().getData());

        // a long press on an empty key picks a contact for its quick call slot
        main.dialpadView.findViewById(R.id.five).performLongClick();
        // The long press starts ContactPicker for a result, which the test answers with a picked
        // number in the NUMBER extra.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ContactPicker.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("NUMBER", "+420601111111"));
        // section2_d showing inside key five marks its slot as filled.
        assertEquals(View.VISIBLE, main.dialpadView.findViewById(R.id.five).findViewById(R.id.section2_d).getVisibility());
        // with the full version a long press puts the slot's number in, and the call key calls it
        DetailFixtures.unlock();
        main.dialpadView.findViewById(R.id.five).performLongClick();
        main.dialpadView.findViewById(R.id.btncall).performClick();
        // stripSeparators removes any formatting the number field added, so only the digits and
        // plus sign are compared.
        assertEquals("+420601111111", PhoneNumberUtils.stripSeparators(nextCall().getData().getSchemeSpecificPart()));
    }

    @Test
    public void dialStartShowsAllTwelveKeysAndTheContactList() {
        SmartNotifyMain main = open(new Intent(Intent.ACTION_DIAL));
        // A height above zero means each of the twelve keys and the list were laid out in view
        // rather than squeezed out.
        for (int key : main.dialpadKeyIds) assertTrue(main.dialpadView.findViewById(key).getHeight() > 0);
        assertTrue(main.contactList.getHeight() > 0);
    }

    @Test
    public void quickCallHeaderSwitchesToStarredContactsOnlyInTheFullVersion() throws InterruptedException {
        SmartNotifyMain main = open(new Intent(Intent.ACTION_MAIN));
        View header = main.recentLayout.findViewById(R.id.recentsheader);
        // Without the full version the click only shows a toast, and showStarred stays off.
        header.performClick();
        assertFalse(AppSettings.showStarred);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.onlyinfullversion)));
        ContentValues starred = new ContentValues();
        starred.put("starred", 1);
        // Marks Bob as starred, finding his contact row by display name.
        resolver.update(ContactsContract.Contacts.CONTENT_URI, starred, "display_name=?", new String[] {"Bob Dunn"});
        DetailFixtures.unlock();
        header.performClick();
        // i == 0 forces at least one wait, since loadingCalls may still be false before the reload
        // starts; after that it waits up to about two seconds for the load to end.
        for (int i = 0; i < 100 && (i == 0 || main.loadingCalls); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(AppSettings.showStarred);
        assertEquals(app.getString(R.string.starred), ((TextView) main.recentLayout.findViewById(R.id.header)).getText().toString());
        // Only Bob is starred, so the list holds one entry labelled with his name.
        assertEquals(1, main.helper.getCount());
        assertEquals("Bob Dunn", main.helper.selection.labels[0]);
    }

    /** The names listed for the keys pressed after the number was cleared. */
    private String matches(SmartNotifyMain main, int... keys) throws InterruptedException {
        // A long press on delete clears the whole number, so each call starts from empty.
        main.dialpadView.findViewById(R.id.btndel).performLongClick();
        press(main, keys);
        return listed(main);
    }

    @Test
    public void keysMatchTheLettersOfNamesAcrossSpacesAndAccentsAndTheDigitsOfNumbers() throws Exception {
        contact("Čeněk Žák", "+420602222222");
        SmartNotifyMain main = open(new Intent("SMARTNOTIFY.DIALPAD"));
        // 2-6-6-2-2 is A-N-N-A-B: the space between Anna and Berg is skipped.
        assertEquals("Anna Berg\n", matches(main, R.id.two, R.id.six, R.id.six, R.id.two, R.id.two));
        // Accents are ignored: Č, e, n, ě, k map as C, E, N, E, K to 2-3-6-3-5.
        assertEquals("Čeněk Žák\n", matches(main, R.id.two, R.id.three, R.id.six, R.id.three, R.id.five));
        // 0999 has no letters; it matches the end of Bob's number +420777000999.
        assertEquals("Bob Dunn\n", matches(main, R.id.zero, R.id.nine, R.id.nine, R.id.nine));
        // 60 occurs in +420601111111 and +420602222222 but not in Bob's number, so two names are
        // listed.
        assertEquals("Anna Berg\nČeněk Žák\n", matches(main, R.id.six, R.id.zero));
        // nothing matches: the list offers to add the number
        assertEquals("", matches(main, R.id.four, R.id.four, R.id.four, R.id.four));
        // The one entry left is the add-number offer, which listed() skips because its retries
        // value is negative.
        assertTrue(((NotifyItem) main.contactAdapter.getItem(0)).retries < 0);
    }

    @Test
    public void telLinkSimChoiceSecretCodePasteFlingAndQuickCallGate() throws Exception {
        // Dual SIM support is on, and only the first '|'-separated quick call field holds a
        // number, Bob's.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dualsimsupport", true)
                .putString("fastcallnumbers", "+420777000999||||||||").commit();
        AppSettings.loadSettings(app, true, false);
        SmartNotifyMain main = open(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+420%20608%20123%20456")));
        // The %20 escapes in the tel link are decoded into spaces in the number field.
        assertEquals("+420 608 123 456", main.numberEditText.getText().toString());

        // the call goes out from the SIM chosen on the dialpad
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        // Two call-capable SIM accounts are registered and enabled, so the dialpad has a choice to
        // offer.
        PhoneAccountHandle[] sims = new PhoneAccountHandle[2];
        for (int i = 0; i < 2; i++) {
            sims[i] = new PhoneAccountHandle(new ComponentName("com.android.phone", "Telephony"), "sim" + i);
            telecom.registerPhoneAccount(PhoneAccount.builder(sims[i], "SIM " + i)
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
            shadowOf(telecom).enablePhoneAccount(sims[i], true);
        }
        main.dialpadView.findViewById(R.id.call_sim).performClick();
        main.dialpadView.findViewById(R.id.btncall).performClick();
        // After one press of call_sim, the call carries the second account as its phone account
        // extra.
        assertEquals(sims[1], nextCall().getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));

        // *#*#code#*#* is broadcast as a secret code, and the number is cleared
        press(main, R.id.star, R.id.pound, R.id.star, R.id.pound, R.id.four, R.id.six, R.id.three, R.id.six,
                R.id.pound, R.id.star, R.id.pound, R.id.star);
        // The digits between *#*# and #*#* are broadcast as the URI host; get() throws if no such
        // broadcast was sent.
        Intent secret = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.provider.Telephony.SECRET_CODE".equals(i.getAction())).findFirst().get();
        assertEquals("4636", secret.getData().getHost());
        assertEquals("", main.numberEditText.getText().toString());

        // a long press on the number pastes a copied number
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "+420 608 123 457"));
        // A long press on the number field pastes the clipboard's plain text.
        main.numberEditText.performLongClick();
        assertEquals("+420 608 123 457", main.numberEditText.getText().toString());

        // without the full version the slot's number is not put in; its slot dialog opens instead
        main.dialpadView.findViewById(R.id.one).performLongClick();
        // Key one's slot holds Bob's number, but without unlock the long press leaves the number
        // as it was and opens the slot's dialog.
        assertEquals("+420 608 123 457", main.numberEditText.getText().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // flung down, the panel slides to its stop where only the number row shows
        DialpadView pad = main.dialpadView;
        // A down, two moves and an up 10 ms apart, falling from y 300 to 520 at x 100: a quick
        // downward fling of 220 px in 30 ms.
        float[] ys = {300, 340, 420, 520};
        for (int i = 0; i < 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, 100, ys[i], 0));
        }
        idle();
        // At that stop the panel's top sits its height, less the number row's height, below minY,
        // so only text2_d stays in view; getY is a float and is rounded.
        assertEquals(pad.minY + pad.getHeight() - pad.findViewById(R.id.text2_d).getHeight(), Math.round(pad.getY()));
    }
}
