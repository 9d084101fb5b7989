/*
 * Handles incoming SMS broadcasts: it always takes the deliver action, and takes the received
 * action only when this app is not the default SMS app and the service is enabled and active. The
 * PDUs are joined into one text, contact extras are resolved, and the sender is checked against
 * the editor number list. On the deliver action the message is written to the system SMS provider
 * and, if that yields a row id, recorded once in the reminders table of sndata.db. When no row id
 * was obtained, inbox messages from the last minute are copied there instead. Unless a missing or
 * empty payload or flag 0x20 stops it earlier, it then forwards an intent to SNBroadcastReceiver
 * and aborts the broadcast.
 */
package com.meltara.smartnotify;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony.Sms;
import android.telephony.SmsMessage;

import unnamed.AppSettings;
import unnamed.RemindersDatabaseHelper;
import unnamed.ContactExtras;
import unnamed.ViewUtils;

/**
 * Processes and adds incoming SMS messages and adds to reminders list.
 * 
 */
public class smsReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null && (android.provider.Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action) || (android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action) && !AppSettings.isDefaultSmsApp(context)))) {
			// Settings are loaded first because the next check reads serviceEnabled and
			// isActiveNow from them.
			AppSettings.loadSettings(context, false, false);
			if ((!AppSettings.serviceEnabled || !AppSettings.isActiveNow()) && !action.equals(android.provider.Telephony.Sms.Intents.SMS_DELIVER_ACTION))
				return;
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				if (pdusObj == null) {
					abortBroadcast();
					return;
				}
				int simId = AppSettings.getSimSlot(context, bundle);

				String sms = "";
				String number = null;
				SmsMessage msg = null;
				long smsDateSent = -1;

				// The bodies of all parts are appended in PDU order; the timestamp comes from the
				// first part that parses and the sender from the last one.
				for (int i = 0; i < pdusObj.length; i++) {
					String format_ = bundle.getString("format");
					msg = SmsMessage.createFromPdu((byte[]) pdusObj[i], format_);
					if (msg != null) {
						if (smsDateSent == -1) {
							// Date is in milliseconds
							smsDateSent = msg.getTimestampMillis();
						}
						String msgText = msg.getMessageBody();
						if (msgText != null)
							sms += msgText;
						number = msg.getDisplayOriginatingAddress();
					}
				}
				// An empty joined text ends handling without storing or forwarding anything.
				if (ViewUtils.isEmpty(sms)) {
					abortBroadcast();
					return;
				}

				long now = System.currentTimeMillis();
				boolean inEditor = false;
				// Extras are looked up by text first, then by sender; if none are found, or their
				// flags are 0 and the sender has no contact id, the unknown-number extras are
				// used.
				ContactExtras contactExtras = AppSettings.findExtrasForText(sms);
				if (contactExtras == null)
					contactExtras = AppSettings.accessExtras(number, null, 1, 0);
				if (contactExtras == null || contactExtras.flags == 0)
					if (AppSettings.getContactId(context, number) == -1)
						contactExtras = AppSettings.getUnknownNumberExtras(number);
				
				if (contactExtras != null) {
					// Flag 0x20 stops the message before it is stored or forwarded.
					if ((contactExtras.flags & 0x20L) != 0) {
						abortBroadcast();
						return;
					}
				}

				String filters = AppSettings.editorNumbers;
				if (filters != null) {
					inEditor = false;
					// The sender and each semicolon-separated entry are normalized the same way,
					// so differently formatted copies of one number still match; the first match
					// ends the search.
					String num = AppSettings.normalizeNumber(number, true, true, true);
					String[] array = filters.split(";");
					search: for (int i = 0; i < array.length; i++) {
						String num2 = array[i];
						num2 = AppSettings.normalizeNumber(num2, true, true, true);
						if (num.equals(num2)) {
							inEditor = true;
							break search;
						}
					}
				}

