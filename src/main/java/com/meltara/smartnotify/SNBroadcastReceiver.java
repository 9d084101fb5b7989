/*
 * Routes every broadcast the app receives to one handler, chosen by the intent's action. Most
 * handlers return, but some fall through to the independent checks further down. Handlers cover
 * notification replies and quick SMS composing, SMS sent/delivered status, a recent-contacts list
 * served to a companion widget, battery and torch alerts, calendar event reminders saved to
 * ReminderDatabase, missed-call bookkeeping and callbacks, and Wi-Fi change checks. State shared
 * between calls lives in static AppSettings and BackgroundService fields, such as call start/end
 * times, the callback number and loaded settings. Several branches read and reset these fields, so
 * the order in which broadcasts arrive affects the outcome. Some branches send or schedule intents
 * back to this receiver through AlarmManager, turning one event into a later follow-up.
 */
package com.meltara.smartnotify;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.SmsMessage;

import unnamed.AppController;
import unnamed.AppSettings;
import unnamed.CheckEventsTask;
import unnamed.ContactExtras;
import unnamed.ContactSection;
import unnamed.DispatchRunnable;
import unnamed.HistoryItem;
import unnamed.NotificationRecord;
import unnamed.PendingCallRecord;
import unnamed.ReminderDatabase;
import unnamed.TorchBlinker;
import unnamed.ViewUtils;

/**
 * Holds no instance state of its own; everything that must outlive one onReceive call is kept in
 * static fields of other classes. Long-running work such as torch blinking and Wi-Fi dispatch is
 * moved to new threads.
 */
public class SNBroadcastReceiver extends BroadcastReceiver{
	
    private final static String MMS_RECEIVED_ACTION = "com.meltara.smartnotify.MMS_RECEIVED_ACTION";
    /**
     * Broadcasts with this action are only consumed; their result code is read and ignored.
     */
    private final static String MMS_NOTIFY_RESPIND_ACTION = "com.meltara.smartnotify.ACTION_MMS_NOTIFYRESPIND";

