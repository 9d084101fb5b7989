/*
 * Runs the popup screen that lists due reminders for text messages, calls, events, MMS and app
 * notifications, and drives the repeated reminder beeps around that list. onCreate sets up the
 * window and a one-section list on the shared controller, then calls refreshList, which reads due
 * rows from the reminders table and turns each one into a list item through the controller.
 * refreshList starts the beep chain through scheduleBeep, which sets an alarm for an ACTION_BEEP
 * broadcast; handleAction, on ACTION_BEEP, plays a sound, counts down noticesCount and schedules
 * the next beep. Broadcast actions, new intents, context-menu picks and activity results all edit
 * the same controller.sections[0] list, and closePopup marks items read, clears alarms and
 * notifications and finishes. The screen writes static AppSettings flags such as paused and
 * popupShown, and noReminder, once set by a touch, Back or ACTION_REMOVEALARM, blocks any further
 * beeps.
 */
package com.meltara.smartnotify;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import androidx.core.content.ContextCompat;

import app.util.NPFog;

import unnamed.AppController;
import unnamed.AppInfo;
import unnamed.AppSettings;
import unnamed.ActionReceiver2;
import unnamed.BaseActivity;
import unnamed.ConfirmClickListener;
import unnamed.ContactExtras;
import unnamed.ContactSection;
import unnamed.ContextMenuBuilder;
import unnamed.HistoryItem;
import unnamed.SecureToggleView;
import unnamed.LongClickHandler;
import unnamed.NotificationHistory;
import unnamed.ReminderDatabase;
import unnamed.RingtoneCompletionListener;
import unnamed.RoleHelper;
import unnamed.ScreenMessageHandler;
import unnamed.SectionLayout;
import unnamed.ClickHandler;
import unnamed.ViewUtils;
import unnamed.WindowInsetsHelper;

/**
 * Popup activity that listens to the proximity sensor and accelerometer to wake the screen, and to
 * text-to-speech start-up so it can read items aloud once the engine is ready.
 */
@TargetApi(11)
public class SmartNotifyPopup extends BaseActivity implements SensorEventListener, TextToSpeech.OnInitListener {

	/**
	 * Created in onCreate only when the car button, car mode or auto speak is on. It stays null
	 * otherwise or when the constructor throws, so every use checks for null. onDestroy shuts it
	 * down.
	 */
	public TextToSpeech speech;
	/**
	 * Time of the last Back press that was counted toward the double-press rule in onKeyDown.
	 */
	public long lastKeyTime;
	/**
	 * Set to -1 before each beep sound and replaced by the stream's current volume when a louder
	 * beep raises that volume.
	 */
	public int originalVolume;
	/**
	 * Number of beeps still to play. refreshList sets it to reminderRepeat, or to the number of
	 * custom intervals, and each ACTION_BEEP lowers it by one; at zero the chain stops. It is
	 * saved and restored across recreation.
	 */
	public long noticesCount;
	/**
	 * True once the popup was opened explicitly through the "show" extra or recreated from saved
	 * state. While it is set, refreshList starts no beeps, wakes no screen and starts no automatic
	 * read-out.
	 */
	public boolean showRequested;
	/**
	 * missedCall keeps the popup open once when the list is empty; ttsReady is set by onInit;
	 * speakPending defers a read-out until the engine is ready; noReminder stops the beep chain
	 * for good; inRefresh is true while refreshList runs.
	 */
	public boolean missedCall, ttsReady, speakPending, noReminder, inRefresh = false;
	/**
	 * Item that the results of the contact picker, voice input, time picker and note screens apply
	 * to, stored before those activities are started.
	 */
	public HistoryItem selectedItem;
	/**
	 * beepCounter numbers the reminder notifications shown on vibrating beeps, starting at 1 in
	 * refreshList; beepCount is reset to 0 on every beep.
	 */
	public int beepCount, beepCounter;
	public long lastBeepTime;
	/**
	 * lastWakeTime is stamped by wakeScreen and read by isScreenActive. lastRefreshTime marks the
	 * last refresh that found new items, and Back presses within one second of it are ignored.
	 * loadedReminderChange holds the reminder-change stamp last loaded; because the reload test is
	 * <=, an unchanged stamp reloads too, and only a stamp lower than the stored one skips the
	 * query.
	 */
	public long lastWakeTime = 0L, lastRefreshTime, loadedReminderChange;
	public View contentView;

	/**
	 * Does nothing unless the car button, car mode or auto speak is enabled, the same test that
	 * decides whether a speech engine is created. The same drawable is passed for both toggle
	 * states, so the button always shows one picture: carmodeoff while car mode is on, carmodeon
	 * otherwise.
	 */
	public final void updateCarModeButton() {
		if (!AppSettings.showCarButton && !AppSettings.carMode && !AppSettings.autoSpeak ) return;
		
		int id = AppSettings.carMode ? R.drawable.carmodeoff : R.drawable.carmodeon;
		controller.setToggleDrawable(contentView, R.id.carmodebutton, id, id, Color.TRANSPARENT, 0, false);
	}

	/**
	 * Set to this activity in onCreate and passed to settings loads and saves.
	 */
	public SmartNotifyPopup instance = null;
	