				// Save the message to the messages database when it is delivered to this app
				if (msg != null) {
					// id stays -1 unless the provider insert returns a parseable row id, and that
					// value decides which of the two reminder paths below runs.
					long id = -1;
					if (action.equals(android.provider.Telephony.Sms.Intents.SMS_DELIVER_ACTION)) {
						// The message is stored as read and seen (1) when the sender is in the
						// editor list or the extras carry flag 0x2000000; otherwise both are 0.
						int isavetotal = (!inEditor && (contactExtras == null || (contactExtras.flags & 0x2000000L) == 0) ? 0 : 1);
	
						ContentResolver contentResolver = context.getContentResolver();
						ContentValues values = new ContentValues();
						values.put(Sms.ADDRESS, msg.getOriginatingAddress());
						// DATE is the receive time taken here, not the sender's timestamp.
						values.put(Sms.DATE, now);
						values.put(Sms.READ, isavetotal);
						values.put(Sms.STATUS, msg.getStatus());
						values.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
						values.put(Sms.SEEN, isavetotal);
						values.put(Sms.SERVICE_CENTER, msg.getServiceCenterAddress());
						values.put(Sms.BODY, sms);
						if (AppSettings.dualSim)
							if (simId >= 0 && simId <= 1)
								if (AppSettings.simColumnIndex >= 0) {
									int idx = AppSettings.getSimValue(simId, AppSettings.simColumnIndex);
									// When the configured SIM column is itself sub_id, it receives
									// the SIM value; otherwise sub_id gets the subscription id and
									// the configured column gets the SIM value.
									if (AppSettings.simColumns[AppSettings.simColumnIndex].equals("sub_id"))
										values.put("sub_id", idx);
									else
										values.put("sub_id", AppSettings.getSubscriptionId(simId));
									values.put(AppSettings.simColumns[AppSettings.simColumnIndex], idx);
								}
						Uri inserted = null;
						try {
							// A failed insert is ignored and leaves inserted null, so id stays -1.
							inserted = contentResolver.insert(Uri.parse("content://sms"), values);
						} catch (Exception e) { }
						if (inserted != null) {
							try {
								id = Integer.parseInt(inserted.getLastPathSegment());
							} catch (Exception e) { }
						}
					}

					Intent newIntent = new Intent(context, SNBroadcastReceiver.class);
					newIntent.setAction("com.meltara.smartnotify.processsms");

					if (number != null)
						newIntent.putExtra("NUMBER", number);
					newIntent.putExtra("SMS", sms);
					newIntent.putExtra("TIME", now);
					newIntent.putExtra("ISINEDITOR", inEditor);
					// FLAGS is added only when extras were found, so the forwarded intent may lack
					// it.
					if (contactExtras != null) {
						newIntent.putExtra("FLAGS", contactExtras.flags);
					}
					
					// Save notification for later
					if (id != -1) {
						RemindersDatabaseHelper smsDBHelper = new RemindersDatabaseHelper(context, "sndata.db", null, 1);
						SQLiteDatabase myDB = smsDBHelper.getWritableDatabase();
						// A reminder row is inserted only if none with this id and type 0 exists
						// yet, so the same provider row is added once.
						Cursor cursor = myDB.query("reminders", new String [] { "_id" }, "id=? AND type=?", new String [] { Long.toString(id), Long.toString(0) }, null, null, null);
						long rowId = -1;
						if (cursor != null) {
							cursor.moveToFirst();
							if (cursor.getCount() > 0) {
								rowId = ViewUtils.getLongColumn(cursor, "id");
							}
							cursor.close();
						}
						if (rowId == -1) {
							long nowTime = System.currentTimeMillis();
							// Write to the reminders database
							ContentValues values = new ContentValues();

							values.put("id", id);
							// textdata1 joins the id and the receive time; for example, id 42 at
							// time 5000 gives "SMS-42-5000".
							values.put("textdata1", "SMS-" + id + "-" + now);
							// Name
							values.put("title", AppSettings.getContactName(context, number, false, false));
							// Number
							values.put("number", number);
							// Item type
							values.put("type", 0);
							// Time
							values.put("timeadded", nowTime);
							values.put("time", now);
							// Text
							values.put("text", sms);
							// Simid
							values.put("simid", simId);
							values.put("new", 1);
							values.put("sent", 0);
							values.put("intdata1", 0);
							
							AppSettings.lastReminderTime = nowTime;
	
							// Insert the row
							myDB.insert("reminders", null, values);
						}
						myDB.close();
						smsDBHelper.close();
					} else {
						// Pick up recent inbox messages that are not stored yet
						long timeStart = System.currentTimeMillis() - (1 * 1 * 60 * 1000);
						if (AppSettings.lastSmsCheckTime > timeStart)
							timeStart = AppSettings.lastSmsCheckTime;
						Cursor tcursor;
						try {
							// Rows are read in date order, and a failing query is treated like
							// having no rows.
							tcursor = ViewUtils.query(context.getContentResolver(), Uri.parse("content://sms/inbox"), AppSettings.smsProjection, "date>" + timeStart, null, "date", 0);
						} catch (Exception e) {
							tcursor = null;
						}
						if (tcursor != null) {
							if (tcursor.getCount() > 0) {
								RemindersDatabaseHelper smsDBHelper = new RemindersDatabaseHelper(context, "sndata.db", null, 1);
								SQLiteDatabase myDB = smsDBHelper.getWritableDatabase();

								// Retrieve the items as a cursor
								tcursor.moveToFirst();
								do {
									String _number = ViewUtils.getStringColumn(tcursor, "address");
									
									long _time = ViewUtils.getLongColumn(tcursor, "date");
									id = ViewUtils.getLongColumn(tcursor, "_id");
									
									// Each inbox row goes through the same id and type 0 check,
									// but unlike the delivered path its row stores no text or
									// simid.
									Cursor cursor = myDB.query("reminders", new String [] { "_id" }, "id=? AND type=?", new String [] { Long.toString(id), Long.toString(0) }, null, null, null);
									long rowId = -1;
									if (cursor != null) {
										cursor.moveToFirst();
										if (cursor.getCount() > 0) {
											rowId = ViewUtils.getLongColumn(cursor, "id");
										}
										cursor.close();
									}
									if (rowId == -1) {
										long nowTime = System.currentTimeMillis();
										// Write to the reminders database
										ContentValues values = new ContentValues();
										values.put("id", id);
										values.put("textdata1", "SMS-" + id + "-" + _time);
										// Name
										values.put("title", AppSettings.getContactName(context, _number, false, false));
										// Number
										values.put("number", _number);
										// Item type
										values.put("type", 0);
										// Time
										values.put("timeadded", nowTime);
										values.put("time", _time);
										values.put("new", 1);
										values.put("sent", 0);
										
										AppSettings.lastReminderTime = nowTime;

										// Insert the row
										myDB.insert("reminders", null, values);
									}
								} while (tcursor.moveToNext());

								tcursor.close();

								myDB.close();
								smsDBHelper.close();
							} else
								tcursor.close();
						}
					}
					// The forward happens on both paths, after any database work.
					AppSettings.dispatchIntent(context, newIntent);
					abortBroadcast();
				}
			}
		}
	}
}