    /**
     * Matched by prefix, so senders can append a suffix and still reach the reply handler;
     * distinct action strings also keep the system from merging their PendingIntents.
     */
    private final static String REPLY_ACTION = "SN_REPLY";
	private final static String SMS_SENT_BROADCAST_ACTION = "SMS_SENT";
	private final static String SMS_DELIVERED_BROADCAST_ACTION = "SMS_DELIVERED";
	/**
	 * Request sent by the recent-contacts widget; the answer goes back under
	 * SET_WIDGET_CONTACTS_ACTION to the widget's provider component.
	 */
	private final static String GET_WIDGET_CONTACTS_ACTION = "SMARTNOTIFY.GETRECENTCONTACTS";
	private final static String SET_WIDGET_CONTACTS_ACTION = "SMARTNOTIFY.SENDRECENTCONTACTS";

	
	/**
	 * Tests the action against a long series of checks in order. The first chain (MMS through SMS
	 * sent) is an if/else, and later checks are mostly separate ifs, so a branch without a return
	 * lets execution continue into them. An action that matches nothing runs through every test
	 * and does nothing.
	 */
	@Override
    public final void onReceive(Context context, Intent intent) {
    	
        String action = intent.getAction();
    	
        // A null action is ignored entirely.
        if(action != null){
        	
        	if(action.equals(MMS_RECEIVED_ACTION)){
            	// The result code set by the component that sent the MMS broadcast is handed to
            	// MmsSupport together with the intent.
            	int resultCode = getResultCode();
            	MmsSupport.handleReceivedResult(context, resultCode, intent);
            	return;	
        	}else if(action.equals(MMS_NOTIFY_RESPIND_ACTION )){
        		getResultCode();
        		return;
        	}else if(action.equals("RINGER_VOLUME")){
                // -1 marks a missing VOLUME extra; only a supplied value changes the ring stream.
                // There is no return, so later checks still run.
                int rVolume = intent.getIntExtra("VOLUME", -1);
                if(rVolume != -1) {
                	AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    if(audioManager != null)
                        AppSettings.setStreamVolume(audioManager, AudioManager.STREAM_RING, rVolume);
                }              

            }else if(action.startsWith(REPLY_ACTION)){

            	CharSequence message = null;
                // getResultsFromIntent gives null when the intent carries no inline reply. The key
                // "SN_KEY_REPLY" must match the one used when the RemoteInput was attached to the
                // notification action.
                Bundle bundle = RemoteInput.getResultsFromIntent(intent);
                if(bundle != null) message = bundle.getCharSequence("SN_KEY_REPLY");

            	Bundle extras = new Bundle();

            	// Empty or missing replies open nothing, but system dialogs are still closed
            	// below.
            	if(message != null && message.length() > 0){
                    extras.putString("text", message.toString());
            		extras.putString("number", intent.getStringExtra("number"));
                    extras.putString("name", intent.getStringExtra("name"));
                    extras.putString("simid", intent.getStringExtra("simid"));
                    extras.putString("type", intent.getStringExtra("type"));
                    ViewUtils.showPopup(context, "SMARTNOTIFY.WRITEITEMMESSAGE", extras, true);
                }
            	
                ViewUtils.closeSystemDialogs(context);
                return;
            	
            }else if(action.startsWith("SMARTNOTIFY.WRITESMS")){
                             	
                // Unlike the reply branch, this opens the compose popup even without text, so only
                // the number may be filled in.
                Bundle extras = new Bundle();
               	extras.putString("number", intent.getStringExtra("number"));

            	CharSequence message = null;
                Bundle bundle = RemoteInput.getResultsFromIntent(intent);
                if(bundle != null) message = bundle.getCharSequence("SN_KEY_REPLY");
                if(message != null) extras.putString("text", message.toString());
            	
                ViewUtils.showPopup(context, "SMARTNOTIFY.WRITEITEMMESSAGE", extras, true);

            	ViewUtils.closeSystemDialogs(context);
            	return;
            	
            }else if(action.startsWith(SMS_SENT_BROADCAST_ACTION)){

                // Settings are reloaded because fastSendEnabled and failedTone below are static
                // AppSettings fields.
                AppSettings.loadSettings(context, false, true);

                int resultCode = getResultCode();

                int resId;
                int failFlags;
            
                // Result codes 1, 2 and 4 are the SmsManager sending errors
                if(resultCode != 1 && resultCode != 2 && resultCode != 4){
                	resId = R.string.wassent;
                	// For example, a result of Activity.RESULT_OK (-1) counts as sent and gives
                	// flags 32 with fast send on or 0 without. Result 2 gives the not-sent text
                	// and flags 64.
                	failFlags = AppSettings.fastSendEnabled ? 32 : 0;
                }else{
                	resId = R.string.wasnotsent;
                	failFlags = 64;
                }
                
                // The NAME extra fills the string's placeholder; the text is only shown when
                // sending failed.
                String message = String.format(ViewUtils.getStringSafe(context, resId), intent.getStringExtra("NAME"));
                
                // SMSNUMBER identifies which stored message gets the new status flags.
                AppSettings.updateSmsStatus(context.getContentResolver(), intent.getStringExtra("SMSNUMBER"), failFlags, 0);

                // Toast and failure tone only on failure. This branch has no return, so the checks
                // below are still tested.
                if(failFlags == 64){
                    ViewUtils.sendToast(-1, 0, context, message, true);
                    AppSettings.playSound(context, AppSettings.failedTone);
                }
            	
            }
            
            // A separate if, so it is also reached after branches above that do not return.
            if(action.equals(GET_WIDGET_CONTACTS_ACTION)){

            	boolean known = false;
            	
                String widgetPackage = "com.meltara.recentcontactswidget";
                int signatureHash = AppSettings.signatureHash;
                // 0 means the widget's signature has not been read yet. The value is cached in
                // AppSettings.signatureHash, and a failed lookup leaves it 0, so the lookup is
                // retried on the next request.
                if(signatureHash == 0){
	        		try{
	            		PackageInfo pi = context.getPackageManager().getPackageInfo(widgetPackage, PackageManager.GET_SIGNATURES);
	            		if(pi != null && pi.signatures != null && pi.signatures.length != 0)
	            			signatureHash = AppSettings.signatureHash = pi.signatures[0].hashCode();
            		}catch(Exception e){
            		}
                }
                // Only widgets signed with one of the known keys get the contacts
            	if(signatureHash == 556510450)
            		known = true;
            	if(signatureHash == -1326461005)
            		known = true;

            	// Requests from a widget whose signing key is unknown get no reply.
            	if(!known) return;

            	// Builds a throwaway AppController that loads only sections[1] in list mode 5 with
            	// 8 entries per page and no search filter.
            	AppController appController = new AppController(context);
            	appController.sections = new ContactSection[2];
            	appController.sections[1] = new ContactSection();
                appController.pageSize = 8;
                                                
            	// DAYS defaults to 7 and is written into the static AppSettings.recentDays, so the
            	// value persists for any later reader of that field.
            	AppSettings.recentDays = intent.getIntExtra("DAYS", 7);
            	appController.searchFilter = null;
            	appController.sections[1].listMode = 5;
            		                            
                appController.loadPage(1, false);
                appController.fillPage(1, false, false);

                ContactSection section = appController.sections[1];
    	        	           
                Intent callIntent = new Intent(SET_WIDGET_CONTACTS_ACTION);
                callIntent.setComponent(new ComponentName("com.meltara.recentcontactswidget",
                                            "com.meltara.recentcontactswidget.MainWidgetProvider"));
          
                // Three parallel lists joined by ';' in the same order. For example, contacts A
                // and B give CONTACTS "A;B", COLORS "cA;cB" and CONTACTCOLORS "iA;iB".
                String contacts = "";
                String colors = "";
                String contactColors = "";

           		if(section.items != null) {
            		for(int i = 0, count = section.items.size(); i < count; i++) {
            			HistoryItem callItem = (HistoryItem) section.items.get(i);
            			// Only items whose recipient passes isContactNumber go into the lists, so
            			// the lists may hold fewer than the section's items.
            			if(AppSettings.isContactNumber(callItem.recipient)) {
            				
                            // Contact extras overwrite the item's flags, detail and lookup key.
                            // cachedIcon takes extras.color only when that flag bit is set;
                            // otherwise it keeps its loaded value.
                            ContactExtras extras = AppSettings.accessExtras(callItem.recipient, null, 1, 0);
                            if(extras != null){
                            	callItem.stateFlags = extras.flags;
                            	callItem.detail = extras.text;
                            	callItem.lookupKey = extras.key;
                            	if((callItem.stateFlags & 0x1000000L) != 0) callItem.cachedIcon = extras.color;
                            }
                            
                            // The separator is added before every entry except the first, detected
                            // by contacts still being empty.
                            if(contacts.length() > 0) {
                            	contacts += ";"; 
                            	colors += ";"; 
                            	contactColors += ";"; 
                            }
                            
                     		contacts += callItem.recipient;
                     		colors += Integer.toString(callItem.getDefaultColor());
                     		contactColors += Integer.toString(callItem.cachedIcon);
                     		
            			}
            		}
            	}
            	callIntent.putExtra("CONTACTS", contacts);
            	callIntent.putExtra("COLORS", colors);
            	callIntent.putExtra("CONTACTCOLORS", contactColors);
            	// WIDGETID is echoed back (-1 when absent) so the provider can tell which widget
            	// instance asked.
            	callIntent.putExtra("WIDGETID", intent.getIntExtra("WIDGETID", -1));
            	// The reply is explicit, addressed to the provider component set above.
            	context.sendBroadcast(callIntent);
            }
            
            // Only RESULT_OK reaches the status update; any other result code falls through to the
            // later checks.
            if(action.startsWith(SMS_DELIVERED_BROADCAST_ACTION)){
                AppSettings.loadSettings(context, false, true);
            	int resultCode = getResultCode();
            	if(resultCode == Activity.RESULT_OK){
            		
                    String number = intent.getStringExtra("SMSNUMBER");
                    // Without SMSNUMBER there is no record to update, so nothing happens.
                    if(number == null) return;

                    int status = -1;
                    // status stays -1 when the pdu extra is missing or cannot be parsed, and -1 is
                    // then treated as a failed delivery.
                    byte[] pdu = intent.getExtras().getByteArray("pdu");
                    if(pdu != null){
                        SmsMessage message = SmsMessage.createFromPdu(pdu);
                        if(message != null) status = message.getStatus();
                    }
                	            		
            		int failFlags;

                	// Statuses 0 and 1 count as delivered; anything else, including the -1
                	// default, stores failFlags 34.
                	if(status != 0 && status != 1){
                		failFlags = 34;
                	}else{
                		String sentToast = String.format(ViewUtils.getStringSafe(context, R.string.delivery), intent.getStringExtra("NAME"), intent.getStringExtra("MESSAGE")); 
                		// The delivery toast and sound appear only when a delivered tone is
                		// configured, but the status is stored either way.
                		if(AppSettings.deliveredTone != null && AppSettings.deliveredTone.length() > 0){
                    		ViewUtils.sendToast(-1, R.drawable.smsicon, context, sentToast, true);
                            AppSettings.playSound(context, AppSettings.deliveredTone);
                    	}
                		failFlags = 0;
                	}

                	AppSettings.updateSmsStatus(context.getContentResolver(), number, failFlags, 0);
                	return;
            	}
            }

            
            if("com.meltara.smartnotify.showappnotification".equals(action)){
            	// BackgroundService.pendingCount holding 830 marks this notification as already
            	// shown. It is set right after showing, so repeated broadcasts show it once while
            	// that static field keeps the value.
            	if(BackgroundService.pendingCount != 830) {
	            	String message = ViewUtils.getStringSafe(context, R.string.notification_header);
	            	String body = ViewUtils.getStringSafe(context, R.string.notification_widget);
	            	PendingIntent playPendingIntent = ViewUtils.getActivityPendingIntent(context, 0, 
	            			new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.meltara.notificationwidget")),0);
	            	int iconColor = AppSettings.appColor;
	            	Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notificationwidget);
	            	AppSettings.showNotification(context, playPendingIntent, null, message, body, body, null, iconColor, true, largeIcon, 27, 5, null, null, false, null);
	            	BackgroundService.pendingCount = 830;
	            	AppSettings.markAppNotified(context);
            	}
            }
            
            
            if(action.startsWith("SMARTNOTIFY.REMOVEFIRSTITEM")){
            	// On a locked screen with showOnLock off, notifications are cancelled instead of
            	// showing the popup.
            	if(!AppSettings.showOnLock && AppSettings.screenLocked) ViewUtils.cancelNotifications(context);
            	else ViewUtils.showPopup(context, "SMARTNOTIFY.REMOVEFIRSTITEM", intent.getExtras(), false);
            }

            if(action.startsWith("SMARTNOTIFY.BATTNOTIFY")){
            	// type 0 is the full-battery alert and type 1 the temperature alert. Each returns
            	// early when it no longer applies. For example, with a threshold of 45 and a
            	// temperature of 40, type 1 returns with no toast, sound or reschedule.
            	int batteryNotifyType = intent.getIntExtra("type", 0);
                AppSettings.loadSettings(context, false, true);
               	if((AppSettings.batteryPlugged == 0 && batteryNotifyType == 0) ||
               		(AppSettings.batteryTemperature < AppSettings.getBatteryThreshold(AppSettings.batteryThreshold) && batteryNotifyType == 1)) return;

            	String sound = null;
            	float soundVolume = 0;
            	
            	// Any other type plays nothing and shows no toast, but is still rescheduled below.
            	switch(batteryNotifyType){
            		case 0:
            	    	sound = AppSettings.fullBatteryTone;
            	    	soundVolume = AppSettings.fullBatteryToneVolume;
            	    	ViewUtils.sendToast(-1, R.drawable.chargeroff, context, ViewUtils.getStringSafe(context, R.string.fullbatterytone), true);
            	    	break;
            		case 1:
            			sound = AppSettings.temperatureAlertTone;
            			soundVolume = AppSettings.chargerVolume;
            	    	ViewUtils.sendToast(-1, R.drawable.chargeroff, context,
                                String.format(ViewUtils.getStringSafe(context, R.string.batttemptoast),
                                        AppSettings.convertTemperature(AppSettings.batteryTemperature),
                                        ViewUtils.getStringSafe(context, AppSettings.temperatureUnit == 1 ? R.string.fahrenheit : R.string.celsius)), true);
            	    	break;
            	}
            	if(sound != null) AppSettings.playSound(context, sound);

            	// The count extra is passed on reduced by one; a missing count becomes -2.
            	AppSettings.scheduleBatteryAlert(context, intent.getIntExtra("count", -1) - 1, soundVolume, batteryNotifyType);
            	return;
            }
        	
            if(action.startsWith("SMARTNOTIFY.CLOSEDELAY")){
                ViewUtils.closeSystemDialogs(context);
            	Bundle extra = new Bundle();
            	extra.putBoolean("DELAYED", true);
            	// Re-opens the popup with POPUPFINISH and the DELAYED flag after closing system
            	// dialogs.
            	ViewUtils.showPopup(context, "SMARTNOTIFY.POPUPFINISH", extra, true);
            	return;
            }

            if(action.startsWith("SMARTNOTIFY.CALLNUMBER")){
            	String number = intent.getStringExtra("number");
            	if(number != null && number.length() != 0){
	            	// A call is placed only for a non-empty number while getCallState returns 0.
	            	// Otherwise there is no return, and the later checks are tested.
	            	if(AppSettings.getCallState(context) == 0){
                        ViewUtils.closeSystemDialogs(context);
		            	int simId = intent.getIntExtra("simid", 0);
                        AppSettings.callNumber(context, number, simId);
		            	return;
	            	}
	            }
            }

            if(action.equals("SMARTNOTIFY.SAYNAME")){
            }
            
            if(action.equals("SMARTNOTIFY.FLASH")){

                int counter = intent.getIntExtra("count", -1);
                int type = intent.getIntExtra("type", 0);
                int mode = AppSettings.getCallState(context);

            	// The torch blinks when mode is 1 with type 0, or whenever a positive count is
            	// given. Blinking runs on its own thread so onReceive can return at once.
            	if((mode == 1 && type == 0) || counter > 0){
            		new Thread(new TorchBlinker(counter, type, context)).start();
            		return;
            	}
            }
        	
            if(action.startsWith("SMARTNOTIFY.BEEP")){

            	int mode = AppSettings.getCallState(context);

            	if(mode == 0){
           			int counter = 1;
        			// Re-broadcast inside this package as plain SMARTNOTIFY.BEEP, carrying COUNTER
        			// (default 1). This happens only when getCallState returns 0.
        			Intent beepIntent = new Intent("SMARTNOTIFY.BEEP");
        			beepIntent.setPackage("com.meltara.smartnotify");
       				if(intent.getExtras() != null) counter = intent.getExtras().getInt("COUNTER", 1);
        			beepIntent.putExtra("COUNTER", counter);
        			context.sendBroadcast(beepIntent);
					return;
            	}
            }
            
            if(action.equals("SMARTNOTIFY.SHOWMAIN")){
    			Intent launcherIntent = new Intent(context, SmartNotifyMain.class);
    			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
    			// context; CLEAR_TOP brings an existing main screen forward.
    			launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			context.startActivity(launcherIntent);
    			return;
            }
            
            if(action.equals("SMARTNOTIFY.CHECKEVENTS")){
	            // Contacts are synced first, then CheckEventsTask starts asynchronously, then
	            // reminders are refreshed; the task may still be running when this returns.
	            BackgroundService.syncContacts(context);
        		CheckEventsTask checkEventsTask = new CheckEventsTask();
        		checkEventsTask.execute(context);
	            AppSettings.refreshReminders(context);
            	return;
            }
            
    		if(action.startsWith("SMARTNOTIFY.PENDINGSMS")){
    			
            	// Pending messages are resent only when canSendPending allows it.
            	if(!AppSettings.canSendPending(context)) return;

    			Bundle extras = intent.getExtras();
    			if(extras != null){
    				
    				int rowId = extras.getInt("ID");
    				long sentDate = extras.getLong("DATE");
    				String name = extras.getString("NAME");

    	       		Cursor cursor;
    	        	ContentResolver cr;
    	        	
                    try{
                        cr = context.getContentResolver();
                        // The selection needs both the DATE and ID extras to match a sent message
                        // (type 2) that still has status -1. Anything other than exactly one row
                        // sends nothing; query errors return silently.
                        cursor = ViewUtils.query(cr, Uri.parse("content://sms/sent"), null, "date=" + sentDate + " AND _id=" + rowId + " AND status=-1 AND type=2", null, null, -1);
                    }catch (Exception e){
                    	return;
                    }
                    if(cursor != null && cursor.getCount() == 1){
    	        		cursor.moveToFirst();

                		int sim = -1;
                		
                		String body = ViewUtils.getStringColumn(cursor, "body");
                		// The row's _id is read as a string and passed to sendSms as the message
                		// identifier.
                		String smsNumber = ViewUtils.getStringColumn(cursor, "_id");
                		String number = ViewUtils.getStringColumn(cursor, "address");
                		
                		// The SIM slot is resolved only on dual-SIM setups with a known SIM column
                		// that this cursor has; otherwise sim stays -1.
                		if(AppSettings.dualSim && AppSettings.simColumnIndex >= 0){
                        	int columnIndex = cursor.getColumnIndex(AppSettings.simColumns[AppSettings.simColumnIndex]);
                        	if(columnIndex != -1){
                        		sim = AppSettings.resolveSlot(cursor.getInt(columnIndex), AppSettings.simColumnIndex);
                        	}
                		}
                		
	    	        	// Without a NAME extra, the address is used as the display name.
	    	        	if(name == null) name = number;
	    	        	
                        AppSettings.sendSms(context, name, number, body, smsNumber, 0, sim, false);
                        return;
    	        	}
    				
    			}
            	
            }
        	
			// The else chain after this if covers BOOT_COMPLETED through SAVEMISSEDCALL, so those
			// actions are tested only when the action does not start with EVENTREMINDER.
			if(action.startsWith("SMARTNOTIFY.EVENTREMINDER")){
			
				Bundle extras = intent.getExtras();
				if(extras != null){
					
					boolean checkEvent = false;
					
					long begin = 0, end = 0;
					int allDay = 0;
					
					AppSettings.loadSettings(context, false, true);
					// Settings are reloaded first, so the enabled switch reflects current
					// preferences.
					if(!AppSettings.reminderEnabled) return;
					
					String id;
					try{
						id = extras.getString("ID");
						// An item's own reminder (SMARTNOTIFY.IDS) is due: the popup shows it.
						if(id == null && extras.getString("SMARTNOTIFY.IDS") != null && AppSettings.isPopupAllowed())
							ViewUtils.showPopup(context, null, extras, false);
						if(id == null) return;
					}catch(Exception e){
						return;
					}

                    // Instances are searched from just under a minute before the reminder start
                    Cursor cursor = AppSettings.queryEventInstances(context.getContentResolver(), extras.getLong("EVENTID"), extras.getLong("BEGIN") - 59999);
                    if(cursor != null){
                    	
                        // Reads the event's current begin, end and allDay values; all stay 0 when
                        // the event row cannot be found.
                        Cursor reminderCursor = AppSettings.queryEvent(context, id);
                        if(reminderCursor != null){
                            begin = ViewUtils.getLongColumn(reminderCursor, "begin");
                            end = ViewUtils.getLongColumn(reminderCursor, "end");
                            allDay = ViewUtils.getIntColumn(reminderCursor, "allDay");
                            reminderCursor.close();
                        }
                    	
                    	NotificationRecord eventRecord = AppSettings.findAlarmRecord(extras.getInt("ALARM"), id);

                    	// Any mismatch means the scheduled alarm is stale, and reminders are
                    	// rescheduled instead of shown. For example, if BEGIN was 1000 but the
                    	// event now begins at 2000, checkEvent becomes true and no notification
                    	// appears. An ended event also counts as stale unless allowPastEvents is
                    	// set.
                    	if((System.currentTimeMillis() >= end && !AppSettings.allowPastEvents) || begin != extras.getLong("BEGIN") || end != extras.getLong("END") ||
                    	   eventRecord == null || eventRecord.timestamp != extras.getLong("BEGIN") || eventRecord.count != extras.getInt("ALARM")) checkEvent = true;

                    	cursor.close();
                    	
                    	if(checkEvent && AppSettings.reminderEnabled){
	            		    // The reminder list is loaded lazily and rescheduled only when it
	            		    // holds entries.
	            		    if(AppSettings.reminderList == null) AppSettings.loadReminders(context);
	        				if(AppSettings.reminderList != null && AppSettings.reminderList.size() != 0) AppSettings.scheduleReminders(context);
    					}

                    }

                    // Shown only when the instance query succeeded and nothing was stale; a null
                    // instance cursor skips both rescheduling and showing.
                    if(cursor != null && !checkEvent){
					
						AppSettings.prepareReminder(context);
                        AppSettings.showNotification(context, null, AppSettings.formatEventText(context, begin, end, allDay), extras.getString("TITLE"),
								extras.getString("DESCRIPTION"), extras.getString("TEXT"), null, AppSettings.eventColor, true,
								BitmapFactory.decodeResource(context.getResources(), R.drawable.calendar_big_icon), 20, AppSettings.eventChannel, null, null, false, null);

               			ReminderDatabase remindersDb = new ReminderDatabase(context);
            			remindersDb.open();
            			
            			long rowId;
            			long eventId = -1;
            			String eventKey;
            			Integer eventType = 20;
            			long curTime;
						
						// Only an id with exactly three '_'-separated parts supplies eventId,
						// taken from its first part; for example, "123_456_789" gives 123. Any
						// other shape keeps -1, and Long.parseLong must accept the first part.
						String[] valueParts = id.split("_");
						if(valueParts.length == 3) eventId = Long.parseLong(valueParts[0]);
						
						String title = extras.getString("TITLE");
						String text = extras.getString("DESCRIPTION");
						
                        // A row is inserted only when none exists for this id, so a repeated alarm
                        // does not duplicate the reminder.
                        rowId = remindersDb.findReminderId(id);
                        
                        if(rowId == -1){
                            curTime = System.currentTimeMillis();   
                            ContentValues values = new ContentValues();
                            values.put("id", eventId);
                            values.put("textdata1", id);
                            values.put("type", eventType);
                            values.put("timeadded", curTime);
                            
                            values.put("time", begin);
                            values.put("timeend", end);
                            values.put("intdata1", eventType);                    
                            
                            eventKey = AppSettings.buildReminderText(Long.toString(eventId), begin, end);
                            
                            values.put("textdata1", eventKey);
                            if(title != null) values.put("title", title);
                            if(text != null) values.put("text", text);

                            values.put("new", 1);
                            
                            // lastReminderTime records when the row was added, using the same time
                            // stored in timeadded.
                            AppSettings.lastReminderTime = curTime;
                            
                            rowId = ((SQLiteDatabase) remindersDb.db).insert("reminders", null, values);
                        
            			}
                        // The update runs for an existing row or a successful insert;
                        // SQLiteDatabase.insert returns -1 on failure, which skips it.
                        if(rowId != -1) remindersDb.updateReminder(id, 0, 1, -1, 0);
                        remindersDb.close();	            			

                        if(AppSettings.isPopupAllowed()) ViewUtils.showPopup(context, null, extras, false);
                        
						AppSettings.onReminderDone();
						return;
						
					}
				}
			}
			
			else
			//System broadcasts
            if(action.equals("android.intent.action.BOOT_COMPLETED")) {
    			// After boot, only the background service is started.
    			ViewUtils.startBackgroundService(context);
            	return;
            }else
            if(action.equals("SMARTNOTIFY.MISSEDHISTORY")){
    			// Opens the main screen on the missed history and also broadcasts the action, so
    			// an already running screen receives it too.
    			Intent launcherIntent = new Intent(context, SmartNotifyMain.class);
    			launcherIntent.setAction("SMARTNOTIFY.MISSEDHISTORY");
    			launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			context.startActivity(launcherIntent);
    			context.sendBroadcast(new Intent("SMARTNOTIFY.MISSEDHISTORY"));
    			return;
            }else
            if(action.equals("SMARTNOTIFY.PENDINGCALLS")){
    			Intent launcherIntent = new Intent(context, SmartNotifyMain.class);
    			launcherIntent.setAction("SMARTNOTIFY.PENDINGCALLS");
    			launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			context.startActivity(launcherIntent);
    			context.sendBroadcast(new Intent("SMARTNOTIFY.PENDINGCALLS"));
    			// Also asks the widgets to refresh after showing pending calls.
    			AppSettings.sendWidgetUpdate(context, "WIDGET_UPDATE", false);
    			return;
            }else
            if(action.equals("com.meltara.smartnotify.update_recent_widget")){
                // Forwarded as an explicit WIDGET_UPDATE to the recent-contacts widget provider;
                // there is no return, so later checks still run.
                Intent widgetIntent = new Intent("WIDGET_UPDATE");
                widgetIntent.setComponent(new ComponentName("com.meltara.recentcontactswidget",
                                            "com.meltara.recentcontactswidget.MainWidgetProvider"));
                context.sendBroadcast(widgetIntent);
            }
            // Starts a new if/else chain, not attached to the EVENTREMINDER chain above.
            if(action.startsWith("SMARTNOTIFY.SWITCHSPEAK")){
               	ViewUtils.toggleAutoSpeak(context);
    			return;
            }else    
            if(action.startsWith("SMARTNOTIFY.SWITCHCARMODE")){
               	// When toggleCarMode returns false, a toast explains why. The car button and
               	// car-mode widget are refreshed either way.
               	if(!ViewUtils.toggleCarMode(context))
                    ViewUtils.sendToast(-1, R.drawable.carmodeoff, context, ViewUtils.getStringSafe(context, R.string.infullonly), true);
            	Intent switchIntent = new Intent("SMARTNOTIFY.UPDATECARBUTTON");
            	switchIntent.setPackage("com.meltara.smartnotify");
				context.sendBroadcast(switchIntent);
                AppSettings.sendWidgetUpdate(context, "CARMODEWIDGET_UPDATE", false);
    			return;
            }else    
            if(action.startsWith("SMARTNOTIFY.GOTOPAGE")){
            	// The page comes from the action's last character only, so actions end in a single
            	// digit; for example, SMARTNOTIFY.GOTOPAGE3 gives page 3.
            	String lastChar = action.substring(action.length() - 1);
            	int page = Integer.parseInt(lastChar);
            	Intent launcherIntent = new Intent(context, SmartNotifyMain.class);
            	launcherIntent.setAction("SMARTNOTIFY.GOTOPAGE");
            	launcherIntent.putExtra("SMARTNOTIFY.PAGE", page);
    			launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			context.startActivity(launcherIntent);
    			Intent switchIntent = new Intent("SMARTNOTIFY.GOTOPAGE");
    			switchIntent.setPackage("com.meltara.smartnotify");
            	switchIntent.putExtra("SMARTNOTIFY.PAGE", page);
				context.sendBroadcast(switchIntent);
    			return;
            }else

			if(action.equals("SMARTNOTIFY.CHECKSMSACTIONS")){
        		CheckEventsTask checkEventsTask = new CheckEventsTask();
        		checkEventsTask.execute(context);
            	return;
			}else
			if(action.equals("SMARTNOTIFY.REMOVEREMINDERICON")){
				NotificationManager notificationManager = (NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE)); 
				// Cancels the notification posted under id 12.
				if (notificationManager != null) notificationManager.cancel(12);
            	return;
			}else
			if(action.equals("SMARTNOTIFY.CHECKCALLTOCALENDAR")){
            	
				// Only a last call of type 2 is considered.
				CallRecord callRecord = AppSettings.findLastCall(context, null, false, false);
				if(callRecord != null && callRecord.type == 2){
					
	        		// duration is in seconds. For example, date 1,000,000 ms with duration 30
	        		// gives an end of 1,030,000. The event is added only if that end is later than
	        		// lastCallEnd minus 10 s.
	        		long endDate = callRecord.date + callRecord.duration * 1000;
	        		
	        		if(endDate > AppSettings.lastCallEnd - 10000){
	        			
	                    ContactExtras extras = AppSettings.accessExtras(callRecord.number, null, 1, 0);
	                    // Contacts whose extras have that flag bit set are skipped; contacts
	                    // without extras are included.
	                    if(extras == null || (extras.flags & 0x800000L) == 0){
			        		
			        		// typeLabelIds is indexed by the call type, here always 2.
			        		String title = 	ViewUtils.getStringSafe(context, AppController.typeLabelIds[callRecord.type]) + ": " + 
			        						AppSettings.getContactName(context, callRecord.number, true, false);
			        		String stats = ViewUtils.getStringSafe(context, AppController.typeLabelIds[callRecord.type]) +
			        						AppSettings.formatDuration(context, (int)callRecord.duration);
	                        // A zero-length call gets the not-connected text appended to its
	                        // description.
	                        if(callRecord.duration == 0) stats += ViewUtils.getStringSafe(context, R.string.noconnected);

                            AppSettings.addCalendarEvent(context.getContentResolver(), title, stats, callRecord.date, callRecord.date + callRecord.duration * 1000);
                            
	        				// When nothing is added, control leaves the chain and the missed-call
	        				// block below does not match this action.
	        				return;
	        			}
	                    
	        		}
	        		
				}
            	
			}else

			if(action.equals("SMARTNOTIFY.SAVEMISSEDCALL")){

				PendingCallRecord pendingCallRecord = AppSettings.getPendingCall(context, true);
            	
				// Call length in ms, capped at 180000 (three minutes).
				long callDuration = AppSettings.lastCallEnd - AppSettings.lastCallStart;
				if(callDuration > 180000) callDuration = 180000;
				
				// A missing record, or one with uid -1, sets action to "", so none of the later
				// checks match.
				if(pendingCallRecord != null && pendingCallRecord.uid != -1){
					// && binds tighter than ||, so this means subtype 3, or subtype 2 with
					// typeCode 0.
					if(pendingCallRecord.subtype == 3 ||
					   pendingCallRecord.subtype == 2 && pendingCallRecord.typeCode == 0){
				
						ReminderDatabase remindersDb = new ReminderDatabase(context);
						remindersDb.open();
						
						// Subtype 3 stores whole seconds plus one in colorIndex; for example,
						// 4,500 ms gives 4 + 1 = 5.
						if(pendingCallRecord.subtype == 3) pendingCallRecord.colorIndex = (int)(callDuration / 1000) + 1;
										
						remindersDb.saveMissedCall(context, pendingCallRecord);	
						
						remindersDb.close();
						
						// Renaming the action makes the missed-popup check below also run in this
						// same call.
						if(pendingCallRecord.subtype == 3) action = "SMARTNOTIFY.CHECKMISSEDPOPUP";
					}
				}else{
					action = "";
				}
        	}
    		
			// Shared follow-up for checking, saving and popping up missed calls.
			if(action.equals("SMARTNOTIFY.CHECKMISSEDCALL") || action.equals("SMARTNOTIFY.SAVEMISSEDCALL") || action.equals("SMARTNOTIFY.CHECKMISSEDPOPUP")){

        		if(AppSettings.missedCheckEnabled){
					
	    			CallRecord callItem = AppSettings.findLastCall(context, null, true, false);
	    			if(callItem != null){
	
	                    ContactExtras extras = AppSettings.accessExtras(callItem.number, null, 1, 0);
	                    // The last call's log entry is deleted only when both flag bits are set on
	                    // the contact's extras; deletion errors are ignored.
	                    if(extras != null && (extras.flags & 0x10L) != 0 && (extras.flags & 0x20L) != 0){
            
		        		    ContentResolver contentResolver = context.getContentResolver();
		        		    if(contentResolver != null)  
		        		    	try{
		        		            contentResolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=" + callItem.rowId, null);
		        		    	}catch(Exception e){
		        		    	}
		        		}
                
	    			}
                    
        		}

        		if(AppSettings.incomingAlertEnabled && AppSettings.lastIncomingTime > 0){

    				PendingCallRecord pendingCallRecord = AppSettings.getPendingCall(context, false);
    				// The pending record must be an incoming one (subtype 1) starting less than 5
    				// s before lastIncomingTime.
    				if(pendingCallRecord != null &&
    				   AppSettings.lastIncomingTime - pendingCallRecord.timeMillis < 5000 &&
					   pendingCallRecord.subtype == 1){
    					String number = AppSettings.normalizeNumber(pendingCallRecord.text, false, false, true);
                        String phoneNumber = AppSettings.formatNumber(number);
                        String dialText = ViewUtils.getStringSafe(context, R.string.incomingitem) + AppSettings.formatDuration(context, pendingCallRecord.typeCode);
                        String contactName = AppSettings.getContactName(context, phoneNumber, true, false);
                        final ContentResolver contentResolver = context.getContentResolver();
                        String stats = ViewUtils.getStringSafe(context, R.string.incomingitem) + ": " + contactName;
                        long callStart = pendingCallRecord.timeMillis;
                        // typeCode is used as the call length in seconds; for example, 42 gives an
                        // end 42,000 ms after the start.
                        long callEnd = callStart + pendingCallRecord.typeCode * 1000;
                        AppSettings.addCalendarEvent(contentResolver, stats, dialText, callStart, callEnd);
        				// Resetting lastIncomingTime keeps the same call from being added to the
        				// calendar twice.
        				AppSettings.lastIncomingTime = 0;
        			}
    				
        		}
                
        		
    			if(AppSettings.callbackNumber != null){
    				
                    Intent callbackIntent;

	    			CallRecord callItem = AppSettings.findLastCall(context, null, true, false);
	    			// The callback is placed only when the last call's number equals
	    			// callbackNumber exactly.
	    			if(callItem != null && callItem.number.compareTo(AppSettings.callbackNumber) == 0){
	    				
	                    callbackIntent = new Intent(context, SNBroadcastReceiver.class);
	                    // The number is appended to the action, so each callback gets its own
	                    // PendingIntent, and the CALLNUMBER prefix branch handles it.
	                    callbackIntent.setAction("SMARTNOTIFY.CALLNUMBER-" + callItem.number);
	                    callbackIntent.putExtra("number", callItem.number);
                        callbackIntent.putExtra("simid", AppSettings.getDefaultSim(callItem.simSlot));
	               		ViewUtils.sendToast(-1, R.drawable.phoneicon2, context, String.format(ViewUtils.getStringSafe(context, AppSettings.callbackDelay == 0 ? R.string.callbacktext : R.string.callbackin), AppSettings.callbackDelay), true);
		                if(AppSettings.callbackDelay == 0) context.sendBroadcast(callbackIntent);
	    		               else {

	    		            	PendingIntent pendingIntent = ViewUtils.getBroadcastPendingIntent(context, 0, callbackIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    				   		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    				   		// For example, a delay of 15 fires 15,000 ms of elapsed realtime
	    				   		// later and wakes the device. FLAG_CANCEL_CURRENT replaces any
	    				   		// callback still pending.
	    				   		if(alarmManager != null) alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (AppSettings.callbackDelay * 1000), pendingIntent);
	    		            
		    		    }
    		        	
	    			}    				
    				
    				// The callback number and call times are cleared whenever a callback was set,
    				// whether or not it matched.
    				AppSettings.callbackNumber = null;
    				AppSettings.lastCallEnd = 0;
    				AppSettings.lastCallStart = 0;
        		}
    			
			}
			
			if(action.startsWith("SMARTNOTIFY.CHECKMISSEDPOPUP")){

                // By default, missed calls from the last two minutes count; a positive missedSince
                // moves the window start.
                long minTime = System.currentTimeMillis() - (1000 * 60 * 2);
				if(AppSettings.missedSince > 0) minTime = AppSettings.missedSince;
				
				boolean foundMissed = false;
				
                Cursor outCursor = null;
                try{
                	// Looks for new calls of MISSED_TYPE or higher after minTime; only whether any
                	// row exists matters.
                	outCursor = ViewUtils.query(context.getContentResolver(),
                			CallLog.Calls.CONTENT_URI,
                			new String[]{ CallLog.Calls._ID, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.NEW }, 
                			CallLog.Calls.NEW + ">0 AND " + CallLog.Calls.DATE + ">? AND " + CallLog.Calls.TYPE + ">=" + CallLog.Calls.MISSED_TYPE, 
                			new String[] { Long.toString(minTime)},
                			CallLog.Calls.DATE, 1);
                }catch(Exception e){
                }
                if(outCursor != null){
                	foundMissed = outCursor.getCount() > 0;
                	outCursor.close();
                }

				if(foundMissed){

					AppSettings.loadSettings(context, false, true);

					Intent listenerIntent = new Intent("com.meltara.smartnotify.NOTIFICATION_LISTENER");
					listenerIntent.setPackage("com.meltara.smartnotify");
					listenerIntent.putExtra("command", "copylastnotification");
					// Asks the app's notification listener to copy the latest notification.
					context.sendBroadcast(listenerIntent);
					
					boolean canMonitorNotifications = AppSettings.hasNotificationAccess(context);
					
					// The notification is posted when missed-call popups are enabled and allowed,
					// or whenever notification access is granted.
					if((AppSettings.popupForMissed && AppSettings.isPopupAllowed()) || canMonitorNotifications){
						
						PendingCallRecord pendingCallRecord = AppSettings.getPendingCall(context, true);
                		String phoneNumber = pendingCallRecord != null ? pendingCallRecord.text : null;
                		
                		String message = null;
                		if(phoneNumber != null){
		                    // message stays null when no pending record or number is available.
		                    message = ViewUtils.getContactLabelPrefix(context, phoneNumber) + phoneNumber;
                		}
	            		
	            		String title = ViewUtils.getStringSafe(context, R.string.notifynewcall);
	            		
	            		// Private numbers show a fixed label instead of a contact lookup.
	            		String body = (AppSettings.isPrivateNumber(phoneNumber) ? ViewUtils.getStringSafe(context, R.string.privatenumber) : AppSettings.getContactName(context, phoneNumber, false, false));
	            		
	                	Bitmap source = ViewUtils.loadContactPhoto(context, phoneNumber);
	                	Bitmap largeIcon = ViewUtils.cropBitmapRounded(source, 14, AppSettings.avatarStyle == 6, AppSettings.roundAvatars, true, 0, false);

	            		AppSettings.showNotification(context, null, message, title, body, null, "", AppSettings.callColor, false,
								largeIcon, 1, 5, null, phoneNumber, false, null);

	                	// With notification access, the call alert is dismissed after posting this
	                	// one.
	                	if(canMonitorNotifications) AppSettings.dismissCallAlert(context);
	                	
	                	Bundle extras = new Bundle();
						extras.putBoolean("MISSEDCALL", true);
						if(pendingCallRecord != null && pendingCallRecord.subtype == 3) extras.putBoolean("ISMISSEDCALL", true);
	                	// The popup is skipped while the overlay or CallActivity is showing. The
	                	// last argument is true only on a locked screen with showOnLock off.
	                	if(!BackgroundService.overlayShown && !CallActivity.visible && AppSettings.isPopupAllowed())
	                		ViewUtils.showPopup(context, null, extras, AppSettings.screenLocked && !AppSettings.showOnLock);
					
					}
					
				}
				
        	}
    				
            if(action.equals("SMARTNOTIFY.HANGUP")){
               	// Ends the current call.
               	AppSettings.endCall(context);
                return;
            }
			
			if(action.startsWith("SMARTNOTIFY.SHOWPOPUPWINDOW")){
				AppSettings.loadSettings(context, false, true);
				Bundle extras = intent.getExtras();
				// A popup request without extras still gets a bundle carrying the show flag.
				if(extras == null) extras = new Bundle();
				extras.putBoolean("show", true);
				ViewUtils.showPopup(context, null, extras, true);
				return;
			}else    
			if(action.startsWith("SMARTNOTIFY.DELAYPOPUPITEMS")){
				AppSettings.loadSettings(context, false, true);
				Bundle extras = intent.getExtras();
		      	ReminderDatabase db = new ReminderDatabase(context);
				db.open();
	        	// The reminder summary and popup appear only when the database holds entries.
	        	if(db.getCount() > 0){
	        		AppSettings.showNotification(context, null, null, ViewUtils.getStringSafe(context, R.string.reminder), db.getSummary(), null, null, AppSettings.reminderColor, true, null, 22, 5, null, null, false, null);
                    if(AppSettings.isPopupAllowed()) ViewUtils.showPopup(context, "SMARTNOTIFY.ODLOZIT", extras, false);
	        	}
				db.close();
				return;
			}
 
			// Starts the service with no return, so later checks still run.
			if(action.equals("SMARTNOTIFY.RUNSERVICE")){
				ViewUtils.startBackgroundService(context);
			}
			
            if(action.equals("com.meltara.smartnotify.processsms")){
                AppSettings.processSms(context, intent);
                return;
            }                   
            
            
            if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
            	
            	boolean proceed = false;

            	// Wi-Fi changes matter only when an SSID or BSSID filter is set.
            	if((AppSettings.wifiSsidFilter != null && AppSettings.wifiSsidFilter.length() > 0) ||
            	   (AppSettings.wifiBssidFilter != null && AppSettings.wifiBssidFilter.length() > 0)) proceed = true;
            	
            	if(proceed){
            	
	               	NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	                if(info != null){
	                    Intent checkIntent = new Intent(context, SNBroadcastReceiver.class);
	                    checkIntent.setAction("SMARTNOTIFY.CHECKWIFISTATUS");
	                    checkIntent.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
	                    
		            	PendingIntent pendingIntent = ViewUtils.getBroadcastPendingIntent(context, 0, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		            	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		            	// Cancelling before setting moves the check to 1 s after the latest
		            	// change. For example, three changes within a second lead to one
		            	// CHECKWIFISTATUS, carrying the newest NetworkInfo through
		            	// FLAG_UPDATE_CURRENT.
		            	alarmManager.cancel(pendingIntent);
		            	alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
	                }
	                // Returns once filters are set, even when the intent had no network info.
	                return;
            	}
            }                

            if(action.equals("SMARTNOTIFY.CHECKWIFISTATUS")){

               	NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
               	if(info != null){
               		// The network info is handed to DispatchRunnable on a new thread, so onReceive
               		// returns without waiting.
               		DispatchRunnable dispatchRunnable = new DispatchRunnable(info, context, 1, false);
               		new Thread(dispatchRunnable).start();
               	}
               	
            }
		}	
	}
}