	/**
	 * Setup order matters. The orientation is requested before super.onCreate, settings are loaded
	 * before resources, locale and theme, and the theme is set before setContentView so the
	 * inflated views pick it up. The list is refreshed, the launch intent is handled, and
	 * popupReceiver is registered last.
	 */
	@Override
	public final void onCreate( Bundle savedInstanceState ) {
		instance = this;
		// Fade-in animation for the popup; finish plays the matching fade-out.
		overridePendingTransition(R.anim.fadeon, 0);
		
		// A screenOrientation of 0 leaves the orientation free, 1 locks portrait, and any other
		// value locks landscape.
		if( AppSettings.screenOrientation != 0 ) setRequestedOrientation( AppSettings.screenOrientation == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT 
																				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
		super.onCreate( savedInstanceState );
		
		// refreshList and the reminder loaders add newly built items to section 0 only while the
		// controller's mode is 1.
		controller.mode = 1;		
		AppSettings.loadSettings(instance, false, false);
		controller.loadResources();
		
		Intent intent =  getIntent();
		
		ViewUtils.applyLocale(this, AppSettings.language);
		// The delayed messages sent from this class (60, 106, 152, 162, 165, 166 and others) all
		// go through this handler, so it must exist before refreshList runs further down.
		controller.handler = new ScreenMessageHandler( this, this );
		ViewUtils.applyFontScale(this);
		
		AppSettings.checkFullVersion(this);
		setTheme(controller.resolveTheme(1, -1));
		// Asks for the contacts, call log, phone and SMS permissions whenever hasAllPermissions
		// reports any of them missing. The popup keeps loading while the request is pending.
		if (!hasAllPermissions(permissions)) requestPermissions(permissions, 1);

		setContentView(NPFog.d(2131296710));
		
		MyFrameLayout root = (MyFrameLayout) findViewById(NPFog.d(R.id.pendingsms));
		Window w = getWindow();
		if( w != null ) {			
			// Copies the current window attributes and only forces the height to fill the screen,
			// keeping every other attribute.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(w.getAttributes());
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			w.setAttributes(lp);
			
			if( Build.VERSION.SDK_INT >= 29 ) RoleHelper.disableNavigationContrast(w);
			
			// Transparent system bars only take effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
			// which is added right after.
			w.setStatusBarColor( Color.TRANSPARENT );
			w.setNavigationBarColor( Color.TRANSPARENT );
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			
			View decorView = w.getDecorView();
			if( decorView != null ) {
				// The dim behind the popup is black with alpha derived from the transparency
				// percent. For example, backgroundTransparency 25 gives (1 - 0.25) * 255 = 191.25,
				// which rounds to 191.
				decorView.setBackgroundColor(Color.argb(Math.round((1.0f - AppSettings.backgroundTransparency/100.0f) * 255.0f), 0, 0, 0));
				
				int flags = w.getDecorView().getSystemUiVisibility();
				// Clears only the light-status-bar bit, so status bar icons are drawn light over
				// the dark dim and all other visibility flags are kept.
				w.getDecorView().setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
			
			// Unless disabled, the window shows over the lock screen. FLAG_DISMISS_KEYGUARD is
			// added only when dismissKeyguard is set, and API 27+ devices also get the
			// activity-level setting through the helper.
			if( !AppSettings.disableLockScreen  ) {
				int flags = AppSettings.dismissKeyguard ? (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
								: WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
				if(	Build.VERSION.SDK_INT >= 27 ) WindowInsetsHelper.showWhenLocked(this);
				w.setFlags( flags, flags );
				// The root layout keeps the window only in this branch, so it holds no window when
				// the lock screen is disabled.
				if( root != null ) root.window = w;				
			}
		}	
		controller.rootView = (LinearLayout) findViewById(NPFog.d(R.id.tag_window_insets_animation_callback)); 
		contentView = findViewById(NPFog.d(R.id.disablebatteryoptimisation));
		((ScalableRelativeLayout) contentView).setInfoFunctions(controller);
		
		LinearLayout lay2 = (LinearLayout) findViewById(NPFog.d(R.id.text));
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)lay2.getLayoutParams();
		// Clears all margins on this layout, whatever the inflated layout set.
		lp2.setMargins(0, 0, 0, 0);
		lay2.setLayoutParams(lp2);
		
		// Same three settings as updateCarModeButton. onInit on this activity is called back when
		// the engine is ready, and any exception leaves speech null.
		if (AppSettings.showCarButton || AppSettings.carMode || AppSettings.autoSpeak) {
			try { 
			speech = new TextToSpeech(this, this);
			} catch (Exception e) {speech = null;}
		}
		
		// Snooze and close window buttons
		ViewUtils.setTextViewContent(controller.rootView, R.id.odlozit, ViewUtils.getDelayLabel(this, (int)AppSettings.snoozeTime, true), false, Gravity.CENTER, -1, controller.getTextColor(0), null);
		ViewUtils.setTextViewContent(controller.rootView, R.id.closenewswindow, ViewUtils.getStringSafe(this, R.string.closenotify), false, Gravity.CENTER, -1, controller.getTextColor(0), null);

		// The popup always works on one section; refreshList, closePopup, refreshItems and the
		// menu handlers all index sections[0].
		controller.sections = new ContactSection[1];
		controller.sections[0] = new ContactSection();
		controller.sections[0].items = new ArrayList<>();
		
		controller.layoutMode = layoutMode;
		
		// Large text in car mode scales the section text by 1.4, for example from 1.0 to 1.4.
		if( AppSettings.carMode && AppSettings.carModeLargeText ) controller.sections[0].textScale *= 1.4f;
		
		// popupTransparency is a percent, so a value of 40 gives an alpha of 1.0 - 0.4 = 0.6.
		controller.rootView.setAlpha(1.0f - AppSettings.popupTransparency/100.0f);
		// With countByDelta off, refreshList takes the number of new items from reloadTab's return
		// value rather than from the change in list size.
		controller.countByDelta = false;
		
		// The item container is built in code and placed inside the layout's scroll view; items
		// added to the section are shown there.
		controller.sections[0].container = new SectionLayout(this);
		controller.sections[0].container.setOrientation(LinearLayout.VERTICAL);
		((SectionLayout) controller.sections[0].container).setInfoFunctions(controller);
		
		controller.sections[0].scrollView = (ScrollView)controller.rootView.findViewById(NPFog.d(R.id.isselected));
		controller.sections[0].scrollView.addView(controller.sections[0].container);
		
		int contextMenuId = NPFog.d(R.id.contextmenu);
		View view = controller.rootView.findViewById(contextMenuId);
		// The Menu key later opens the context menu of this same view, and its entries come from
		// contextMenuListener.
		registerForContextMenu(view);
		controller.rootView.findViewById(contextMenuId).setOnCreateContextMenuListener(contextMenuListener);
		
		view = contentView;
		// The unlock, close and snooze buttons share one click handler and one touch handler, told
		// apart by view id.
		ViewUtils.setClickListeners( view, buttonIds, clickListener, touchListener );
		
		// Long-press menus on the main layout are wired only when long press is allowed. The plain
		// long-click listener is cleared so only the context menu reacts.
		if (!AppSettings.disableLongPress) {		
			int mainLayoutId = NPFog.d(R.id.mainlayout);
			controller.rootView.findViewById(mainLayoutId).setOnCreateContextMenuListener(pendingMenuListener);
			controller.rootView.findViewById(mainLayoutId).setOnLongClickListener(null);
		}
				
		// popupGravity 0 places the popup at the top, 2 at the bottom, and any other value in the
		// center.
		int ge = AppSettings.popupGravity != 0 ? ( AppSettings.popupGravity == 2 ? Gravity.BOTTOM : Gravity.CENTER) : Gravity.TOP;
		if( controller.rootView != null ) { 
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)controller.rootView.getLayoutParams();
			if( lp != null ) {
				lp.gravity = ge;
				controller.rootView.setLayoutParams(lp);
			}
		}

		missedCall = intent.getBooleanExtra("MISSEDCALL", false);
		
		boolean show1 = intent.getBooleanExtra("show", false);
		// A recreated activity counts as explicitly shown, so it does not restart beeps or screen
		// waking.
		if( show1 || savedInstanceState != null ) showRequested = true;
		
		// A popup that the user disabled is turned back on, and the setting saved, as soon as it
		// is created while the screen is off.
		if (AppSettings.popupDisabled) {				
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm != null && !pm.isScreenOn() && AppSettings.popupDisabled) {
				AppSettings.popupDisabled = false;
				AppSettings.saveSettings(instance);				
			}
		} 

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The lock overlay is used only with the lock screen enabled and car mode off. It is
		// inserted at index 1 of the root and shown first, then hidden at once unless the saved
		// state was locked, the screen counts as inactive, or the intent carries ISMISSEDCALL.
		if (AppSettings.lockScreenEnabled && !AppSettings.carMode) {
			boolean locked = savedInstanceState != null ? savedInstanceState.getBoolean("locked", false) : false;
			if (root != null) {
				lockView = new SecureToggleView (this);
				lockView.setLayoutParams(params);
				lockView.owner = this;
				lockView.show();
				root.addView(lockView, 1);
				
				// isScreenActive also extends the ten-second window after a recent wakeScreen, so
				// this check can change lastWakeTime.
				if (!locked && isScreenActive() && !intent.getBooleanExtra("ISMISSEDCALL", false)) lockView.hide();
			}
		} else lockView = null;
		
		updateCarModeButton();
		
		controller.initButtons(contentView);
		
		// paused is cleared before the first refresh so refreshList records message times and
		// schedules the per-minute time update; onPause sets it again.
		AppSettings.paused = false;
		AppSettings.popupShown = true;
		
		boolean recreated = savedInstanceState != null;
		
		getIntent().getAction();
		// Passing true after recreation only suppresses the automatic read-out. Beeps are already
		// held back by showRequested, which is also true on recreation.
		refreshList(recreated);
					
		// When the launch intent was handled, the popup was not explicitly shown, it is paused and
		// it was recreated, the task is moved behind other apps. Both paths register popupReceiver
		// exactly once, and onDestroy unregisters it.
		if (handleAction(this, intent) && !show1 && AppSettings.paused && savedInstanceState != null) {			
			try { 
				moveTaskToBack(true); 
			} catch (Exception ex) {
				IntentFilter iFilter = ViewUtils.buildIntentFilter(actions);			
				ContextCompat.registerReceiver(this, popupReceiver, iFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
				return;
			}
			int count = BackgroundService.pendingCount;
		}
		IntentFilter iFilter = ViewUtils.buildIntentFilter(actions);			
		ContextCompat.registerReceiver(this, popupReceiver, iFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	/**
	 * Permissions checked and requested together in onCreate with request code 1.
	 */
	public final String[] permissions = { "android.permission.READ_CONTACTS", "android.permission.READ_CALL_LOG", 
		"android.permission.CALL_PHONE", "android.permission.READ_SMS" };
	
	/**
	 * Views that get clickListener and touchListener in onCreate.
	 */
	public final int[] buttonIds = {R.id.unlocktext, R.id.closenewswindow, R.id.odlozit};
	
	/**
	 * Menu builder attached to the main layout when long press is allowed.
	 */
	public final ContextMenuBuilder pendingMenuListener = new ContextMenuBuilder(this, 0);
	
	/**
	 * Menu builder attached to the context menu view, which the Menu key also opens.
	 */
	public final ContextMenuBuilder contextMenuListener = new ContextMenuBuilder(this, 1);
		
	/**
	 * Request code for speech input; its result is written into the selected item's reply field in
	 * onActivityResult.
	 */
	private static final int REQUEST_VOICE_RECOGNITION = 12;

	
	/**
	 * The first touch anywhere stops the reminder sound, drops the sensor listeners and sends
	 * message 165. noReminder makes this happen once and also stops scheduleBeep and ACTION_BEEP
	 * from starting new beeps. The touch is then dispatched as usual.
	 */
	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev) {	
		if (!noReminder) {
			noReminder = true;
			controller.stopReminder(true);
			unregisterSensors();	
			controller.handler.sendEmptyMessage(165);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public final void finish() {
		// The fade-out is set after super.finish so it replaces the default exit animation.
		super.finish();
		overridePendingTransition(0, R.anim.fadeoff);
	}

	/**
	 * Copied into the controller in onCreate.
	 */
	public final int layoutMode = 1;
	
	public int currentState = -1;

	/**
	 * Sensor listeners are removed in unregisterSensors, in handleProximityChange and on pickup;
	 * unregisterSensors returns early while this manager is null.
	 */
	public SensorManager sensorManager;
	public Sensor proximitySensor, accelerometer;

	public boolean proximityRegistered = false, accelRegistered = false;
	/**
	 * -1 means no proximity reading yet; the first reading replaces it in onSensorChanged.
	 */
	public float lastProximity = -1.0f;
	/**
	 * Time in nanoseconds, from SensorEvent.timestamp, of the first proximity reading.
	 */
	public long proximityTimestamp = 0L;
	/**
	 * Set after the first accelerometer reading, so later readings skip the lying-flat check.
	 */
	public boolean shakeDetected = false;
	/** Set to let the next automatic read-out (message 166) pass once without speaking */
	public boolean skipSpeech;
	
	/**
	 * Null when the lock screen is off or car mode is on, so each use checks it.
	 */
	public SecureToggleView lockView;


	/**
	 * Acts on one change of the proximity value and then removes the proximity listener, so it
	 * fires at most once per registration. A value rising from 0 counts as uncovering: an optional
	 * vibration, then a wake when wakeOnUncover or car-mode waking is on. A value falling to 0
	 * from above wakes only with wakeOnCover. A zero timestamp returns before the listener is
	 * removed. lastProximity is not updated here.
	 */
	public final void handleProximityChange(float value, long ts) {
		if (ts == 0) return;
		
		if ( value > 0 && lastProximity == 0) {
			//we uncovered the sensor
			if (AppSettings.vibrateOnUncover) ViewUtils.vibratePattern(this, new long[]{0L, 250L} );
			if( AppSettings.wakeOnUncover || (AppSettings.carMode && AppSettings.carModeWakeScreen) ) {
				if (lockView != null && !AppSettings.disableLockScreen && !isScreenActive()) lockView.show();
				wakeScreen();
			}
			
		} else if (value == 0 && lastProximity > 0 && AppSettings.wakeOnCover) {
			if (lockView != null && !AppSettings.disableLockScreen && !isScreenActive()) lockView.show();
			wakeScreen();
		}
		
		sensorManager.unregisterListener(this, proximitySensor);
		proximityRegistered = false;
	}
	
	/**
	 * Reports the screen as not active for ten seconds after wakeScreen, and each such call pushes
	 * that window forward. For example, a wake at time t and a check at t + 4 s return false and
	 * move the window to end at t + 14 s. Outside the window the PowerManager answer is used, and
	 * false when there is no PowerManager.
	 */
	public final boolean isScreenActive() {		
		if (lastWakeTime != 0 && System.currentTimeMillis() - lastWakeTime < 10000) {
			lastWakeTime = System.currentTimeMillis();
			return false;
		}
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);		
	    if (pm != null) return pm.isScreenOn();
	    return false;

	}

	/**
	 * For each app-notification item (type 2) whose simSlot is not -1, broadcasts a
	 * clearnotification command inside this package, with the package part extracted from the
	 * item's number, the full number as KEY, and REMOVESUMMARY set. Does nothing when the section
	 * or its list is missing.
	 */
	public final void clearNotifications() {
		if (controller.sections == null || controller.sections[0] == null || controller.sections[0].items == null) return;
		
		String DISMISS = "com.meltara.smartnotify.NOTIFICATION_LISTENER";
		
		Iterator<?> iterator = controller.sections[0].items.iterator();
		HistoryItem message = null;
		while (iterator.hasNext()) { 
			message = (HistoryItem) iterator.next();
			if (message != null && message.type == 2 && message.simSlot != -1) {				
				Intent send = new Intent(DISMISS);
				send.setPackage("com.meltara.smartnotify");
				send.putExtra("command", "clearnotification");

				String pack = ViewUtils.extractPart(message.number);
				send.putExtra("package", pack);
				send.putExtra("KEY", message.number);
				send.putExtra("REMOVESUMMARY", true);
				
				sendBroadcast(send);
					
			}
		}
	}

	/**
	 * The wake lock is acquired with a ten-second timeout, so it releases itself without an
	 * explicit release. The timestamp stored here opens isScreenActive's ten-second window, and
	 * API 27+ devices also turn the screen on through the helper.
	 */
	public final void wakeScreen() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);		
	    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    @SuppressWarnings("deprecation")
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "smartnotify:MyWakeLock");
	    wakeLock.acquire(10000L);
	    lastWakeTime = System.currentTimeMillis();
		if (Build.VERSION.SDK_INT >= 27) WindowInsetsHelper.turnScreenOn(this);
	}
	
	/**
	 * Opens the per-contact settings screen with request code 1, filling the item's fields and,
	 * when stored extras exist, its tone, note text, color and call-screen symbol. The result is
	 * written back in onActivityResult. A missing activity is ignored.
	 */
	public final void openNumberSettings(HistoryItem item) {
		Intent intent = new Intent(controller.context, SmartNotifyNumberSettings.class);
		
		try {			
			// With a null ContactExtras and mode 1 this returns the stored entry or null; the
			// extras are only added when it is not null.
			ContactExtras extras = AppSettings.accessExtras(item.lookupKey, null, 1, item.maxLength);
			
		    intent.putExtra("FLAGS", item.stateFlags);
		    intent.putExtra("NUMBER", item.recipient);
		    intent.putExtra("NAME", item.extra);
		    intent.putExtra("ID", item.number);
		    intent.putExtra("ACTIVITYTYPE", 1);
		    intent.putExtra("TYPE", item.maxLength);
		    intent.putExtra("PERSON", item.slotIndex);
		    if (extras != null) {
		    	intent.putExtra("SMSTONE", extras.smsTone);
		    	intent.putExtra("TEXT", extras.text);
		    	intent.putExtra("COLOR", extras.color);
			    intent.putExtra("CALLSCREENSYMBOL", extras.callScreenSymbol);
		    }
		    
		    startActivityForResult(intent, 1);
		} catch ( ActivityNotFoundException ex) {			   
		}
	}
	
