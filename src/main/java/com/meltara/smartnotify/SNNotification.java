/*
 * Builds and posts the app's status-bar notifications, plus helpers that turn comma-separated
 * vibration strings into long patterns and make the broadcast PendingIntents behind notification
 * actions. ShowNotification picks a notification id from tonetype (2 for 23, 1 for 24, otherwise
 * 0) and chooses LED color, channel, sound and vibration from Prefs and the per-number flags. It
 * then fills a Notification.Builder (a NotificationCompat.Builder below API 16), adds delay, call
 * and reply actions, and posts through NotificationManager. For id 0 the builders are kept in
 * Prefs.builder and Prefs.notificationbuilder and reused on the next call, while Prefs.noti and
 * Prefs.lasticontype hold the last built notification and icon.
 */
package com.meltara.smartnotify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SNNotification 
{

	/**
	 * Reads the entry at 1-based position number, but only when the array holds at least one
	 * element past it; otherwise, or for a null array, it returns -1. Example: {0,250,500} with
	 * number 2 gives 250, with number 3 gives -1.
	 */
	public static long GetValueFromPattern(long []pattern,int number)
	{
		long value=-1;
		
		if(pattern != null && pattern.length>=number+1)
		{
			value=pattern[number-1];
		}	
		
		return value;
	}
	
	//function return pattern as long array
	//vibration string is a list of numbers separated with ,
	public static long[] GetPatternFromString(String vibration,boolean addrepeat,boolean addnull,int defaultvalue)
	{
		// addnull puts a 0 first, each field is trimmed and parsed, a field that doesn't parse
		// becomes defaultvalue, and addrepeat appends -1. Example: "100, x,300" with both flags
		// and default 250 gives {0,100,250,300,-1}. String.split drops trailing empty fields, so
		// "100,," yields one entry.
		String[] patterns=vibration.split(",");
		if(patterns==null || patterns.length == 0)
			return null;
		
		int arraysize=patterns.length;
		if(addrepeat)
			arraysize++;
		if(addnull)
			arraysize++;
		
		long[] pattern=new long[arraysize];
		if(addnull)
			pattern[0]=0;
		// k shifts the parsed values one slot right when addnull reserved slot 0.
		int k=0;
		if(addnull)
			k=1;
		
		int i;
		for(i=0;i<patterns.length;i++)
		{
			int value=defaultvalue;
			try
			{
			   value=Integer.parseInt(patterns[i].trim());
			}
			catch(Exception e)
			{
			}
			
			pattern[i+k]=value;
		}
		
		// After the loop i equals patterns.length, so i+k is exactly the extra last slot reserved
		// by addrepeat.
		if(addrepeat)
		  pattern[i+k]=-1;
		
		return pattern;
	}

	/**
	 * Builds the broadcast behind the inline reply action. The current time in the action makes
	 * each intent distinct, so FLAG_CANCEL_CURRENT does not cancel a reply intent built for an
	 * earlier notification. number is left out when null; name, SIM id and type are always
	 * attached.
	 */
	static PendingIntent GetReplyPendingIntent(Context context,String number,String name,int simid,int type)
	{
	        Intent intent = new Intent(context,SNBroadcastReceiver.class);
	        intent.setAction("SN_REPLY-" + System.currentTimeMillis());
	        intent.putExtra("KEY_NOTIFICATION_ID",17);
	        intent.putExtra("SN_KEY_MESSAGE_ID",6);
	        if(number != null)
	          intent.putExtra("number", number);
	        
	        intent.putExtra("name", name);
	        intent.putExtra("simid", simid);
	        intent.putExtra("type", type);
	        
	        PendingIntent pendingintent = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_CANCEL_CURRENT);

	        return pendingintent;
	}
	
	
	
	/**
	 * Wraps a broadcast to SNBroadcastReceiver with the given action and optional number. Callers
	 * append the current time to the action so that each notification's actions stay distinct
	 * despite the shared request code 1 and FLAG_CANCEL_CURRENT.
	 */
	static PendingIntent GetPendingIntent(Context context,String number,String action)
	{
		Intent i = new Intent(context, SNBroadcastReceiver.class);
        i.setAction(action);
        if(number != null)
           i.putExtra("number", number);
        
        PendingIntent pi = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_CANCEL_CURRENT);
        
        return pi;
	}
	
    /**
     * Returns -2 when no app color applies. Otherwise flag 0x40000 must be set and color must be a
     * valid index into the ledcolorvalues string array, whose entry is parsed with
     * Color.parseColor.
     */
    static int GetAppLedColor(Context context,String packagename)
    {
		int ledcolor=-2;
		Prefs.NumberFlags numberflags=Prefs.SetGetNumberFlags(packagename, null, 1, 2);
		
		if(numberflags!=null)
		{
		  if((numberflags.flags & 0x40000L)!=0 && numberflags.color != -1)
		  {
		    String[] ledcolorvalues=context.getResources().getStringArray(R.array.ledcolorvalues);
		    
		    if(ledcolorvalues != null && numberflags.color < ledcolorvalues.length && numberflags.color >= 0)
		    {
		      ledcolor=Color.parseColor(ledcolorvalues[numberflags.color]);
		    }    
		  }
		}
		
		return ledcolor;
    }
	
	
	@SuppressLint("NewApi")
	static void ShowNotification(Context context,PendingIntent pIntent,String number,
			String title,String text,String bigtext,String info,int color,boolean notify,Bitmap icon,int tonetype,int streamtype,Prefs.NumberFlags nf,String actionnumber,boolean update)
	{
		
		// Delegates with no OneItem, so app LED color, the item timestamp and the reply action's
		// SIM id and type fall back to their defaults.
		ShowNotification(context,pIntent,number,title,text,bigtext,info,color,notify,icon,tonetype,streamtype,nf,actionnumber,update,null);
	
	}
	
	
	/**
	 * tonetype selects the kind: -1 app, 0 and 26 message, 1 missed call, 20 event, 21 and 22
	 * reminder-style, 23 car mode and 24 the battery-icon one. When update is true, alerting is
	 * suppressed and only the count from color is shown.
	 */
	@SuppressLint("NewApi")
	static void ShowNotification(Context mContext,PendingIntent pIntent,String number,
			String title,String text,String bigtext,String info,int color,boolean notify,Bitmap icon,int tonetype,int streamtype,Prefs.NumberFlags nf,String actionnumber,boolean update,OneItem oi)
	{
		NotificationCompat.Builder builder=null;
		Notification.Builder notificationbuilder=null;
	
		int notificationnumber=0;
		
		// Ids 1 and 2 always start from a fresh builder, while id 0 continues from the cached ones
		// so earlier settings carry over.
		switch(tonetype)
		{
		  case 23: // car mode
			notificationnumber=2;
		  break;
		  
		  case 24:
			notificationnumber=1;
		  break;

		  default:
			 builder=Prefs.builder;
			 notificationbuilder=Prefs.notificationbuilder;
		  break;
		}

		// Car mode and kind 24 take Prefs.ledcolor, unless the per-number color override further
		// down replaces it.
		if(notificationnumber != 0 && notificationnumber != 3)
		{
			color=Prefs.ledcolor;
		}
		
		
		// Without a caller intent, a tap either toggles car mode through a broadcast or opens
		// SmartNotifyPopup. Kind 24 is left with no content intent.
		if(pIntent==null && tonetype != 24)
		{
		  if(tonetype == 23)
		  {
			  Intent i = new Intent(mContext, SNBroadcastReceiver.class);
		      i.setAction("SMARTNOTIFY.SWITCHCARMODE");
		      pIntent=PendingIntent.getBroadcast(mContext, 1, i, 0);		  
		  }
		  else
	      {
	        Intent i = new Intent(mContext, SmartNotifyPopup.class);
	        i.setAction("SMARTNOTIFY.SHOWPOPUPWINDOW");
	        i.putExtra("show", true);
	        pIntent=PendingIntent.getActivity(mContext, 1, i,0x10000000);
	      }
		}
		
		
		// on update the color argument carries the number of items
		int numofitems=0;
		// A fresh post forces full alpha so the color is opaque.
		if(update == false)
		  color|=0xff000000;
		else
		  numofitems=color;
		
		long[] vibrationpattern=null;
		
		String tickertext="";
		if(title!=null)
			tickertext=title;
		
		// A null text becomes empty so the content text and big-text style get a string. A null
		// title is simply left out of the ticker.
		if(text!=null)
		  tickertext+=" "+text;
		else
			text="";
		
		boolean firstnotification = false;
		
		final long akttime=System.currentTimeMillis();
		
		// Id 0 is cancelled before being posted again; ids 1 and 2 are replaced by notify under
		// the same id.
		if(notificationnumber==0)
		  StaticFunctions.CancelNotification(mContext, notificationnumber);
		
		Uri sounduri=null;
		boolean vibrate=false;
		
		// Falls back to normal ringer mode when the audio service is unavailable, so sound and
		// vibration stay allowed.
		int ringermode=AudioManager.RINGER_MODE_NORMAL;
		{
			AudioManager audioManager=(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			
		    if(audioManager != null)
		    {
			  ringermode=audioManager.getRingerMode();
		    }
		}
		
		
		
		// For app notifications the app's own color wins only when GetAppLedColor finds one (a
		// result other than -2).
		switch(tonetype)
		{
		  case -1: // app notification
			 {
				 if(oi != null)
				 {
		           int newcolor=GetAppLedColor(mContext,oi.id);
		           if(newcolor != -2)
		            color=newcolor;	 
				 }
			 }
		  break;
		  
		  case 0:
			  color=Prefs.ledcolor;
		  break;
		  
		  case 1:
			  color=Prefs.ledcolorcalls;
		  break;
		  
		  case 20:
			  color=Prefs.ledcolorevents;
		  break;
		  
		  case 22:
			  color=Prefs.ledcolorreminder;
		  break;
		}
		
		// The channel is looked up from the RGB part only, so the forced alpha doesn't change the
		// lookup.
		String channelid=StaticFunctions.FindChannelName(0xffffff & color);
		
		switch(tonetype)
		{
		  case -1:
			  {
				  String appchannel="channel_apps";
				  // A color index under flag 0x40000 selects channel_<index>, e.g. color 3 gives
				  // channel_3. That channel is used only while Prefs.popupinbackground is off, and
				  // the break inside the if leaves the whole switch. Otherwise the cached builder
				  // gets the color-derived channel on 26+.
				  if(nf != null && (nf.flags & 0x40000L) != 0 && nf.color != -1)
					  appchannel="channel_"+nf.color;
				  
				  if(Prefs.popupinbackground == false)
				  {
					  channelid=appchannel;
					  break;
				  }
				  
				  if(notificationbuilder != null && Build.VERSION.SDK_INT >= 26)
					  notificationbuilder.setChannelId(channelid);
			  }
		  break;
		  
		  case 0:
		  case 26:
			
			    if(ringermode != AudioManager.RINGER_MODE_SILENT)
			      vibrate=Prefs.smsvibrate;
				
				// Both API ranges get the leading 0, but only pre-26 gets the trailing -1.
				// Example: "300,200" gives {0,300,200,-1} before 26 and {0,300,200} from 26.
				vibrationpattern=GetPatternFromString(Prefs.smsvibrationpattern, Build.VERSION.SDK_INT >= 26? false:true, true,250);
				
				// Silent-vibrate forces vibration whenever the ringer is in vibrate mode, even
				// with SMS vibration off.
				if(Prefs.silentvibrate==true && ringermode == AudioManager.RINGER_MODE_VIBRATE)
				{
				  vibrate=true;
				}
			
				if(Prefs.smstone.equals("DEFAULT"))
					sounduri= Settings.System.DEFAULT_NOTIFICATION_URI;
				else
				{
			      if(Prefs.smstone != null && Prefs.smstone.length() > 0)	
				    sounduri= Uri.parse(Prefs.smstone);
				}
				  
			
			    // Per-number flags override the defaults in order: bit 4 swaps in the number's own
			    // tone (empty means silence), bit 0x40 then mutes regardless, and bit 0x2000 turns
			    // vibration off.
			    if(nf!=null)
			    {
				  long varstate=nf.flags;
				  String tone=nf.smstone;
				  
				  if((varstate & 4L)!=0)
				  {
					  if(tone!=null && tone.length() > 0)
					    sounduri= Uri.parse(tone);
					  else
						  sounduri=null; 
				  }
				  
				  if((varstate & 0x40L)!=0)
				  {
					  sounduri=null;
				  }
				  
				  if((varstate & 0x2000L)!=0)
				  {
					  vibrate=false;
				  }
				}
			    
		  break;
		  
		  case 20:

			  if(ringermode != AudioManager.RINGER_MODE_SILENT)
				vibrate=Prefs.remindervibrate;
			  
			  vibrationpattern=GetPatternFromString(Prefs.eventvibrationpattern, Build.VERSION.SDK_INT < 26,true, 250);
			  
			  if(Prefs.remindertone.equals("DEFAULT"))
				  sounduri= Settings.System.DEFAULT_NOTIFICATION_URI;
			  else
			  {
			    if(Prefs.remindertone != null && Prefs.remindertone.length() > 0)
				  sounduri= Uri.parse(Prefs.remindertone);
			  }
			  
		      break;
		      
		   case 21:
		   case 22:
			   
			   vibrationpattern=GetPatternFromString(Prefs.remindervibrationpattern, Build.VERSION.SDK_INT < 26,true,250);
			   
			   if(ringermode != AudioManager.RINGER_MODE_SILENT)
			       vibrate=Prefs.remindervibrate;
			 
			   // Kinds 21 and 22 always use the system default notification sound.
			   sounduri= Settings.System.DEFAULT_NOTIFICATION_URI;   
		    
		   break;
		      
		  // Car mode and kind 24 only set a fixed channel; sound stays null and vibrate stays
		  // false.
		  case 23:

		   channelid="channel_carmode";      
		      
		  break;
		  
		  case 24:
			   channelid="channel_reminder";
			   break;
		}
		
		// during a call only a short vibration and no sound
		if(Prefs.callstate != TelephonyManager.CALL_STATE_IDLE)
		{
			sounduri=null;
			// This pattern only matters if vibrate is already true; otherwise it is replaced by
			// {-1} further down.
			vibrationpattern=new long[2];
			vibrationpattern[0]=50;
			vibrationpattern[1]=50;
		}
		
		
		
    
		// Below API 16 the support builder is used, otherwise the framework one. Every later step
		// calls the support builder whenever it is non-null.
		if(Build.VERSION.SDK_INT < 16)
	    {
	      if(builder == null)
	      {
	       builder = new NotificationCompat.Builder(mContext);
	       firstnotification = true;
	      }
	      
	      if(builder == null)
	      {
	    	return;
	      }
	    }
	    else
	    {  
	      // On 26+ the cached builder's channel changes only for a fresh non-app post with a
	      // stream type. Updates and app notifications keep the previous channel unless the app
	      // case above set it.
	      if(notificationbuilder != null && notificationnumber == 0) // reuse the existing builder
	      {

		    if(Build.VERSION.SDK_INT >= 26)
		    {
		      if(update == false && tonetype != -1)
		      {
		        if(streamtype != -1)
		        {
			      notificationbuilder.setChannelId(channelid);
		        }

		      }
		    }
    	  
	      }
	      else
	      {
	         // firstnotification makes the content block below run even for an app notification.
	         firstnotification = true;
	         
	         if(Build.VERSION.SDK_INT >= 26)
		     {
	        	 notificationbuilder = new Notification.Builder(mContext,channelid);
		     }
	         else
	           notificationbuilder = new Notification.Builder(mContext);

         }	
	    }
	    
		// A failure in this first build ends the call before anything is posted and before the
		// builder cache changes.
		try
		{
	      if(builder != null)
		    Prefs.noti = builder.build();
		  else
		    Prefs.noti = notificationbuilder.build();
		}
		catch(Exception e)
		{
			return;
		}
	      
	    PendingIntent pi_delete = null;
	    
	    
        // Kind 21 replaces any caller intent with one implicit UPDATEWINDOW broadcast, used for
        // both tap and dismiss. Other kinds tell SNBroadcastReceiver on dismiss which id was
        // removed, with the time in the action keeping each delete intent distinct.
        if(tonetype == 21)
        {
            Intent i = new Intent();
            i.setAction("SMARTNOTIFY.UPDATEWINDOW");
            i.setFlags(0x10000000);
            pIntent = PendingIntent.getBroadcast(mContext, 0, i, 0);
            pi_delete = PendingIntent.getBroadcast(mContext, 0, i, 0);
        }
        else
        {	
            Intent i = new Intent(mContext, SNBroadcastReceiver.class);
            i.setAction("SMARTNOTIFY.REMOVEFIRSTITEM_"+akttime);
            
            i.putExtra("notificationnumber", notificationnumber);
            
            pi_delete = PendingIntent.getBroadcast(mContext, 0, i,  0x10000000);
        }
	    
        if(pi_delete != null)
        {
	        if(builder != null)
	          builder.setDeleteIntent(pi_delete);
	        else
	          notificationbuilder.setDeleteIntent(pi_delete);
        }
	     
        
        boolean nogearnotify=false;
        
        if(nf != null)
        {
            // Flag 0x1000000 with a non-zero per-number color overrides the LED and accent color
            // chosen above.
            if((nf.flags & 0x1000000L) != 0 && nf.color != 0)
            {
          	  color=nf.color;
            }
        }
            
		// The default branch sets iconcolor to 0 so no accent color is applied.
		int iconcolor=0xff000000 | color;
		int iconres;
      
        if(Build.VERSION.SDK_INT >= 16)
        {
           // An update keeps the reminder icon if the last id-0 post showed it.
           if(update == true && Prefs.lasticontype == R.drawable.reminder)
             iconres = R.drawable.reminder;	
           else
		   switch(tonetype)
		   {
		    case 0:
		    case 26:
		    	iconres=R.drawable.ic_message_white_24dp;
		    break;
		    
		    case 1:
		    	iconres=R.drawable.ic_call_missed_red_24dp;
		    break;	
		    
		    case 20:
		    	iconres = R.drawable.ic_event_white;
		    break;

		    case 21:
		    	iconres=R.drawable.iconsmallcblollipop;
		    break;	
		    
		    case 22:
		    	iconres=R.drawable.reminder;
            break;
		    
		    case 23:
				 iconres=R.drawable.carmode;
				 nogearnotify=true;
		    break;
		    
		    case 24:
		    	iconres=R.drawable.fullbattery;
		    break;
		    
		    // Unlisted kinds, including app notifications, get the plain app icon and, through
		    // nogearnotify, the ongoing flag.
		    default:
		    	iconcolor=0;
		    	nogearnotify=true;
		    	iconres=R.drawable.iconsmallcblollipop;
		    break;
		   }  
		}
		else
		{
			iconres=R.drawable.iconsmallcb;
		}
        
        // Only id 0 records its icon, so the update check above reflects the last id-0 post.
        if(notificationnumber == 0)
           Prefs.lasticontype=iconres;
        
        
        if(tickertext != null)
        {
          if(builder != null)
            builder.setTicker(tickertext);
          else
            notificationbuilder.setTicker(tickertext);
        }
        
        
        // An app notification that reuses a cached builder without being an update skips this
        // block. Its text, icon, actions and lights stay as previously set, and only the ticker,
        // vibration and flags change.
        if(tonetype != -1 || firstnotification == true || update==true)
        {
		
          if(Build.VERSION.SDK_INT >= 16)
          {
	        // Without big text, the content text is shown expanded.
	        if(bigtext==null)	
		      bigtext=text;
		
	        if(bigtext!=null)
	        {
	          if(builder != null)
	          {
	            NotificationCompat.BigTextStyle bigtextstyle=new NotificationCompat.BigTextStyle();
	            bigtextstyle.setSummaryText(info);
	            bigtextstyle.bigText(bigtext);
		        bigtextstyle.setBigContentTitle(title);
		        
		        builder.setStyle(bigtextstyle);
		      }
	          else
	          {
	        	  Notification.BigTextStyle bigtextstyle=new Notification.BigTextStyle();
	              bigtextstyle.setSummaryText(info);
	              bigtextstyle.bigText(bigtext);
		          bigtextstyle.setBigContentTitle(title);
		          notificationbuilder.setStyle(bigtextstyle);
	          }
	        }
          }
          
	
	      if(builder != null)
	      {
	        builder.setContentText(text);
	        builder.setSubText(number);
	        builder.setContentTitle(title);
	        builder.setContentInfo(info);
	        builder.setContentIntent(pIntent);
	        builder.setSmallIcon(iconres);
	      
	        if(numofitems > 0 && update==true)
	        {
	           builder.setNumber(numofitems);
	        }
	        else
	        {
	            builder.setNumber(0);
	        }


	        if(icon != null)
	        {
	          builder.setLargeIcon(icon);
	        }
	        else
	        {
	            builder.setLargeIcon(null);
	        }
	      }
	      else
	      {  	   
	        notificationbuilder.setContentText(text);
	        if(Build.VERSION.SDK_INT >= 16)
	          notificationbuilder.setSubText(number);
	        else
	          notificationbuilder.setContentInfo(info);	
	        
		    notificationbuilder.setContentTitle(title);
		    notificationbuilder.setContentIntent(pIntent);
		    notificationbuilder.setSmallIcon(iconres); 
		    
		    if(Build.VERSION.SDK_INT >= 21)
		    {
		      // The accent is set only when the RGB part is non-zero, so black or the default
		      // branch's 0 leaves the system accent.
		      int sw=0xffffff & iconcolor;
			  if(sw != 0)
			    notificationbuilder.setColor(iconcolor);
		    }

		    if(numofitems > 0 && update==true)
		    {
		        notificationbuilder.setNumber(numofitems);
		    }
		    else
		    {
		        notificationbuilder.setNumber(0);
		    }
	     
	     
		    if(icon != null)
		    {
		      notificationbuilder.setLargeIcon(icon);
		    }
		    else
		    {
		        notificationbuilder.setLargeIcon((Bitmap)null);
		    }
         }
	
	      if(Build.VERSION.SDK_INT >= 19) //kitkat plus (android 4.4)
	      {
	          // clear the actions left from the previous notification
	          try
	          {
	            // Reflection resets the builder's private action list; if the field isn't found,
	            // the exceptions are ignored and older actions remain.
	            Field f=notificationbuilder.getClass().getDeclaredField("mActions");
		          if(f!=null)
		          {
		            f.setAccessible(true);
		            f.set(notificationbuilder, new ArrayList<Notification.Action>());
		          }		
	          }
	          catch(NoSuchFieldException e)
	          {
	          }
	          catch(IllegalAccessException e)
	          {
	          }
		
            // Actions go only on id 0 and never on kind 21: a delay action labelled from
            // Prefs.odlozitmins, then call and reply actions when actionnumber passes
            // IsPhoneNumber.
            if(tonetype != 21)
            {
	          if(notificationnumber == 0)
	          {	
                if(tonetype != 23)
                {		
	              if(notificationbuilder != null)
	                notificationbuilder.addAction(R.drawable.reminder_bw_small,
		            		   StaticFunctions.DelayText(mContext,(int)Prefs.odlozitmins,false), 
		            		   GetPendingIntent(mContext,null,"SMARTNOTIFY.DELAY-"+akttime));
                }
		
                if(StaticFunctions.IsPhoneNumber(actionnumber))
                {
	              if(notificationbuilder != null)
	              {  
	                notificationbuilder.addAction(R.drawable.callicon_small_bw,
		            		   Prefs.GetString(mContext,R.string.call), 
		            		   GetPendingIntent(mContext,actionnumber,"SMARTNOTIFY.CALLNUMBER-"+akttime));
	             
	          	  // From API 24 the reply is inline: a RemoteInput under key SN_KEY_REPLY is
	          	  // attached to GetReplyPendingIntent, which receives the notification text as its
	          	  // name. Older versions fire the WRITESMS broadcast instead.
	          	  if(Build.VERSION.SDK_INT >= 24)
	              {  	
	          	    int simid=-1;
	          	    int type=-1; 
	          	  
	          	    if(oi != null)
	          	    {
	          		    simid=oi.simid;
	          		    type= oi.type;
	          	    }
	              
	                Notification.Action action =	
	                        new Notification.Action.Builder(R.drawable.smsicon_small_bw, Prefs.GetString(mContext,R.string.newmessage),
	                                GetReplyPendingIntent(mContext,actionnumber,text,simid,type))
	                                .addRemoteInput(new RemoteInput.Builder("SN_KEY_REPLY").setLabel(Prefs.GetString(mContext,R.string.newmessage)).build()).build();

	                notificationbuilder.addAction(action);
	              }
	              else
	            	notificationbuilder.addAction(R.drawable.smsicon_small_bw, Prefs.GetString(mContext,R.string.newmessage),			  
                 		 	GetPendingIntent(mContext,actionnumber,"SMARTNOTIFY.WRITESMS-"+akttime));
	          	  
	              }
	          
                 }
	          }
            }
          }

        
        
	      if(builder != null)
	      {
	        // Auto-cancel stays off here; ids 1 and 2 get FLAG_AUTO_CANCEL directly on the built
	        // notification below.
	        builder.setLights(color, Prefs.ledOn, Prefs.ledOff);
	        builder.setAutoCancel(false);
	      }
	      else
	      {  
	        notificationbuilder.setAutoCancel(false);
	  
	        notificationbuilder.setLights(color, Prefs.ledOn, Prefs.ledOff);

	      }
        }

        // Vibration applies only to fresh posts outside do-not-disturb, and with vibration off the
        // pattern {-1} is set rather than null. Updates and do-not-disturb clear the pattern.
        if(update==false && StaticFunctions.IsNoDisturbMode(mContext)==false)
	    {
		  if(vibrate==false)
	      {
		    vibrationpattern=new long[1];
		    vibrationpattern[0]=-1;
	      }
		
	    }
	    else
	      vibrationpattern=null;
	
        if(builder != null)
	      builder.setVibrate(vibrationpattern);
	   else
		  {
			// From API 26 the channel governs notification vibration, so a wanted pattern is
			// played directly through StaticFunctions.Vibrate instead of being set on the builder.
			if(Build.VERSION.SDK_INT >= 26 && vibrate == true && vibrationpattern != null)
			{
				StaticFunctions.Vibrate(mContext, vibrationpattern);
			}
			else
	          notificationbuilder.setVibrate(vibrationpattern);
		  }  

	      
	    // This build carries all content and overwrites the first result in Prefs.noti. A failure
	    // again returns before posting and before caching.
	    try 
	    {
          if(builder != null)
		      Prefs.noti = builder.build();
 	      else
		      Prefs.noti = notificationbuilder.build();
	    } 
	    catch(Exception e) 
	    {
		  return;
	    }


        // Clearing defaults keeps the system from adding its own default sound, vibration or
        // lights.
        Prefs.noti.defaults = 0;
	
	    Prefs.noti.flags|=Notification.FLAG_SHOW_LIGHTS;
	
	    // Updates alert only once, so refreshing the count doesn't sound again.
	    if(update==true)
	      Prefs.noti.flags|=Notification.FLAG_ONLY_ALERT_ONCE;
	    else
	      Prefs.noti.flags&=~Notification.FLAG_ONLY_ALERT_ONCE;
	
	    if(nogearnotify)
	      Prefs.noti.flags|=Notification.FLAG_ONGOING_EVENT;
	    else
	      Prefs.noti.flags&=~Notification.FLAG_ONGOING_EVENT;
	
	    // Ids 1 and 2 dismiss on tap and lose all actions.
	    if(notificationnumber != 0 && notificationnumber != 3)
	    {
	      Prefs.noti.flags|=Notification.FLAG_AUTO_CANCEL;
	      if(Build.VERSION.SDK_INT >= 19 && Prefs.noti.actions != null)
	       Prefs.noti.actions=null;
	    }

	 
        if(notify==false)
	      Prefs.noti.sound=null;
	
        NotificationManager nm=(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Fresh posts are stamped with the item's time, or now without an item; updates keep the
        // time from the build.
        if(update==false)
        {
          if(oi != null)
            Prefs.noti.when = oi.time;
          else
	        Prefs.noti.when = System.currentTimeMillis();
        }
        
        // A failed notify is only logged; the builders are still cached and the sound still plays.
        try
        {
	        nm.notify(notificationnumber, Prefs.noti);
        }
        catch(Exception e)
        {
    	   e.printStackTrace();
        }
        
        // Only id 0 is cached, so the next id-0 call continues from this builder and its state.
        switch(notificationnumber)
        {
          case 0:
      	    Prefs.builder=builder;
      	    Prefs.notificationbuilder=notificationbuilder;
          break;
        }
        
 
	    
	    // The sound is played by the app itself rather than attached to the notification. It plays
	    // only when a stream type is given, do-not-disturb is off and BackgroundService reports
	    // the camera not in use.
	    if(sounduri != null)
	    {
	      if(streamtype != -1)
	      {
	    	  if(StaticFunctions.IsNoDisturbMode(mContext) == false && BackgroundService.camerainuse == false)
	    	  {
                 Prefs.playSound(mContext,sounduri,streamtype);
	    	  }
	      }
	    }      
    }

}
