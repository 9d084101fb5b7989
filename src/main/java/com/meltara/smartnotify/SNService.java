/*
 * Runs as a sticky background service that watches the call log, the SMS/MMS inbox, calendar
 * events, battery broadcasts and network service state. It turns changes in these into widget
 * refreshes, tones, popups and delayed broadcasts. onCreate calls SetListeners, which creates and
 * registers the observers and receivers, and onDestroy unregisters them. The listeners share
 * timestamps and settings through static Prefs fields, so a widget refresh sent by one observer
 * also holds back the other for 100 ms. Clients in the same process can reach the running instance
 * through the LocalBinder that onBind returns.
 */
package com.meltara.smartnotify;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class SNService extends Service {
	
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;

    static final int MSG_SET_INT_VALUE = 3;
    static final int MSG_SET_STRING_VALUE = 4;
	CallsListener callslistener;
	MyInboxListener inboxlistener;
    /**
     * Static flags that merge calendar refresh requests. While one pass runs, new requests only
     * set checkeventsafterend, which makes the running loop do one more pass.
     */
    static boolean checkeventsrunning = false;
    static boolean checkeventsafterend = false;
    
    MyEventListener myeventlistener;
	private final IBinder mBinder = new LocalBinder();
    BroadcastReceiver batteryLevelReceiver;
	PhoneStateListener phonestatelistener;
	TelephonyManager telMng;
	
	/**
	 * Runs Prefs.SetEventsBroadcast on a new thread. Example: two calendar changes arrive during a
	 * pass and both set the flag, so the loop repeats once and then exits with the running flag
	 * cleared.
	 */
	void SetEventsOnBackground()
	{
    Thread t = new Thread()
        {
        	@Override
        	public void run()
        	{
        		if (checkeventsrunning) checkeventsafterend = true; else
        		{
        		checkeventsrunning = true;
        		do {
        		// Cleared before each pass, so only requests that arrive during this pass cause
        		// another loop.
        		checkeventsafterend = false;
        		Prefs.SetEventsBroadcast(getApplicationContext(), true);
        		} while (checkeventsafterend);
        		checkeventsrunning = false;
        		}
        	}
        };
        t.start();
	}

	/**
	 * Registers all listeners. The calendar part needs API 14, which the runtime check further
	 * down enforces.
	 */
	@TargetApi(14)
	public void SetListeners()
	{
		ContentResolver cr = getContentResolver();
		if (cr != null)
		{
			if (callslistener == null) callslistener = new CallsListener(new Handler());
		  	cr.registerContentObserver(CallLog.Calls.CONTENT_URI, true, callslistener);
		  	
		  	// Loads settings before the listeners below read Prefs fields such as the service
		  	// tones.
		  	Prefs.ReadPrefs(this, false, true);
		  	// Phone state listener
		  	telMng = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			phonestatelistener = new PhoneStateListener()
			{

				@Override
				public void onServiceStateChanged(ServiceState serviceState)
				{
					super.onServiceStateChanged(serviceState);
					int t = serviceState.getState();
					// The first callback only records the starting state, so no tone plays when
					// the service starts. Later callbacks act only when the state actually
					// differs.
					if (!Prefs.start)
					{
						Prefs.start = true;
						Prefs.laststate = t;
					} else if (t != Prefs.laststate) // změna stavu SIM karty
						{
							// Only in-service and out-of-service have tones. Other states, such as
							// emergency-only or power-off, update laststate silently.
							switch (t)
							{
								case ServiceState.STATE_IN_SERVICE:if (Prefs.serviceon != null && Prefs.serviceon.length() > 0) Prefs.notificationTone(getApplicationContext(), Prefs.serviceon);
									break;
								case ServiceState.STATE_OUT_OF_SERVICE:if (Prefs.serviceoff != null && Prefs.serviceoff.length() > 0) Prefs.notificationTone(getApplicationContext(), Prefs.serviceoff);
									break;
							}
							Prefs.laststate = t;
						}
				}
			  
			};
		  	
		  	telMng.listen(phonestatelistener, PhoneStateListener.LISTEN_SERVICE_STATE);
		  	StaticFunctions.CheckFullVersion(this);
		  	
			// Battery Listener
	    	 batteryLevelReceiver = new BroadcastReceiver() {
	      	    public void onReceive(Context context, Intent intent) {
	      	    	// Settings are reread on each battery broadcast, so changed tones take effect
	      	    	// without restarting the service.
	      	    	Prefs.ReadPrefs(context, false, true);
	      	    	if (Prefs.fullversion)
	      	    	{// Zjištění, zda není zadán nějaký tón pro baterii, pokud ne, není nutné spouštět další akce
	      	    		boolean checkitfullbatt = false;
	      	    		boolean checktempbatt = false;
	      	    		boolean checkac = false;
	      	    		boolean checklevel = false;
	      	    		if (Prefs.fullbatterytone != null && Prefs.fullbatterytone.length() > 0 && Prefs.batterycount > 0) checkitfullbatt = true;
	      	    		if (Prefs.batterytemptone != null && Prefs.batterytemptone.length() > 0) checktempbatt = true;
	      	    		if (Prefs.actone != null && Prefs.actone.length() > 0) checkac = true;
	      	    		if (Prefs.battleveltone != null && Prefs.battleveltone.length() > 0) checklevel = true;
	      	    		// The extras are read only when at least one battery tone is set.
	      	    		// Otherwise the broadcast is ignored, and the stored level, temperature
	      	    		// and plug state are not updated either.
	      	    		if (checkitfullbatt || checktempbatt || checkac || checklevel)
	      	    		{
	      	    			int rawlevel = intent.getIntExtra("level", -1);
	      	    			int scale = intent.getIntExtra("scale", -1);
	      	    			Prefs.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	      	    			int prevtemplevel = Prefs.akttemperature;
	      	    			Prefs.akttemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
	      	    			// The extra is in tenths of a degree Celsius, so 315 becomes 31 after
	      	    			// integer division.
	      	    			Prefs.akttemperature = Prefs.akttemperature/10;
	      	    			int prevbattlevel = Prefs.aktbattlevel;
	      	    			// Scales to percent: level 45 with scale 50 gives 90. A missing level
	      	    			// or scale keeps the previous value.
	      	    			if (rawlevel >= 0 && scale > 0) Prefs.aktbattlevel = (rawlevel*100)/scale;
	      	    			// ************ Level
	      	    			if (checklevel)
	      	    			{
	      	    				// -1 counts as no earlier reading, so the first broadcast never
	      	    				// plays a level tone.
	      	    				if (Prefs.aktbattlevel != prevbattlevel && prevbattlevel != -1)
	      	    				{
	      	    					long[] times = Prefs.GetPatternFromString(Prefs.battlevelpattern, false, false, 0); 
	      	    					if (times != null && times.length > 0)
	      	    					{
	      	    						// Each threshold takes its direction from the one before
	      	    						// it, starting from 100. For thresholds 30 then 90: 30 is
	      	    						// below 100, so it fires only when falling to 30. 90 is
	      	    						// above 30, so it fires only when rising to 90. At most
	      	    						// one tone plays per broadcast.
	      	    						long prevvalue = 100;
	      	    						for (int i = 0; i < times.length; i++)
		      	    					{
	      	    							if (Prefs.aktbattlevel == times[i] && ((times[i] - prevvalue > 0 && Prefs.aktbattlevel > prevbattlevel) || (times[i] - prevvalue < 0 && Prefs.aktbattlevel < prevbattlevel)))
	      		      	    				{
	      		      	    					Prefs.notificationTone(context, Prefs.battleveltone);
	      		      	    					break; // > - vzestupné, < - sestupné
	      		      	    				}
	      	    							prevvalue = times[i];
		      	    					}
      	    					}
	      	    				}
	      	    			}
	      	    			
	      	    			//******* AC status
		      	    		if (checkac)
		      	    		{
		      	    			// Fires only on the change to plugged value 0, meaning running on
		      	    			// battery, and only after an earlier plugged value is known. The
		      	    			// toast then shows the level and temperature.
		      	    			if (Prefs.prevplugged != -1 && Prefs.plugged == 0) if (Prefs.prevplugged != Prefs.plugged)
		      	    			{
		      	    				Prefs.notificationTone(context, Prefs.actone);
		      	    				Toast.makeText(context, String.format(Prefs.GetString(context, R.string.batterystatus), Prefs.aktbattlevel, Prefs.akttemperature), Toast.LENGTH_LONG).show();
		      	    			}
		      	    		}
		      	    		// Stored on every processed broadcast, so the next one compares
		      	    		// against this state.
		      	    		Prefs.prevplugged = Prefs.plugged;
		      	    		
		      	    		// **************** Temperature tone
		      	    		if (prevtemplevel != -1 && Prefs.akttemperature >= Prefs.batterytempvalue && prevtemplevel < Prefs.batterytempvalue && checktempbatt)
		      	    		{
		      	    			Prefs.SetBatteryNotification(context, 16, 0, 1);
		      	    		}
		      	    		
		      	    		//********** Full battery
		      	    		if (prevbattlevel != -1 && Prefs.aktbattlevel == 100 && prevbattlevel < Prefs.aktbattlevel && checkitfullbatt)
		      	    		{
		      	    			Prefs.SetBatteryNotification(context, Prefs.batterycount+1, Prefs.zpozdeni, 0);
		      	    		}
		      	    		
	      	    		}
	      	    	}
	         	}
	    	 };
	    	 IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    	 registerReceiver(batteryLevelReceiver, filter);
	    	 // end *********** Battery Listener
	    	 
		    if (inboxlistener == null) inboxlistener = new MyInboxListener(new Handler());
		  	// The combined SMS/MMS inbox is observed only to refresh the widget.
		  	cr.registerContentObserver(Uri.parse("content://mms-sms/inbox"), true, inboxlistener);
		  	
		  	// Events are loaded once now, and again on each calendar change while event alerts are
		  	// enabled.
		  	if (Build.VERSION.SDK_INT >= 14)
		  	{
			  	SetEventsOnBackground();
			  	if (myeventlistener == null) myeventlistener = new MyEventListener(new Handler());
			  	cr.registerContentObserver(CalendarContract.Events.CONTENT_URI, true, myeventlistener);
		  	}
		}
	}
	
	public class LocalBinder extends Binder
	{
		/**
		 * Lets a client bound in the same process call the service directly.
		 */
		public SNService getServerInstance() { return SNService.this; }
	}

	    class MyInboxListener extends ContentObserver
	    {
	        public MyInboxListener(Handler handler)
	        {super(handler);
	        }

	        @Override
	        public boolean deliverSelfNotifications()
	        {return true;
	        }

	        @Override
	        public void onChange(boolean selfChange)
	        {
	        // lastTimeofCall and lastTimeofUpdate are shared with CallsListener. A refresh is sent
	        // only if more than 100 ms passed since the last refresh sent by either observer.
	        Prefs.lastTimeofCall = System.currentTimeMillis();
	        if (Prefs.lastTimeofCall-Prefs.lastTimeofUpdate > 100)
	    	{
		        Context context = getApplicationContext();
		        Intent widgetUpdate = new Intent(context, SNWidgetProvider.class);
			    widgetUpdate.setAction("WIDGET_UPDATE");
			    sendBroadcast(widgetUpdate);
			    Prefs.lastTimeofUpdate = System.currentTimeMillis();
	    	}
	        super.onChange(selfChange);
	        }
	    }
	    
	    class MyEventListener extends ContentObserver
	    {
	        public MyEventListener(Handler handler)
	        {super(handler);
	        }

	        @Override
	        public boolean deliverSelfNotifications()
	        {return true;
	        }

	        @Override
	        public void onChange(boolean selfChange)
	        {
		    	if (Prefs.eventsalert) SetEventsOnBackground();
	        super.onChange(selfChange);
	        }
	    }

	    class CallsListener extends ContentObserver
	    {
	        public CallsListener(Handler handler)
	        {super(handler);
	        }

	        @Override
	        public boolean deliverSelfNotifications()
	        {return true;
	        }

	        @Override
	        public void onChange(boolean selfChange)
	        {super.onChange(selfChange);
				Prefs.lastTimeofCall = System.currentTimeMillis();
		        /// Zjištění, zda jsme nemuseli odmítnout hovor
			  	Context context = getApplicationContext();
			  	// A non-null number is one whose incoming call is being watched. It is cleared
			  	// below whether or not it matched, so each watch is checked once.
			  	if (Prefs.checkincomingnumber != null) {
			  	String nm = StaticFunctions.GetLastRejectedCall(context);
			  	if (nm != null && nm.compareTo(Prefs.checkincomingnumber) == 0)
			    {
			    Intent intent = new Intent(context, SNBroadcastReceiver.class);
			    intent.setAction("SMARTNOTIFY.CALLNUMBER");
			    intent.putExtra("number", nm);
			    // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending broadcast, so
			    // only the latest number is delivered. ELAPSED_REALTIME fires 3 seconds later
			    // without waking the device.
			    PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			    AlarmManager alarmlmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
			    alarmlmanager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+3000, pendingintent);
			    }
			    Prefs.checkincomingnumber = null;
			   }
		    	if (Prefs.lastTimeofCall-Prefs.lastTimeofUpdate > 100)
		    	{
				    Intent widgetUpdate = new Intent(context, SNWidgetProvider.class);
				    widgetUpdate.setAction("WIDGET_UPDATE");
				    context.sendBroadcast(widgetUpdate);
				    Prefs.lastTimeofUpdate = System.currentTimeMillis();

			    	// Nested inside the throttle, so a second call-log change within 100 ms shows
			    	// nothing. When the new-call count is nonzero, this opens the popup flagged as
			    	// a missed call if both settings allow it, or else just turns the display on
			    	// if that setting is on.
			    	if (StaticFunctions.GetNewCallsCount(context, true) != 0)
					{
						Prefs.ReadPrefs(context, false, true);
		            	if (Prefs.callsalert && Prefs.showpopup)
			      		{
		            		Intent newintent = new Intent(context, SmartNotifyNew.class);
		            		newintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		            		newintent.putExtra("MISSEDCALL", true);
		            		context.startActivity(newintent);
	            		} else if (Prefs.displayon) StaticFunctions.DisplayOn(context);
					}
		    	}
	        }
	    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	    ContentResolver cr = getContentResolver();
	    if (cr != null)
	    {
		    // Each observer is unregistered only if it was created. The fields are then nulled, so
		    // SetListeners on this instance would build new ones.
		    if (myeventlistener != null) cr.unregisterContentObserver(myeventlistener);
		    if (inboxlistener != null) cr.unregisterContentObserver(inboxlistener);
		    if (callslistener != null) cr.unregisterContentObserver(callslistener);
		    myeventlistener = null;
		    inboxlistener = null;
		    callslistener = null;
		    unregisterReceiver(batteryLevelReceiver);
		    telMng.listen(phonestatelistener, PhoneStateListener.LISTEN_NONE);
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and SetListeners again. The intent is not read.
		return START_STICKY;
	}
	
	@Override
	public void onCreate()
	{
		SetListeners();
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return mBinder;
	}
}
