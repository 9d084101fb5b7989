/*
 * Keeps the app's settings and shared runtime state in static fields, together with the helpers
 * that load, save and pass them around. ReadPrefs fills the fields and the lists of apps, call
 * history, pending calls and per-number flags from the default SharedPreferences, and SavePrefs
 * writes them back; SavePrefs does nothing until ReadPrefs has set mSettingsReaded. Call state
 * used across process restarts goes to a separate store through SaveServiceVariables and
 * ReadServiceVariables, and SMS drafts go to another through ReadSettings and SaveSettings. Lists
 * are stored as numbered keys or intent extras that end with an empty or zero marker, which every
 * reader stops at. Records are found by normalized number through the nested classes' equals and
 * List.indexOf.
 */
package com.meltara.smartnotify;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.support.v4.app.NotificationCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;


/**
 * Every field and method is static, so all callers in one process share one copy of the settings
 * and lists. The nested classes are plain records whose fields are package-private.
 */
public class Prefs {	
	
    public static final String PACKAGENAME="com.meltara.smartnotify";
    /**
     * Each of these constants is a market: scheme URI that names a store package id.
     */
    public static final String SNGOOGLEPLAYURL="market://details?id=com.meltara.smartnotify";
    public static final String NOTIFICATIONWIDGETURL="market://details?id=com.meltara.notificationwidget";
    public static final String DIALERWIDGETURL="market://details?id=com.meltara.dialerwidget";
    public static final String RECENTCONTACTSWIDGETURL="market://details?id=com.meltara.recentcontactswidget";
    public static final String GALLERYWIDGETURL="market://details?id=com.meltara.gallerywidget";
    public static final String NOTICKERURL="market://details?id=com.meltara.notificationsticker";
    public static final String FULLVERSIONURL="market://details?id=com.meltara.smartnotifyunlock";
    static final String PREFS_NAME = "EVENTS";
    /**
     * Name of the SharedPreferences file that SaveServiceVariables and ReadServiceVariables use,
     * separate from the default preferences that ReadPrefs reads.
     */
    private static final String SERVICEPREFS_NAME = "SERVICEPREFS";
    /**
     * Name of the file that holds the SMS drafts, written by SaveSettings and read by
     * ReadSettings.
     */
    public static final String SETTINGS_NAME = "SETTINGS";
    public static final String WIDGET_UPDATE = "WIDGET_UPDATE";    
    public static final String CARMODEWIDGET_UPDATE = "CARMODEWIDGET_UPDATE";
    public static final String SPEAKWIDGET_UPDATE = "SPEAKWIDGET_UPDATE";
    public static final String BACKUPDIRNAME = "SmartNotifyBackup";
    /**
     * Comma-separated defaults that ReadPrefs uses when the matching key has never been stored.
     */
    static final String DEFAULTVIBRATIONPATTERN="400,100";
    static final String DEFAULTREMINDERPATTERN="60,120,180";
    static final String DEFAULTBATTERYLEVELPATTERN="25,20,15,10";    
    /**
     * TYPE_ values are bit-style, and FLAG_TYPE values are the type stored in NumberFlags.type.
     * GetNumberFlagsFromText compares nf.type with FLAG_TYPEPHONE.
     */
    public static final int TYPE_PHONENUMBER=1;
    public static final int TYPE_SMSTEXT=2;
    public static final int TYPE_SERVICE=4;

    /**
     * SetGetNumberFlags normalizes the key with RepairNumber only for FLAG_TYPEPHONE, and only
     * that type is matched by GetNumberFlagsFromText; the other types keep their key text as
     * given.
     */
    public static final int FLAG_TYPEPHONE=0;
    public static final int FLAG_TYPESMSTEXT=1;
    public static final int FLAG_TYPESERVICE=2;
 
    /**
     * Operation codes for SetGetNumberFlags. READ returns the match unchanged, SET ORs in bits,
     * CLEAR masks bits out, SAVE overwrites every field and REMOVE deletes the record; any other
     * code returns null.
     */
    public static final int FLAG_READ=1;
    public static final int FLAG_SET=2;
    public static final int FLAG_CLEAR=3;
    public static final int FLAG_SAVE=4;
    public static final int FLAG_REMOVE=5;

    public static final int STATUS_NONE=-1;
    public static final int STATUS_COMPLETE=0;
    public static final int STATUS_PENDING=32;
    public static final int STATUS_WAITFORDELIVERY=34;
    public static final int STATUS_FAILED=64;
    
	/**
	 * Setting-editor kinds used as values in the types table. Apart from NS_CHECKBOX, which is 0,
	 * each one is a different single bit.
	 */
	public static final int NS_CHECKBOX=0;
	public static final int NS_SMSNOTIFYTONE=1;
	public static final int NS_TEXT=2;
	public static final int NS_LEDCOLOR=4;
	public static final int NS_RINGTONE=8;
	public static final int NS_SELECTCOLOR=16;
    
    /**
     * Bits combined with OR into NumberFlags.flags. The 27 values are exactly 1<<0 through 1<<26,
     * one bit each, though FLAG_TEXT and FLAG_CALLBACK and the 0x200000 and 0x400000 pair are
     * listed out of value order.
     */
    public static final long FLAG_AUTODELETE=0x1;
    public static final long FLAG_NOREMINDER=0x2;
    public static final long FLAG_SMSTONE=0x4;
    public static final long FLAG_RINGWHENMUTE=0x8;
    public static final long FLAG_BLACKLIST=0x10;
    public static final long FLAG_BLACKLISTSMS=0x20;
    public static final long FLAG_VIBRATEONLY=0x40;
    public static final long FLAG_MAXVOLUME=0x80;
    public static final long FLAG_MAXVOLUMESENSOR=0x100;
    public static final long FLAG_ADDSMSTOCAL=0x200;
    public static final long FLAG_ADDCALLTOCAL=0x400;
    public static final long FLAG_CALLBACK=0x1000;
    public static final long FLAG_TEXT=0x800;
    public static final long FLAG_WITHOUTVIBRATIONS=0x2000;
    public static final long FLAG_SMSWHENMUTE=0x4000;
    public static final long FLAG_SILENTRINGING=0x8000;
    public static final long FLAG_REMINDERTONE=0x10000;
    public static final long FLAG_HIDETEXT=0x20000;
    public static final long FLAG_LEDCOLOR=0x40000;
    public static final long FLAG_RINGTONE=0x80000;
    public static final long FLAG_ADDTOCALENDAR=0x100000;
    public static final long FLAG_ALWAYSONTOP=0x400000;
    public static final long FLAG_NEVERASPENDING=0x200000;
    public static final long FLAG_DONTSAVETOCALENDAR=0x800000;
    public static final long FLAG_OWNCOLOR=0x1000000;
    public static final long FLAG_NOSMSNOTIFY=0x2000000;
    public static final long FLAG_NOSHOWWHENWORK=0x4000000;
    
	public static final	long[] onlyinfullversion = {FLAG_ADDTOCALENDAR,FLAG_ALWAYSONTOP,FLAG_OWNCOLOR,FLAG_NOSMSNOTIFY};
    /**
     * optionstypes, types and typesstrings each have 27 entries, one for each FLAG_ bit above, and
     * must stay the same length.
     */
    public static final int optionstypes[] = { 3,7,3,1,1,3,3,1,1,3,1,3,1,3,3,1,
    	4,7,4,1,4,1,1,1,1,1,1 };
    // NS_* setting kind for each option in typesstrings
    public static final int types[] = { 0,0,1,0,0,0,0,0,0,0,0,2,0,0,0,0,
    	 1,0,4,8,0,0,0,0,16,0,0 };
    public static final int typesstrings[] = { R.string.autodelete,
    	R.string.noreminder, R.string.smstone,R.string.ringwhenmute,R.string.blacklist,
    	R.string.blasklistsms,R.string.vibrateonly,R.string.maxvolume,R.string.maxvolumesensor,
    	R.string.addsmstocal,R.string.addcalltocal,R.string.numbernote,R.string.callback,
    	R.string.withoutvibrations,R.string.smswhenmute,R.string.silentringing,R.string.remindertone,
    	R.string.privacy,R.string.ledcolortitle,R.string.ownringtone,R.string.smstocalendar,
    	R.string.neverpending, R.string.alwaysontop,R.string.dontsavetocalendar,R.string.smstextcolor,
    	R.string.withoutsmsnotification,R.string.noscreenon  };
   
    static final int THUMBNAILSIZE=128;
    static final int HIRESTHUMBNAILSIZE=384;    
    public static final int CORNERSIZE=6;
    static final long PENDINGDAYS=365;
    /**
     * Upper bound on stored app entries; ReadAppsList, SavePrefs, SavePrefsToIntent and
     * ReadPrefsFromIntent all stop at this count.
     */
    static final int MAXAPPS=128;
    static final int MINLIGHTSENSORVALUE=0;

	/**
	 * Caps on how many entries SaveSettings and SavePrefs write for each list, and on how many
	 * slots ReadPrefs and ReadSettings scan when loading.
	 */
	public static final int MAXCONCEPTSHISTORY=128; 
    public static final int MAXPENDINGHISTORY=512;
	public static final int MAXCALLSHISTORY=64;
	public static final int MAXEVENTSHISTORY=512;
	public static final int MAXTEXTITEMS=256;
	public static final int MAXNUMBERFLAGS=512;

	/**
	 * odlozeni, odlozenidiv and odlozenitimes are parallel tables of ten entries. The divisor is 1
	 * where the label is R.string.min and 60 where it is R.string.hour, so for example 480/60
	 * gives 8 beside the hour label.
	 */
	public static final int odlozeni[]= { R.string.min,R.string.min,R.string.min,
		R.string.min,R.string.min,R.string.hour,R.string.hour,R.string.hour,
		R.string.hour,R.string.hour};
	public static final int odlozenidiv[]= { 1,1,1,1,1,60,60,60,60,60};
	public static final int odlozenitimes[]={ 1,5,10,15,30,60,480,720,900,1440};
 
