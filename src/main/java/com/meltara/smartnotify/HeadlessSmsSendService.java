/*
 * Handles quick-reply intents one at a time on the IntentService worker thread. It checks the
 * action, reads the message text and the address part of the data URI, splits that into recipients
 * and runs an SmsSendTask with the requested SIM subscription.
 */
package com.meltara.smartnotify;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import unnamed.SmsSendTask;
import unnamed.ViewUtils;

/**
 * "Respond via message" service of the default SMS app: the phone app sends it a quick reply for
 * an incoming call (RESPOND_VIA_MESSAGE with an sms:/smsto: address and the text in EXTRA_TEXT).
 * The message is sent to every recipient on the service's worker thread (SmsSendTask).
 */
public class HeadlessSmsSendService extends IntentService {

	/** The service as the context the messages are sent with. */
	public Context instance;

	public HeadlessSmsSendService() {
		super("HeadlessSmsSendService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onHandleIntent(Intent intent) {
		// Null intents and intents with any other action are ignored.
		if (intent == null || !TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())) {
			return;
		}
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		Uri uri = intent.getData();
		// Nothing is sent without text or address; for "smsto:123;456" the part read is "123;456".
		if (ViewUtils.isEmpty(text) || uri == null || ViewUtils.isEmpty(uri.getSchemeSpecificPart())) {
			return;
		}
		// The address part may hold several recipients, separated by commas or semicolons.
		String[] recipients = uri.getSchemeSpecificPart().split("[,;]");
		// Without the extra the id is INVALID_SUBSCRIPTION_ID, which is passed on unchanged.
		int subscriptionId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
				SubscriptionManager.INVALID_SUBSCRIPTION_ID);
		// run() is called directly on this worker thread, so onHandleIntent returns only after run
		// returns.
		new SmsSendTask(this, recipients, text, subscriptionId).run();
	}
}
