/*
 * Sends the explicit "SMARTNOTIFY.GOTOPAGE2" broadcast to SNBroadcastReceiver and finishes at
 * once, so this activity shows no screen of its own.
 */
package com.meltara.smartnotify;

import android.content.Intent;
import android.os.Bundle;

import unnamed.BaseActivity;

public class SmartNotifyCalls extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, SNBroadcastReceiver.class);
		intent.setAction("SMARTNOTIFY.GOTOPAGE2");
		sendBroadcast(intent);

		finish();
	}

}