	static Notification noti;
	@SuppressWarnings("deprecation")
	static android.app.Notification.Builder notificationbuilder;
	/**
	 * Ring mode and volume backups plus the ring start time in milliseconds. SaveServiceVariables
	 * persists them and ReadServiceVariables restores them once per process.
	 */
	public static boolean ringmodechanged = false;
	public static boolean volumechanged = false;
	public static int ringmodebak = 0;
	public static int ringvolumebak = 0;
	public static long ringtime = 0;
	public static long idletime = 0;
	static boolean updatingnotification;
	static NotificationCompat.Builder builder;
	/**
	 * True from API 21 up; it is fixed when the class loads and is not read from preferences.
	 */
	static boolean MMSSUPPORT = Build.VERSION.SDK_INT >= 21;
	static boolean DEFAULTPHONEAPP = true;
	static boolean WRITECALLLOG = true;	
	static int lasticontype=-1;
	static int aktbattlevel=-1;
	static int prevplugged=-1;
	static int plugged=-1;
	static int akttemperature=0;
	static int pendingscount=-1;
	static long lastid=-1;
	/**
	 * Replaced by ReadPrefs with the stored value, or with an empty string when none is stored.
	 */
	static String fastcallnumbers="123123";
	static boolean maxvolume=false;
	static AudioManager audioManager=null;
	static boolean callstatestart;
	static boolean carmodeautospeak;
	static boolean carmodespeakappnameonly;
	static boolean carmodenoreminder;
	static boolean carmodereadreminder;
	static boolean carmodeloudspeaker;
	public static Set<String> carmodehf;
	public static boolean remembercontactgroup;
	public static String lastcontactgroup;
	public static boolean useindividualreminder;
	static boolean showbatterynotification;
	public static boolean removedia;
	public static boolean privacy;
	static boolean start;
	public static boolean autohideactionbar;
	public static boolean widgetnoactions;
	public static boolean widgetunreadedSMS;
	public static boolean longclosepopup;
	public static boolean doublepress;
	public static boolean disablesleepmodereminder;
	public static boolean disablesleepmodesensor;
	public static boolean disableswipeforcallsms;
	/**
	 * The lists below start as null and are created lazily. ReadPrefs fills each one only while it
	 * is still null, so a list that already exists in memory is not reloaded.
	 */
	public static ArrayList<NumberFlags> mNumberFlags=null;
	public static ArrayList<OneApp> mAppsList = null;
	public static ArrayList<CallHistory> mCallsHistory=null;
	public static ArrayList<SNEvents.Reminder> reminders;
	public static String language;
	public static boolean[] indays;
	public static long odlozitmins=5;
	public static boolean[] indayspopup;
	public static boolean fullversion=false;
	public static boolean surnamefirst;
	public static boolean fullfastcallname;
	public static boolean uselightsensor;
	public static boolean mSettingsReaded;
	public static boolean prefsreaded;
	public static boolean usewidgetbackgroundcolor;
	public static float mScaleFactor=1;
	public static float mScaleFactorDialer=1;
	public static float mScaleFactorNewSMS=1;
	/**
	 * Filled by fillSubcriptionsIndex with two entries indexed by SIM slot 0 and 1: the
	 * subscription id, or -1 for an empty slot, and the ICC id.
	 */
	static int[] simsubs;
	static String[] simsubsicc;
	public static float mScaleFactorNumberDetail=1;
	public static int calendarpendingdays=7;
	/**
	 * Loaded only by a ReadPrefs call without reloadfromsettings, so a settings reload keeps the
	 * values that are already in memory.
	 */
	public static int dualsimCallId=-1;
	public static int dualsimSMSId=-1;    
	
   public static int activitysmslines;
   public static long activitydays;
   public static boolean s3vibration;   
   static boolean autodarkmode;
   static boolean autodarkmodepopup;
   static boolean confirmdelete;   
   static boolean carmode;
   static boolean carmodebiggerfont;
   static boolean carmodedisplayon;
   public static boolean onelinesms;
   public static boolean readall;
   static boolean carmodebigbuttons;
   public static boolean smswritecheck;
   public static boolean autoondisplay;
   public static boolean notificationsreminder;
   static boolean deleterejected;
   public static boolean askunknown;
   public static boolean blockprivatenumber;
   public static boolean noborder;
   public static int widgetcustomiconcolor;
   public static boolean widgetusecustomiconcolor;   
   static boolean canwritecheck=true;
   static long canwritechecktime=0;
   public static boolean altsort;
   public static boolean roundcontacts;
   public static boolean maxremvolume;
   public static int recentcolumns;
   public static boolean silentvibrate;   
   public static boolean widgetnoconnectedcalls;
   public static boolean dontnotify;
   public static boolean showbuttons;
   public static boolean flatdialerbuttons;
   static boolean popupbigbuttons;
   public static boolean vibrateinsilent;
    
   public static boolean widgetlighttheme;
   public static long calendarid=1;
   
   /**
    * Incoming call state, persisted together with the ring fields by SaveServiceVariables.
    */
   public static String incomingnumber;
   public static boolean isincoming;
   public static boolean isoffhook;
   
   public static boolean boldfont;
   public static boolean eventboldfont;
   public static boolean popupboldfont;
   public static boolean keypadvibrations;
   public static boolean recentsstarred;
   public static boolean noeventreminder;
   public static boolean remindervibrate;
   public static boolean smsvibrate;
   public static boolean autoonvibrate; 
   public static boolean deleteaftersms;
   public static boolean displaytts;
   public static boolean deleteaftercall;
   public static boolean sensorsilent;
   public static boolean ledflashreminder;
   public static boolean ledflashremindernormal;
   public static boolean vibrate;
   public static boolean notices;
   public static boolean maxvolumesensorall;
   public static boolean displayon;
   public static boolean noreminderoff;
   public static boolean nokeylock;
   public static long lastcalltime;
   public static long lastcalltimebak;
   public static long lastsmstime;
   public static long lastsmstimebak;
   public static long lastmmstime;
   public static boolean noscreenon;
   public static boolean timerescalls;
   public static boolean timeressms;
   public static boolean timeresevents;
   public static boolean popupdisplayed;
   public static boolean popupinbackground;
   public static boolean popupisclosing;
   public static boolean popupwithoutbuttons;
   public static int widgetbackgroundcolor;   
   public static String alarmtone;
   public static String smstone;
   public static String smsvibrationpattern;
   public static String remindervibrationpattern;
   public static String eventvibrationpattern;
   public static String battlevelpattern;
   public static boolean useremindertimespattern;
   public static String remindertimespattern;
   public static String serviceon;
   public static String serviceoff;
   public static float batterytempdelay;
   public static String batterytemptone;
   public static String actone;
   public static int batterytempvalue;
   public static boolean checkdelivery;
   public static String wifiserviceon;
   public static String wifiserviceoff;   
   public static String lastwifiname;
   static int laststate;
   public static int lastwifistatus=-1;
   public static int callstate=TelephonyManager.CALL_STATE_IDLE;
   public static long ringtimebak;
   public static boolean proximityscreenon;
   public static boolean autospeak;
   static final long threshold_time = 100;
   public static boolean smsthreads;
   public static boolean showcounter;
   public static boolean showcalendarevents;
   public static boolean starred;
   public static boolean boldcontacts;
   public static boolean showlastconnectedcallknown;
   public static boolean knowcontactsonly;
   public static boolean showlastconnectedcall;
   public static boolean shownote;
   public static boolean showquickcall;
   public static boolean lettersundernumber;
   public static boolean callsthreads;
   public static int recentrows;
   public static int widgetrows;
   public static int recentcontactswidgetdays;
   public static int recentcontactswidgethashcode;
   public static boolean nosavesms;
   public static boolean disablefastcontacts;
   public static boolean smallcontactimages;
   public static boolean smsalert;
   public static boolean callsalert;
   public static boolean ledflashalt;
   public static boolean showpopup;
   public static boolean reminderdisplayon;
   public static boolean eventsalert;
   public static float noticemins;
   public static long noticescount;
   public static boolean disablemms;
   public static boolean ownlocker;
   public static boolean dontbeep;
   public static String remindertone;
   public static boolean eventendnotification;
   public static int eventendtime;
   public static int eventstream;
   public static String smstonedoru;
   public static String smsfailedtone;
   public static String remindersoundsms;
   public static String remindersoundcall;
   public static String remindersoundevent;
   public static String remindersoundservices;
   public static String battleveltone;
   public static boolean reminderhighvolume;
   public static int reminderstream;
   public static String fullbatterytone;
   public static int maintheme;
   public static int basecolor;
   public static boolean ledflash;
   public static boolean smsflash;
   public static boolean notificationtime;
   public static boolean popuptime;
   /**
    * Minutes after midnight, parsed by ReadPrefs from "HH:MM" strings; for example "23:59" becomes
    * 1439.
    */
   public static int notificationtimestart;
   public static int notificationtimeend;
   public static int popuptimestart;
   public static int popuptimeend;
   public static boolean ledflashnormalcalls;
   public static boolean ledflashnormalsms;
   public static boolean ledflashvibrcalls;
   public static boolean ledflashvibrsms;
   public static boolean newscreenon;
   public static long vibrlength;
   public static String openedsms;
   public static int preferredsim;
   public static int volume;
   static int smssenddelay;
   public static int ledcolor;
   public static int selectedtab;
   public static int appledcolor;
   public static int ledcolorcalls;
   public static int temperatureunits;
   public static int ledcolorreminder;
   public static int ledcolorevents;
   public static int batterycount;
   public static float batterydelay;
   public static int ledOn;
   public static int ledOff;
   public static float zpozdeni;
   public static String checkincomingnumber;
   public static int smssize;
   public static int textsize;
   public static int popupsize;
   public static int popuptextsize;
   public static int widgettextsize;
   public static int dialpadkeysize;
   public static int dialpadlettersize;
   public static int callbackdelay;
   public static boolean missedcallstocal;
   public static boolean receivedcallstocal;
   public static boolean outgoingcallstocal;
   public static boolean allsmstocal;
   public static long  firstinstalltime;
   public static boolean removelock;
   public static boolean widgetpendingcalls;
   public static boolean widgetpendingitems;
   public static boolean widgettransparent;
   public static boolean widgetcompact;
   public static boolean widgetcalendarevents;
   public static boolean widgetitembackground;
   public static boolean removemissedcallicon;
   public static boolean removeappicon;
   

	/**
	 * Per-number options record. Two records are equal when key and type match, so List.indexOf
	 * finds the stored record for a key and type whatever its flags, tone, text or color.
	 */
	public static class NumberFlags {
		String key; 
		long flags; 
		String smstone;
		String text;
		int type;
		int color;
		@Override
		public boolean equals(Object o) {
			NumberFlags x=((NumberFlags)o);
		    return  (x.key.compareTo(key)==0 && x.type==type); 
		} 
	}
	
    /**
     * Two pending calls are equal when their numbers match after RepairNumber on both sides, so
     * differently formatted forms of one number find the same entry; time and ptime are ignored.
     */
    public static class PendingCall {
		String number; 
		long time; 
		long ptime;
		@Override
		public boolean equals(Object o) {
			PendingCall x=((PendingCall)o);
			String number1=StaticFunctions.RepairNumber(x.number, true, true);
			String number2=StaticFunctions.RepairNumber(number, true, true);
		    if (number1.compareTo(number2)==0) return true;
			else return false;
		} 
	}

