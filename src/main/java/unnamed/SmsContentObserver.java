/*
 * Reacts to content changes for BackgroundService, with kind choosing the response. Kind 0
 * requests a missed-call check and a widget refresh. Kind 1 refreshes the widget only when an
 * update is pending and checks events only when reminders are enabled. Other kinds may show a
 * popup for a just-arrived SMS, then schedule a delayed SMS action check and refresh the widget.
 * Every kind also receives its own changes, since deliverSelfNotifications returns true for all of
 * them.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.meltara.smartnotify.BackgroundService;
import com.meltara.smartnotify.SNBroadcastReceiver;

public final class SmsContentObserver extends ContentObserver {
	public final BackgroundService service;
	public final int kind;
	
	
	public SmsContentObserver(BackgroundService serv,Handler handler,int k) {
		super(handler);
		kind  = k;
		service = serv;
	}
	
	@Override
    public final boolean deliverSelfNotifications() {
		switch(kind){
			case 0:
				return true;
			case 1:
				return true;
			default:
				return true;
		}
	}
	
	@Override
    public final void onChange(boolean selfChange) {
		final int k = kind;
		final BackgroundService serv = service;
		switch(k){
			case 0:
				super.onChange(selfChange);
				ViewUtils.sendInternalBroadcast(serv.serviceContext, "SMARTNOTIFY.CHECKMISSEDCALL");
				AppSettings.sendWidgetUpdate(serv.serviceContext, "WIDGET_UPDATE", true);
			break;
			case 1:
				if(AppSettings.widgetPending)
					AppSettings.sendWidgetUpdate(serv.serviceContext, "WIDGET_UPDATE", false);
				if(AppSettings.eventRemindersEnabled)
					ViewUtils.sendInternalBroadcast(serv.serviceContext, "SMARTNOTIFY.CHECKEVENTS");
				super.onChange(selfChange);
			break;
			default:
				Context serviceContext = serv.serviceContext;
				if (AppSettings.missedCallCheckEnabled && AppSettings.isDefaultSmsApp() && !AppSettings.isSilentMode(serviceContext)) {
					// timestamp stays 0 when the query throws or returns no rows, and 0 always
					// fails the recency test below.
					long timestamp = 0;
					Cursor cursor = null;
					try {
						cursor = ViewUtils.query(serviceContext.getContentResolver(), Uri.parse("content://sms/inbox"), AppSettings.smsProjection, null, null, "date", 1);
					} catch(Exception e) {
						//query failed: no recent message
					}
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							timestamp = cursor.getLong(4);
						}
						cursor.close();
					}
					// Only a message dated within the last 3000 ms shows the popup. At now =
					// 10,000 a date of 7,500 qualifies, but 6,000 does not.
					if (timestamp > (System.currentTimeMillis() - 3000L)) {
						ViewUtils.schedulePopup(serviceContext, 1, false);
					}
				}
				//check for outbox/status changes with delay
				Intent intent = new Intent(serviceContext, SNBroadcastReceiver.class);
				intent.setAction("SMARTNOTIFY.CHECKSMSACTIONS");
				// FLAG_CANCEL_CURRENT with request code 1 replaces any earlier pending check, so a
				// burst of changes leads to one check about 5000 ms later.
				ViewUtils.scheduleAlarm(serviceContext, ViewUtils.getBroadcastPendingIntentLegacy(serviceContext, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT), 5000L, -1);
				//update widget
				AppSettings.sendWidgetUpdate(serv.serviceContext, "WIDGET_UPDATE", true);
				super.onChange(selfChange);
			break;
		}
	}
}
