/*
 * Reacts to phone call state changes: Ringing, OffHook and Idle each run on one step of a call and
 * share state through static fields in Prefs, such as the incoming number, ring and idle times,
 * and backups of ringer mode and volume. Ringing may hang up blocked numbers, saves the current
 * ringer mode and volume, changes them by per-number flag bits, and shows a toast with contact
 * details. OffHook puts the ringer mode back. Idle puts mode and volume back, logs a short
 * unanswered ring to the call history and calendar, and saves state. The helpers read organization
 * and other contact data rows.
 */
package com.meltara.smartnotify;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class IncomingCall {
	
	// Schedules a broadcast that sets the ring volume again 2.5 s from now
	static void SetRingerVolume(Context context,int val){
		Intent intent = new Intent(context,SNBroadcastReceiver.class);
	    intent.setAction("RINGER_VOLUME");
	    intent.putExtra("VOLUME", val);
	    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a later call
	    // updates the extra and replaces the earlier alarm.
	    PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device, so the broadcast may fire late if it is
		// asleep.
		if(am!=null)am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+2500, sender);
	}
	
	public static void CopyLastNotification(Context context){
		if(Build.VERSION.SDK_INT>=26){
			Intent i=new Intent("com.meltara.smartnotify.NOTIFICATION_LISTENER");
	        i.putExtra("command", "copylastnotification");
	        context.sendBroadcast(i);
		}
	}
	
	/**
	 * Joins two parts with a bullet, skipping null or empty ones: ("Acme","Sales") gives "Acme •
	 * Sales", (null,"Sales") gives "Sales", both empty gives the first argument.
	 */
	static String addString(String addto,String str){
		if(str==null || str.length()==0) return addto;
		if(addto==null || addto.length()==0) return str;
		return addto+" \u2022 "+str;
	}
	
	// Company, department and title of the contact's first organization entry
	public static String GetPersonCompany(Context c,int id,boolean addcompanystring,boolean addspaces) {
		if(id==-1) return null;
		Cursor cursor=null;
		try{
			ContentResolver content_resolver = c.getContentResolver();
			cursor=content_resolver.query(Data.CONTENT_URI,
					new String[] { Data._ID, CommonDataKinds.Organization.COMPANY, CommonDataKinds.Organization.TITLE, CommonDataKinds.Organization.DEPARTMENT },
					ContactsContract.Data.CONTACT_ID+"="+id+" AND "+ContactsContract.Data.MIMETYPE+"='"+ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE+"'",
					null,null);
			if(cursor!=null) {
				// Only the first organization row is used, because the loop returns on its first
				// pass.
				while(cursor.moveToNext()) {
					String result=cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.COMPANY));
					if(result!=null && result.length()>0 && addcompanystring){
						result=String.format(Prefs.GetString(c,R.string.company), result);
					}
					result=addString(result,cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.DEPARTMENT)));
					result=addString(result,cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.TITLE)));
					// The padding is only added when at least one part was found.
					if(addspaces && result!=null) result=" "+result+" ";
					return result;
				}
			}
		}catch(Exception e){
		}finally{
			if(cursor!=null)cursor.close();
		}
		return null;
	}
	
	static String GetPersonMimeTypeField(Context c,int id,String contenttype,boolean cutit) {
		if(id==-1) return null;
		Cursor cursor=null;
		String result=null;
		try{
			ContentResolver content_resolver = c.getContentResolver();
			// Phone.NUMBER is the generic first data column of the Data table, so this reads the
			// main value of whatever mimetype is asked for, such as a note.
			cursor=content_resolver.query(Data.CONTENT_URI,
					new String[] {CommonDataKinds.Phone.NUMBER},
					Data.CONTACT_ID+"="+id+" AND "+Data.MIMETYPE+"='"+contenttype+"'",
					null,null);
			if(cursor!=null) {
				// Rows with an empty value are skipped, and the first non-empty one is returned.
				while(cursor.moveToNext()) {
					result=cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
					if(result!=null && result.length()>0){
						// A 200-character value becomes its first 128 characters plus "...", 131
						// in all.
						if(result.length()>128 && cutit) result=result.substring(0,128)+"...";
						return result;
					}
				}
			}
		}catch(Exception e){
		}finally{
			if(cursor!=null)cursor.close();
		}
		return null;
	}
	
	static void StopSensorService(Context c){
		// The flag is cleared before stopping, so later calls do nothing until the service is
		// marked as started again.
		if(SensorService.started){
			SensorService.started=false;
			Intent i=new Intent(c, SensorService.class);
			try {
				c.stopService(i);
			} catch (Exception e) {
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	public static void Ringing(Context context,String number)
	{
		StaticFunctions.ShowCallUI(context);

		// Per-call state is reset before the preferences are read, so an earlier call cannot leak
		// its off-hook or max-volume state into this one.
		Prefs.incomingnumber=number;
		Prefs.isincoming=true;
		Prefs.isoffhook=false;
		Prefs.maxvolume=false;
		Prefs.ReadPrefs(context,false,false);
		if(Prefs.blockprivatenumber && number==null){
			StaticFunctions.HangUpPhone(context);
			return;
		}
		Prefs.NumberFlags numberflags=null;
		if(Prefs.incomingnumber!=null) 
			numberflags=Prefs.SetGetNumberFlags(Prefs.incomingnumber,null,1,0);
		if((Prefs.blockprivatenumber && number==null) || (numberflags!=null && (numberflags.flags&0x10)!=0)) {
			// A flagged number is only hung up when no call is already off hook.
			if(!StaticFunctions.CheckCallState(context, TelephonyManager.CALL_STATE_OFFHOOK)){
				StaticFunctions.HangUpPhone(context);
				return;
			}
		}
			
		boolean setsensors = Prefs.maxvolumesensorall || Prefs.sensorsilent;
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if(audioManager!=null){
			// Backups are only taken while nothing has been changed, so a repeated ring does not
			// overwrite the user's own mode and volume with values this code set.
			if(!Prefs.volumechanged) Prefs.ringvolumebak=audioManager.getStreamVolume(AudioManager.STREAM_RING);
			if(!Prefs.ringmodechanged) Prefs.ringmodebak=audioManager.getRingerMode();
			if(!Prefs.volumechanged || !Prefs.ringmodechanged) Prefs.SaveServiceVariables(context);
			
			if(Prefs.incomingnumber!=null && numberflags!=null){
				if((numberflags.flags&0x100)!=0) Prefs.maxvolume=true;
				if((numberflags.flags&0x8)!=0 && !Prefs.ringmodechanged && Prefs.ringmodebak!=AudioManager.RINGER_MODE_NORMAL){
					int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
					// Sets half the preferred percentage of the maximum, such as max 7 and volume
					// 80 giving round(7*0.4) = 3.
					int val=Math.round(streamMaxVolume*((Prefs.volume/100.0f)*0.5f));
					if(StaticFunctions.setRingerMode(audioManager,AudioManager.RINGER_MODE_NORMAL)) Prefs.ringmodechanged=true;
					if(StaticFunctions.setStreamVolume(audioManager, AudioManager.STREAM_RING, val, 0)) Prefs.volumechanged=true;
				}
				if((numberflags.flags&0x100)!=0) setsensors=true;
				// Silencing is skipped when the volume was already changed for this call.
				if((numberflags.flags&0x8000)!=0 && Prefs.ringmodebak!=AudioManager.RINGER_MODE_SILENT && !Prefs.volumechanged){
					if(StaticFunctions.setRingerMode(audioManager,AudioManager.RINGER_MODE_SILENT)) Prefs.ringmodechanged=true;
				}
				if((numberflags.flags&0x80)!=0 && Prefs.ringmodebak==AudioManager.RINGER_MODE_NORMAL && !Prefs.volumechanged){
					if(StaticFunctions.setStreamVolume(audioManager, AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0)) Prefs.volumechanged=true;
				}
			}
						
			// The flash choice uses the backed-up mode, the one the user had before any change
			// above.
			if( (Prefs.ledflash && Prefs.ringmodebak==AudioManager.RINGER_MODE_SILENT) || 
				(Prefs.ringmodebak==AudioManager.RINGER_MODE_VIBRATE && Prefs.ledflashvibrcalls) || 
				(Prefs.ringmodebak==AudioManager.RINGER_MODE_NORMAL && Prefs.ledflashnormalcalls))
				if(Prefs.isCamera(context)){
					Intent intent = new Intent(context,SNBroadcastReceiver.class);
				    intent.setAction("SMARTNOTIFY.FLASH");
				    intent.putExtra("type", 0);					
					context.sendBroadcast(intent);
				}
			Prefs.SaveServiceVariables(context);
			String strnote = null;
			String separator="";
			// Contact id -1 means the number matched no contact.
			if(Prefs.shownote || Prefs.showlastconnectedcall || Prefs.showlastconnectedcallknown){
				int lastid=StaticFunctions.getPersonIdFromNumberPhone(context, Prefs.incomingnumber);
				if(Prefs.shownote){
					String data=GetPersonCompany(context,lastid,false,true);
					if(data!=null && data.length()>0) strnote=data;
					data=GetPersonMimeTypeField(context,lastid,CommonDataKinds.Note.CONTENT_ITEM_TYPE,true);
					if(data!=null && data.length()>0) if(strnote!=null){
						strnote+="\n"+data;
					}else strnote=data;
					// Once a note exists, later blocks add a blank line before their text.
					if(strnote!=null) separator="\n";
				}
				if((lastid==-1 && Prefs.showlastconnectedcall) || (lastid>=0 && Prefs.showlastconnectedcallknown)){
					String strcalls=StaticFunctions.GetLastConnectedCallTime(context, Prefs.incomingnumber);
					if(strcalls!=null){
						if(strnote!=null){
							strnote+=separator+"\n"+strcalls;
						}else strnote=strcalls;
						separator="\n";
					}
					strcalls=StaticFunctions.GetLastIncomingSMSText(context, Prefs.incomingnumber);
					if(strcalls!=null){
						if(strnote!=null){
							strnote+=separator+"\n"+strcalls;
						}else strnote=strcalls;
						separator="\n";
					}
				}
			}
			if(strnote!=null || (numberflags!=null && (numberflags.flags&0x800)!=0 && numberflags.text!=null)){
				String displaytext="";
				if(strnote!=null) displaytext=strnote;
				// Text stored for the number is shown only when bit 0x800 is set, and comes after
				// any note.
				if(numberflags!=null && numberflags.text!=null && (numberflags.flags&0x800)!=0){
					if(displaytext.length()>0)displaytext+=separator+"\n"+numberflags.text;
					else displaytext=numberflags.text;
				}
				if(displaytext.length()>0) StaticFunctions.MyToast(context, displaytext, false, -1);
			}
			if(setsensors){
				Intent i=new Intent(context, SensorService.class);
				try {
					// From API 26 on, a background start must go through startForegroundService.
					if(Build.VERSION.SDK_INT<26) context.startService(i);
					else context.startForegroundService(i);
				} catch (Exception e) {
				}
			}
		}
	}
	
	public static void OffHook(Context context,String number)
	{
		// Clearing ringtime when the answered number matches, or is unknown, stops Idle from
		// counting the call as missed, since Idle needs ringtime above zero.
		Prefs.ringtimebak=Prefs.ringtime;
		if(number==null || number.length()<=0 || Prefs.incomingnumber==null){
			Prefs.ringtime=0;
		}else if(Prefs.incomingnumber.compareTo(number)==0)
			Prefs.ringtime=0;
		Prefs.isoffhook=true;
		
		StopSensorService(context);
		
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if(audioManager!=null){
			try{
			if(Prefs.carmode && Prefs.carmodeloudspeaker) audioManager.setSpeakerphoneOn(true);
			}catch(Exception e){}
			// Only the ringer mode is restored here, and the volume is left for Idle.
			if(Prefs.ringmodechanged)
				if(StaticFunctions.setRingerMode(audioManager, Prefs.ringmodebak)) Prefs.ringmodechanged=false;
			Prefs.SaveServiceVariables(context);
		}
	}

	public static void Idle(Context context,String number)
	{
		StopSensorService(context);
		
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	    // Reloads saved state, so values stored by Ringing and OffHook are seen even if the static
	    // fields were lost.
	    Prefs.ReadPrefs(context, false, false);
		if(audioManager!=null){
			try{
			if(Prefs.carmode && Prefs.carmodeloudspeaker) audioManager.setSpeakerphoneOn(false);
			}catch(Exception e){}
			
			if(Prefs.ringmodechanged)
				if(StaticFunctions.setRingerMode(audioManager, Prefs.ringmodebak)) Prefs.ringmodechanged=false;
			
			if(Prefs.volumechanged){
				// The volume is set now and again by the delayed broadcast, so a late change by
				// the system is undone.
				SetRingerVolume(context,Prefs.ringvolumebak);
				if(StaticFunctions.setStreamVolume(audioManager, AudioManager.STREAM_RING, Prefs.ringvolumebak, 0)) Prefs.volumechanged=false;
			}
		}

		boolean showit=true;
		// An idle report for another number suppresses the missed-call handling below.
		if(number!=null && number.length()>0 && Prefs.incomingnumber!=null){
			if(Prefs.incomingnumber.compareTo(number)!=0)
				showit=false;
		}
		if(Prefs.isincoming && Prefs.askunknown && Prefs.isoffhook){
			Prefs.ShowAddContactDialog(context, Prefs.incomingnumber);
		}
		String contact=Prefs.GetString(context,R.string.notifynewcall);
		// This branch only runs when ringtime is still set, so the call was not answered, and idle
		// came after ringing.
		if(Prefs.ringtime>0 && Prefs.idletime>Prefs.ringtime && Prefs.incomingnumber!=null && showit){
			// The original number is kept for history and flags, because incomingnumber is
			// replaced with a display name.
			String numberbak=Prefs.incomingnumber;
			if(Prefs.IsPrivateNumber(Prefs.incomingnumber)){
				Prefs.incomingnumber=Prefs.GetString(context, R.string.privatenumber);
			}else Prefs.incomingnumber=StaticFunctions.getContactNameFromPhone(context,Prefs.incomingnumber,true);
			
			if(Prefs.mCallsHistory==null) Prefs.mCallsHistory=new ArrayList<>();

    		// Ring length in seconds, rounded up by one: ringtime 1000000 and idletime 1012500
    		// give 12500/1000 + 1 = 13 s, which is kept because it is under 120.
    		long val=Prefs.idletime - Prefs.ringtime;
    		Prefs.CallHistory onecall=null;
    		val /= 1000;
    		val += 1;
    		if(val < (120)){
        		onecall=new Prefs.CallHistory();
        		onecall.number=numberbak;
        		onecall.duration=val;
        		onecall.time=(Prefs.ringtime / 1000) + 1;
        		// Index 0 keeps the newest call first.
        		Prefs.mCallsHistory.add(0,onecall);
        		Prefs.SavePrefs(context);
    		}
    		Prefs.checkincomingnumber=null;

			Prefs.NumberFlags numberflags=Prefs.SetGetNumberFlags(numberbak,null,1,0);
			if(numberflags!=null)
				if((numberflags.flags&0x1000)!=0) Prefs.checkincomingnumber=numberbak;
			
			// A calendar event needs the full version and either the global option or bit 0x400
			// with a recorded idle time.
			if(Prefs.fullversion && (Prefs.missedcallstocal || (numberflags!=null && (numberflags.flags&0x400)!=0 && Prefs.idletime>0))){				
				String add="";
				// The ring length is only added when a history entry was made.
				if(onecall!=null)add=String.format(Prefs.GetString(context,R.string.callringing),onecall.duration);
				SNEvents.InsertEventToCalendar(context.getContentResolver(), Prefs.GetString(context,R.string.misseditem)+": "+Prefs.incomingnumber, contact+add, Prefs.idletime,Prefs.idletime);
			}
			
			
			// Resetting the call state here ensures a later idle event does not repeat the
			// missed-call handling.
			Prefs.ringtime=0;
			Prefs.isincoming=false;
			Prefs.isoffhook=false;
			
			if(Prefs.callsalert && Prefs.showpopup){
				StaticFunctions.CheckCallActions(context);
			}
		} else if(Prefs.outgoingcallstocal)
			StaticFunctions.CheckSaveCallToCalendar(context);
		Prefs.SaveServiceVariables(context);
	}
	
}
