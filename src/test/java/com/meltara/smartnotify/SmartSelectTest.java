/*
 * Checks the select-text screen reached from a message's context menu in the number detail screen:
 * the message's name, number and words become a grid of tappable words that build an input text,
 * and a tapped phone number starts a call, while share and copy send the built text out.
 */
package com.meltara.smartnotify;

import static com.meltara.smartnotify.DetailFixtures.ANNA;
import static com.meltara.smartnotify.DetailFixtures.app;
import static com.meltara.smartnotify.DetailFixtures.open;
import static com.meltara.smartnotify.DetailFixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SmartSelectTest {

    @Before
    public void setUp() {
        DetailFixtures.setUpDevice();
        // The message from ANNA, thirty seconds old, contains the number 777 123 456 split by
        // spaces.
        DetailFixtures.sms(ANNA, "Call Bob on 777 123 456 tomorrow, please.", System.currentTimeMillis() - 30000L);
    }

    @Test
    public void selectTextOfAMessagePicksWordsAndNumbersToCallShareAndCopy() {
        SmartNotifyNumberDetail detail = open(SmartNotifyNumberDetail.class, new Intent().putExtra("number", ANNA));
        ListView list = detail.controller.sections[0].listView;
        for (int i = 0; i < list.getChildCount(); i++) {
            // The row whose text contains the message opens its context menu, which appears as the
            // latest AlertDialog.
            if (texts(list.getChildAt(i)).contains("Call Bob")) list.getChildAt(i).findViewById(R.id.itemBackground).showContextMenu();
        }
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if ("Select text".equals(menu.getAdapter().getItem(i).toString())) menu.performItemClick(null, i, 0);
        }
        SmartNotifySmartSelect select = open(SmartNotifySmartSelect.class, shadowOf(detail).getNextStartedActivity());
        AdapterSmartSelect words = (AdapterSmartSelect) select.gridView.getAdapter();
        // The buffer starts with the name, the formatted number and the body's number with its
        // spaces removed, then the space and punctuation tokens, then the body's words in order
        // with the number's groups kept as words.
        assertEquals(Arrays.asList("Anna Berg", "+420 601 111 111", "777123456", " ", ".", ",", "Call", "Bob", "on", "777",
                "123", "456", "tomorrow", "please"), words.wordsbuffer);
        // Every word has a laid-out grid cell.
        assertEquals(words.getCount(), select.gridView.getChildCount());

        select.findViewById(R.id.backspacebutton).performClick();
        select.gridView.performItemClick(null, words.wordsbuffer.indexOf("Bob"), 0);
        select.gridView.performItemClick(null, words.wordsbuffer.indexOf("tomorrow"), 0);
        // After the backspace press, the two tapped words are joined by one space.
        assertEquals("Bob tomorrow", select.getInputText());

        select.gridView.performItemClick(null, words.wordsbuffer.indexOf("777123456"), 0);
        Intent call = shadowOf(select).getNextStartedActivity();
        // Tapping the joined number starts ACTION_CALL with 777123456 as the URI's scheme-specific
        // part.
        assertEquals(Intent.ACTION_CALL + " 777123456", call.getAction() + " " + call.getData().getSchemeSpecificPart());
        select.findViewById(R.id.sharebutton).performClick();
        Intent share = shadowOf(select).getNextStartedActivity();
        // The share intent may arrive wrapped in a chooser, so the inner intent is taken from
        // EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " Bob tomorrow", share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));

        select.findViewById(R.id.copybutton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Bob tomorrow", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copy puts the built text on the clipboard and finishes the screen.
        assertTrue(select.isFinishing());
    }
}