	/**
	 * time is in seconds, as ReadPrefs' one-week cutoff shows. SavePrefs stores only number, time
	 * and duration, so simid and type are not kept across restarts.
	 */
	public static class CallHistory {
		String number; 
		long time; 
		long duration;
		int simid;
		int type;
	}

	/**
	 * A draft SMS. number may carry a "|simid" suffix added by SaveConceptSMS, and a time of 0
	 * marks a draft that has not yet been added to mConceptsSms.
	 */
	public static class ConceptSMS {
		String number; 
		long time; 
		String text;
	}
	
	public static class TextItem {
		String id; 
		String text; 
	}

	   /**
	    * Returns preferredsim-1 when dual SIM support is on, preferredsim is nonzero and
	    * fullversion is set, and otherwise returns id unchanged. For example, preferredsim 2 gives
	    * 1 and preferredsim 0 returns the caller's id.
	    */
	   static int getPreferredSIM(int id) 
	   { 
	       if (dualsimsupport && preferredsim!=0 && fullversion) return preferredsim-1; 
	       else return id; 
	   }

	public static int popupposition;
	public static boolean popuphindeindnd;
	public static int popuptransparency;
	public static int popupbacktransparency;
	public static int popuptheme;
	public static String popupids;
 
	public static String GetIDs(boolean all, String filtervalue, ContentResolver resolver)
	{
		return "";
	}

	/**
	 * Does nothing until ReadServiceVariables has run in this process, so the in-memory defaults
	 * of a fresh process can't overwrite the stored call state. commit writes the values
	 * synchronously.
	 */
	public static void SaveServiceVariables(Context context)
	{
		if (servicevariablesreaded==false) return;  
     	SharedPreferences settings=context.getSharedPreferences(SERVICEPREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("ringmodechanged", ringmodechanged); 
	    editor.putBoolean("volumechanged", volumechanged); 
	    editor.putBoolean("isoffhook", isoffhook); 
	    editor.putBoolean("isincoming", isincoming); 
	    editor.putInt("ringmodebak", ringmodebak); 
	    editor.putInt("ringvolumebak", ringvolumebak); 
	    editor.putLong("ringtime", ringtime); 
	    editor.putLong("ringtimebak", ringtimebak); 
	    editor.putString("number", incomingnumber); 
	    editor.commit();		
	}

	/**
	 * Loads the call state only once per process; the flag set at the end makes later calls return
	 * at once and lets SaveServiceVariables write.
	 */
	public static void ReadServiceVariables(Context context)
	{
		if (servicevariablesreaded) return;
     	SharedPreferences settings=context.getSharedPreferences(SERVICEPREFS_NAME, 0);
	    ringmodechanged=settings.getBoolean("ringmodechanged", false); 
	    volumechanged=settings.getBoolean("volumechanged", false); 
	    isoffhook=settings.getBoolean("isoffhook", false); 
	    isincoming=settings.getBoolean("isincoming", false); 
	    ringmodebak=settings.getInt("ringmodebak", 0); 
	    ringvolumebak=settings.getInt("ringvolumebak", 0); 
	    ringtime=settings.getLong("ringtime", 0); 
	    ringtimebak=settings.getLong("ringtimebak", 0); 
	    incomingnumber=settings.getString("number", null); 
	    servicevariablesreaded=true;
	}
	
	 public static boolean servicevariablesreaded;

	 /**
	  * Runs only while mAppsList is null. It reads APPNAME0, APPNAME1 and so on up to MAXAPPS and
	  * stops at the first missing or empty name, which is the end marker SavePrefs writes.
	  */
	 public static void ReadAppsList(Context context)
	 {
		 String name;
		 if (mAppsList!=null) return;
		 mAppsList=new ArrayList<OneApp>();
		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		 for (int i=0;i<MAXAPPS;i++){
			name=prefs.getString(String.format("APPNAME%d",i),null);
			if (name==null || name.compareTo("")==0) break;
		    OneApp oneitem=new OneApp();
			oneitem.appname=name;
			oneitem.packagename=prefs.getString(String.format("PACKAGENAME%d",i),null);
			mAppsList.add(oneitem);
		} 
	 }
	 
	public static ArrayList<PopupIntent> mPopupIntents=null;
	/**
	 * Appends the intent with its time to a lazily created list in call order; nothing in this
	 * class trims the list.
	 */
	public static void SaveIntentsForPopup(Intent data, long when)
	{
		if (mPopupIntents==null) 
			mPopupIntents=new ArrayList<PopupIntent>(); 
		PopupIntent pi= new PopupIntent();
		pi.intent=data;
		pi.time=when;
		mPopupIntents.add(pi);
	} 

	/**
	 * Writes the apps and number flags as numbered extras in the same key layout SavePrefs uses in
	 * preferences, so ReadPrefsFromIntent and GetAppsFromIntent can rebuild them on the receiving
	 * side.
	 */
	public static void SavePrefsToIntent(Context context, Intent intent)
	{
		if (intent==null) return;
		if (mAppsList!=null){
			int count=mAppsList.size();  
			if (count>MAXAPPS) count=MAXAPPS; 
			int i; 
			for (i=0;i<count;i++){
				OneApp al=mAppsList.get(i);
                intent.putExtra("APPNAME"+i, al.appname);
                intent.putExtra("PACKAGENAME"+i, al.packagename);
			}
            // End marker: after the loop i equals the count, so an empty APPNAME at that index
            // stops the reader.
            intent.putExtra("APPNAME"+i, "");
		}
	 	if (mNumberFlags!=null){
	 		int j=0;
			int count=mNumberFlags.size();
			if (count>MAXNUMBERFLAGS) count=MAXNUMBERFLAGS;
			// Only records with nonzero flags are written, and j packs them without gaps. For
			// example, records with flags 0x4, 0 and 0x10 become indexes 0 and 1, followed by an
			// empty FLAGSNUMBER2.
			for (int i=0;i<count;i++)
			{
				NumberFlags nf=mNumberFlags.get(i);
				// An empty key ends the scan, matching the end marker the loaders stop at.
				if (nf.key.compareTo("")==0) break;
				if (nf.flags!=0){
					intent.putExtra("FLAGSNUMBER"+j, nf.key);
					intent.putExtra("FLAGSVALUE"+j, nf.flags);
					intent.putExtra("SMSTONE"+j, nf.smstone);
					intent.putExtra("TEXT"+j, nf.text);
					intent.putExtra("TYPE"+j, nf.type);
					intent.putExtra("COLOR"+j, nf.color);
					j++;
				}
			}
			intent.putExtra("FLAGSNUMBER"+j, "");

		}
	}
	
	static String GetTempUnits(Context context)
	{
		int resid=R.string.celsius;
		// Only the value 1 picks the Fahrenheit label, while the conversions below treat any
		// nonzero temperatureunits as Fahrenheit.
		if (temperatureunits==1) resid=R.string.fahrenheit;
		return GetString(context,resid);
	}
	
	/**
	 * Converts a value in the user's units to Celsius, rounding to the nearest integer. For
	 * example, 104 gives round(72/1.8) = 40.
	 */
	static int UnitsToCelsius(int temperature)
	{
		if (temperatureunits!=0)
			temperature=Math.round((float)(temperature-32)/1.8f);
		return temperature;
	}
	
	/**
	 * Inverse of UnitsToCelsius: 40 gives round(40*1.8+32) = 104. The round trip can be off by one
	 * for values that don't convert exactly.
	 */
	static int CelsiusToUnits(int temperature)
	{
		if (temperatureunits!=0)
			temperature=Math.round((float)temperature*1.8f+32);
		return temperature;
	}
	
	/**
	 * Writes NAME/PACKAGE extras, a different key set from SavePrefsToIntent's APPNAME keys. It
	 * writes every item, or only selected ones when onlychecked is set, and adds no end marker:
	 * GetAppsFromIntent stops at the first missing NAME.
	 */
	static void SaveAppsToIntent(Context context, Intent intent, ArrayList<OneApp> filteredapps, 
			boolean onlychecked)
	{
		if (filteredapps==null) return;
		int j=0;
		for (int i=0;i<filteredapps.size();i++)
		{
			OneApp item=filteredapps.get(i);
			if (onlychecked && item.selected || !onlychecked){ 
				intent.putExtra("NAME"+j, item.appname);
				intent.putExtra("PACKAGE"+j, item.packagename);
				j++;
			}
		}
	}

	static void GetAppsFromIntent(Context context, Intent intent,boolean clear)
	{
		if (intent==null) return;
		// A NOLOADED extra makes the whole call a no-op, so neither list is touched.
		if (intent.getBooleanExtra("NOLOADED",false)) return;
		if (mAppsList==null) mAppsList=new ArrayList<OneApp>();
		else 
		 if (clear) mAppsList.clear();
		String name=null;
		String packagename;
		int j=0;
		while (true)
		{
			name=intent.getStringExtra("NAME"+j);
			if (name==null) break;
			packagename=intent.getStringExtra("PACKAGE"+j);
		    OneApp item=new OneApp();
			item.appname=name;
		    item.packagename=packagename;
		    // Each app is inserted at the front, so the intent's order is reversed ahead of any
		    // kept entries. For example, NAME0=A and NAME1=B give [B, A, ...].
		    mAppsList.add(0,item);  
		    j++;
		}	
		// The flag list is rebuilt from the intent's extras on every call, even when apps were not
		// cleared and even when the intent carries no flag extras.
		if (mNumberFlags!=null) mNumberFlags.clear(); 
		else mNumberFlags=new ArrayList<NumberFlags>(); 
		for (int i=0;i<Prefs.MAXNUMBERFLAGS;i++)
		{
			String ad=intent.getStringExtra(String.format("FLAGSNUMBER%d",i));
			// A missing index is skipped rather than ending the scan; an empty key ends it, and
			// records with zero flags are skipped.
			if (ad==null) continue;
			if (ad.length()<=0) break;
			long flags=intent.getLongExtra(String.format("FLAGSVALUE%d",i),0);
			if (flags==0) continue;
			NumberFlags onenumber=new NumberFlags();
			onenumber.key=ad;
			onenumber.flags=flags;
			onenumber.smstone=intent.getStringExtra(String.format("SMSTONE%d",i));
			onenumber.text=intent.getStringExtra(String.format("TEXT%d",i));
			onenumber.type=intent.getIntExtra(String.format("TYPE%d",i),0);	
			onenumber.color=intent.getIntExtra(String.format("COLOR%d",i),0);
			// Phone keys are normalized here so SetGetNumberFlags lookups compare like forms.
			if (onenumber.type==Prefs.FLAG_TYPEPHONE)
				onenumber.key=StaticFunctions.RepairNumber(ad, true,true);
			mNumberFlags.add(onenumber);
		}
	}

 	public static void SetBatteryNotification(Context context, int count, float delay, int type)
 	{
 	     // Returns for type 0 when plugged is 0, and for type 1 when the current temperature is
 	     // below the user threshold converted to Celsius; a count of 1 or less also schedules
 	     // nothing.
 	     if (plugged==0 && type==0 || (akttemperature<UnitsToCelsius(batterytempvalue) && type==1)) return;
 	     if (count<=1) return;

 	 	 Intent intent = new Intent(context, SNBroadcastReceiver.class);
 	
 		 // Putting the type in the action gives the two types separate PendingIntents.
 		 // FLAG_UPDATE_CURRENT then replaces the extras of an alarm already set for the same type
 		 // instead of adding a second one.
 		 intent.setAction("SMARTNOTIFY.BATTNOTIFY"+type);
 		 intent.putExtra("count",count);
 		 intent.putExtra("type",type);
 		 PendingIntent notify = PendingIntent.getBroadcast(context, 0, intent,
 				 PendingIntent.FLAG_UPDATE_CURRENT); 
 	 	 AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
 	     // delay is in minutes. For example, 3 becomes 1000*60*3 = 180000 ms after now on the
 	     // elapsed-realtime clock, which wakes the device when it fires.
 	     am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+Math.round(1000.f*60.f*delay), notify);
 	}
	
