/*
 * Handles WAP push MMS deliveries: it picks the sender out of the raw push bytes, parses the PDU
 * and, for one message type, stores it in the MMS inbox before notifying. When the contact extras
 * carry flag 0x20, the stored message is deleted again and no notification is shown. A Bundle
 * describing the item is built for the notification and, when the service is enabled, saved to
 * ReminderDatabase and possibly shown as a popup. Any exception from parsing onward is only
 * logged.
 */
package com.meltara.smartnotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.util.NPFog;

import unnamed.AppSettings;
import unnamed.ReminderDatabase;
import unnamed.HostedHelper;
import unnamed.ContactExtras;
import unnamed.ViewUtils;
import unnamed.ControllerBase;

import com.meltara.google.android.mms.pdu.PduParser;
import com.meltara.google.android.mms.pdu.PduPersister;

/**
 * Receives incoming MMS messages
 */
public class mmsReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null && action.equals("android.provider.Telephony.WAP_PUSH_DELIVER")) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				byte[] binData = extras.getByteArray("data");
				String senderNum = new String(binData);
				// The sender is the 15 characters before the first "/TYPE", cut at a '+' found
				// after their first character; with "/TYPE" at 40 the slice is 25 to 40. If the
				// marker is missing or within the first 16 characters, the whole decoded text is
				// kept.
				int index = senderNum.indexOf("/TYPE");
				if (index > 0) {
					index = index - 15;
					if (index > 0) {
						senderNum = senderNum.substring(index, index + 15);
						index = senderNum.indexOf("+");
						if (index > 0) {
							senderNum = senderNum.substring(index);
						}
					}
				}
				int simId = AppSettings.getSimSlot(context, extras);
				long now = System.currentTimeMillis();
				String number = AppSettings.formatNumber(senderNum, true);
				ContactExtras contactExtras = AppSettings.accessExtras(number, null, 1, 0);
				try {
					ControllerBase parsedData = new PduParser(binData).parse();
					int type = parsedData.controller.getIntValue(0x8c);
					
					final String body;
					final String title;
					final String id;
					final Bitmap iconBitmap;
					// Only PDUs whose 0x8c value is 0x82 are persisted and given a title and id;
					// for any other type both stay null, but the notification is still shown.
					if (type == 0x82) {
						parsedData = (HostedHelper) parsedData;
						body = new String(parsedData.controller.getByteArray(0x83));
						title = ViewUtils.getStringSafe(context, R.string.incomingmms);
						PduPersister store = PduPersister.instance;
						// The shared persister is reused only when it was made for this same
						// context; otherwise a new one replaces it.
						if (store == null || !context.equals(store.context)) {
							PduPersister.instance = new PduPersister(context);
						}
	
						Uri uri = PduPersister.instance.persist(parsedData, Uri.parse("content://mms/inbox"), false);
						
						if (uri != null && contactExtras != null) {
							if ((contactExtras.flags & 0x20L) != 0) {
								context.getContentResolver().delete(Uri.parse("content://mms"), "_id=" + uri.getLastPathSegment(), null);
								return;
							}
						}
						
						if (uri != null) {
							// The row id from the inserted URI becomes the item ID and is also
							// passed to AppSettings.addMmsItem.
							id = uri.getLastPathSegment();
							
							AppSettings.addMmsItem(context, body, uri, now, id, senderNum, simId);
						} else {
							id = null;
						}
					} else {
						title = null;
						id = null;
					}
	
					Bundle items = new Bundle();
					items.putString("TYPE", "NOTIFICATION");
					items.putString("ID", id);
	
					iconBitmap = ViewUtils.cropBitmapRounded(ViewUtils.loadContactPhoto(context, senderNum), 14, AppSettings.themeIndex == 6, AppSettings.roundAvatars, true, 0, false);
					
					items.putInt("ITEMTYPE", 26);
					items.putString("NUMBER", senderNum);
					items.putString("TEXT", ViewUtils.getStringSafe(context, R.string.mmswillbedownloaded));
					int contactId = AppSettings.getContactId(context, number);
					String name = AppSettings.getContactName(context, senderNum, false, true);
					int btnmode = 5;
					items.putString("NAME", name);
					items.putString("DESCRIPTION", title);
					items.putInt("PERSON", contactId);
					items.putLong("TIME", now);
					String prettyNumber = number;
					if (name != null) {
						// A known contact gets its label prefix before the number, and with no
						// name prettyNumber is null; whenever contactId is -1, the notification
						// shows a fixed string resource instead.
						if (contactId >= 0) {
							prettyNumber = ViewUtils.getContactLabelPrefix(context, number);
							prettyNumber = prettyNumber + number;
						}
					} else {
						prettyNumber = null;
					}
					AppSettings.showNotification(context, null, (contactId == -1 ? context.getString(NPFog.d(2131559241)) : prettyNumber), name, title, title, null, AppSettings.notificationColor, true, iconBitmap, 26, btnmode, contactExtras, null, false, null);
	
					// The Bundle is saved only when the service is enabled, and the popup also
					// needs AppSettings.isActiveNow.
					if (AppSettings.serviceEnabled) {
						ReminderDatabase rh = new ReminderDatabase(context);
						rh.open();
						rh.saveBundle(items);
						rh.close();
	
						if (AppSettings.isActiveNow())
							ViewUtils.showPopup(context, null, items, false);
					}
				} catch (Exception e) {
					Log.d("MmsReceiver", "New MMS caused Exception ", e);
				}
			}

		}
	}
}
