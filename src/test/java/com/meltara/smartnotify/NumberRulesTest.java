/*
 * Tests per-number and per-text options: entries added through the list's add screen and its
 * options screen, the blocked-only view, changing an entry's options from its row, and options set
 * in a number's history being found when the number is written another way. add walks three
 * screens in order and hands each child's result back to its parent by hand with receiveResult.
 * The options result must reach the add screen before the add screen's OK is pressed. Each option
 * is a checkbox inside one row of the options screen's flagViews.
 */
package com.meltara.smartnotify;

import static com.meltara.smartnotify.DetailFixtures.ANNA;
import static com.meltara.smartnotify.DetailFixtures.open;
import static com.meltara.smartnotify.DetailFixtures.started;
import static com.meltara.smartnotify.DetailFixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import app.util.NPFog;
import unnamed.AppSettings;
import unnamed.HistoryItem;

@RunWith(RobolectricTestRunner.class)
public class NumberRulesTest {
    /** Rows of the options screen: block calls, no reminder. */
    private static final int BLOCK_CALLS = 4, NO_REMINDER = 1;

    @Before
    public void setUp() {
        DetailFixtures.setUpDevice();
    }

    private static CheckBox option(SmartNotifyNumberSettings settings, int row) {
        // row is an index into flagViews, so a row outside its length throws.
        return settings.flagViews[row].findViewById(NPFog.d(R.id.itemContactSelected));
    }

    /** Adds an entry through the add screen of list: kind 0 number, 1 message text; option row checked. */
    private static void add(SmartNotifyNumberList list, int kind, String key, int row) {
        // Each step opens a screen for a result, and the next screen is built from the intent the
        // previous step started.
        list.findViewById(R.id.addbutton).performClick();
        ShadowActivity.IntentForResult addStart = shadowOf(list).getNextStartedActivityForResult();
        SmartNotifyAddNumberSettings add = open(SmartNotifyAddNumberSettings.class, addStart.intent);
        ((Spinner) add.findViewById(R.id.texttype)).setSelection(kind);
        ((EditText) add.findViewById(R.id.inserttext)).setText(key);
        add.findViewById(R.id.optionsbutton).performClick();
        ShadowActivity.IntentForResult optionsStart = shadowOf(add).getNextStartedActivityForResult();
        SmartNotifyNumberSettings options = open(SmartNotifyNumberSettings.class, optionsStart.intent);
        option(options, row).setChecked(true);
        options.findViewById(R.id.okbutton).performClick();
        // The options result goes to the add screen before its OK, so the checked option becomes
        // part of the new entry.
        shadowOf(add).receiveResult(optionsStart.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        add.findViewById(R.id.okbutton).performClick();
        // The list then receives the add screen's result and lists the new entry.
        shadowOf(list).receiveResult(addStart.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    @Test
    public void numbersAndTextsAddedWithOptionsAreListedAndTheBlockedViewListsTheBlockedOnly() {
        SmartNotifyMain main = DetailFixtures.launchMain();
        // Menu 60 on the main screen opens the number list.
        main.onContextItemSelected(new RoboMenuItem(60));
        SmartNotifyNumberList list = open(SmartNotifyNumberList.class, started(main, SmartNotifyNumberList.class));

        add(list, 0, "601 111 111", BLOCK_CALLS);
        add(list, 1, "parcel", NO_REMINDER);
        // each row: the name and the entry's options (the date line stays empty)
        String shown = texts(list.controller.rootView).replace("||", "|");
        assertTrue(shown, shown.contains("Anna Berg|Block calls|") && shown.contains("parcel|No reminder|"));
        // The number entry blocks ANNA in its full form, and the text entry matches a message that
        // has the key in different case, with flags exactly 2.
        assertTrue(AppSettings.isBlacklisted(ANNA));
        assertEquals(2L, AppSettings.findExtrasForText("Your PARCEL is ready").flags);

        list.findViewById(R.id.blockednumbersbutton).performClick();
        shown = texts(list.controller.rootView).replace("||", "|");
        // The blocked view keeps the blocking entry and drops the text entry.
        assertTrue(shown, shown.contains("Anna Berg|Block calls|") && !shown.contains("parcel"));

        // a tap on a row opens its options; the changed ones are kept and listed
        for (HistoryItem row : list.controller.sections[0].items) {
            // row.extra holds the name shown on the row.
            if ("Anna Berg".equals(row.extra)) row.itemView.findViewById(R.id.itemBackground).performClick();
        }
        // Runs the queued work so the options screen start is present before it is read.
        DetailFixtures.idle();
        ShadowActivity.IntentForResult start = shadowOf(list).getNextStartedActivityForResult();
        SmartNotifyNumberSettings options = open(SmartNotifyNumberSettings.class, start.intent);
        // The screen opens with the saved option checked; after adding No reminder, both options
        // are listed in the order asserted below.
        assertTrue(option(options, BLOCK_CALLS).isChecked());
        option(options, NO_REMINDER).setChecked(true);
        options.findViewById(R.id.okbutton).performClick();
        shadowOf(list).receiveResult(start.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        shown = texts(list.controller.rootView).replace("||", "|");
        assertTrue(shown, shown.contains("Anna Berg|No reminder • Block calls|"));
    }

    @Test
    public void optionsSetInTheNumbersHistoryAreReadForTheSameNumberInAnotherFormat() {
        // The history is opened for ANNA in its full international form.
        SmartNotifyNumberDetail detail = open(SmartNotifyNumberDetail.class, new Intent().putExtra("number", ANNA));
        detail.findViewById(R.id.contextmenu).performClick();
        // Menu 70 opens the options screen for a result.
        detail.onContextItemSelected(new RoboMenuItem(70));
        ShadowActivity.IntentForResult start = shadowOf(detail).getNextStartedActivityForResult();
        SmartNotifyNumberSettings options = open(SmartNotifyNumberSettings.class, start.intent);
        assertEquals("Anna Berg|", texts(options.findViewById(R.id.TopBarText)));
        option(options, BLOCK_CALLS).setChecked(true);
        option(options, NO_REMINDER).setChecked(true);
        options.findViewById(R.id.okbutton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        // The result is handed back by hand so that the options are stored before the history is
        // opened again.
        shadowOf(detail).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(options).getResultIntent());

        // the same number written another way: its history's options screen shows them checked
        detail = open(SmartNotifyNumberDetail.class, new Intent().putExtra("number", "601 111 111"));
        detail.findViewById(R.id.contextmenu).performClick();
        detail.onContextItemSelected(new RoboMenuItem(70));
        options = open(SmartNotifyNumberSettings.class, shadowOf(detail).getNextStartedActivityForResult().intent);
        // The local form finds both options and row 0 stays clear; a third spelling, with a 00
        // prefix and dashes, is blocked too.
        assertTrue(option(options, BLOCK_CALLS).isChecked() && option(options, NO_REMINDER).isChecked());
        assertFalse(option(options, 0).isChecked());
        assertTrue(AppSettings.isBlacklisted("00420 601-111-111"));
    }
}