 	public static void ShowAddContactDialog(Context context, String num)
 	{
	  	 String intentnum=num;
 		 // With no number given, it falls back to the last received call from StaticFunctions and
 		 // returns if there is none.
 		 if (intentnum==null){ 
 			 CallRecord cr=StaticFunctions.GetLastReceivedCallNumber(context,1,false);
 			 if (cr==null) return;
 			 intentnum=cr.number;
 		 }
		  if (IsMyContact(context, intentnum)) return;
	  	  Intent intent = new Intent(context, AddNumber.class);
          // NEW_TASK is required because the context may be a service or receiver rather than an
          // Activity.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  intent.putExtra("number", intentnum);
	  	  context.startActivity(intent);
 	} 

 	static boolean isCamera(Context context)
 	{
 		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
 	}

 	@TargetApi(23)
 	private static boolean blinkFlash(Context context)
 	{
 		if (Build.VERSION.SDK_INT < 23) return false;
 		CameraManager cameraManager=(CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
 		String[] cameras;
 		try {
 			cameras=cameraManager.getCameraIdList();
 		}
 		catch (CameraAccessException e) {
 			e.printStackTrace();
 			return false;
 		}
 		if (cameras==null || cameras.length==0) return false;
 		String cameraId=cameras[0];
 		// '0' switches the torch on, any other character switches it off
 		String pattern="101";
 		// With pattern "101" each of the three steps lasts 50 ms: off, on, off. The torch ends
 		// switched off after about 150 ms.
 		long blinkDelay=50;
 		for (int i=0;i<pattern.length();i++){
 			if (pattern.charAt(i)=='0'){
 				try {
 					cameraManager.setTorchMode(cameraId, true);
 				} catch (CameraAccessException e) {}
 			}
 			else {
 				try {
 					cameraManager.setTorchMode(cameraId, false);
 				} catch (CameraAccessException e) {}
 			}
 			try {
 				Thread.sleep(blinkDelay);
 			} catch (Exception e) {
 				e.printStackTrace();
 			}
 		}
 		return true;
 	}

 	@TargetApi(11)
 	public static boolean FlashLight(Context context)
 	{
 		if (Build.VERSION.SDK_INT >= 23) return blinkFlash(context);
 		try {
 			Camera cam=Camera.open();
 			if (cam==null) return false;
 			if (Build.VERSION.SDK_INT >= 11){
 				try {
 					// Gives the preview an offscreen texture so startPreview can run without a
 					// visible surface.
 					cam.setPreviewTexture(new SurfaceTexture(0));
 				} catch (IOException e) {}
 			}
 			cam.startPreview();
 			Camera.Parameters p=cam.getParameters();
 			if (ledflashalt) p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
 			else p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
 			cam.setParameters(p);
 			// In the ledflashalt mode the flash is set to ON and fired through autoFocus, then
 			// switched OFF again before the preview stops.
 			if (ledflashalt){
 				cam.autoFocus(new Camera.AutoFocusCallback() {
 					@Override
 					public void onAutoFocus(boolean success, Camera camera) {}
 				});
 				p=cam.getParameters();
 				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
 				cam.setParameters(p);
 			}
 			cam.stopPreview();
 			cam.release();
 			return true;
 		}
 		catch (Exception e) {}
 		return false;
 	}
 	
 	public static String GetString(Context context,int id)
 	{
 		if (id==0) return "-";
 		if (context==null) return "-";
 		Resources resources;
 		try{
 		resources = context.getResources();
 		}
 		catch (Exception e){
 		return "-";	
 		}
 		if (resources==null) return "-";
 		return resources.getString(id);
 	} 	 

	static boolean IsKeyInTable(String[] keystable, String key)
	{
		// Exact, case-sensitive match. A null or empty key gives false, and the table's entries
		// must be non-null.
		if (key==null || key.length()==0) return false;
		for (int i=0;i<keystable.length;i++){
			if (keystable[i].compareTo(key)==0) return true;
		}
		return false;
	}
	
	static public boolean IsMyContact(Context context, String num)
	{
		  if (num==null || num.length()==0) return false;
		  Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
		       Uri.encode(num));
		  Cursor contactLookup=null;
		  try
		  {
			  ContentResolver contentResolver = context.getContentResolver();
		      contactLookup = contentResolver.query(uri,
		    		  new String[] {ContactsContract.Contacts._ID}, 
		        		null, null, null);
		  }
		  catch (Exception e){ return false; }
			
    	  if (contactLookup !=null) 
	      { 
    		  try {
	    		  boolean next=contactLookup.moveToNext();
	    		  if (next==true) return  true;
    		  }
    		  finally {
    			  contactLookup.close();
    		  }
	      }
		 return false;
	}

	// collects the pending items into page 3 and returns their count
	public static int GetNumberOfPendings(Context context, boolean withevents, boolean widget)
	{
		// Builds a throwaway SNFunctions holding only slot 3 of four pages and runs the same
		// fillers in order: calls, SMS, optional events, reminders, drafts. For widget callers it
		// sets activitytype to 7 and then filters pending calls.
		SNFunctions info=new SNFunctions();
		info.mContext=context;
		info.contentresolver=context.getContentResolver();
		info.callsid=null;
		info.pages=new PageStruct[4];
		info.pages[3]=new PageStruct();
		info.pages[3].type=4;
		if (widget) info.activitytype=7;
		info.FillCallsList(3, false);
		info.FillSMSList(3, false, false);
		if (withevents) info.AddEventItems(3);
		info.AddReminderItems(3, false);
		info.AddConceptsSMS(3);
		if (widget) info.FilterPendingCalls(3);
		// No list is created when nothing was added, so that case counts as 0.
		if (info.pages[3].itemslist==null) return 0;
		return info.pages[3].itemslist.size();
	}

	static long GetNumberFlags(String number, int type)
	{
		if (number==null || number.length()<=0) return 0;
		NumberFlags nf=SetGetNumberFlags(number,null,FLAG_READ,type);
		if (nf!=null) return nf.flags;
		else return 0;  
	}	

	static String GetNumberTone(String number, int type)
	{
		if (number==null || number.length()<=0) return "";
		NumberFlags nf=SetGetNumberFlags(number,null,FLAG_READ,type);
		if (nf!=null) return nf.smstone;
		else return "";  
	}	

	static String GetNumberText(String number, int type)
	{
		if (number==null || number.length()<=0) return "";
		NumberFlags nf=SetGetNumberFlags(number,null,FLAG_READ,type);
		if (nf!=null) return nf.text;
		else return "";  
	}	
	
public static boolean dualsimsupport; 
/**
 * Checks slots 0 and 1 and returns the first whose stored ICC id is contained in the given string,
 * so a longer form of the ICC id still matches; -1 means no match or no index.
 */
static int GetSimIdFromIccId(String iccid)
	{
	if (simsubsicc==null || iccid==null || iccid.length()==0) return -1;
	for (int i=0;i<=1;i++)
    {
		if (simsubsicc[i]==null ) continue;
		if (iccid.contains(simsubsicc[i]))
		 return i;
	}
	return -1;
	}
	
static int getSubIdFromSimId(int simId)
{
    // Without an index, or for an index past the array, the SIM id itself is returned as the
    // subscription id.
    if (simsubs==null || simId>simsubs.length-1) return simId;
    return simsubs[simId];
}

/**
 * Maps a subscription id back to slot 0 or 1. Slots stored as -1 never match, so looking up -1
 * gives -1.
 */
static int getSimIdFromSubId(int subId)
{
    if (simsubs==null) return -1;
    for (int i=0;i<=1;i++)
       {
       if (simsubs[i]==subId && simsubs[i]!=-1) return i;
       }
	return -1;
}

@TargetApi(22)
static boolean fillSubcriptionsIndex(Context context)
{
	if (Build.VERSION.SDK_INT < 22) return true; else
	 if (simsubs!=null) return true;
     SubscriptionManager sm=(SubscriptionManager) context.getSystemService("telephony_subscription_service");
     if (sm==null) return true;
     try { 
     if (sm.getActiveSubscriptionInfoForSimSlotIndex(0)==null);
     }
     catch (Exception ex)  
	 { return false;}	 
	simsubs=new int[2]; 
	simsubsicc=new String[2]; 

	for (int i=0;i<=1;i++)
    {
        if (sm!=null){ 
        SubscriptionInfo si=null;
        try {
        	si=sm.getActiveSubscriptionInfoForSimSlotIndex(i);
        } 
        catch (Exception ex){};
        // A slot with no active subscription is recorded as -1, which getSimIdFromSubId skips and
        // ReadPrefs reads as no second SIM.
        if (si!=null)
        { 
        	simsubs[i]=si.getSubscriptionId();
        	simsubsicc[i]=si.getIccId();
        }
        else { 
      	simsubs[i]=-1;
        	simsubs[i]=-1;
        }
        }
    }
	return true;
}
	
	/**
	 * Sets speech to true only when some activity resolves the RECOGNIZE_SPEECH intent.
	 */
	public static void checkVoice(Context context){
		speech = true; 
		PackageManager pm = context.getPackageManager(); 
		
		List<ResolveInfo> activities = pm.queryIntentActivities(
		new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0); 
		if (activities.size() == 0) { speech = false; } 
		}
    public static boolean speech; 

