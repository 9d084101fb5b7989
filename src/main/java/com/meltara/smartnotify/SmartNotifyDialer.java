/*
 * Opens the main activity with the dial pad action and closes itself.
 */
package com.meltara.smartnotify;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import unnamed.BaseActivity;

//com.meltara.smartnotify.SmartNotifyDialer

public class SmartNotifyDialer extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Intent intent = new Intent(this, SmartNotifyMain.class);
        intent.setAction("SMARTNOTIFY.DIALPAD");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // A missing target is ignored, so the activity still finishes.
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
        }
        this.finish();
    }

}
