/*
 * Tests the number-history screen as reached from the main screen's call list: the text it shows,
 * its call and block buttons, a note saved through the note screen, deleting the history, the
 * full-version check on the pinned button, and set-as-pending as counted on the main screen.
 * Device state, the ANNA number and the activity helpers all come from DetailFixtures, and
 * setUpDevice runs before every test. A child screen's result is handed back to its parent by hand
 * with receiveResult, because Robolectric does not deliver results between separately built
 * activities.
 */
package com.meltara.smartnotify;

import static com.meltara.smartnotify.DetailFixtures.ANNA;
import static com.meltara.smartnotify.DetailFixtures.app;
import static com.meltara.smartnotify.DetailFixtures.idle;
import static com.meltara.smartnotify.DetailFixtures.open;
import static com.meltara.smartnotify.DetailFixtures.started;
import static com.meltara.smartnotify.DetailFixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppSettings;
import unnamed.ContactExtras;
import unnamed.HistoryItem;

@RunWith(RobolectricTestRunner.class)
public class NumberDetailTest {

    @Before
    public void setUp() {
        DetailFixtures.setUpDevice();
    }

    private static int calls() {
        // Counts every call-log row through the resolver; the delete-all check expects zero.
        try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    @Config(shadows = DetailFixtures.DeviceDialogs.class)
    public void tapOnACallOpensItsNumbersHistoryWithCallBlockNoteAndDeleteAll() {
        SmartNotifyMain main = DetailFixtures.launchMain();
        main.findViewById(R.id.callsbutton).performClick();
        idle();
        // After callsbutton, section 2 holds the calls; tapping the first row's background opens
        // that number's history.
        main.controller.sections[2].items.get(0).itemView.findViewById(R.id.itemBackground).performClick();
        SmartNotifyNumberDetail detail = open(SmartNotifyNumberDetail.class, started(main, SmartNotifyNumberDetail.class));

        // texts joins the screen's strings with |, so the name and the formatted number come
        // first; the call and the parcel SMS are listed, the other message is not.
        String shown = texts(detail.controller.rootView);
        assertTrue(shown, shown.contains("Anna Berg|+420 601 111 111|") && shown.contains("Missed call")
                && shown.contains("Your parcel is ready"));
        assertFalse(shown, shown.contains("Win a prize"));

        detail.findViewById(R.id.itemcall).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        // The call goes to ANNA exactly as the fixtures store it.
        assertEquals(Intent.ACTION_CALL + " " + ANNA, call.getAction() + " " + call.getData().getSchemeSpecificPart());

        detail.findViewById(R.id.buttonblocknumber).performClick();
        // The block is found for the number written in local form.
        assertTrue(AppSettings.isBlacklisted("601 111 111"));

        // the profile's menu: note
        detail.findViewById(R.id.contextmenu).performClick();
        // Menu 75 opens the note screen for a result.
        detail.onContextItemSelected(new RoboMenuItem(75));
        ShadowActivity.IntentForResult noteStart = shadowOf(detail).getNextStartedActivityForResult();
        SmartNotifyNote note = open(SmartNotifyNote.class, noteStart.intent);
        note.noteEditor.setText("Gate code 1234");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The note's result is handed back by hand, after which the history shows the note as its
        // third field.
        shadowOf(detail).receiveResult(noteStart.intent, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        assertTrue(texts(detail.controller.rootView).startsWith("Anna Berg|+420 601 111 111|Gate code 1234|"));
        // The note is stored in the number's extras, with its text and exactly the flags asserted
        // next.
        ContactExtras rule = AppSettings.accessExtras(ANNA, null, 1, 0);
        assertEquals("Gate code 1234", rule.text);
        assertEquals(0x800L | 48L, rule.flags);

        // delete the whole history: the calls go, the SMS stay (only the default SMS app deletes them)
        detail.onContextItemSelected(new RoboMenuItem(186));
        // Confirming the dialog starts the delete; idle runs twice so that the queued work and any
        // follow-up it queues are done before the counts are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        idle();
        assertEquals(0, calls());
        shown = texts(detail.controller.rootView);
        assertTrue(shown, !shown.contains("Missed call") && shown.contains("Your parcel is ready"));

        // the number's history opened again shows its note
        shown = texts(open(SmartNotifyNumberDetail.class, new Intent().putExtra("number", "601 111 111")).controller.rootView);
        // Opened by its local form, the number shows as digits only and still has its note.
        assertTrue(shown, shown.startsWith("Anna Berg|601111111|Gate code 1234|"));
    }

    @Test
    public void pinOnTopIsForTheFullVersion() {
        // Before unlock, pinning stores no extras, and the last broadcast, read as the toast,
        // names the full-version restriction.
        SmartNotifyNumberDetail detail = open(SmartNotifyNumberDetail.class, new Intent().putExtra("number", ANNA));
        detail.findViewById(R.id.pinned).performClick();
        assertEquals(null, AppSettings.accessExtras(ANNA, null, 1, 0));
        Intent toast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertTrue(toast.getStringExtra("text"), toast.getStringExtra("text").contains(app.getString(R.string.onlyinfullversion)));

        DetailFixtures.unlock();
        detail.findViewById(R.id.pinned).performClick();
        // After unlock, the same tap stores extras whose flags are exactly this value.
        assertEquals(0x400000L, AppSettings.accessExtras(ANNA, null, 1, 0).flags);
    }

    @Test
    public void setAsPendingInTheHistoryMakesAPendingRowThatTheMainScreenCounts() {
        SmartNotifyMain main = DetailFixtures.launchMain();
        DetailFixtures.unlock();
        SmartNotifyNumberDetail detail = open(SmartNotifyNumberDetail.class, new Intent().putExtra("number", ANNA));
        // The last item of type 1 in section 0 is selected, and menu 302 is applied to it.
        for (HistoryItem item : detail.controller.sections[0].items) if (item.type == 1) detail.controller.selectedItem = item;
        detail.onContextItemSelected(new RoboMenuItem(302));
        idle();
        assertEquals(1, AppSettings.countPending(detail, true));
        // The main screen was opened before the change and its counter still shows 1, so it
        // updates without a restart.
        assertEquals("1", ((TextView) main.findViewById(R.id.numofpendings)).getText().toString());
    }
}