	@SuppressLint("NewApi")
	static void playSound(Context context, Uri soundUri, int streamtype)
	{
		if (soundUri==null) return;

		AudioManager mgr=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (mgr==null) return;

        MediaPlayer mp = new MediaPlayer();
        boolean setolddatasource=true;
        try {
        	if (Build.VERSION.SDK_INT >= 21){
                try {
             	ParcelFileDescriptor fd=context.getContentResolver().openFileDescriptor(soundUri, "r");
				mp.setDataSource(fd.getFileDescriptor());
                 setolddatasource=false;
                }
                catch (Exception ex){
               	
                }
        	}
			if (setolddatasource){ 
        		mp.setDataSource(context, soundUri);
        	}
        
		}	
        catch (Exception e) {
        	return;
        }  

        // The completion listener stops and releases the player, so each call owns its player
        // until playback ends.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
                mp.release();  
            }
        });

        StaticFunctions.setAudioStreamType(mp, streamtype);
        float curVolume = mgr.getStreamVolume(streamtype);
        mp.setVolume(curVolume, curVolume);
        try {
			// prepare is synchronous and blocks the calling thread until the source is ready;
			// failures are only logged, and start's exception is then ignored.
			mp.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}           
       try {
    	mp.start(); 
       } catch (Exception ex){} 
	}
	
	static void notificationTone(Context context, String tone)
	{
	// Plays nothing for a null or empty tone, or while StaticFunctions reports do-not-disturb
	// mode.
	if (tone==null || tone.length()==0) return;
	boolean mute=StaticFunctions.IsNoDisturbMode(context);
	if (mute) return;
	playSound(context, Uri.parse(tone), AudioManager.STREAM_NOTIFICATION);
	}
	
	 static int getNumOfCalendarDays()
	 {
		 int days=calendarpendingdays;
		 // Without fullversion the value is capped at 1 day; for example, the default 7 becomes 1.
		 if (fullversion==false && days>1) days=1;
		return days;
	 }

	 static long getNumOfActivityDays(int type)
	 {
		 long days=activitydays;
		 switch (type)
		 {
		 case 5:
			 days=7; 
			 break;
		 case 8:
			 days=Prefs.recentcontactswidgetdays;
			 break;
		 default:
	     }
         if (fullversion==false && days>14 && type!=8)
		 days=14;
		return days;
	 }
	 
	 static boolean isUnicode(String vec)
	 {
	   int l=0;
	   for(int k = 0; k < vec.length(); k++)
	   {
	     if(vec.charAt(k) > 255)
	     {
	       l++;
	     }
	   }
	   return l!=0; 
	 }
	 
	 /**
	  * Reads a number stored as a string. If the stored value is missing, not a string or not
	  * parseable by Integer.parseInt, including values beyond int range, defValue is parsed
	  * instead, so defValue must be a valid integer. For example, "abc" with default "3" gives 3.
	  */
	 static long GetPrefsLong(SharedPreferences prefs, String name, String defValue)
	 {
		 String value=defValue;
		 long retvalue;
		 try{
	     value=prefs.getString(name, defValue);
		 }
		 catch (Exception ex) {
		     }
		 retvalue=0;
		 try{
		 retvalue=Integer.parseInt(value);
		 }
		 catch (Exception ex) { 
		     retvalue=Integer.parseInt(defValue);
		     }
		 return retvalue; 
	 }
	
	 /**
	  * Same scheme as GetPrefsLong with Float.parseFloat; defValue must parse as a float.
	  */
	 static Float GetPrefsFloat(SharedPreferences prefs, String name,String defValue)
	 {
		 String value=defValue;
		 Float retvalue;
		 try{
	     value=prefs.getString(name, defValue);
		 }
		 catch (Exception ex) {
		     }
		 retvalue=(float) 0; 
		 try{
		 retvalue=Float.parseFloat(value);
		 }
		 catch (Exception ex) { 
		     retvalue=Float.parseFloat(defValue);
		     }
		 return retvalue; 
	 }
	 
	 public static boolean IsPrivateNumber(String number)
	 {
		 // Null, empty, "-1" and "-2" all count as private. SetGetNumberFlags, GetPendingCall and
		 // SetPendingCall refuse to store or look up such numbers.
		 if (number==null || number.length()==0
				 || number.compareTo("-2")==0
				 || number.compareTo("-1")==0) return true;
		 else return false;
	 }	

		public static boolean ContainsWords(String searched, String words)
		{
			if (searched==null || words==null || words.length()==0) return true;
			String text=words; String[] items=text.split(" ");
			for(String s : items) {
				if (searched.contains(s)==false) return false;
			}
			return true;
		}	 
		
		public static String getSearchText(String num, String text)
		{
			if (num!=null && num.length()>0) 
				return num+" "+text;
			else return text;
		}
	 
		public static NumberFlags GetNumberFlagsFromText(String tvcallnumber)
		{
			if (tvcallnumber==null ||tvcallnumber.length()==0 || mNumberFlags==null) return null;
			int count=mNumberFlags.size();
			NumberFlags nf; 
			for (int i=0;i<count;i++){
				nf=mNumberFlags.get(i);
				if (nf.type==FLAG_TYPEPHONE && nf.key!=null && nf.key.length()>0 && 
					Prefs.ContainsWords(tvcallnumber, nf.key)) return nf;
			}
			return null;
		}

		public static NumberFlags SetGetNumberFlags(String number, NumberFlags nflags1, int function, 
				int type)
		{
			NumberFlags nf,found=null;
			int position;
			if (number==null || number.length()==0 || (type==Prefs.FLAG_TYPEPHONE && IsPrivateNumber(number))) return found;
			if (mNumberFlags==null)
				mNumberFlags=new ArrayList<NumberFlags>();
			String s;
			if (type==Prefs.FLAG_TYPEPHONE) s=StaticFunctions.RepairNumber(number, true,true,true); 
			else s=number;
			nf=new NumberFlags();
			nf.key=s;
			nf.type=type;
			if (nflags1!=null){ 
				nf.flags=nflags1.flags;
				nf.smstone=nflags1.smstone;
				nf.text=nflags1.text;
				nf.type=type;
				nf.color=nflags1.color;
			} 
			// indexOf uses NumberFlags.equals, so only key and type decide the position.
			position=mNumberFlags.indexOf(nf);
			if (position!=-1){
				found=mNumberFlags.get(position);
			}
			if (function==Prefs.FLAG_REMOVE){ 
				if (position!=-1) mNumberFlags.remove(position);
				found=null;
			}
			else if (function==Prefs.FLAG_SET){
				// A new record is stored as the probe copy while the method returns nflags1
				// itself. For an existing record, SET ORs bits in: stored 0x5 with 0x10 becomes
				// 0x15.
				if (found==null){ 
					mNumberFlags.add(nf);
					found=nflags1;
				}
				else found.flags|=nflags1.flags;
			}
			else if (function==Prefs.FLAG_SAVE){
				if (found==null){ 
					mNumberFlags.add(nf);
					found=nflags1;
				}
				else{
					found.flags=nflags1.flags;
					found.smstone=nflags1.smstone;
					found.text=nflags1.text;
					found.color=nflags1.color;
				}
			}
			else if (function==Prefs.FLAG_CLEAR){
				// CLEAR on an absent record does nothing and returns null. On a present one it
				// removes the given bits: 0x15 cleared with 0x4 becomes 0x11.
				if (found!=null){
					found.flags&=~(nflags1.flags);
				}     		
			}
			else if (function!=Prefs.FLAG_READ){
				found=null;
			}
			return found;
		}
		
		 public static PendingCall GetPendingCall(String number)
		 {
			 PendingCall pc;
			 PendingCall found=null;
			 int position;
			 if (IsPrivateNumber(number)) return found;
			 if (mPendingCalls==null) mPendingCalls=new ArrayList<PendingCall>();
			 pc=new PendingCall();
			 pc.number=StaticFunctions.RepairNumber(number,true,true);
			 position=mPendingCalls.indexOf(pc);
			 if (position!=-1) found=mPendingCalls.get(position);
			 return found;
		 }
		 
		 public static PendingCall SetPendingCall(String number, long time)
		 {
			 PendingCall pc;
			 int position;
			 
	         if (IsPrivateNumber(number)) return null;
	         if (mPendingCalls==null) mPendingCalls=new ArrayList<PendingCall>();	
			  pc=new PendingCall();
			  pc.number=StaticFunctions.RepairNumber(number,true,true);
			  
			  position=mPendingCalls.indexOf(pc);
			     if (position!=-1) 
				 {
				 mPendingCalls.remove(position);
				}
			  pc.time=time;
			  pc.ptime=System.currentTimeMillis();
			   mPendingCalls.add(0, pc);
			 return pc;
		 }	
		 
		 public static int getHour(String date) {   
			 // Expects "HH:MM"; for example, "07:45" gives 7 here and 45 from getMinute, and
			 // ReadPrefs combines them to 465. A string without a colon or with non-digits throws.
			 String delim = "[:]";
		     String[] tokens = date.split(delim);
	         return Integer.parseInt(tokens[0]);    
			}

		 public static int getMinute(String date) {   
			 String delim = "[:]"; 
		     String[] tokens = date.split(delim);
	         return Integer.parseInt(tokens[1]);    
			}

		/**
		 * Ordered newest first by SetPendingCall; SavePrefs writes it in that order and ReadPrefs
		 * drops entries older than seven days.
		 */
		public static ArrayList<PendingCall> mPendingCalls=null;

	@TargetApi(11)
	public static void ReadPrefs(Context context, boolean reloadfromsettings, boolean settingsonly)
	{
		if (context==null) return;
		if (!((!prefsreaded && (!mSettingsReaded || !settingsonly)) || reloadfromsettings)) return;
		long time=System.currentTimeMillis();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		selectedtab=prefs.getInt("seltab", -1);
		firstinstalltime=prefs.getLong("firstinstalltime", 0);
		mScaleFactor=prefs.getFloat("mscalefactor", 1);
		mScaleFactorDialer=prefs.getFloat("mscalefactordialer", 1);
		mScaleFactorNewSMS=prefs.getFloat("mscalefactornewsms", 1);
		mScaleFactorNumberDetail=prefs.getFloat("mscalefactornumberdetail", 1);
		smswritecheck=prefs.getBoolean("smswritecheck", false);
		ledflashalt=prefs.getBoolean("ledflashalt", false);
		removeappicon=false;
		roundcontacts=prefs.getBoolean("roundcontacts", true);
		confirmdelete=prefs.getBoolean("confirmdelete", false);
		showquickcall=prefs.getBoolean("showquickcall", true);
		recentrows=prefs.getInt("recentrows", 2);
		widgetrows=prefs.getInt("widgetrows", 4);
		recentcolumns=prefs.getInt("recentcolumns", 0);
		fastcallnumbers=prefs.getString("fastcallnumbers", "");
		odlozitmins=prefs.getLong("odlozitmins", 5);
		noticescount=GetPrefsLong(prefs, "noticescount", "3");
		notices=prefs.getBoolean("notices", true);
		vibrate=prefs.getBoolean("vibrate", true);
		vibrateinsilent=prefs.getBoolean("vibrateinsilent", false);
		// Missing last-event times default to one minute before now, for example now-60000 ms.
		long lastpopuptime=time-60000;
		lastsmstime=prefs.getLong("lastsmstime", lastpopuptime);
		lastmmstime=prefs.getLong("lastmmstime", lastpopuptime);
		lastcalltime=prefs.getLong("lastcalltime", lastpopuptime);
		displayon=prefs.getBoolean("displayon", false);
		nokeylock=prefs.getBoolean("nokeylock", false);
		// Defaults to true on API 21 and up.
		removelock=prefs.getBoolean("removelock", Build.VERSION.SDK_INT >= 21);
		altsort=prefs.getBoolean("altsort", false);
		smsthreads=prefs.getBoolean("smsthreads", true);
		callsthreads=prefs.getBoolean("callsthreads", true);
		starred=prefs.getBoolean("starred", false);
		carmode=prefs.getBoolean("carmode", false);
		carmodeloudspeaker=prefs.getBoolean("carmodeloudspeaker", false);
		carmodebiggerfont=prefs.getBoolean("carmodebiggerfont", true);
		carmodedisplayon=prefs.getBoolean("carmodedisplayon", true);
		carmodeautospeak=prefs.getBoolean("carmodeautospeak", false);
		carmodebigbuttons=prefs.getBoolean("carmodebigbuttons", true);
		carmodenoreminder=prefs.getBoolean("carmodenoreminder", false);
		carmodereadreminder=prefs.getBoolean("carmodereadreminder", false);
		carmodespeakappnameonly=prefs.getBoolean("carmodespeakappnameonly", false);
		boldcontacts=prefs.getBoolean("boldcontacts", true);
		autodarkmode=prefs.getBoolean("autodarkmode", false);
		autodarkmodepopup=prefs.getBoolean("autodarkmodepopup", false);
		flatdialerbuttons=prefs.getBoolean("flatdialerbuttons", false);
		popupbigbuttons=prefs.getBoolean("popupbigbuttons", false);
		showbatterynotification=prefs.getBoolean("showbatterynotification", false);
		autospeak=prefs.getBoolean("autospeak", false);
		proximityscreenon=prefs.getBoolean("proximityscreenon", false);
		ownlocker=prefs.getBoolean("ownlocker", true);
		smsalert=prefs.getBoolean("smsalert", true);
		callsalert=prefs.getBoolean("callsalert", true);
		eventsalert=prefs.getBoolean("eventsalert", Build.VERSION.SDK_INT >= 14);
		showcalendarevents=prefs.getBoolean("showcalendarevents", Build.VERSION.SDK_INT >= 14);
		timerescalls=prefs.getBoolean("timerescalls", false);
		timeressms=prefs.getBoolean("timeressms", false);
		timeresevents=prefs.getBoolean("timeresevents", false);
		maxremvolume=prefs.getBoolean("maxremvolume", false);
		silentvibrate=prefs.getBoolean("silentvibrate", false);
		reminderhighvolume=prefs.getBoolean("reminderhighvolume", false);
		reminderstream=(int) GetPrefsLong(prefs, "reminderstream", "2");
		calendarpendingdays=prefs.getInt("calendarpendingdays", 7);
		reminderdisplayon=prefs.getBoolean("reminderdisplayon", false);
		remembercontactgroup=prefs.getBoolean("remembercontactgroup", false);
		lastcontactgroup=prefs.getString("lastcontactgroup", null);
		// getStringSet needs API 11, so carmodehf stays as it was on older versions.
		if (Build.VERSION.SDK_INT >= 11)
			carmodehf=prefs.getStringSet("carmodehf", null);
		activitydays=GetPrefsLong(prefs, "activitydays", "30");
		noticemins=GetPrefsFloat(prefs, "noticemins", "1");
		noscreenon=prefs.getBoolean("noscreenon", false);
		showpopup=prefs.getBoolean("showpopup", true);
		dontbeep=prefs.getBoolean("dontbeep", true);
		alarmtone=prefs.getString("alarmtone", "DEFAULT");
		smstone=prefs.getString("smstone", "DEFAULT");
		smsvibrationpattern=prefs.getString("smsvibrationpattern", DEFAULTVIBRATIONPATTERN);
		remindervibrationpattern=prefs.getString("remindervibrationpattern", DEFAULTVIBRATIONPATTERN);
		eventvibrationpattern=prefs.getString("eventvibrationpattern", DEFAULTVIBRATIONPATTERN);
		eventendnotification=prefs.getBoolean("eventendnotification", false);
		eventendtime=(int) GetPrefsLong(prefs, "eventendtime", "10");
		eventstream=(int) GetPrefsLong(prefs, "eventstream", "2");
		remindertimespattern=prefs.getString("remindertimespattern", DEFAULTREMINDERPATTERN);
		useremindertimespattern=prefs.getBoolean("useremindertimespattern", false);
		battlevelpattern=prefs.getString("battlevelpattern", DEFAULTBATTERYLEVELPATTERN);
		battleveltone=prefs.getString("battleveltone", null);
		fullbatterytone=prefs.getString("fullbatterytone", null);
		serviceon=prefs.getString("serviceon", null);
		serviceoff=prefs.getString("serviceoff", null);
		wifiserviceon=prefs.getString("wifiserviceon", null);
		wifiserviceoff=prefs.getString("wifiserviceoff", null);
		actone=prefs.getString("actone", null);
		batterytemptone=prefs.getString("batterytemptone", null);
		batterytempvalue=(int) GetPrefsLong(prefs, "batterytempvalue", "40");
		batterytempdelay=GetPrefsFloat(prefs, "batterytempdelay", "1");
		smstonedoru=prefs.getString("smstonedoru", null);
		remindertone=prefs.getString("remindertone", "DEFAULT");
		smsfailedtone=prefs.getString("smsfailedtone", null);
		remindersoundsms=prefs.getString("remindersoundsms", null);
		remindersoundcall=prefs.getString("remindersoundcall", null);
		remindersoundevent=prefs.getString("remindersoundevent", null);
		remindersoundservices=prefs.getString("remindersoundservices", null);
		notificationtime=prefs.getBoolean("notificationtime", false);
		popuptime=prefs.getBoolean("popuptime", false);
		// times are stored as "HH:MM" and kept as minutes from midnight
		String timestr=prefs.getString("notificationtimestart", "00:00");
		notificationtimestart=getHour(timestr)*60+getMinute(timestr);
		timestr=prefs.getString("notificationtimeend", "23:59");
		notificationtimeend=getHour(timestr)*60+getMinute(timestr);
		timestr=prefs.getString("popuptimestart", "00:00");
		popuptimestart=getHour(timestr)*60+getMinute(timestr);
		timestr=prefs.getString("popuptimeend", "23:59");
		popuptimeend=getHour(timestr)*60+getMinute(timestr);
		noborder=prefs.getBoolean("noborder", false);
		if (Build.VERSION.SDK_INT < 11) noborder=false;
		sensorsilent=prefs.getBoolean("sensorsilent", false);
		s3vibration=prefs.getBoolean("s3vibration", false);
		ledflash=prefs.getBoolean("ledflash", false);
		smsflash=prefs.getBoolean("smsflash", false);
		ledflashnormalcalls=prefs.getBoolean("ledflashnormalcalls", false);
		ledflashnormalsms=prefs.getBoolean("ledflashnormalsms", false);
		ledflashvibrcalls=prefs.getBoolean("ledflashvibrcalls", false);
		ledflashvibrsms=prefs.getBoolean("ledflashvibrsms", false);
		newscreenon=prefs.getBoolean("newscreenon", false);
		maxvolumesensorall=prefs.getBoolean("maxvolumesensorall", false);
		volume=prefs.getInt("volume", 100);
		smssenddelay=prefs.getInt("smssenddelay", 0);
		deleterejected=prefs.getBoolean("deleterejected", false);
		askunknown=prefs.getBoolean("askunknown", false);
		blockprivatenumber=prefs.getBoolean("blockprivatenumber", false);
		// Stored colors must be strings that Color.parseColor accepts, such as "#00FF00"; any
		// other text makes it throw and the rest of the read is skipped.
		ledcolor=Color.parseColor(prefs.getString("ledcolor", "#00FF00"));
		ledcolorcalls=Color.parseColor(prefs.getString("ledcolorcalls", "#FF0000"));
		ledcolorevents=Color.parseColor(prefs.getString("ledcolorevents", "#FFFF00"));
		ledcolorreminder=Color.parseColor(prefs.getString("ledcolorreminder", "#0000FF"));
		appledcolor=Color.parseColor(prefs.getString("appledcolor", "#FFFFFF"));
		vibrlength=GetPrefsLong(prefs, "vibrlength", "400");
		preferredsim=(int) GetPrefsLong(prefs, "preferredsim", "0");
		batterycount=(int) GetPrefsLong(prefs, "batterycount", "1");
		batterydelay=GetPrefsFloat(prefs, "batterydelay", "3");
		zpozdeni=GetPrefsFloat(prefs, "zpozdeni", "0");
		ledOn=(int) GetPrefsLong(prefs, "ledon", "500");
		ledOff=(int) GetPrefsLong(prefs, "ledoff", "2000");
		showcounter=prefs.getBoolean("showcounter", false);
		showlastconnectedcall=prefs.getBoolean("showlastconnectedcall", false);
		showlastconnectedcallknown=prefs.getBoolean("showlastconnectedcallknown", false);
		knowcontactsonly=prefs.getBoolean("knowcontactsonly", false);
		shownote=prefs.getBoolean("shownote", false);
		popuphindeindnd=prefs.getBoolean("popuphindeindnd", false);
		popuptransparency=prefs.getInt("popuptransparency", 5);
		popupbacktransparency=prefs.getInt("popupbacktransparency", 40);
		popuptheme=(int) GetPrefsLong(prefs, "popuptheme", "10");
		smssize=prefs.getInt("smssize2", 14);
		textsize=prefs.getInt("textsize2", 13);
		dialpadkeysize=prefs.getInt("dialpadkeysize", 30);
		dialpadlettersize=prefs.getInt("dialpadlettersize", 12);
		lettersundernumber=prefs.getBoolean("lettersundernumber", false);
		popupsize=prefs.getInt("popupsize2", 13);
		popuptextsize=prefs.getInt("popuptextsize2", 14);
		widgettextsize=prefs.getInt("widgettextsize", 12);
		callbackdelay=prefs.getInt("callbackdelay", 3);
		// The default depends on whether StaticFunctions reports that SMS can be written.
		nosavesms=prefs.getBoolean("nosavesms", !StaticFunctions.CanWriteSMS(context));
		checkdelivery=prefs.getBoolean("checkdelivery", true);
		boldfont=prefs.getBoolean("boldfont", true);
		popupboldfont=prefs.getBoolean("popupboldfont", false);
		eventboldfont=prefs.getBoolean("eventboldfont", false);
		noeventreminder=prefs.getBoolean("noeventreminder", false);
		recentsstarred=prefs.getBoolean("recentsstarred", false);
		noreminderoff=prefs.getBoolean("noreminderoff", false);
		notificationsreminder=prefs.getBoolean("notificationsreminder", true);
		useindividualreminder=prefs.getBoolean("useindividualreminder", false);
		language=prefs.getString("language", "auto");
		if (indays==null) indays=new boolean[7];
		int i;
		// Keys day0 to day6 fill indays, and day0b to day6b fill indayspopup; a missing key counts
		// as enabled.
		for (i=0;i<7;i++)
			indays[i]=prefs.getBoolean(String.format("day%d",i), true);
		if (indayspopup==null) indayspopup=new boolean[7];
		for (i=0;i<7;i++)
			indayspopup[i]=prefs.getBoolean(String.format("day%db",i), true);
		showbuttons=prefs.getBoolean("showbuttons", false);
		privacy=prefs.getBoolean("privacy", false);
		autoonvibrate=prefs.getBoolean("autoonvibrate", false);
		autoondisplay=prefs.getBoolean("autoondisplay", false);
		widgetnoactions=prefs.getBoolean("widgetnoactions", false);
		autohideactionbar=prefs.getBoolean("autohideactionbar", true);
		deleteaftersms=prefs.getBoolean("deleteaftersms", true);
		deleteaftercall=prefs.getBoolean("deleteaftercall", true);
		missedcallstocal=prefs.getBoolean("missedcallstocal", false);
		receivedcallstocal=prefs.getBoolean("receivedcallstocal", false);
		outgoingcallstocal=prefs.getBoolean("outgoingcallstocal", false);
		allsmstocal=prefs.getBoolean("allsmstocal", false);
		calendarid=GetPrefsLong(prefs, "calendar", "1");
		removedia=prefs.getBoolean("removedia", false);
		smsvibrate=prefs.getBoolean("smsvibrate", true);
		remindervibrate=prefs.getBoolean("remindervibrate", true);
		ledflashreminder=prefs.getBoolean("ledflashreminder", false);
		ledflashremindernormal=prefs.getBoolean("ledflashremindernormal", false);
		widgetlighttheme=prefs.getBoolean("widgetlighttheme", false);
		usewidgetbackgroundcolor=prefs.getBoolean("usewidgetbackgroundcolor", false);
		temperatureunits=(int) GetPrefsLong(prefs, "temperatureunits", "0");
		// SavePrefs writes maintheme back as a string through Long.toString, matching this
		// GetPrefsLong read.
		maintheme=(int) GetPrefsLong(prefs, "maintheme", "255");
		basecolor=(int) GetPrefsLong(prefs, "basecolor", "5");
		// 255 means no theme saved yet, fall back to the old dark theme switch
		if (maintheme==255){
			if (prefs.getBoolean("darktheme", false)) maintheme=6;
			else maintheme=5;
		}
		widgettransparent=prefs.getBoolean("widgettransparent", false);
		widgetitembackground=prefs.getBoolean("widgetitembackground", true);
		widgetbackgroundcolor=prefs.getInt("widgetbackgroundcolor", Color.rgb(255, 255, 255));
		widgetpendingcalls=prefs.getBoolean("widgetpendingcalls", true);
		// The default follows widgetpendingcalls, so it must be read after that field.
		widgetnoconnectedcalls=prefs.getBoolean("widgetnoconnectedcalls", widgetpendingcalls);
		widgetpendingitems=prefs.getBoolean("widgetpendingitems", true);
		widgetcalendarevents=prefs.getBoolean("widgetcalendarevents", true);
		widgetcompact=prefs.getBoolean("widgetcompact", false);
		widgetusecustomiconcolor=prefs.getBoolean("widgetusecustomiconcolor", false);
		widgetcustomiconcolor=prefs.getInt("widgetcustomiconcolor", Color.rgb(255, 255, 255));
		longclosepopup=prefs.getBoolean("longclosepopup", false);
		doublepress=prefs.getBoolean("doublepress", false);
		removemissedcallicon=prefs.getBoolean("removemissedcallicon", true);
		displaytts=prefs.getBoolean("displaytts", true);
		widgetunreadedSMS=prefs.getBoolean("widgetunreadedSMS", StaticFunctions.CanWriteSMS(context));
		// The default expression is evaluated even when a value is stored, so
		// fillSubcriptionsIndex runs on every pass that reaches here. Support defaults to on only
		// when slot 1 has a subscription.
		dualsimsupport=prefs.getBoolean("dualsimsupport",
				fillSubcriptionsIndex(context) && simsubs!=null && simsubs[1]!=-1);
		disablesleepmodesensor=prefs.getBoolean("disablesleepmodesensor", false);
		disablesleepmodereminder=prefs.getBoolean("disablesleepmodereminder", true);
		disablemms=prefs.getBoolean("disablemms", true);
		disablefastcontacts=prefs.getBoolean("disablefastcontacts", false);
		smallcontactimages=prefs.getBoolean("smallcontactimages", false);
		surnamefirst=prefs.getBoolean("surnamefirst", false);
		fullfastcallname=prefs.getBoolean("fullfastcallname", true);
		uselightsensor=false;
		keypadvibrations=prefs.getBoolean("keypadvibrations", false);
		disableswipeforcallsms=prefs.getBoolean("disableswipeforcallsms", false);
		readall=prefs.getBoolean("readall", false);
		onelinesms=prefs.getBoolean("onelinesms", true);
		activitysmslines=prefs.getInt("activitysmslines", 2);
		popupposition=(int) GetPrefsLong(prefs, "popupposition", "1");
		if (!reloadfromsettings){
			dualsimCallId=prefs.getInt("dualsimCallsId", -1);
			dualsimSMSId=prefs.getInt("dualsimSMSId", -1);
		}
		StaticFunctions.CheckDualSimFlag(context);
		// A settings-only read, or a reload after the full read, stops here without touching the
		// lists or prefsreaded.
		if (reloadfromsettings && prefsreaded || settingsonly){
			mSettingsReaded=true;
			return;
		}
		mSettingsReaded=true;
		ReadAppsList(context);

		if (mCallsHistory==null){
			mCallsHistory=new ArrayList<CallHistory>();
			// history times are in seconds, keep the last week
			long maxtime=System.currentTimeMillis()/1000-7*24*60*60;
			// Entries older than the cutoff are skipped, not loaded, and the first time of 0 ends
			// the list. The cutoff is now in seconds minus 604800, which is seven days.
			for (i=0;i<MAXCALLSHISTORY;i++){
				time=prefs.getLong(String.format("historytime%d",i), 0);
				if (time>maxtime){
					CallHistory onecall=new CallHistory();
					onecall.time=time;
					onecall.number=prefs.getString(String.format("historynumber%d",i), "");
					onecall.duration=prefs.getLong(String.format("historyduration%d",i), 0);
					mCallsHistory.add(onecall);
				}
				else if (time==0) break;
			}
		}

		if (mPendingCalls==null){
			mPendingCalls=new ArrayList<PendingCall>();
			// Pending times are in milliseconds, so the same seven days is 604800000 ms here,
			// unlike the seconds used for call history.
			long maxtime=System.currentTimeMillis()-(long) 7*24*60*60*1000;
			for (i=0;i<MAXPENDINGHISTORY;i++){
				time=prefs.getLong(String.format("PENDINGTIME%d",i), 0);
				if (time>0 && time>maxtime){
					PendingCall onecall=new PendingCall();
					onecall.time=time;
					onecall.number=prefs.getString(String.format("PENDINGNUMBER%d",i), "");
					onecall.ptime=prefs.getLong(String.format("PENDINGPTIME%d",i), 0);
					mPendingCalls.add(onecall);
				}
				else if (time==0) break;
			}
		}

		if (mNumberFlags==null){
			mNumberFlags=new ArrayList<NumberFlags>();
			for (i=0;i<MAXNUMBERFLAGS;i++){
				String ad=prefs.getString(String.format("FLAGSNUMBER%d",i), null);
				if (ad==null) break;
				long flags=prefs.getLong(String.format("FLAGSVALUE%d",i), 0);
				// Reading stops at the first missing key, empty key or zero flags, since SavePrefs
				// writes only nonzero records followed by an empty key. Colors missing from
				// storage default to -1 here but to 0 in GetAppsFromIntent.
				if (ad.length()<=0 || flags==0) break;
				NumberFlags onenumber=new NumberFlags();
				onenumber.key=ad;
				onenumber.flags=flags;
				onenumber.smstone=prefs.getString(String.format("SMSTONE%d",i), "");
				onenumber.text=prefs.getString(String.format("TEXT%d",i), "");
				onenumber.type=prefs.getInt(String.format("TYPE%d",i), 0);
				onenumber.color=prefs.getInt(String.format("COLOR%d",i), -1);
				if (onenumber.type==FLAG_TYPEPHONE)
					onenumber.key=StaticFunctions.RepairNumber(ad, true, true);
				mNumberFlags.add(onenumber);
			}
		}
		// The car mode notification is shown only on the first full read in a process, because
		// prefsreaded is set right after.
		if (!prefsreaded && carmode)
			StaticFunctions.DisplayCarModeNotification(context);
		prefsreaded=true;
	}

		public static void SaveConceptSMS(Context context, String num, String text,int simid)
		{
		 if (num==null) return;
		 if (mConceptsSms==null) 
			mConceptsSms=new ArrayList<ConceptSMS>();
	     
		 ConceptSMS csms=GetConceptSMS(context,num,false);
		 if (text==null || text.length()==0){
		  if (csms!=null)
		  RemoveConceptSMS(context,num);
		  return;	 
		 }
		 if (csms==null) 
	     csms=new ConceptSMS();

		 // A "|simid" suffix is added only when simid is not negative, dual SIM support is on and
		 // the number doesn't already name a SIM.
		 csms.number=(simid>=0 && dualsimsupport
				   && StaticFunctions.getSimFromPhoneNumber(num, -1)==-1 ? num+"|"+simid : num);
		 csms.text=text;
		 // A draft that has never been added has time 0, so the check must come before time is
		 // set. A replaced draft keeps its list position and gets the new time.
		 if (csms.time==0) 
		 mConceptsSms.add(csms);
		 csms.time=System.currentTimeMillis();
		 
		}
		
		public static void RemoveConceptSMS(Context context, String num)
		{
			if (mConceptsSms==null || num==null) return;
			ConceptSMS onesms;
			String s=GetNumberWithoutSim(num, true);
			int i;
			for (i=0;i<mConceptsSms.size();i++)
			{
			 onesms=mConceptsSms.get(i);
			 String onesmsnum=GetNumberWithoutSim(onesms.number, true);
			 if (onesmsnum!=null && onesmsnum.compareTo(s)==0){
				 mConceptsSms.remove(i);
				 return;
			 }
			}
		}

		static String GetNumberWithoutSim(String number, boolean shrink)
		{
			String[] nums=number.split("[;]");
			String s="";
			for (String one: nums){
				if (s.length()>0) s+=";";
				s+=StaticFunctions.RepairNumber(StaticFunctions.getNumberPhoneNumber(one), 
						true, shrink);
			}
			return s;
		}

		public static ConceptSMS GetConceptSMS(Context context, String num, boolean checkifemtpy)
		{
			if (mConceptsSms==null || num==null) return null;
			ConceptSMS onesms;
			String s=GetNumberWithoutSim(num, true);
			for (int i=0;i<mConceptsSms.size();i++)
			{
			 onesms=mConceptsSms.get(i);
			 String onesmsnum=GetNumberWithoutSim(onesms.number, true);
			 if (onesms==null || onesmsnum==null || onesmsnum.compareTo(s)!=0 || onesms.text==null) continue;
			 if (checkifemtpy && onesms.text.length()<=0) onesms=null;
			 return onesms;
			}
			return null;
		}		

	public static ArrayList<ConceptSMS> mConceptsSms=null;

	public static CallHistory GetCallFromHistory(Context context, String number, long time)
	{
	  if (mCallsHistory==null || number==null || time==0) return null;
	  int i;
	  CallHistory onecall;
	  for(i=0;i<mCallsHistory.size();i++){
		 onecall=mCallsHistory.get(i);
		 if (number.equals(onecall.number) && onecall.time>time-10 && onecall.time<=time+10) 
			 return onecall;
		 if (onecall.time<time-10) break;
      }
	  // Otherwise, if that number is ringing now and rang less than three minutes ago, it builds a
	  // record with the elapsed ring time in seconds: a ring 90000 ms ago gives duration 90, with
	  // time left at 0.
	  if (ringtime>0 && incomingnumber!=null && number.equals(incomingnumber))
	  {
	   if (System.currentTimeMillis()-ringtime>3*60000) return null;
	   CallHistory mf=new CallHistory();
       mf.number=number;
	   mf.duration=(System.currentTimeMillis()-ringtime)/1000;
	   return mf;
	  }
	  return null;  		
	}

  public static void ReadSettings(Context context)
  {
	 SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, 0);
	 String name;
	 long time;
	 if (mConceptsSms==null){ 
	  mConceptsSms=new ArrayList<ConceptSMS>();
	  for (int i=0;i<MAXCONCEPTSHISTORY;i++){ 
		time=prefs.getLong(String.format("conceptsmstime%d",i),0);
		if (time==0) break;
		name=prefs.getString(String.format("conceptsmstext%d",i),null);
		if (name==null) continue;
		ConceptSMS onesms=new ConceptSMS();
		onesms.time=time;
		onesms.number=prefs.getString(String.format("conceptsmsnumber%d",i),"");
		onesms.text=prefs.getString(String.format("conceptsmstext%d",i),""); 
		mConceptsSms.add(onesms);
	   }
	  }
  }
  
  public static void SaveSettings(Context context)
  {						
        SharedPreferences settings=context.getSharedPreferences(SETTINGS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.clear();
	    
	    int j=0;
		if (mConceptsSms!=null){ 
			int count=mConceptsSms.size();
			if (count>MAXCONCEPTSHISTORY) count=MAXCONCEPTSHISTORY;
			for (int i=0;i<count;i++){
				ConceptSMS onesms=mConceptsSms.get(i);
		    	if (onesms.time>0){
				editor.putLong(String.format("conceptsmstime%d",j), onesms.time);
				editor.putString(String.format("conceptsmsnumber%d",j), onesms.number);
				editor.putString(String.format("conceptsmstext%d",j), onesms.text);
				j++;
		    	}
		    }
			editor.putLong(String.format("conceptsmstime%d",j), 0);
		    } 
	    editor.commit();
	}

	
public static void SavePrefs(Context context)
  {
	  if (mSettingsReaded==false) return;
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = prefs.edit();
      int i;
      int j;
      editor.putInt("seltab", selectedtab);
      editor.putLong("firstinstalltime", firstinstalltime);
      editor.putString("maintheme", Long.toString(maintheme));
      editor.putString("lastcontactgroup", lastcontactgroup);
      editor.putLong("odlozitmins", odlozitmins);
      editor.putBoolean("dontnotify", dontnotify);
      editor.putBoolean("remembercontactgroup", remembercontactgroup);
      editor.putFloat("mscalefactor", mScaleFactor);
      editor.putFloat("mscalefactordialer", mScaleFactorDialer);
      editor.putFloat("mscalefactornewsms", mScaleFactorNewSMS);
      editor.putFloat("mscalefactornumberdetail", mScaleFactorNumberDetail);
      editor.putBoolean("displaytts", displaytts);
      editor.putBoolean("recentsstarred", recentsstarred);
      editor.putString("fastcallnumbers", fastcallnumbers);
      editor.putBoolean("smswritecheck", smswritecheck);
      editor.putBoolean("altsort", altsort);
      editor.putBoolean("starred", starred);
      editor.putBoolean("carmode", carmode);
      editor.putBoolean("smsthreads", smsthreads);
      editor.putBoolean("callsthreads", callsthreads);
      editor.putBoolean("autospeak", autospeak);
      editor.putInt("dualsimCallsId", dualsimCallId);
      editor.putInt("dualsimSMSId", dualsimSMSId);
      editor.putLong("lastsmstime", lastsmstime);
      editor.putLong("lastmmstime", lastmmstime);
      editor.putLong("lastcalltime", lastcalltime);
    // The commit is inside this block: when only settings have been read, the edits above are
    // dropped and nothing is written. The lists are written only after a full ReadPrefs.
    if (prefsreaded)
    {  
	if (mAppsList!=null){
	int count=mAppsList.size();  
	if (count>MAXAPPS) count=MAXAPPS; 
	for (i=0;i<count;i++){
		OneApp al=mAppsList.get(i);
		editor.putString(String.format("APPNAME%d",i), al.appname);
		editor.putString(String.format("PACKAGENAME%d",i), al.packagename);
	}
	// After the loop i equals the count, so the empty name at that index marks the end for
	// ReadAppsList.
	editor.putString(String.format("APPNAME%d",i), "");
	}

	if (mCallsHistory!=null){
	  int count=mCallsHistory.size();
	  if (count>MAXCALLSHISTORY) count=MAXCALLSHISTORY;
	  // History entries are written in list order, up to MAXCALLSHISTORY, with a time of 0 after
	  // the last one so ReadPrefs stops there.
	  for (i=0;i<count;i++){
		 CallHistory onecall=mCallsHistory.get(i);
		 editor.putLong(String.format("historytime%d",i), onecall.time);
		 editor.putLong(String.format("historyduration%d",i), onecall.duration);
		 editor.putString(String.format("historynumber%d",i), onecall.number);
	  }
	  editor.putLong(String.format("historytime%d",i), 0);
    }

    j=0;
	if (mNumberFlags!=null){
		int count=mNumberFlags.size();
		if (count>MAXNUMBERFLAGS) count=MAXNUMBERFLAGS;
		for (i=0;i<count;i++)
		{
			NumberFlags nf=mNumberFlags.get(i);
			// As in SavePrefsToIntent, an empty key ends the scan, and only nonzero records are
			// written, packed by j.
			if (nf.key.compareTo("")==0) break;
			if (nf.flags!=0){
				editor.putString(String.format("FLAGSNUMBER%d",j), nf.key);
				editor.putLong(String.format("FLAGSVALUE%d",j), nf.flags);
				editor.putString(String.format("SMSTONE%d",j), nf.smstone);
				editor.putString(String.format("TEXT%d",j), nf.text);
				editor.putInt(String.format("TYPE%d",j), nf.type);
				editor.putInt(String.format("COLOR%d",j), nf.color);
				j++;
			}
		}
		editor.putString(String.format("FLAGSNUMBER%d",j), "");
	}


	if (mPendingCalls!=null){
		int count=mPendingCalls.size();
		if (count>MAXPENDINGHISTORY) count=MAXPENDINGHISTORY;
		j=0;
		for (i=0;i<count;i++)
		{				
			PendingCall pc=mPendingCalls.get(i);
			if (pc.number.compareTo("")!=0){
				editor.putString(String.format("PENDINGNUMBER%d",j), pc.number);
				editor.putLong(String.format("PENDINGTIME%d",j), pc.time);
				editor.putLong(String.format("PENDINGPTIME%d",j), pc.ptime);
				j++;
			}
		 }
	  // The list ends with an empty number and a PENDINGTIME of 0, where reading stops. Keys past
	  // j left from an earlier, longer save stay in the file.
	  editor.putString(String.format("PENDINGNUMBER%d",j), "");
	  editor.putLong(String.format("PENDINGTIME%d",j), 0);
    }
	editor.commit();
    }
  }
	
	public static void ReadPrefsFromIntent(Context context, Intent intent)
	 {
		 if (intent==null) return;
		 String name,packagename;
		 
		 if (mAppsList!=null) mAppsList.clear();
		 else mAppsList=new ArrayList<OneApp>();

		 for (int i=0;i<MAXAPPS;i++){
				name=intent.getStringExtra(String.format("APPNAME%d",i));
				if (name==null || name.compareTo("")==0) break;
					packagename=intent.getStringExtra(String.format("PACKAGENAME%d",i));
				    OneApp oneitem=new OneApp();
					oneitem.appname=name;
				    oneitem.packagename=packagename;
				    mAppsList.add(oneitem);   
				}
	 }

}