	/**
	 * Safe to call repeatedly: each listener is removed only while its flag says it is registered.
	 * An active alert is finished here as well, so every path that stops sensing also ends the
	 * alert.
	 */
	public final void unregisterSensors() {
		if (sensorManager == null) return;
		if (proximityRegistered) {
			sensorManager.unregisterListener(this, proximitySensor);
			proximityRegistered = false;
		}
		if (accelRegistered) {
			sensorManager.unregisterListener(this, accelerometer);
			accelRegistered = false;
		}
		if (AppSettings.alertActive) AppSettings.finishAlert();
	}
	
	/**
	 * Results are told apart by request code and applied only on RESULT_OK. Codes 15 and 16 go to
	 * the controller; the rest update the selected item or stored contact extras.
	 */
	@Override
	public final void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if( requestCode == 15 && resultCode == RESULT_OK ) {
			controller.handleResult(data, controller.selectedItem);
		
		} else if( requestCode == 16 && resultCode == RESULT_OK ) {
			controller.handleResult(data);
		
		} else if( requestCode == 11 && resultCode == RESULT_OK ) {
			// Contact picker result: the chosen number is resolved to a contact and added to the
			// target's reply draft as "name, label: number".
			HistoryItem target = selectedItem;
			if( target == null ) return;
			
			String number = data.getStringExtra("NUMBER");
			if( number == null ) return;

			HistoryItem newObject = new HistoryItem(controller);
			newObject.slotIndex = -1;
			newObject.recipient = number;
	
			if( controller.resolveContact(newObject, false, false) ) {
				String num = newObject.extra + ", " + ViewUtils.getPrefixLabel(newObject.extraFlags, 0, this, newObject.body, false) + ": " + AppSettings.formatNumber(newObject.recipient, true);
				
				// With no reply box yet, the item is expanded and the box opened with the contact
				// line as the whole draft. Otherwise the line is joined to the existing draft with
				// a space.
				if (target.editView == null) {
					controller.expandItem(target, true);
					target.draftText = num;				
					target.showReplyBox(null, true);
					target.refreshSmsText();
					return;
				}
				target.draftText = ViewUtils.joinNonEmpty(target.draftText, num, " ");
				if (!target.hasFlag(512L)) controller.expandItem(target, true);
				target.refreshSmsText();
			}

		} else if( requestCode == REQUEST_VOICE_RECOGNITION && resultCode == RESULT_OK ) {
			// Speech result: the first match fills the reply field and the cursor moves to its
			// end.
			if( selectedItem == null ) return;
			
			//get the result list
		    ArrayList<String> matches = 
		      data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		    
		    if( selectedItem.editView != null && matches.size() > 0 ) {
		    	EditText edit = (EditText) selectedItem.editView.findViewById(NPFog.d(R.id.view_tree_lifecycle_owner));
		    	if( edit == null ) return;

		    	String text = matches.get(0);
		    	// Unless the text must keep its case, it is trimmed and, when longer than two
		    	// characters, its first letter is capitalized: "ok then" becomes "Ok then", while
		    	// "hi" stays as it is.
		    	if( !AppSettings.keepCase(text) ) {		    		
		    		text = text.trim();
		    		if( text.length() > 2 ) {
		    			text = text.substring(0, 1).toUpperCase() + text.substring(1);
		    		}
		    	}
		    	edit.setText(text);
		    	edit.setSelection( text.length() );
		    }
		} else if( requestCode == 13 && resultCode == RESULT_OK ) {
			// Time picker result for the controller's selected item, which also becomes this
			// screen's selected item.
			HistoryItem item = controller.selectedItem;
			if( item == null ) return;
			
			selectedItem = item;
			
			item.sentDelay = data.getLongExtra("TIME", -1L);
			// A missing TIME (-1) or any time already past becomes 0, which clears the delay
			// before the character counter is redrawn.
			if( selectedItem.sentDelay < System.currentTimeMillis() ) selectedItem.sentDelay = 0L;
			HistoryItem item1 = selectedItem;
			item1.updateCharCounter(item1.draftText);
			
		} else if( requestCode == 6 && resultCode == RESULT_OK ) {
			// Note screen result. Nothing is stored unless a non-empty number came back.
			if( selectedItem == null ) return;
			
			Bundle extras = data.getExtras();
			String text;
			String number;
			if( extras != null ) {
				text = extras.getString("TEXT");
				number = extras.getString("NUMBER");
			} else {
				number = null;
				text = null;
			}
			if( number != null && number.length() > 0 ) {
				ContactExtras settings = AppSettings.accessExtras(number, null, 1, 0);
				if( settings == null ) settings = new ContactExtras();
				
				// Bit 0x800 follows whether the note text is non-empty, and the item's detail
				// shows the text only while that bit is set.
				if( text != null && text.length() > 0 ) settings.flags |= 0x800L;
				else settings.flags &= ~0x800L;
				settings.text = text;
				settings.type = 0;
				
				HistoryItem item = selectedItem;
				item.stateFlags = settings.flags;
				if( (0x800L & item.stateFlags) > 0L ) item.detail = text;
				else item.detail = "";
				
				// Mode 4 writes the changed extras back for the number before the settings are
				// saved and the item is redrawn.
				AppSettings.accessExtras(number, settings, 4, 0);
				AppSettings.saveSettings(this);
				selectedItem.updateViews(true);
			}
			
		} else if( requestCode == 1 && resultCode == RESULT_OK ) {

			// Number settings result. The item is looked up by its ID in section 0 when the
			// controller's mode is 1 and in section 1 otherwise; an unknown ID changes nothing.
			long flags = data.getLongExtra("FLAGS", 0L);
			String number = data.getStringExtra("ID");
			int type = data.getIntExtra("TYPE", 0);

			int where = controller.mode != 1 ? 1 : 0;
			HistoryItem item = controller.findItem( where, -1, number );
			if( item == null ) return;
			
			item.stateFlags = flags;
			item.maxLength = type;
			
			// Builds a fresh extras record from the result, so fields the settings screen did not
			// return take their defaults, such as white for COLOR and -1 for DEFAULTSIM.
			ContactExtras extras = new ContactExtras();
			extras.flags = flags;
			extras.smsTone = data.getStringExtra("SMSTONE");
			extras.text = data.getStringExtra("TEXT");
			extras.type = type;
			extras.color = data.getIntExtra("COLOR", Color.WHITE);
			extras.defaultSim = data.getIntExtra("DEFAULTSIM", -1);
			
			extras.callScreenSymbol = data.getStringExtra("CALLSCREENSYMBOL");
			
			if ((extras.flags & 0x800L) > 0) item.detail = extras.text;
			else item.detail = "";
			
			// Saved under the item's lookup key with the returned type, then written to settings.
			AppSettings.accessExtras(item.lookupKey, extras, 4, extras.type);			
			AppSettings.saveSettings(this);
			item.updateViews(true);
		}
	}
	
	/**
	 * Reloads due reminders into section 0, then reacts when new items appeared by updating
	 * last-seen times, starting beeps, waking the screen and reading aloud. The popup closes when
	 * the list ends up empty. doNotUpdateSensors only suppresses the automatic read-out.
	 */
	public final void refreshList(boolean doNotUpdateSensors) {
		// Cleared at both exits, including the early return after closePopup.
		inRefresh = true;
				
		long curTime = System.currentTimeMillis();
		// Reminder rows are reloaded unless the stored stamp is above the current one; the stamp
		// is stored after the load.
		if (loadedReminderChange <= AppSettings.reminderChangeStamp) {
			if (controller.loadCount > 0) controller.loadCount = -1;
			// Due rows are those marked new, or pending with a non-zero alarm time that has
			// passed, oldest first. For example, with curTime 1000 a pending row with timealarm
			// 900 is due, while one with timealarm 0 never is.
			String sqlCond = "new=1 OR (pending=1 AND " + curTime + ">=timealarm AND timealarm>0)";
			Cursor readReminders = ((SQLiteDatabase)controller.database.db).query("reminders", null, sqlCond, null, null, null, "timeadded ASC");
			if( readReminders.getCount() > 0 ) {
											
				readReminders.moveToFirst();					
				do {
					long number = ViewUtils.getLongColumn( readReminders, "id" );
					long rowId = ViewUtils.getLongColumn( readReminders, "_id" );
					String key = ViewUtils.getStringColumn( readReminders, "textdata1");
					int type = ViewUtils.getIntColumn( readReminders, "type");
					int msgType = ViewUtils.getIntColumn( readReminders, "intdata1");					
					// An existing item with the same key is reused, and for most types it stops
					// the row from being rebuilt.
					HistoryItem oldItem1 = controller.findItemByKey(key);
					int[] highlightIds = AppController.colorResources;
					
					// Type 22 rows with intdata1 other than -1 continue as that type; for example
					// intdata1 0 is handled below as a text message. With -1 the row becomes an
					// app-notification item (type 2) built here.
					if( type == 22 ) {
						if( msgType != -1 ) {
							type = msgType;
						} else {
							AppController controller = this.controller;
							controller.prepareSection(0);
							oldItem1 = controller.findItemByKey(key);
							if( oldItem1 == null ) {
								oldItem1 = new HistoryItem( controller );
								// A new item joins the list only in mode 1; otherwise it is only
								// filled in.
								if( controller.mode == 1 ) controller.addItem( 0,  oldItem1 );
							}
							oldItem1.listIndex = 0;
							ViewUtils.getIntColumn( readReminders, "intdata1" );

							oldItem1.parent = oldItem1;
							oldItem1.type = 2;
							int s = controller.sections[0].kind;
							// The numeric id is a placeholder; number is set to the row's key at
							// the end of this block.
							oldItem1.number = Long.toString( ViewUtils.getLongColumn( readReminders, "id" ) );										
							oldItem1.cachedIcon = ViewUtils.getIntColumn( readReminders, "color" );
							oldItem1.timestamp = ViewUtils.getLongColumn( readReminders, "time" );
							oldItem1.timeEnd = ViewUtils.getLongColumn( readReminders, "timeend" );
							oldItem1.extra = ViewUtils.getStringColumn( readReminders, "title" );
							oldItem1.recipient = ViewUtils.getStringColumn( readReminders, "number" );
							if( oldItem1.recipient == null ) oldItem1.recipient = "";
							oldItem1.simSlot = ViewUtils.getIntColumn( readReminders, "simid" );
							oldItem1.body = ViewUtils.getStringColumn( readReminders, "text" );
							oldItem1.bigText = ViewUtils.getStringColumn( readReminders, "bigtext" );
							oldItem1.slotIndex = ViewUtils.getIntColumn( readReminders, "longdata1" );
							oldItem1.notificationKey = ViewUtils.getStringColumn( readReminders, "textdata1" );							
							oldItem1.contactIcon = AppController.readBitmap(readReminders, "blobdata2");
							oldItem1.largeIcon = AppController.readBitmap(readReminders, "blobdata1");
							// Avatars are cropped to 14 dp. The contact icon follows the
							// round-avatar setting, while the large image is never rounded.
							if( oldItem1.contactIcon != null ) oldItem1.contactIcon =  ViewUtils.cropBitmapRounded(oldItem1.contactIcon, controller.dpUnit*14, controller.darkTheme, AppSettings.roundAvatars, true, 0, false);
							if( oldItem1.largeIcon != null ) oldItem1.largeIcon =  ViewUtils.cropBitmapRounded(oldItem1.largeIcon, controller.dpUnit*14, controller.darkTheme, false, false, 0, false);
							NotificationHistory nh = NotificationHistory.instance;
							// Actions and the content intent come from the stored notification
							// under the same key. A separate "CONTENTINTENT-" entry, when present,
							// replaces the content intent.
							Notification n = (Notification) nh.entries.get(oldItem1.notificationKey);
							if(n != null) {
								oldItem1.attachments = n.actions;
								oldItem1.pendingIntent = n.contentIntent;
							}
							PendingIntent contentIntent = (PendingIntent) nh.entries.get("CONTENTINTENT" + "-" + oldItem1.notificationKey);
							if( contentIntent != null) oldItem1.pendingIntent = contentIntent;
							
							// Without a contact picture, a letter avatar is drawn from the title
							// in the color picked by the avatar style.
							if (oldItem1.contactIcon == null) {
								oldItem1.contactIcon = ViewUtils.createLetterAvatar(controller.resolveColor(highlightIds[ AppSettings.avatarStyle ]), oldItem1.extra, 0.7f, false, AppSettings.avatarStyle == 6, 0);
							}
							// Extras are looked up under the base key with type 2; when found,
							// they replace the flags, lookup key and detail text.
							oldItem1.lookupKey = SNNotificationService.getBaseKey(oldItem1.notificationKey);
							oldItem1.maxLength = 2;

							
							ContactExtras extras = AppSettings.accessExtras(oldItem1.lookupKey, null, 1, 2);
							if (extras != null) {
								oldItem1.stateFlags = extras.flags;
								oldItem1.lookupKey = extras.key;
								oldItem1.detail = extras.text;
							}
							oldItem1.subject = ViewUtils.getStringColumn( readReminders, "description" );
							// The same flag value is set on the MMS items built below.
							oldItem1.setFlag( 131073L, true );
							oldItem1.number = key;															
						}
					}
					
					// Type 26 rows (MMS) are rebuilt from the row itself when textdata3 is null.
					// Otherwise the MMS store is queried by the row's id.
					if( type == 26 ) {
						AppController controller = this.controller;
						String number1 = Long.toString( number );									
						boolean fixed = ViewUtils.getStringColumn( readReminders, "textdata3") == null;
						ContentResolver resolver = controller.resolver;
						controller.prepareSection(0);
						// Outside mode 1 a new item is always built, even when one with this key
						// exists.
						oldItem1 = controller.mode == 1 ? controller.findItemByKey(key) : null;
						if( oldItem1 == null ) {
							oldItem1 = new HistoryItem( controller );
							oldItem1.number = number1;	
						
							if( controller.mode == 1 ) controller.addItem( 0,  oldItem1 );
						}
						if( fixed ) {											
							oldItem1.number = number1;
							oldItem1.cachedIcon = ViewUtils.getIntColumn( readReminders, "color" );
							oldItem1.timestamp = ViewUtils.getLongColumn( readReminders, "time" );
							oldItem1.timeEnd = ViewUtils.getLongColumn( readReminders, "timeend" );
							oldItem1.extra = ViewUtils.getStringColumn( readReminders, "title" );
							oldItem1.recipient = ViewUtils.getStringColumn( readReminders, "number" );
							oldItem1.simSlot = ViewUtils.getIntColumn( readReminders, "simid" );
							oldItem1.bigText = ViewUtils.getStringColumn( readReminders, "text" );
							oldItem1.subject = ViewUtils.getStringColumn( readReminders, "description" );
							oldItem1.slotIndex = ViewUtils.getIntColumn( readReminders, "longdata1" );
							oldItem1.notificationKey = ViewUtils.getStringColumn( readReminders, "textdata1" );							
							oldItem1.contactIcon = AppController.readBitmap(readReminders, "blobdata2");
							oldItem1.largeIcon = AppController.readBitmap(readReminders, "blobdata1");
							if( oldItem1.largeIcon != null ) oldItem1.largeIcon =  ViewUtils.cropBitmapRounded(oldItem1.largeIcon, controller.dpUnit*14, controller.darkTheme, false, true, 0, false);									
							oldItem1.type = 26;
							oldItem1.setFlag( 131073L, true );
							controller.updateItem(oldItem1);
						} else {									
							// If the query throws, the item is dropped, so the check after the row
							// loop removes this reminder row. A query that finds nothing keeps the
							// item with only its number set.
							Uri partURI = Uri.parse("content://mms/");
							String selection = "_id = " + number1;
							Cursor c;
							try {
								c = controller.resolver.query(partURI, null, selection, null, null);
							} catch( Exception e) { 
								c = null;
								oldItem1 = null;
							}
							if( oldItem1 != null ) {
								if (c != null && c.getCount() > 0) {
									c.moveToFirst();									
									oldItem1.subtitle = MmsSupport.getAddressNumber( resolver, number1, true );
									// Only the first of several ';'-separated addresses is used:
									// "123;456" gives the recipient "123".
									String sn = oldItem1.subtitle != null && oldItem1.subtitle.length() != 0 ? oldItem1.subtitle.split("[;]")[0] : null;										
									oldItem1.recipient = sn;	
									oldItem1.parent = oldItem1;
									oldItem1.listIndex = 0;
									oldItem1.summary = AppSettings.formatNumber(sn, true );									
									oldItem1.lookupKey = oldItem1.recipient;
									oldItem1.extra = oldItem1.summary;
									// Flag 8 is set when the message is unread, and flag 1024 when
									// msg_box is 2.
									oldItem1.setFlag(8L, ViewUtils.getIntColumn( c, "read") == 0);
									oldItem1.setFlag(1024L, ViewUtils.getIntColumn( c, "msg_box") == 2);
									if( controller.mode != 0 ) oldItem1.priority = ViewUtils.getDayNumber(oldItem1.timestamp);
									if( AppSettings.dualSim && AppSettings.simColumnIndex >= 0 ) oldItem1.simSlot = AppSettings.getSimId( c );									
									oldItem1.slotIndex = -1;
									oldItem1.type = 26;
									if( controller.mode == 1 ) {
										controller.resolveContact(oldItem1, false, false );
										controller.loadPhoto(oldItem1, AppSettings.roundAvatars);
										
										if( oldItem1.contactIcon == null ) {
											oldItem1.contactIcon = ViewUtils.createLetterAvatar(controller.resolveColor( highlightIds[AppSettings.avatarStyle] ), "?", 0.7f, true, AppSettings.avatarStyle == 6, 0);
										}
										oldItem1.largeIcon = MmsSupport.getFirstImage( resolver, number1 );
										if (oldItem1.largeIcon != null) oldItem1.largeIcon = ViewUtils.cropBitmapRounded(oldItem1.largeIcon, controller.dpUnit*14, controller.darkTheme, false, true, 0, false);
										
										oldItem1.bigText = MmsSupport.getFirstMmsText( resolver, number1 );							
										if( ViewUtils.isEmpty(oldItem1.bigText) ) oldItem1.bigText = MmsSupport.GetBodyText( resolver, oldItem1.number );
									}	
									String sub = ViewUtils.getStringColumn( c, "sub");
									if( sub != null ) {
										try {
											// Re-reads the subject's bytes as ISO-8859-1 and
											// decodes them as UTF-8, which restores a UTF-8
											// subject that was read as Latin-1. An unsupported
											// charset drops the subject.
											sub = new String( sub.getBytes("ISO-8859-1"), "UTF-8");
										} catch(UnsupportedEncodingException ex ) {
											sub = null;
										}
									}
									oldItem1.subject = sub;
									// The date column is in seconds, so a value of 5 becomes 5000
									// ms.
									oldItem1.timestamp = ViewUtils.getLongColumn( c, "date" ) * 1000L;
									oldItem1.priority = ViewUtils.getDayNumber(oldItem1.timestamp);				
									if ( oldItem1.recipient != null ) 
										oldItem1.summary = ViewUtils.getContactLabelPrefix( controller.context, oldItem1.recipient) + oldItem1.recipient;
									
									oldItem1.lookupKey = oldItem1.recipient;											
									if( controller.mode != 2 ) {
										ContactExtras extras = null;
										// listIndex was set to 0 above, so the extras lookup runs
										// when section 0 is of kind 4 or the mode is not 0.
										if( oldItem1.listIndex == 1 || controller.sections[oldItem1.listIndex].kind == 4 || controller.mode != 0 ) extras = AppSettings.accessExtras(oldItem1.lookupKey, null, 1, 0);
										if( extras != null ) {
											oldItem1.stateFlags = extras.flags;
											oldItem1.maxLength = extras.type;
											oldItem1.lookupKey = extras.key;
											oldItem1.detail = extras.text;												
										}
									}
									controller.updateItem(oldItem1);
								}
								// The item keeps its flag even when the MMS row was missing.
								if (c != null) c.close();										
								oldItem1.setFlag( 131073L, true );
							}
				        } 
						// Restores the unsent reply that onSaveInstanceState stored in textdata4.
						if( oldItem1 != null ) oldItem1.setSmsText(ViewUtils.getStringColumn( readReminders, "textdata4" ));
					} else if( oldItem1 == null ) {
						if( type == 28 ) {
							oldItem1 = controller.addCustomItem(0, key, ViewUtils.getLongColumn( readReminders, "time"), null, 
														ViewUtils.getStringColumn( readReminders, "text" ), false);
							
							if( oldItem1 != null ) {
								oldItem1.setSmsText(ViewUtils.getStringColumn( readReminders, "textdata4" ));
								oldItem1.number = key;
							}
						} else if (type == 1) {						
							AppController controller = this.controller;
							String number1 = Long.toString( number );
							controller.prepareSection(0);
							Cursor c = controller.queryCallLog(-1, "_id = " + number1);
							if( c == null ) oldItem1 = null;
							else {					
								if( c.getCount() == 1 ) {											
									c.moveToFirst();								 		 								
									oldItem1 = controller.createCallItem( c, 0, null, 0L, null);
									if( controller.mode == 1 ) controller.addItem( 0,  oldItem1);
								} else oldItem1 = null;
								c.close();
							}
							if( oldItem1 != null ) oldItem1.setSmsText(ViewUtils.getStringColumn( readReminders, "textdata4" ));
						} else if (type == 20) {
							AppController controller = this.controller;
							Cursor c = AppSettings.queryEvent(controller.context, key);
							if (c != null) {
								c.moveToFirst();
								controller.prepareSection(0);
								oldItem1 = c.getCount() > 0 ? controller.createItemFromCursor(0, c) : null;
								c.close();
							} else oldItem1 = null;
						} else if (type == 0) {					
							AppController controller = this.controller;
							String number1 = Long.toString( number );							
							boolean sent = ViewUtils.getIntColumn( readReminders, "sent") == 1;
							controller.prepareSection(0);
							String selection = "_id = " + number1;
							Cursor c = controller.querySms( sent ? 1 : 2, -1, selection );
							if ( c != null ) {											
								if( c.getCount() == 0 ) {
									// Retry in the other message box
									sent = !sent;
									c.close();
									c = controller.querySms( sent ? 1 : 2, -1, selection );
								}

								if( c == null ) oldItem1 = null;
								else {
									if( c.getCount() == 1 ) {											
										c.moveToFirst();								 		 								
										oldItem1 = controller.createSmsItem( c, 0, sent, null, 0L, null);
										if( controller.mode == 1 ) controller.addItem( 0,  oldItem1);
									} else oldItem1 = null;
									c.close();
								}
							} else oldItem1 = null;
							if( oldItem1 != null ) oldItem1.setSmsText(ViewUtils.getStringColumn( readReminders, "textdata4" ));
						}
					}
					// Items that were found or built are linked to their reminder row and key.
					// Rows that give no item, including failed lookups and types not handled
					// above, are deleted from the reminder database.
					if( oldItem1 != null ) {
						oldItem1.cacheKey = key;
						oldItem1.reminderRowId = rowId;
						oldItem1.setFlag(1L, true); 
					} else {
						controller.database.remove(key, false);
					}						

					
				} while( readReminders.moveToNext() );				
			}
			readReminders.close();
												
			loadedReminderChange = AppSettings.reminderChangeStamp;
		}

		// The old size is read before reloadTab so that countByDelta can measure growth instead of
		// using reloadTab's own count.
		int size = controller.sections[0].items != null ? controller.sections[0].items.size() : 0;
		int delta = controller.reloadTab(0, 0, null);

		BaseAdapter adapter = controller.sections[0].adapter;
		if( adapter != null ) adapter.notifyDataSetChanged();
		
		if( controller.countByDelta ) delta = controller.sections[0].items.size() - size;
		
		int pendingCount = BackgroundService.pendingCount;
		if( delta > 0 ) {
			
			// Alarms are written when keepAlarms is on and countItems(1, false) is non-zero.
			if (controller.countItems(1, false) > 0 && AppSettings.keepAlarms) AppSettings.writeAlarms(this);
			
			long time;
			time = controller.latestTime(0);
			// Last-seen times only move forward and only while the popup is not paused.
			if( time != 0 && AppSettings.lastSmsTime < time && !AppSettings.paused) AppSettings.lastSmsTime = time;
			time = controller.latestTime(26);
			if( time != 0 && AppSettings.lastMmsTime < time && !AppSettings.paused) AppSettings.lastMmsTime = time;
			time = 0;

			ArrayList<?> list = controller.sections[0].items;
			if( list != null ) {
				int size1 = list.size();
				// Finds the newest timestamp among call items (type 1); the scan stops at the
				// first null entry.
				for( int index = 0;  index < size1; index++ ) {
					HistoryItem item = (HistoryItem) controller.sections[0].items.get( index );
					if( item == null ) break;
					if (item.type == 1) if (time < item.timestamp) time = item.timestamp;
				}
			}

			
			if( time != 0 && AppSettings.lastCallTime < time && !AppSettings.paused ) AppSettings.lastCallTime = time;
			AppSettings.saveSettings(controller.context);	
			lastRefreshTime = System.currentTimeMillis();

			// Beeps start only when not paused, no overlay is shown, the list has items, repeats
			// and reminders are enabled, car mode does not suppress them, both shouldAlert checks
			// pass, and the popup was not explicitly shown.
			if( !AppSettings.paused && !BackgroundService.overlayShown ) {
				ArrayList<?> current = controller.sections[0].items;
				if (current != null && current.size() > 0 && AppSettings.reminderRepeat > 0L && AppSettings.reminderEnabled && ( !AppSettings.carMode || !AppSettings.carModeNoReminder ) &&
					controller.shouldAlert(2L, delta, false) &&
					controller.shouldAlert(0L, delta, true) ) 
					if( !showRequested ){	
						// Example: reminderRepeat 3 allows three beeps. With custom intervals
						// "30,60,120" the count is 3 as well, and scheduleBeep then uses 30, 60
						// and 120 seconds instead of the fixed interval.
						noticesCount = AppSettings.reminderRepeat;
						beepCounter = 1;
						if( AppSettings.customIntervals )
							noticesCount = AppSettings.parseLongArray(AppSettings.intervalList, false, 60).length;
								
						// The first beep is due after reminderInterval minutes: 1.5 gives
						// round(1.5 * 60000) = 90000 ms. Counter 1 selects the first custom
						// interval when those are used.
						scheduleBeep( Math.round(AppSettings.reminderInterval * 60000.0f), 1 );
						lastBeepTime = lastRefreshTime;	
				        controller.handler.sendEmptyMessageDelayed(15, 1000L);
					}
			}
			// Waking on a new message needs the setting or car-mode waking, a passing shouldAlert
			// check, call state 0 and no explicit show.
			if( (AppSettings.wakeOnMessage || (AppSettings.carMode && AppSettings.carModeWakeScreen)) && controller.shouldAlert(64L, delta, false) && AppSettings.getCallState(controller.context) == 0 && !showRequested ) {
				// In car mode with screen waking the lock overlay is not shown, so the screen
				// wakes straight to the list.
				if (lockView != null && !isScreenActive() && !AppSettings.disableLockScreen && (!AppSettings.carMode || !AppSettings.carModeWakeScreen)) lockView.show();
				wakeScreen();
			}
			
			// The read-out waits for onInit when the engine is not ready. Otherwise any queued
			// message 166 is replaced by one 2.5 s away, so bursts of refreshes give a single
			// read-out.
			if ( (AppSettings.autoSpeak || (AppSettings.carMode && AppSettings.carModeSpeak)) && !showRequested && !doNotUpdateSensors && AppSettings.getCallState(this) == 0) {
				if (!ttsReady) speakPending = true;
				else {
					controller.handler.removeMessages(166);
					controller.handler.sendEmptyMessageDelayed(166, 2500L);
				}
			}
		}		
		
		// An empty list closes the popup, except once after a missed call: then message 152 is
		// sent after 0.5 s and missedCall is cleared, so the next empty refresh closes.
		if( controller.sections[0].items == null || controller.sections[0].items.size() == 0  ) {
			inRefresh = false;
			
			if( !missedCall ) {
				closePopup(false);
				return;
			}
			controller.handler.sendEmptyMessageDelayed(152, 500L);
			missedCall = false;
		}		
		
		// While visible, times are redrawn and message 60 is re-queued every minute, with no
		// duplicate queued. onPause removes it and onResume queues it again.
		if(!AppSettings.paused) {
			controller.updateTimes(0);
			controller.handler.removeMessages(60);
			controller.handler.sendEmptyMessageDelayed(60, 60000L);
		}

		inRefresh = false;
	}
	
	/**
	 * Sound slots refilled on every beep by collectSounds and fillDefaultSound; only slot 0 is
	 * played.
	 */
	public final String[] soundUris = new String[132];
	
	/**
	 * Only element 0 is set, to the play count, and the player starts only when it is positive.
	 */
	public long[] vibratePattern;

	/**
	 * Ends the popup. Sensors stop, text and MMS items are marked read, the root is hidden and
	 * posted notifications cleared, and the reminder, alarm and notifications are cancelled before
	 * finish. delayed only adds a refreshItems pass, used after a snooze or a move to pending.
	 */
	public final void closePopup( boolean delayed ) {
		int count = BackgroundService.pendingCount;
		
		unregisterSensors();	
		if( controller.sections[0].items != null )
			for( int index = 0; index < controller.sections[0].items.size(); index++ ) {
				HistoryItem item = (HistoryItem) controller.sections[0].items.get( index );
				if( item == null ) break;
				if( item.type == 0 || item.type == 26 ) item.markRead(false, false);
			}
		controller.handler.sendEmptyMessage(165);
		
		// Hiding and clearing run only when the section's container exists, which onCreate always
		// builds.
		if( controller.sections[0].container != null ) {
			controller.rootView.setVisibility(View.INVISIBLE);
			
			clearNotifications();
			
			if( delayed ) refreshItems(0, true);
		}
  
		AppSettings.updatePendingNotification( this );
		if( AppSettings.keepAlarms ) AppSettings.writeAlarms(this);
		AppSettings.saveSettings(this);
		
		controller.stopReminder(true);
		AppSettings.clearAlarm(this);
		AppSettings.activeIndex = -1;
		ViewUtils.cancelNotifications(this);
		AppSettings.popupShown = false;
		finish();
	}
	
	/**
	 * Runs processAndDisplay on each item of section 0, with a feature check that is strict only
	 * when where is 1. Afterwards the adapter is refreshed and SN_MAIN_UPDATE is broadcast.
	 */
	public final void refreshItems( int where, boolean tag ) {
		if( controller.sections[0].items == null ) return;
		boolean here = AppController.checkFeature( controller.context, where == 1, R.string.setaspending, controller.mode, true );
		for( int index = 0; index < controller.sections[0].items.size(); index++ ) {
			HistoryItem item = (HistoryItem) controller.sections[0].items.get( index );
			if( item == null ) break;
			// Removed items shift the list, so the same index is checked again
			if( item.processAndDisplay( where, here, tag ) ) index--;
		}
		
		BaseAdapter adapter = controller.sections[0].adapter;
		if( adapter != null ) adapter.notifyDataSetChanged();
		Intent intent = new Intent("SN_MAIN_UPDATE");
		sendBroadcast(intent);
	}
	
	/**
	 * Stops any running reminder and, when rules allow, sets an alarm that broadcasts ACTION_BEEP
	 * after delay ms with COUNTER counter + 1. Silent ringer mode, a disabled weekday, quiet hours
	 * or an exhausted custom list return without a new alarm, but the old reminder is already
	 * stopped.
	 */
	public final void scheduleBeep( long delay, int counter ) {
		if( noReminder ) return;
		controller.stopReminder(true);
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		if( ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_SILENT ) return;
		
		// Minutes since midnight: 23:00 gives 1380. With hours 480 to 1320 (08:00 to 22:00) that
		// is outside. With 1320 to 420 overnight, 600 (10:00) is both below 1320 and above 420, so
		// also outside.
		int minutes = hour * 60 + minute;
		// Outside the allowed hours (crossing midnight when the start is after the end) only calls, messages or events may still alert
		if( (AppSettings.activeFrom <= AppSettings.activeTo ? minutes < AppSettings.activeFrom || minutes > AppSettings.activeTo
				: minutes < AppSettings.activeFrom && minutes > AppSettings.activeTo) && AppSettings.limitHours
				&& (!AppSettings.alwaysForCalls || controller.countItems(1, true) == 0) ) {
			boolean allowed = false;
			if( AppSettings.alwaysForMessages ) {
				int messages = controller.countItems(0, true);
				allowed = controller.countItems(26, true) + messages != 0;
			}
			if( !allowed && (!AppSettings.alwaysForEvents || controller.countItems(20, true) == 0) ) return;
		}
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so Sunday reads index 0.
		if( !AppSettings.reminderDays[calendar.get(Calendar.DAY_OF_WEEK) - 1] ) return;
		
		if( AppSettings.customIntervals ) {
			long[] intervals = AppSettings.parseLongArray(AppSettings.intervalList, false, 60);
			// With custom intervals the list is indexed by counter - 1 and the value is in
			// seconds. For example, a list of 30,60,120 with counter 2 gives 60 s, or a 60000 ms
			// delay. If the list has no entry at counter, the delay is -1 and no further beep is
			// scheduled.
			delay = 1000L * (intervals != null && intervals.length >= counter ? intervals[counter - 1] : -1L);
			if( delay < 0L ) return;
		}
		Intent intent = new Intent(this, SNBroadcastReceiver.class);
		intent.setAction(ACTION_BEEP);
		intent.putExtra("COUNTER", counter + 1);
		int count = BackgroundService.pendingCount;
		// Request code 1 with FLAG_UPDATE_CURRENT replaces the previous beep intent. ACTION_BEEP
		// is ignored while controller.beepIntent is null, so beeps only run after this call.
		controller.beepIntent = ViewUtils.getBroadcastPendingIntent(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		ViewUtils.scheduleAlarm(this, controller.beepIntent, delay, -1);
	}

	public final ConfirmClickListener keyListener = new ConfirmClickListener(this, 1);

	/**
	 * Unregisters the receiver registered in onCreate, shuts down speech, hides the keyboard if
	 * the controller shows it, and closes the reminder database before the base class runs.
	 */
	@Override
	public final void onDestroy() {
		resumedState = 2;
		unregisterReceiver(popupReceiver);
		if (speech != null) speech.shutdown();
		if( controller != null && controller.keyboardShown ) {
			InputMethodManager keyboard = (InputMethodManager)
		        getSystemService(Context.INPUT_METHOD_SERVICE);

			View view = getCurrentFocus();
			if( view != null ) keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
			controller.keyboardShown = false;
		}
		
		ReminderDatabase database = controller.database;
		if( database != null ) database.close();
		super.onDestroy();
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) 
	{
		// Most entries need the controller's selected item and do nothing while it is null; the
		// selected item is redrawn after the switch.
		HistoryItem sms = controller.selectedItem;
		Intent intent;

		switch (item.getItemId()) 
		{
		case 300:
			if( sms == null ) break;
			if( AppController.checkFeature(controller.context, true, -1, controller.mode, true) ) AppController.showReminderDialog(this, sms);
			break;
		case 302:
			if( AppController.checkFeature( controller.context, true, R.string.setaspending, controller.mode, true ) && sms != null ) {
				// Marks the item pending with an alarm 31536000000 ms ahead, which is 365 days.
				AppSettings.schedulePending(controller.context, null, "PENDING", sms, sms.type, System.currentTimeMillis() + 31536000000L);			
				ViewUtils.notifyMovedToPending(this, controller.mode);
				AppSettings.updatePendingNotification(this);
			}
			break;
		case 70:
			if( sms == null ) break;
			
			openNumberSettings(sms);
			break;
		// Moves all items to pending through refreshItems(1, false) and finishes directly, so
		// closePopup does not run and items are not marked read.
		case 100:
			controller.stopReminder(true);
			refreshItems(1, false);
			ViewUtils.notifyMovedToPending(this, controller.mode);
			AppSettings.updatePendingNotification(controller.context);
			ViewUtils.cancelNotifications(controller.context);
			clearNotifications();
			AppSettings.popupShown = false;
			finish();
			break;
		case 50:
			// Disables the popup and closes it; onCreate turns the popup back on when it is next
			// created with the screen off.
			AppSettings.popupDisabled = true;
			closePopup(true);
			break;
		case 51:
			// Each item without flag 32 and of type 0, 1 or 28 is made pending for 365 days. The
			// popup closes even when the feature check fails.
			if( AppController.checkFeature( controller.context,  true, R.string.setaspending, controller.mode, true ) ) {
				ContactSection[] sections = controller.sections;
				if( sections != null && sections[0] != null && sections[0].items != null ) {
					for( int index = 0; index < controller.sections[0].items.size(); index++ ) {
						HistoryItem entry = (HistoryItem) controller.sections[0].items.get( index );
						if( entry.hasFlag( 32L ) ) continue;
						
						if( entry.type == 0 || entry.type == 1 || entry.type == 28 ) {
							AppSettings.schedulePending(this, null, "PENDING", entry, entry.type, System.currentTimeMillis() + 31536000000L);	
							ViewUtils.notifyMovedToPending(this, controller.mode);
						}
					}
					AppSettings.updatePendingNotification(this);
				}
			}
			closePopup(true);
			break;
		case 20:
		   	if( sms == null ) break;
		   	
		   	controller.openNumber( sms.recipient );		   	
		   	break;
		case 29:
			if( sms == null ) break;

			// For MMS items the longer bigText is sent when present, otherwise the body.
			String body = sms.type == 26 && sms.bigText != null ? sms.bigText : sms.body;
			AppSettings.sendSms(this, null, -1, true, true, body, sms.simSlot, null);
			break;
		case 13:
			if( sms == null ) break;
			
			AppSettings.copyItemText(this, sms);
			break;
		case 17:
			if( sms == null ) break;
			
			sms.delete(false, false);
			controller.removeItem(0, sms.type, sms.number, true, sms.simSlot);
			controller.selectedItem = null;
			// Deleting the last item closes the popup; otherwise message 81 is sent.
			if( controller.sections[0].items.size() == 0 ) closePopup(false);
			else controller.handler.sendEmptyMessage(81);
			break;
		case 74:
			if( sms == null ) break;
			
			AppSettings.searchWeb(controller.context, sms.recipient, ViewUtils.getStringSafe(this, R.string.googlecom));
			break;
		case 75:
			if( sms == null ) break;
		
			selectedItem = sms;
			intent = new Intent(controller.context, SmartNotifyNote.class);
			
			// The note screen gets the stored note for the number, and its result returns under
			// request code 6.
			ContactExtras extras1 = AppSettings.accessExtras(sms.recipient, null, 1, 0);
			if (extras1 != null) intent.putExtra("TEXT", extras1.text);
			
			intent.putExtra("NUMBER", sms.recipient);
			startActivityForResult(intent, 6);				
					
			break;
		case 6:
			if( sms == null ) break;
			
			intent = new Intent(Intent.ACTION_VIEW);
		    // slotIndex holds the contact id used to build the contact URI.
		    Uri uri6 = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
		    								sms.slotIndex);

		    intent.setData(uri6);
		    try { 
			startActivity(intent);
		    } catch ( ActivityNotFoundException ex) {			   
			}
			break;
		case 19:
			if( sms == null ) break;
			AppSettings.shareItem(this, sms );
			break;
		case 25:
			if( sms == null ) break;
			AppSettings.forwardItem(this, sms );
			break;
			
		case 15:
			if( sms == null ) break;
			AppSettings.editContact(controller.context, sms.slotIndex );
			break;
		case 53:
			ContactExtras extras2 = new ContactExtras();
			extras2.flags = 1L;
			// Mode 2 and mode 3 on bit 1 of the extras pair with setting and clearing bit 1 of the
			// item's own flags.
			AppSettings.accessExtras(sms.lookupKey, extras2, 2, sms.maxLength);
			
			Toast.makeText(getBaseContext(), R.string.autodeleteontext, Toast.LENGTH_LONG).show();
			sms.stateFlags |= 1L;
			AppSettings.saveSettings(this);
			sms.updateViews(false);
			break;
		
		case 54:
			extras2 = new ContactExtras();
			extras2.flags = 1L;
			AppSettings.accessExtras(sms.lookupKey, extras2, 3, sms.maxLength);
			sms.stateFlags &= ~1L;
			
			Toast.makeText(getBaseContext(), R.string.autodeleteofftext, Toast.LENGTH_LONG).show();
			AppSettings.saveSettings(this);
			sms.updateViews(false);
			break;
		case 7:
			if( sms == null ) break;
			
			// Returns right away, so the selected item is not redrawn; the popup finishes only
			// when clearNotification returns true.
			if( sms.clearNotification() ) {
				AppSettings.sendWidgetUpdate(this, "WIDGET_UPDATE", false);
				AppSettings.popupShown = false;
				finish();
			}
			
			return super.onContextItemSelected(item);
		case 1:
			if( sms == null ) break;
			
			// Ids 1 and 2 set and clear flag 8 on the item and save that state.
			sms.setFlag(8L, true);
			sms.saveReadState();
			break;
		case 2:
			if( sms == null ) break;
			
			sms.setFlag(8L, false);
			sms.saveReadState();
			break;
		case 3:
			 if( sms == null ) break;
			 
			 try {
			     Intent callIntent = new Intent(Intent.ACTION_CALL);
			     callIntent.setData(Uri.parse("tel:" + sms.recipient));
			     
			     // The SIM extra is added only on dual-SIM setups with a known slot.
			     if( sms.simSlot != -1 && AppSettings.dualSim ) callIntent.putExtra("simSlot", sms.simSlot);
			     startActivity(callIntent);
			     
			 } catch ( ActivityNotFoundException ex) {
		     }
			break;
		case 4:
			if( sms == null ) break;
			
			AppSettings.sendSms(this, sms.recipient, -1, false, false, null, sms.simSlot, null);
			// Opening a reply clears flag 8 on the item without saving it.
			sms.setFlag(8L, false);		
			break;
		case 5:
			if( sms == null ) break;
			
			Intent intent8 = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:"+sms.recipient));
			 try { 
				startActivity(intent8);
			    } catch ( ActivityNotFoundException ex) {			   
				}
			break;
		case 8:
			Intent intent81 = new Intent(Intent.ACTION_VIEW);
		    intent81.setData(Uri.parse("sms:"));
		    try { 
			startActivity(intent81);
		    } catch ( ActivityNotFoundException ex) {			   
			}
			break;
		case 9:
			Intent intent82 = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);			
		    try { 
			startActivity(intent82);
		    } catch ( ActivityNotFoundException ex) {			   
			}
			break;
		case 10:
			Intent dialer = new Intent(Intent.ACTION_DIAL);
		    try { 
			startActivity(dialer);
		    } catch ( ActivityNotFoundException ex) {			   
			}
			break;
		case 26:
			if( sms == null ) break;
			
			selectedItem = sms;
			
			intent = new Intent(controller.context, ContactPicker.class);
			try {				
				intent.putExtra("SHOWRECENTS", true);			
				intent.putExtra("SHOWDETAIL", false);
				// The picked contact comes back under request code 11 and is added to the selected
				// item's draft.
				startActivityForResult(intent, 11);
				
			} catch ( ActivityNotFoundException ex ) {			   
			}
			
			break; 
		case 11:
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType("vnd.android-dir/mms-sms");

			try { 
			startActivity(intent);
		    } catch ( ActivityNotFoundException ex) {			   
			}
			break;
		default: 
			// Ids 30 to 40 map to snoozeTimes entries 0 to 10; id 33 snoozes by snoozeTimes[3].
			// The popup then finishes without closePopup.
			if( item.getItemId() >= 30 && item.getItemId() <= 40 ) {
				controller.stopReminder(true);
				controller.snooze(AppSettings.snoozeTimes[item.getItemId() - 30], null, true);
				refreshItems(-1, false);
				AppSettings.updatePendingNotification(this.controller.context);
				ViewUtils.cancelNotifications(controller.context);
				clearNotifications();
				AppSettings.popupShown = false;
				this.finish();
			}
			break;
		}

		if( sms != null ) sms.updateViews(true);
		return super.onContextItemSelected(item);
	}

	/**
	 * Applies one intent action to the popup. The return value is only used by onCreate, where
	 * true, together with other checks, sends the task to the back. A null action returns false.
	 */
	public final boolean handleAction( final Context context, final Intent intent ) {
		String action = intent.getAction();
		if( action == null ) return false;
		Bundle data = null;
		
		// Removes one app-notification item by ID and NOTIFICATIONNUMBER. Missing extras return
		// true with no change, and an emptied list closes the popup.
		if( action.equals(ACTION_REMOVENOTIFICATIONITEM) ) {
			data = intent.getExtras();
			if( data == null ) return true;		
			String id = data.getString("ID");

			int number2 = data.getInt("NOTIFICATIONNUMBER");			
			controller.removeItem(0, 2, id, false, number2);

			if( controller.getItemCount() == 0 ) {
				closePopup(false);
				return true;	
			}

			controller.handler.sendEmptyMessage(81);
			return true;	
		}
		if( action.equals(ACTION_MOVEPOPUPTOBACKGROUND) ) {
			try { moveTaskToBack(true); } catch (Exception ex) { return true; } 
			int count = BackgroundService.pendingCount;
			
			return true;		
		}		
		if( action.equals(ACTION_UPDATECARBUTTON) ) {
			updateCarModeButton();		
			return true;
		}
		if( action.equals(ACTION_REMOVEALARM) ) {	
			// noReminder blocks every later beep in this popup, not just the current one.
			noReminder = true;
			controller.stopReminder(true);
			return true;
		}		
		if( action.equals(ACTION_REMOVEFIRSTITEM) ) {	
			controller.stopReminder(true);
			// Removing the first item can empty the list, which closes the popup and returns
			// false.
			controller.removeFirstItem(true);

			if( controller.getItemCount() == 0 ) {
				closePopup(false);
				return false;
			}        
			return true;
		}
		if( action.equals(ACTION_WRITEITEMMESSAGE) ) {
			String text = null;
			
			text = intent.getStringExtra("text"); 
			String number = intent.getStringExtra("number");

			int type = intent.getIntExtra("type", -1);

			ArrayList<?> list = controller.sections[0].items;
			if( list != null && list.size() != 0 ) {
				// The window is made to dismiss the keyguard so a reply can be written or sent.
				Window window = getWindow();
				if( window != null )
					window.setFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, 
										  WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );
										
				// Searches from the newest end for an item with the same recipient and the same
				// type, where type -1 matches any. Only the first match is used: with text the
				// reply is sent, without text the item is opened for editing.
				for( int index = controller.sections[0].items.size() - 1; index >= 0; index-- ) { 
					HistoryItem sms = (HistoryItem) controller.sections[0].items.get(index);
					if( sms.recipient != null && sms.recipient.equals( number ) && ( type == sms.type || type == -1 ) ) {
						if (text != null) {
							sms.sendReply(text);
							break;
						} 
						
						// Without text the item is opened for editing
						controller.expandItem(sms, true);		
						
						sms.draftText = text;
						if ( sms.editView == null ) sms.showReplyBox(null, true);
						
						break;
					}					
				}
			}	
			
			// The number and text extras are dropped from the intent, so a later pass over the
			// same intent finds no reply to send.
			intent.removeExtra("number");
			intent.removeExtra("text");
			
			return false;
		}
		if( action.equals(ACTION_POPUPFINISH) ) {
			// DELAYED snoozes by the default snooze time before closing.
			if (intent.getBooleanExtra("DELAYED", false) ) controller.snooze(AppSettings.snoozeTime, null, true);
				
			closePopup(true);

			return true;
		}
		if( action.equals(ACTION_POPUPBROADCAST) ) {
			refreshList(false);
			return false;
		}
		// Only ACTION_ODLOZIT gets past this block. Every other action not matched above returns
		// here, true only when a beep was handled.
		if( !action.equals(ACTION_ODLOZIT) ) {
			if( action.equals("SMARTNOTIFY.NEWSMS") ) refreshList(false);
		
			// A beep counts only while a beep alarm exists and reminders are not stopped;
			// otherwise the action falls to return false.
			if( action.equals(ACTION_BEEP) && controller.beepIntent != null && !noReminder ) {
						
				// Running total of text messages (0), calls (1), events (20) and MMS (26).
				int a = controller.countItems(0, false);
				int b = controller.countItems(1, false) + a;
				int p = controller.countItems(20, false) + b;
				int totalMessages = controller.countItems(26, false) + p;
				
				for (int ind = 0; ind < soundUris.length; ind++) soundUris[ind] = null;
						
				if( AppSettings.useCustomSound ) {
					
					// The message sound comes from text items, or from MMS items when
					// collectSounds reports nothing for text items.
					if( !controller.collectSounds( soundUris, 0, AppSettings.messageSound) ) controller.collectSounds( soundUris, 26, AppSettings.messageSound);
					controller.collectSounds( soundUris, 1, AppSettings.callSound);
					controller.collectSounds( soundUris, 20, AppSettings.eventSound);
				}
				
				// With items present and no sound chosen, slot 0 gets the default sound.
				if( totalMessages > 0 && soundUris[0] == null) ViewUtils.fillDefaultSound(soundUris, AppSettings.defaultSound);
				
				if( controller.countItems(2, true) > 0 ) {
					ArrayList<?> items = controller.sections[0].items;
					if( items != null && items.size() != 0 ) {
						int size = controller.sections[0].items.size();
						boolean soundSet = false;
						for( int index = 0; index < size; index++ ) {
							HistoryItem i = (HistoryItem) controller.sections[0].items.get( index );
							if( i == null ) break;

							// App notifications are matched to known apps by base key; an app that
							// is not found adds no sound.
							if( i.type == 2 && i.number != null ) {
								int appOff = SNNotificationService.indexOfApp(SNNotificationService.getBaseKey(i.number));
								if( appOff != -1 ) {
									AppInfo app = (AppInfo)AppSettings.apps.get( appOff );					
									ContactExtras extras = AppSettings.accessExtras(app.packageName, null, 1, 2);

									// An app with its own sound adds it, unless its sound is off
									if( extras != null && ( extras.flags & 0x10000L ) != 0 && ( extras.flags & 2L ) == 0 && extras.smsTone != null ) {
										ViewUtils.fillDefaultSound(soundUris, extras.smsTone);
										continue;
									}
									// Apps without their own tone add one shared sound, once per
									// beep, unless bit 2 is set in their extras.
									if( !soundSet && ( extras == null || ( extras.flags & 2L ) == 0 ) ) {							
										if( AppSettings.useCustomSound ) ViewUtils.fillDefaultSound(soundUris, AppSettings.notificationSound);
										else ViewUtils.fillDefaultSound(soundUris, AppSettings.defaultSound);
										soundSet = true;
									}
								}
							} 								
						} 
					}
				}
									
				// App notifications count toward the total only after the sound choice above.
				totalMessages += controller.countItems(2, false);
				
				// Beeps play only while there is something to alert and the call state is 0;
				// otherwise sensors stop and the chain ends without scheduling another beep.
				if( totalMessages != 0 && AppSettings.getCallState(controller.context) == 0 ) {

					// Example with three beeps: the first arrives with COUNTER 2 and lowers the
					// count from 3 to 2, the second from 2 to 1, and the third from 1 to 0, which
					// stops sensing. Each earlier beep schedules the next with its COUNTER, which
					// selects the next custom interval.
					noticesCount--;

					if( noticesCount == 0L ) unregisterSensors();
					else {
						Bundle extras = intent.getExtras();
						int counter = extras != null ? extras.getInt("COUNTER", 0) : 0;
						scheduleBeep( Math.round( AppSettings.reminderInterval * 60000.0f ), counter );
					}
						
					AudioManager audioManager = (AudioManager) controller.context.getSystemService(Context.AUDIO_SERVICE);	
					// Vibration needs a chosen sound, and it happens when vibrating is not limited
					// to muted mode, there is no AudioManager, or the ringer is not normal. Each
					// vibration also posts a numbered reminder notification.
					if( AppSettings.vibrateOnBeep && soundUris[0] != null && ( !AppSettings.vibrateOnlyWhenMuted || audioManager == null || audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL )) {
						ViewUtils.vibratePattern(context, new long[]{0L, 250L} );
						ViewUtils.showReminderNotification(controller.context, beepCounter, lastBeepTime);
						beepCounter++;
					}
						
					if( AppSettings.wakeOnBeep ) {
						if (lockView != null && !isScreenActive() && !AppSettings.disableLockScreen) lockView.show();
						wakeScreen();
					}

					int v = audioManager.getRingerMode();
					// Asks for three flashes when muted flashing applies or flashing is always on.
					if( (AppSettings.flashWhenMuted && v != AudioManager.RINGER_MODE_NORMAL) || AppSettings.flashAlways ) {
						Intent flashIntent = new Intent(context, SNBroadcastReceiver.class);							

						flashIntent.setAction("SMARTNOTIFY.FLASH");							
						flashIntent.putExtra("count", 3);	
						flashIntent.putExtra("type", 1);
						context.sendBroadcast(flashIntent);
					}

					// Sound plays only when the ringer is not set to vibrate and the call state is
					// still 0.
					if ( v != AudioManager.RINGER_MODE_VIBRATE && AppSettings.getCallState(controller.context) == 0 ) {	
						
						// In car mode with alert reading on, message 162 speaks instead of playing
						// a tone, after one second or after onInit.
						boolean readText = AppSettings.carMode && AppSettings.carModeSpeak && AppSettings.carModeReadAlerts;
						if (readText) {
							if (!ttsReady) speakPending = true;
							else {
								controller.handler.removeMessages(162);
								controller.handler.sendEmptyMessageDelayed(162, 1000L);
							}
						} else {
							// Despite its name, minimumVolume starts as the stream's current
							// volume. It is raised by 1.6x for the last beep with louderLastBeep,
							// or by 1.3x with louderBeep, then capped. Example: current 5, max 7,
							// last beep gives round(8.0) = 8, capped to 7.
							int minimumVolume = audioManager.getStreamVolume(AppSettings.audioStream);					
							int maximumVolume = audioManager.getStreamMaxVolume(AppSettings.audioStream);					
														
							originalVolume = -1;					
							
							if( noticesCount == 0L && AppSettings.louderLastBeep ) {
								minimumVolume = Math.round( minimumVolume*1.6f);
								originalVolume = audioManager.getStreamVolume(AppSettings.audioStream);
							} else if( AppSettings.louderBeep ) {									
								minimumVolume = Math.round( minimumVolume*1.3f);
								originalVolume = audioManager.getStreamVolume(AppSettings.audioStream);
							}
							if( minimumVolume > maximumVolume ) minimumVolume = maximumVolume;
							int maximumVolumeForStream = minimumVolume;
							MediaPlayer player = new MediaPlayer();
							
							// ok counts how many times to play. A custom sound sets it to 1, an
							// empty slot 0 plays nothing, and a failed data source ends the alert
							// with no sound. The bundled sound keeps the item total.
							int ok = totalMessages;
							beepCount = 0;
							if( AppSettings.useCustomSound || AppSettings.useCustomSound ) {
								String soundFound = soundUris[0];
								if( soundFound != null && soundFound.length() > 0 ) {
									try {
										Uri uri = soundUris[0].equals("DEFAULT") ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse( soundUris[0] );									
										player.setDataSource(controller.context, uri);
										ok = 1;	
									} catch( Exception e ) {
										AppSettings.finishAlert();
										return true;
									}
								} else ok = 0;
								
							} else {					
								AssetFileDescriptor afd = context.getResources().openRawResourceFd( R.raw.sms );					
								try {			
								     player.reset();
								     
								     player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
								       afd.getDeclaredLength());
								     afd.close();
								} catch (IllegalArgumentException e) {
								} catch (IllegalStateException e) {
								    e.printStackTrace();
								} catch (IOException e) {
								    e.printStackTrace();
								}					
							}
				
							if( ok > 0 ) { 
								int type = AppSettings.audioStream;
									
								// Usage is notification on the chosen stream. The stream volume is
								// set to the computed level before the player is prepared.
								AudioAttributes atts = new AudioAttributes.Builder()
														.setUsage(AudioAttributes.USAGE_NOTIFICATION)
														.setLegacyStreamType(type)
														.build(); 
								if (atts != null) player.setAudioAttributes(atts);
								AppSettings.setStreamVolume( audioManager, AppSettings.audioStream, maximumVolumeForStream);
							
								
								try {
									player.prepare();
								} catch(IllegalStateException ime) { 
									ime.printStackTrace();
								} catch (IOException e) { 
									e.printStackTrace();
								}							
								
								vibratePattern = new long[2];
								vibratePattern[0] = ok;
								
								if( vibratePattern[0] > 0L ) {							
									// The completion listener is attached before start so it runs
									// when the sound ends.
									player.setOnCompletionListener(new RingtoneCompletionListener(this));
									player.start();
								}
							}
						}
					}
					// Every beep that passed the checks ends the alert here, whether or not a
					// sound was started.
					AppSettings.finishAlert();
					return true;
				}  
				unregisterSensors();
				return true;
			} 
			return false;
		}
		if( intent.getExtras() != null ) {
			intent.removeExtra("SMARTNOTIFY.IDS");
			refreshList(false);
		}
		return true;
	}

	public final ClickHandler clickListener = new ClickHandler(this, 22);
	public final LongClickHandler touchListener = new LongClickHandler(this, 9);

	/**
	 * The new intent is handled first and then the list is always refreshed. An explicit show
	 * stops the reminder, and storing the intent lets onResume see its action.
	 */
	@Override
	public final void onNewIntent(Intent intent) {	
		super.onNewIntent(intent);
		
		handleAction(this, intent);
		
		int count = BackgroundService.pendingCount;
		
		missedCall = intent.getBooleanExtra("MISSEDCALL", false);

		boolean show1 = intent.getBooleanExtra("show", false);
		if( show1 ) {
			showRequested = true;
			controller.stopReminder(true);
		}
		
		intent.getAction();
		refreshList(false);
		
		String action = intent.getAction();
		 
		if( action != null && lockView != null && action.equals(ACTION_POPUP) && intent.getBooleanExtra("show", false))
			lockView.hide();
			
		setIntent(intent);
	}

	/**
	 * Filter actions for popupReceiver, registered in onCreate with RECEIVER_NOT_EXPORTED.
	 */
	public final String[] actions = { "SMARTNOTIFY.SMS", "SMARTNOTIFY.DURATION", 
			ACTION_BEEP, ACTION_REMOVEALARM, ACTION_ODLOZIT, ACTION_POPUP, ACTION_POPUPFINISH, ACTION_REMOVENOTIFICATIONITEM, 
			ACTION_WRITEITEMMESSAGE, ACTION_REMOVEFIRSTITEM, ACTION_UPDATECARBUTTON, ACTION_MOVEPOPUPTOBACKGROUND, ACTION_POPUPBROADCAST}; 
	
	private static final String ACTION_REMOVEALARM = "SMARTNOTIFY.REMOVEALARM";

	private static final String ACTION_BEEP = "SMARTNOTIFY.BEEP";

	private static final String ACTION_REMOVEFIRSTITEM = "SMARTNOTIFY.REMOVEFIRSTITEM";

	private static final String ACTION_ODLOZIT = "SMARTNOTIFY.ODLOZIT";

	private static final String ACTION_POPUP = "SMARTNOTIFY.POPUP";
	private static final String ACTION_POPUPFINISH = "SMARTNOTIFY.POPUPFINISH";
	private static final String ACTION_POPUPBROADCAST = "SMARTNOTIFY.POPUPBROADCAST";
	private static final String ACTION_WRITEITEMMESSAGE = "SMARTNOTIFY.WRITEITEMMESSAGE";
	
	private static final String ACTION_REMOVENOTIFICATIONITEM = "SMARTNOTIFY.REMOVENOTIFICATIONITEM";

	private static final String ACTION_UPDATECARBUTTON = "SMARTNOTIFY.UPDATECARBUTTON";
	private static final String ACTION_MOVEPOPUPTOBACKGROUND = "SMARTNOTIFY.MOVEPOPUPTOBACKGROUND";
	
	public final ActionReceiver2 popupReceiver = new ActionReceiver2(this, 5);
	
	@Override
	public final void onPause() {
		// While paused, refreshList skips time updates and last-seen times, and refreshList starts
		// no beeps.
		AppSettings.paused = true;
		super.onPause();
		controller.handler.removeMessages(60);
	}

	@Override
	public final void onResume() {	
		AppSettings.paused = false;
		// Restarts the per-minute time update that onPause removed, and hides the lock overlay
		// when the current intent is an explicit popup show.
		controller.handler.sendEmptyMessageDelayed(60, 60000L);
		
		Intent intent = getIntent();
		if( intent != null ) {	
			String action = intent.getAction();

			if( action != null && lockView != null && action.equals(ACTION_POPUP) && intent.getBooleanExtra("show", false))
				lockView.hide();
			
			controller.updateTimes(0);	
			updateCarModeButton();
		}
		

		super.onResume();
	}

	/**
	 * Runs after onCreate, so onCreate's refresh saw the default beep count. Restoring marks the
	 * popup as explicitly shown and brings back the beep count and the stopped state.
	 */
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		showRequested = true;

		noticesCount = savedInstanceState.getLong( "noticescount" );
		noReminder = savedInstanceState.getBoolean( "NOREMINDER", false );
		
		int count = BackgroundService.pendingCount;
	}

	@Override
	public final void onStart() 
	{
		super.onStart();
	
	}

	@Override
	public final void onStop() 
	{
		super.onStop();
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("time", 0L);
		// "locked" is read in onCreate to keep the lock overlay up after recreation.
		outState.putBoolean("locked", lockView != null && lockView.enabled);
		outState.putLong("noticescount", noticesCount);
		outState.putBoolean("MISSEDCALL", missedCall);
		outState.putBoolean("NOREMINDER", noReminder);
		// Store each item's reminder text in its reminder row
		if( controller.sections[0].items != null && controller.sections[0].items.size() != 0 )
			for( int index = 0; index < controller.sections[0].items.size(); index++ ) {
				// Each item's draft, or "" when there is none, is written to its reminder row's
				// textdata4, which refreshList reads back. The loop stops at the first null entry,
				// and items without a reminder row are skipped.
				HistoryItem item = (HistoryItem) controller.sections[0].items.get( index );
				if( item == null ) break;
				
				String reminder = item.draftText;
				if( reminder == null ) reminder = "";
				
				long rowid = controller.database.findReminderId(item.cacheKey);
	    		if( rowid != -1 ) {
	    			((SQLiteDatabase)controller.database.db).execSQL("UPDATE reminders SET textdata4=? WHERE _id=?", new Object[]{ reminder, rowid }); 
	    		}			

			}
		
		int count = BackgroundService.pendingCount;
	}
	
	/**
	 * On success, speech uses the music stream in car mode and the notification stream otherwise,
	 * and the device locale. Missing or unsupported language data leaves ttsReady false, and a
	 * read-out deferred by refreshList is sent as message 166 once ready.
	 */
	@Override
	public final void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {

			ttsReady = true;
			int streamType = AppSettings.carMode ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_NOTIFICATION;
			
			AudioAttributes atts = new AudioAttributes.Builder()
								  .setLegacyStreamType(streamType)
								  .build();

			if (atts != null) speech.setAudioAttributes(atts);
			
			int result = TextToSpeech.LANG_NOT_SUPPORTED;			
			try {
				result = speech.setLanguage(Locale.getDefault());
			} catch (Exception ex) { 
			}
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				ttsReady = false;
			}
			
			if (contentView != null && ttsReady && speakPending)  {
				controller.handler.sendEmptyMessage(166);
			}
		}
	}


	/**
	 * Sensors are dropped on any key. While the lock overlay is visible every key is consumed
	 * unhandled.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		unregisterSensors();	
		
		if( lockView != null && lockView.getVisibility() != View.GONE ) return true;
		
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			// Back stops reminders for good and counts as an explicit show. Within one second of a
			// refresh with new items, Back returns false and does nothing else.
			long curTime = System.currentTimeMillis();
			noReminder = true;
			showRequested = true;
			controller.stopReminder(false);
			
			if (curTime - lastRefreshTime < 1000) return false;

			long delta = curTime - lastKeyTime;
			// With double-back enabled, a press more than 500 ms after the last one only records
			// its time, and a toast is shown when that gap exceeds 4 s. Presses at 0 and 300 ms:
			// the first records, and the second, 300 ms later, moves the task to the back.
			if (delta > 500 && AppSettings.doubleBackToClose) {
				if (delta > 4000) Toast.makeText(this, ViewUtils.getStringSafe(this, R.string.doublepress), Toast.LENGTH_LONG).show();
				lastKeyTime = curTime;
				return false;
			}
			
			try { 
				moveTaskToBack(true); 
				int count = BackgroundService.pendingCount;  
			} catch (Exception ex) {
			} 
			controller.handler.sendEmptyMessage(165); 

			break;
	    case KeyEvent.KEYCODE_MENU:
	    	View menuView = controller.rootView.findViewById(NPFog.d(R.id.contextmenu));
	    	if (menuView != null) openContextMenu(menuView);
			return true;
	    case KeyEvent.KEYCODE_SEARCH:
	    	AppSettings.openSearch(controller.context);
	    	return true;
	    case KeyEvent.KEYCODE_VOLUME_UP:
			// While speech is playing, the volume keys return false and keep their normal volume
			// role; otherwise they page the message view up or down.
			TextToSpeech speech2 = speech;
			if( speech2 != null && speech2.isSpeaking() ) return false;
	    	ScrollView scrollView = (ScrollView) controller.rootView.findViewById(R.id.smsView);
	    	if ( scrollView != null ) scrollView.pageScroll(View.FOCUS_UP);
			return true; 
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
			TextToSpeech speech1 = speech;
			if( speech1 != null && speech1.isSpeaking() ) return false;
	    	ScrollView scrollView2 = (ScrollView) controller.rootView.findViewById(R.id.smsView);
	    	if (scrollView2 != null ) scrollView2.pageScroll(View.FOCUS_DOWN);
	    	return true;
	    default: break;
		 }
		    	
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onAccuracyChanged(Sensor s, int valueState) {
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		// The first proximity reading is stored and message 106 is queued for 999 ms later. Any
		// later reading cancels that message and is handled only if it arrives more than
		// 999,000,000 ns after the first; earlier ones only update the last value. Example: 0 at
		// t, then 5.0 at t + 1.2 s counts as uncovering.
		if( event.sensor.getType() == Sensor.TYPE_PROXIMITY ) {
			if (lastProximity == -1.0f) {
				lastProximity = event.values[0];
				proximityTimestamp = event.timestamp;
				controller.handler.sendEmptyMessageDelayed(106, 999L);
			} else {
				controller.handler.removeMessages(106);
				long ts = event.timestamp;
				long delta = ts - proximityTimestamp;
				float value = event.values[0];
				if (delta > 999000000L) handleProximityChange(value, ts);	
				else lastProximity = value;
				 
			}
		} 
		if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && accelRegistered && (AppSettings.wakeOnPickup || AppSettings.vibrateOnPickup) ) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
	
			// The first reading must show the phone lying flat, otherwise pickup detection stops
			if( ( !(Math.abs(x) > 3) && !(Math.abs(y) > 3) && !(z < 7.0) ) || shakeDetected ) {
				// Example: a first reading of (0.2, 0.1, 9.8) passes as flat. A later (0.5, 6.0,
				// 3.5) has |z| 3.5 <= 4, which counts as a pickup: vibrate and wake, then stop
				// listening.
				if ( Math.abs(z) <= 4.0 ) {
			    	if( AppSettings.vibrateOnPickup ) ViewUtils.vibratePattern(this, new long[]{0L, 250L} );
			    	if( AppSettings.wakeOnPickup || AppSettings.carMode ) wakeScreen();
			    	
					sensorManager.unregisterListener(this, accelerometer);
					accelRegistered = false;
				}
		    } else {
				sensorManager.unregisterListener(this, accelerometer);
				accelRegistered = false;
			}
			shakeDetected = true;
		}
	}

}
