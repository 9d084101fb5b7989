/*
 * Runs the screen for adding a number with a spinner choosing between a number entry and an SMS
 * entry. onCreate loads settings, locale and theme, inflates the layout, wires the three buttons
 * to one ClickHandler and fills the spinner. onActivityResult takes results from the options
 * screen (request 1) and from the number picker (request 10), copying them into noteSettings and
 * controller.currentItem and refreshing the flag summary. noteSettings must exist before request 1
 * returns, which onCreate ensures.
 */
package com.meltara.smartnotify;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import app.util.NPFog;

import unnamed.BaseActivity;
import unnamed.AppSettings;
import unnamed.ContactExtras;
import unnamed.ClickHandler;
import unnamed.ViewUtils;

public class SmartNotifyAddNumberSettings extends BaseActivity {

    /**
     * Spinner entries in this order, so position 0 is the number entry and 1 the SMS entry.
     */
    public final int[] typeLabels = new int[] {R.string.typenumber, R.string.typesms};
    public final int[] buttonIds = new int[] {R.id.optionsbutton, R.id.okbutton, R.id.searchbutton};
    public final ClickHandler listener = new ClickHandler(this, 14);
    public ContactExtras noteSettings;

    // FINISH ACTIVITY
    @Override
    public final void finish() {
        super.finish();
        // A fade-out replaces the default close animation.
        overridePendingTransition(0, R.anim.fadeoff);
    }

    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Every option from the options screen goes into noteSettings, and the flags
                    // are mirrored into the current item so both stay in step.
                    long flags = data.getLongExtra("FLAGS", 0);
                    noteSettings.flags = flags;
                    noteSettings.smsTone = data.getStringExtra("SMSTONE");
                    noteSettings.text = data.getStringExtra("TEXT");
                    noteSettings.color = data.getIntExtra("COLOR", -1);
                    noteSettings.defaultSim = data.getIntExtra("DEFAULTSIM", -1);
                    noteSettings.callScreenSymbol = data.getStringExtra("CALLSCREENSYMBOL");
                    controller.currentItem.stateFlags = flags;
                    ViewUtils.setTextViewContent(controller.rootView, R.id.flagslist,
                            ViewUtils.describeNotifyOptions(this, noteSettings, true, flags),
                            false, Gravity.CENTER, View.GONE, -1, null);
                    break;
                case 10:
                    String number = data.getStringExtra("NUMBER");
                    // Stored extras for the picked number, if any, replace the current item's
                    // flags, text and colour; without them the earlier flags remain.
                    ContactExtras pickedContact = AppSettings.accessExtras(number, null, 1, 0);
                    if (pickedContact != null) {
                        controller.currentItem.stateFlags = pickedContact.flags;
                        controller.currentItem.detail = pickedContact.text;
                        controller.currentItem.cachedIcon = pickedContact.color;
                    }
                    ViewUtils.setTextViewContent(controller.rootView, R.id.flagslist,
                            ViewUtils.describeNotifyOptions(this, pickedContact, true, controller.currentItem.stateFlags),
                            false, Gravity.CENTER, View.GONE, -1, null);
                    // An empty or missing number leaves the field untouched.
                    if (number != null && number.length() > 0) {
                        EditText editor = controller.rootView.findViewById(NPFog.d(R.id.smscount));
                        editor.setText(number);
                    }
                    break;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadeon, 0);
        ViewUtils.checkSetup(this);
        // Settings come first because the locale and theme calls read them.
        AppSettings.loadSettings(this, false, false);
        ViewUtils.applyLocale(this, AppSettings.language);
        // The theme has to be set before setContentView for the layout to use it.
        this.setTheme(controller.resolveTheme(1, -1));
        applyImmersiveWindow();
        this.setContentView(NPFog.d(R.layout.temp02));
        // rootView must be set before refreshLayout and the click wiring, which work through it.
        controller.rootView = this.findViewById(NPFog.d(R.id.tag_window_insets_animation_callback));
        controller.refreshLayout();
        ViewUtils.setClickListeners(controller.rootView, this.buttonIds, listener, null);
        Spinner spinner = controller.rootView.findViewById(NPFog.d(R.id.itemSmsStatus));
        String[] items = new String[this.typeLabels.length];
        for (int i = 0; i < typeLabels.length; i++) {
            items[i] = ViewUtils.getStringSafe(this, typeLabels[i]);
        }
        ArrayAdapter<String> noteAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        noteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(noteAdapter);
        // The OK and options buttons read the chosen kind from this spinner as R.id.texttype.
        spinner.setId(R.id.texttype);
        this.noteSettings = new ContactExtras();
        AppSettings.checkFullVersion(this);
    }

}
