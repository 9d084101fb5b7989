/*
 * Offers to save a phone number as a contact. When the launching intent carries a "number" extra
 * that is not yet known, it opens the system show-or-create-contact screen for that number. It
 * closes itself once that screen returns, fading in and out.
 */
package com.meltara.smartnotify;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Window;

import unnamed.AppSettings;

public class AddNumber extends Activity {
	@Override
	public final void finish() { super.finish(); overridePendingTransition(0, R.anim.fadeoff); }
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) { finish(); }
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Each early exit goes through the overridden finish, so the fade-out still plays.
		if (extras == null) { finish(); return; }
		String phoneNumber = extras.getString("number");
		if (phoneNumber == null) { finish(); return; }
		if (AppSettings.isKnownNumber(this, phoneNumber)) { finish(); return; }
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.fadeon, 0);
		Intent newContactIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:".concat(phoneNumber)));
		newContactIntent.setFlags(268435456);
		try { startActivityForResult(newContactIntent, 1); } catch (ActivityNotFoundException e) { }
	}

}
