/*
 * Robolectric tests of ContactPicker on the device that DetailFixtures builds. The first test
 * opens the picker from the main screen's search button, narrows the list by typed text and taps a
 * row, which opens the number detail for that contact. The second test opens the picker in
 * multi-select mode, the way the SMS screen does. It then narrows the list to the selection or to
 * starred contacts, starts adding a contact, and returns the chosen numbers. Rows are read as the
 * "|"-separated text that texts builds.
 */
package com.meltara.smartnotify;

import static com.meltara.smartnotify.DetailFixtures.ANNA;
import static com.meltara.smartnotify.DetailFixtures.idle;
import static com.meltara.smartnotify.DetailFixtures.open;
import static com.meltara.smartnotify.DetailFixtures.started;
import static com.meltara.smartnotify.DetailFixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a screen that shows every row of the list
public class ContactPickerTest {

    @Before
    public void setUp() {
        // Each test gets a fresh device, because preferences and rules would otherwise carry over
        // between tests.
        DetailFixtures.setUpDevice();
    }

    /** Taps the row of the picker's list that shows name. */
    private static void tap(ContactPicker picker, String name) {
        // Only the rows currently laid out as children are searched. A row matches when any of its
        // text contains `name`, and the first such row wins.
        for (int i = 0; i < picker.listView.getChildCount(); i++) {
            View row = picker.listView.getChildAt(i);
            if (texts(row).contains(name)) {
                // The click goes to the row's starredcontacts_d view, not to the row itself.
                row.findViewById(R.id.starredcontacts_d).performClick();
                return;
            }
        }
        throw new AssertionError(name + " not listed: " + texts(picker.listView));
    }

    /** The list read again from the contacts (a filter of the contacts changed): it loads in the background. */
    private static void reloaded() throws InterruptedException {
        // The first idle starts the reload. The sleep gives the background load time to finish,
        // and the second idle delivers its result to the list.
        idle();
        Thread.sleep(300);
        idle();
    }

    @Test
    public void searchFromTheMainScreenFindsAContactAndOpensItsHistory() {
        SmartNotifyMain main = DetailFixtures.launchMain();
        main.findViewById(R.id.searchbutton).performClick();
        ContactPicker picker = open(ContactPicker.class, started(main, ContactPicker.class));
        String shown = texts(picker.listView);
        assertTrue(shown, shown.contains("Anna Berg") && shown.contains("Bob Stone"));

        // "ber" matches Anna Berg but not Bob Stone. Her row shows the name, the formatted number
        // and the "Mobile" label.
        picker.searchInput.setText("ber");
        idle();
        shown = texts(picker.listView);
        assertTrue(shown, shown.contains("Anna Berg|+420 601 111 111|Mobile") && !shown.contains("Bob Stone"));
        tap(picker, "Anna Berg");
        assertEquals(ANNA, started(picker, SmartNotifyNumberDetail.class).getStringExtra("number"));
    }

    @Test
    public void multiSelectReturnsTheChosenNumbersAndTheListNarrowsToStarredOrSelected() throws Exception {
        // A third, unstarred contact that is never selected, so both narrowed lists can be seen
        // dropping it.
        DetailFixtures.contact("Carl Dane", "+420603333333", 0);
        // as the SMS screen asks for its recipients
        ContactPicker picker = open(ContactPicker.class, new Intent().putExtra("MULTISELECT", true)
                .putExtra("NUMBER", ANNA).putExtra("SHOWDETAIL", false));
        assertTrue(texts(picker.listView).contains("Carl Dane"));
        tap(picker, "Bob Stone");
        // Swapping the view shows only the selected contacts, Anna and Bob.
        picker.findViewById(R.id.swapselection).performClick();
        idle();
        String shown = texts(picker.listView);
        assertTrue(shown, shown.contains("Anna Berg") && shown.contains("Bob Stone") && !shown.contains("Carl Dane"));

        // The starred filter requeries the contacts in the background. Bob is starred and Anna is
        // not.
        picker.findViewById(R.id.starredcontacts).performClick();
        reloaded();
        shown = texts(picker.listView);
        assertTrue(shown, shown.contains("Bob Stone") && !shown.contains("Anna Berg"));

        picker.findViewById(R.id.addcontact).performClick();
        // The insert intent is consumed here, so started() would no longer find it.
        Intent add = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT + " " + ContactsContract.Contacts.CONTENT_URI, add.getAction() + " " + add.getData());

        picker.findViewById(R.id.selectbutton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result joins the selected numbers with ";", Anna's first. Anna is still included
        // even though the starred filter hides her row.
        assertEquals(ANNA + ";+420602222222", shadowOf(picker).getResultIntent().getStringExtra("NUMBER"));
        assertTrue(picker.isFinishing());
    }
}
