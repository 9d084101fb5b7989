/*
 * Hosts the app's settings screens: it inflates a preference XML (the default one or one named by
 * the launching intent), then walks the preference tree recursively to hide or disable entries by
 * Android version, fill the Bluetooth and calendar lists from the system, attach the shared click
 * listener and set each summary. Summaries are rebuilt by updateSummary, which
 * onSharedPreferenceChanged calls for every changed key while the activity is resumed, and which
 * onResume calls for the refreshKeys list. Activities started from clicks report back through
 * onActivityResult, keyed by request code, where backups are saved or restored, selections are
 * stored and settings reloaded. On destroy it reloads the shared settings, clears cached values
 * and pushes refreshes to notifications and widgets.
 */
package com.meltara.smartnotify;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.CalendarContract;
import android.provider.Settings;

import java.io.File;
import java.util.Set;
import unnamed.AppController;
import unnamed.AppSettings;

/**
 * Also registered as the shared-preferences listener, but only between onResume and onPause, so
 * summaries follow edits only while the screen is in the foreground.
 */
public class PrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Taken from the RESTARTMAINAPP intent extra in onCreate and read in onDestroy to decide
	 * whether the main app is started again.
	 */
	public boolean restartMainApp;
	/**
	 * Its context is set at the start of onCreate, before the theme lookup, and later code reads
	 * appState.context for string lookups.
	 */
	public final AppController appState = new AppController();
	/**
	 * Remembered when the accessibility entry is clicked, so that the result of request 1 can run
	 * setupPreference on it again and refresh its summary.
	 */
	public Preference pendingPreference;
	
	/**
	 * Keys looked up with AppSettings.contains in setupPreference and updateSummary when they
	 * decide about the full-version summary text.
	 */
	public static final String[] fullVersionOnlyKeys = new String[] { "individualremindertimesscreen", "batterytemptone", "wifiserviceon",
		 "wifiserviceoff", "actone", "battleveltone", "fullbatterytone", "activitydays", "calendarpendingdays", "widgetrows", 
		 "widgettextsize", "backupread", "savetocalendarprefs", "carmodeprefs", "autodarkmode", "autodarkmodepopup", "preferredsim",
		 "recentcolumns", "dialpadkeysize", "dialpadlettersize", "lettersundernumber", "serviceon", "serviceoff", "smssenddelay" };
		
	/**
	 * Paired by index with versionLimits, and read by isHiddenForSdk.
	 */
	public static final String[] versionLimitedKeys = new String[] { "appledcolor", "removeappicon", "widgettextsize", "autocheck", "noborder", "surnamefirst", "ledflashalt" };
	/**
	 * A positive limit hides the key on SDK levels below it, and a negative limit hides it on
	 * levels at or above its absolute value; for example "autocheck" (19) is hidden below 19, and
	 * "ledflashalt" (-23) is hidden from 23 upward.
	 */
	public static final int[] versionLimits = new int[] { 18, 18, 16, 19, 11, 11, -23 };
	
	/**
	 * Keys removed from their parent on SDK levels below 19.
	 */
	public static final String[] legacyHiddenKeys = new String[] { "autocheck" };
	
	/**
	 * onResume recomputes the summaries of these keys, since their values can change while the
	 * activity is not listening for changes.
	 */
	public String[] refreshKeys = new String[] { "smstone", "alarmtone", "smstonedoru", "remindertone", "smsfailedtone", "fullbatterytone", "serviceon", "serviceoff",
			"remindersoundsms", "remindersoundcall", "remindersoundevent", "remindersoundservices", "batterytemptone", "wifiserviceon", "wifiserviceoff",
			"actone", "setasdefault", "battleveltone", "recentrows", "widgetrows", "widgettextsize", "smssenddelay", "recentcolumns", "activitysmslines",
			"dialpadkeysize", "dialpadlettersize" };	
	
	/**
	 * Projection for the calendar query; the cursor is then read by the names "_id" and
	 * "calendar_displayName", which are these two columns.
	 */
	public static final String[] calendarColumns =
		new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME };
		
	/**
	 * Paired by index with unitLabels: the label at the same position is used as a format string
	 * that wraps the stored value.
	 */
	public static final String[] unitKeys = new String[] { "activitydays", "smsdays", "callsdays", "prozvoneni", "noticemins", "noticescount",
		"vibrlength", "ledon", "ledoff", "batterydelay", "batterycount", "zpozdeni", "smsvibrationpattern", "eventvibrationpattern", "remindervibrationpattern",
		"remindertimespattern", "eventendtime", "batterytempvalue", "batterytempdelay", "popuptransparency", "popupbacktransparency", "volume", "recentrows",
		"textsize2", "smssize2", "eventsize2", "popuptextsize2", "popupsize2", "callbackdelay", "calendarpendingdays", "widgetrows", "widgettextsize",
		"smssenddelay",	"recentcolumns", "activitysmslines", "dialpadkeysize", "dialpadlettersize" };
		
	public static final int[] unitLabels = new int[] { R.string.prefsdays, R.string.prefsdays, R.string.prefsdays, R.string.prefsseconds, 
		R.string.prefsminutes, R.string.prefstimes, R.string.prefsmiliseconds, R.string.prefsmiliseconds, R.string.prefsmiliseconds,
		R.string.prefsminutes, R.string.prefstimes, R.string.prefsminutes, R.string.prefsmiliseconds, R.string.prefsmiliseconds,
		R.string.prefsmiliseconds, R.string.prefsseconds, R.string.prefsminutes, R.string.prefscelsius, R.string.prefsminutes,
		R.string.prefspercents, R.string.prefspercents, R.string.prefspercents, R.string.prefsrows, R.string.prefsdp, R.string.prefsdp,
		R.string.prefspixels, R.string.prefsdp, R.string.prefsdp, R.string.prefsseconds, R.string.prefsdays, R.string.prefsrows, R.string.prefsdp,
		R.string.prefsseconds, R.string.prefscolumns, R.string.prefsrows, R.string.prefsdp, R.string.prefsdp };
		
	/**
	 * Paired by index with zeroLabels, and used only for SeekBarPreference values equal to 0,
	 * which show this label in place of the formatted unit.
	 */
	public static String[] zeroLabelKeys = new String[] { "recentcolumns", "activitysmslines", "calendarpendingdays" };
	public static final int[] zeroLabels = new int[] { R.string.withoutlimits, R.string.withoutlimits, R.string.ledoff };
	
	/**
	 * The order matters: locale and theme are applied before super.onCreate so that the window
	 * built there uses them, and the preferences are inflated before the tree walk.
	 */
	@Override public final void onCreate(Bundle savedInstanceState)
	{
		appState.context = this;
		AppSettings.loadSettings(this, false, true);
		
		unnamed.ViewUtils.applyLocale(this, AppSettings.language);

		// Nastaveni tematu aplikace
		int themeState  = appState.getColorSetting(0, 0);
		
		// Theme colour setting 6 selects the dark window style; every other value uses the normal
		// one.
		if (themeState == 6)
			setTheme(R.style.MainWindow_Dark);
		else
			setTheme(R.style.MainWindow);
		
		super.onCreate(savedInstanceState);
		
		// Pridame XML s nastavenim
		int xmlRes = R.xml.prefs;
		
		Intent intent = getIntent();
		
		if (intent != null)
		{
			// A PREFSRES extra of 0 or absent keeps the default prefs XML; any other value is
			// inflated instead, so one activity can show different settings pages.
			if (intent.getIntExtra("PREFSRES", 0) != 0)
				xmlRes = intent.getIntExtra("PREFSRES", 0);
			
			restartMainApp = intent.getBooleanExtra("RESTARTMAINAPP", false);
		}		
		
		addPreferencesFromResource(xmlRes);
		
		unnamed.ViewUtils.setupWindow(this);
		
		// The root call already reaches the whole tree through the PreferenceScreen branch; the
		// loop below passes each top-level child again, this time with the root screen as its
		// parent.
		setupPreference(getPreferenceScreen(), null, null);
		
		// Nacteme vsechny polozky a nastavime je
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
			setupPreference(getPreferenceScreen().getPreference(i), getPreferenceScreen(), null);
	}
	
	// Rekurzivni nastaveni polozek preferenci
	public final void setupPreference(Preference preferenceItem, PreferenceScreen parentScreen, PreferenceCategory parentCategory)
	{
		// Zastruzene funkce podle verze systemu - pokud jsou zastruzene tak je skryje
		if (isHiddenForSdk(versionLimitedKeys, versionLimits, preferenceItem.getKey()) == true)
		{
			// Only a screen parent removes the item; inside a category parentScreen is null, so
			// the item is disabled and stays visible.
			if (parentScreen != null)
				parentScreen.removePreference(preferenceItem);
			else
				preferenceItem.setEnabled(false);
		}
		
		// Zarizeni naimportovana z Bluetooth
		if (preferenceItem instanceof MultiSelectListPreference)
		{
			MultiSelectListPreference prefsMulti = (MultiSelectListPreference) preferenceItem;
			
			if (prefsMulti.getKey().equals("carmodehf") == true)
			{
				try
				{
					// Zjistime si sparovana Bluetooth zarizeni
					BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
					// getDefaultAdapter returns null on devices without Bluetooth, and the call
					// can also throw when access is denied; both cases end in the catch below,
					// which disables the list.
					Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
					
					// Pokud nejaka mame, naplnime jimi seznam
					if (pairedDevices.size() > 0)
					{
						int i = 0;
						CharSequence[] charPairedDevices = new CharSequence[pairedDevices.size()];
						CharSequence[] charPairedDevicesValues = new CharSequence[pairedDevices.size()];
						
						// Each paired device becomes one entry, with its name shown and its
						// hardware address stored, so the saved set holds addresses.
						for (BluetoothDevice curDevice : pairedDevices)
						{
							charPairedDevices[i] = curDevice.getName();
							charPairedDevicesValues[i] = curDevice.getAddress();
							i++;
						}
						
						prefsMulti.setEntries(charPairedDevices);
						prefsMulti.setEntryValues(charPairedDevicesValues);
					}
					else
						prefsMulti.setEnabled(false);		
				}
				catch (Exception Ex)
				{
					prefsMulti.setEnabled(false);
				}
			}
		}

		// Kalendare naimportovane ze systemu
		if (preferenceItem instanceof ListPreference)
		{
			ListPreference prefsList = (ListPreference) preferenceItem;
			
			if (prefsList.getKey().equals("calendar") == true)
			{
				// A query that throws, for example without calendar access, leaves calendars null,
				// and the list is then disabled.
				ContentResolver cr = getContentResolver(); 
				Cursor calendars = null;
				
				try
				{
					// Ziskame seznam kalendaru
					calendars = cr.query(CalendarContract.Calendars.CONTENT_URI, calendarColumns, null, null, null); 				
				}
				catch (Exception Ex) {}
				
				if (calendars != null)
				{
					int calCount = calendars.getCount();
					
					if (calCount > 0)
					{
						// The count has been checked, so calCount is reused as the write index
						// into both arrays.
						calCount = 0;
						
						CharSequence[] calNames = new CharSequence[calendars.getCount()];
						CharSequence[] calEntries = new CharSequence[calendars.getCount()];
						calendars.moveToFirst();  
						
						do
						{    
							calEntries[calCount] = calendars.getString(calendars.getColumnIndex("_id"));
							calNames[calCount] = calendars.getString(calendars.getColumnIndex("calendar_displayName"));
							
							// Calendar id "1" is labelled with the Phone string rather than its
							// display name, which matches updateSummary's handling of id 1.
							if (calEntries[calCount].equals("1") == true)
								calNames[calCount] = AppSettings.getString(this, R.string.Phone);
							
							calCount++;							
						} 
						while (calendars.moveToNext()); 
						
						prefsList.setEntries(calNames);
						prefsList.setEntryValues(calEntries);
						// The default value "1" matches the "1" fallback that updateSummary passes
						// to AppSettings.getLong for "calendar".
						prefsList.setDefaultValue("1");
					}
					else
						prefsList.setEnabled(false);
					
					// Ukoncime cursor
					calendars.close();
				}
				else
					prefsList.setEnabled(false);
			}
			
			// Summary pro ListPreference
			updateSummary(preferenceItem);
		}
		// Strom nastaveni
		else if (preferenceItem instanceof PreferenceScreen)
		{
			PreferenceScreen prefsScreen = (PreferenceScreen) preferenceItem;
			
			if (prefsScreen.getKey() != null && prefsScreen.getKey().compareTo("calendarsettings") == 0)
				prefsScreen.setSummary("");
			
			// Summary pro vylocenou polozku
			if (0 == 1 && AppSettings.contains(PrefsActivity.fullVersionOnlyKeys, preferenceItem.getKey()))
				preferenceItem.setSummary(unnamed.Utils.newStringBuilder("").append(AppSettings.getString(this, R.string.onlyinfullversion)).toString());
			
			// Vnorene polozky a kategorie 
			for (int i = prefsScreen.getPreferenceCount() - 1; i >= 0; i--)
				setupPreference(prefsScreen.getPreference(i), prefsScreen, null);			
		}
		// Kategorie pro nastaveni
		else if (preferenceItem instanceof PreferenceCategory)
		{
			PreferenceCategory prefsCategory = (PreferenceCategory) preferenceItem;
			
			// Vnorene polozky a kategorie 
			for (int i = prefsCategory.getPreferenceCount() - 1; i >= 0; i--)
				setupPreference(prefsCategory.getPreference(i), null, prefsCategory);			
		}
		// Jedna z polozek preferenci
		else
		{
			// Specifikace polozek
			String prefName = preferenceItem.getKey();
			
			if (prefName != null)
			{
				// Polozka pro nastaveni jako vychozi aplikace
				if (prefName.compareTo("setasdefault") == 0)
				{
					// An already default SMS app has no use for this entry, so it is dropped from
					// its screen.
					if (AppSettings.isDefaultSmsApp(this))
						parentScreen.removePreference(preferenceItem);
				}
				
				// Zastruzene funkce podle verze systemu
				if (isHiddenForSdk(versionLimitedKeys, versionLimits, preferenceItem.getKey()) == true)
					preferenceItem.setEnabled(false);
				
				// Polozky, ktere se pred verzi Android 4.4 nezobrazuji
				if (Build.VERSION.SDK_INT < 19 && AppSettings.contains(PrefsActivity.legacyHiddenKeys, prefName) == true)
				{if (parentCategory != null) parentCategory.removePreference(preferenceItem); else if (parentScreen != null) parentScreen.removePreference(preferenceItem);}
		
				// Polozka pro povoleni pristupu aplikace k prijatym notifikacim
				if (prefName.compareTo("enablenotifications") == 0)
				{
					// Nepouzivame u verze pred 4.3
					if (Build.VERSION.SDK_INT < 18)
					{
						// Before SDK 18 the notification-listener entry is removed from whichever
						// parent is set.
						if (parentScreen != null)
							parentScreen.removePreference(preferenceItem);

						if (parentCategory != null)
							parentCategory.removePreference(preferenceItem);
					}
				}
				
				// Polozka pro zapnuti sluzby accessibility
				if (prefName.compareTo("accessibility") == 0)
				{
					// Pred verzi 4.3 zobrazime stav sluzby
					if (Build.VERSION.SDK_INT < 18)
					{
						// Below SDK 18 the summary reports whether the accessibility service is
						// on; from 18 upward the entry is removed.
						int summaryId = R.string.accessibilitydesc;
						
						if (unnamed.ViewUtils.isAccessibilityEnabled(this))
							summaryId = R.string.accessibilityison;
						
						preferenceItem.setSummary(summaryId);
					}
					// Od verze 4.3 polozku skryjeme
					else
					{
						if (parentScreen != null)
							parentScreen.removePreference(preferenceItem);
						
						if (parentCategory != null)
							parentCategory.removePreference(preferenceItem);
					}
				}
				
				// Polozka pro zalohovani dat
				if (prefName.compareTo("backupsave") == 0)
				{
					// Ziskame si adresar pro downloady
					File backupDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					
					String backupPath = null;
					
					if (backupDir != null)
						backupPath = backupDir.getPath() + "/SmartNotifyBackup";
						
					if (backupPath != null)
						preferenceItem.setSummary(backupPath);
				}
			}
			
			// Listener pro klik na polozku
			if (!(preferenceItem instanceof ColorPickerPreference))
				preferenceItem.setOnPreferenceClickListener(clickListener);
			
			// Summary
			updateSummary(preferenceItem);
			
			// Summary pro vylocenou polozku
			if (AppSettings.contains(PrefsActivity.fullVersionOnlyKeys, preferenceItem.getKey()) == true)
				if (0 == 1)
				{
					preferenceItem.setSummary(unnamed.Utils.newStringBuilder("").append(AppSettings.getString(this, R.string.onlyinfullversion)).toString());
					preferenceItem.setEnabled(false);
				}
		}
	}
	
	// Zjistime jestli ma byt polozka skryta podle tabulek a nastavene verze SDK
	public final boolean isHiddenForSdk(String[] masterKeys, int[] limits, String prefsKey)
	{
		if (prefsKey != null && prefsKey.length() != 0)
		{
			for (int i = 0; i < masterKeys.length; i++)
			{
				if (masterKeys[i].equals(prefsKey) == true)
					if (limits[i] > 0 && Build.VERSION.SDK_INT < limits[i] || limits[i] < 0 && Build.VERSION.SDK_INT >= -limits[i])
						return true;
			}
		}
		
		return false;
	}

	// Specifikuje aktualni summary pro dany druh polozky
	public final void updateSummary(Preference item)
	{
		// Preference jako ringtone
		if (item instanceof RingtonePreference)
		{
			RingtonePreference ringtone = (RingtonePreference) item;
			SharedPreferences prefs = ringtone.getSharedPreferences();
			// A null stored value leaves the summary as it is; an empty string is the stored
			// choice of silence.
			String uriValue = prefs.getString(ringtone.getKey(), null);
			String summary = null;
			
			if (uriValue != null)
			{
				Uri uri = Uri.parse(uriValue);
				
				// Specialni pripad pro ticho
				if (uriValue.length() == 0)
				{
					summary = AppSettings.getString(this, R.string.silence);
					item.setSummary(summary);
				}
				else
				{
					Ringtone ring = RingtoneManager.getRingtone(this, uri);

					if (ring != null)
					{
						try 
						{
							// If the title lookup throws or the ringtone cannot be resolved,
							// summary stays null and the old summary is kept.
							summary = ring.getTitle(this);
						} 
						catch (Exception Ex) 
						{
						}
					}

					if (summary != null)
						item.setSummary(summary);
				}
			}
		}

		if (item instanceof ListPreference)
		{
			ListPreference list = (ListPreference) item;

			if (list.getKey().equals("calendar") == true)
			{
				// Id 1 shows the Phone label without a query; any other id is resolved to its
				// display name, and a null cursor leaves the summary unchanged.
				long calID = AppSettings.getLong(item.getSharedPreferences(), "calendar", "1");
				String calName = null;
				
				// Konkretni kalendar
				if (calID != 1)
				{
					Cursor calCursor = AppSettings.getCalendar(this, calID);

					if (calCursor != null)
					{
						calName = calCursor.getString(calCursor.getColumnIndex("calendar_displayName"));
						calCursor.close();
					}
				}
				// Defaultni kalendar
				else
					calName = AppSettings.getString(this, R.string.Phone);
				
				if (calName != null)
					item.setSummary(calName);
			}
			else
			{
				// Other lists show the label of the selected entry; when no entry matches the
				// stored value, getEntry is null and the summary stays.
				if (list.getEntry() != null)
					item.setSummary(list.getEntry().toString());
					
				if (AppSettings.contains(PrefsActivity.fullVersionOnlyKeys, item.getKey()) == true)
					if (0 == 1)
						item.setSummary(AppSettings.getString(this, R.string.onlyinfullversion));
			}
		}
		
		if (item != null)
		{
			if (1 == 1 || !AppSettings.contains(PrefsActivity.fullVersionOnlyKeys, item.getKey()))
			{	
				if (item instanceof EditTextPreference)
				{
					// Specialni format pro jednotku
					EditTextPreference prefsEditText = (EditTextPreference) item;
					String timeUnit = null;
					String timeValue = prefsEditText.getText();	
					
					// A null text gives an empty summary; a key with no unit keeps the raw text,
					// and one with a unit is formatted, for example "vibrlength" with "500"
					// becomes the prefsmiliseconds label formatted with "500".
					if (timeValue != null)
					{
						for (int i = 0; i < unitKeys.length; i++)
						{
							if (unitKeys[i].compareTo(prefsEditText.getKey()) == 0)
							{
								timeUnit = AppSettings.getString(this.appState.context, unitLabels[i]);
								timeValue = String.format(timeUnit, timeValue);
								break;
							}
						}
					}
					else
						timeValue = "";
					
					prefsEditText.setSummary(timeValue);
				}
				// Specialni SeekBar pro pouziti v podkategorii preferenci
				if (item instanceof SeekBarPreference && item.getSharedPreferences() != null && item.getKey() != null)
				{
					// Aktualni hodnota
					int sbValue = item.getSharedPreferences().getInt(item.getKey(), -1);

					if (sbValue != -1)
					{
						String unitIntValue = Integer.toString(sbValue);
						String unitName = null;

						// Pripad kdy hodnota je nulova
						if (sbValue == 0)
						{
							// For a zero value, a matching zero label ends the method at once, so
							// "recentcolumns" at 0 shows the withoutlimits string instead of "0"
							// with its unit.
							for (int i = 0; i < zeroLabelKeys.length; i++)
							{
								if (zeroLabelKeys[i].equals(item.getKey()))
								{
									unitName = AppSettings.getString(this.appState.context, zeroLabels[i]);
									break;
								}
							}

							if (unitName != null)
							{
								item.setSummary(unitName);
								return;
							}
						}

						// There is no break here, so the loop goes on through the remaining keys
						// after a match; a key with no unit entry leaves the summary unchanged.
						for (int i = 0; i < unitKeys.length; i++)
						{
							if (unitKeys[i].compareTo(item.getKey()) == 0)
							{
								unitName = AppSettings.getString(this.appState.context, unitLabels[i]);
								unitName = String.format(unitName, unitIntValue);
								item.setSummary(unitName);
							}
						}
					}
				}
				// Specialni TimePicker
				if (item instanceof TimePreference)
				{
					TimePreference prefsTime = (TimePreference) item;
					// The stored value is "H:MM" text, shown with the hour unpadded and the
					// minutes padded to two digits, so "07:05" becomes "7:05"; a value without ":"
					// or with non-digits throws.
					String timeValue = prefsTime.getSharedPreferences().getString(prefsTime.getKey(), "00:00");
					timeValue = String.format("%d:%02d", Integer.parseInt(timeValue.split(":")[0]), Integer.parseInt(timeValue.split(":")[1]));
					
					item.setSummary(timeValue);
				}
			}
		}
	}

	// Listener pro zmenu v nastaveni
	@Override public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// findPreference returns null for keys not on the current screen, which updateSummary
		// ignores.
		updateSummary(findPreference(key));
	}

	// Po navratu cinnosti
	@Override public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Requests 5 and 6 come from the backup entries: the folder tree chosen by the user is
			// passed as the target of the save (5) or the source of the restore (6).
			case 5:
			case 6:
				if (resultCode == RESULT_OK)
				{
					Uri resultUri = data.getData();
					
					if (requestCode == 5)
						unnamed.ViewUtils.savePreferences(this, null, "SmartNotifyBackup", resultUri);
					else
						unnamed.ViewUtils.restorePreferences(this, null, "SmartNotifyBackup", resultUri);
				}
				break;
			// Request 10 comes from the app selection screen; the returned selection is read and
			// saved whatever the result code.
			case 10:
				// Pro vyber aplikace
				AppSettings.readSelectedApps(data);
				AppSettings.saveSettings(this);
				break;
			case 7:
				// Options for unknown numbers (request 7 of the click listener)
				if (resultCode == RESULT_OK)
				{
					unnamed.ContactExtras extras = new unnamed.ContactExtras();
					extras.flags = data.getLongExtra("FLAGS", 0);
					extras.smsTone = data.getStringExtra("SMSTONE");
					extras.text = data.getStringExtra("TEXT");
					extras.color = data.getIntExtra("COLOR", 0);
					extras.defaultSim = data.getIntExtra("DEFAULTSIM", -1);
					extras.callScreenSymbol = data.getStringExtra("CALLSCREENSYMBOL");
					// The extras for the number sent back are passed to AppSettings.accessExtras
					// and saved right away.
					AppSettings.accessExtras(data.getStringExtra("NUMBER"), extras, 4, 3);
					AppSettings.saveSettings(this);
				}
				break;
			case 11:
			case 12:
				// The Bluetooth devices of car mode (11) and the calendars (12) chosen
				if (resultCode == RESULT_OK)
				{
					// commit writes synchronously, so the loadSettings that follows reads the new
					// set.
					getPreferenceScreen().getSharedPreferences().edit().putStringSet(requestCode == 11 ? "carmodehf" : "calendars",
						new java.util.HashSet<String>(data.getStringArrayListExtra("VALUES"))).commit();
					AppSettings.loadSettings(this, true, true);
				}
				break;
			default:
				break;
		}
		
		// Request 1 comes from the accessibility settings; running setupPreference again updates
		// the entry's status summary, and in that case the superclass is not called.
		if (pendingPreference != null && requestCode == 1)
			setupPreference(pendingPreference, null, null);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Pri nejakem kliku v nastaveni
	@Override public final boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		// Any click first reruns the setup for the clicked item, so its visibility and summary are
		// current; returning true reports the click as handled.
		setupPreference(preference, preferenceScreen, null);
		return true;
	}
	
	// Cinnost pri vyberu polozky
	private boolean onPreferenceClick(Preference preference)
	{
		String prefName = preference.getKey();
		
		// Kontrola, jestli jsme klikli na podadresu market nebo mail
		if (prefName != null)
		{
			// Keys starting with "market:" or "mailto:" are opened as URIs; when no app handles
			// them, the click is still consumed with nothing shown.
			if (prefName.startsWith("market:") || prefName.startsWith("mailto:"))
			{
				String url = preference.getKey();
				
				// Otevreme adresu v prislusne aplikaci
				if (url != null)
				{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					
					try
					{
						startActivity(i);
					}
					catch (ActivityNotFoundException Ex) {}
				}
				
				return true;
			}
			// Ulozeni zalohy
			else if (prefName.compareTo("backupsave") == 0)
			{
				// From Lollipop upward the user chooses a folder tree and the save finishes in
				// onActivityResult as request 5; older versions save to the default location at
				// once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					
					try { startActivityForResult(i, 5); } catch (Exception Ex) {}
				}
				else
					unnamed.ViewUtils.savePreferences(this, null, "SmartNotifyBackup", null);
					
				return true;
			}
			// Nacteni zalohy
			else if (prefName.compareTo("backupread") == 0)
			{
				// The restore works the same way, using request 6 or restoring from the default
				// location at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					
					try { startActivityForResult(i, 6); } catch (Exception Ex) {}
				}
				else
					unnamed.ViewUtils.restorePreferences(this, null, "SmartNotifyBackup", null);
					
				return true;
			}	
			else if (prefName.compareTo("enablenotifications") == 0)
			{
				// No catch is used here; this entry is shown only from SDK 18 upward.
				Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
				startActivity(i);
				return true;
			}
			// Vyber aplikaci - filtru
			else if (prefName.compareTo("selectapplications") == 0)
			{
				// The current app filter is put into the intent, and the edited result comes back
				// as request 10.
				Intent i = new Intent(this, SmartNotifySelectApps.class);
				AppSettings.putSelectedApps(i, AppSettings.apps, false);
				AppSettings.putSelectionExtras(i);
				
				try { startActivityForResult(i, 10); } catch (ActivityNotFoundException Ex) {}
				
				return true;
			}
			else if (prefName.compareTo("popuptest") == 0)
			{
				// Settings are reloaded first so the test uses the latest saved appearance, then
				// both a notification and a popup are shown with sample texts and images.
				AppSettings.loadSettings(appState.context, true, false);
				
				String n = AppSettings.getString(this, R.string.app_name);
				String d = AppSettings.getString(this, R.string.rateit);					
				
				AppSettings.showNotification(this, null, AppSettings.getString(this, R.string.popuptest), n, d, d, null, AppSettings.notificationColor, true, null, 21, 5, null, null, false, null); 
				
				// Pripravime data				
				Bundle data = new Bundle();
				
				Intent act = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.meltara.smartnotify"));
				act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pIntent = unnamed.ViewUtils.getActivityPendingIntent(this, 100, act, PendingIntent.FLAG_UPDATE_CURRENT);
				
				// The popup takes its content from this bundle's keys, with the app's own package
				// as ID and the store page as the action.
				data.putString("TYPE", "NOTIFICATION");
				data.putString("ID", this.getPackageName());
				data.putBoolean("update", false);
				data.putString("NAME", n);
				data.putParcelable("INTENT", pIntent);
				data.putString("DESCRIPTION", d);
				data.putString("NUMBER", AppSettings.getString(this, R.string.popuptest));
				data.putInt("NOTIFICATIONNUMBER", 0);
				// The app color setting indexes AppController.colorResources, so stored values must
				// stay within that array.
				data.putInt("COLOR", this.getResources().getColor(AppController.colorResources[this.appState.getInt(AppSettings.appColorKey, 0)]));
				data.putParcelable("BITMAP", BitmapFactory.decodeResource(this.getResources(),R.drawable.icon));
				data.putParcelable("PICTURE", BitmapFactory.decodeResource(this.getResources(),R.drawable.emo_im_laughing));
				data.putLong("TIME", System.currentTimeMillis());
				unnamed.ViewUtils.showPopup(this, null, data, true);
				
				return true;
			}
			// Otevreme nastaveni accessibility
			else if (prefName.compareTo("accessibility") == 0)
			{
				// The preference is remembered after the launch, and request 1 in onActivityResult
				// uses it to refresh the status.
				Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				startActivityForResult(intent, 1);
				pendingPreference = preference;
				return true;
			}
			// Nastaveni jako vychozi aplikace
			else if (prefName.compareTo("setasdefault") == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				Intent i = AppSettings.defaultSmsIntent(this.appState.context);
				
				if (i != null)
					try { startActivityForResult(i, 0); } catch (Exception Ex) {}
					
				return true;
			}
		}
		
		// Returns false for keys not handled above, and for preferences with no key.
		return false;
	}	
	
	// Vysledek zadosti o opravneni
	@Override public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
		// Only a first result of granted acts; request 2 saves and request 3 restores the backup
		// at the default location, and denials do nothing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
			switch (requestCode)
			{
				case 2: unnamed.ViewUtils.savePreferences(this, null, "SmartNotifyBackup", null); break;
				case 3: unnamed.ViewUtils.restorePreferences(this, null, "SmartNotifyBackup", null); break;
				default: break;
			}
        }
    }

	// Pri opetovnem otevreni cinnosti
	@Override public final void onResume()
	{
		super.onResume();
		// Registered here and unregistered in onPause, so the listener is never left attached to a
		// paused activity.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Obnovime summary vybranych polozek
		for (int i = 0; i < refreshKeys.length; i++)
			updateSummary(findPreference(refreshKeys[i]));
	}
	
	@Override public final void onDestroy()
	{
		super.onDestroy();
		
		// The cached position and offset are reset to -1 and lastUpdateTime to 0 after the reload.
		AppSettings.cachedPosition = -1;
		AppSettings.cachedOffset = -1;

		AppSettings.loadSettings(this, true, false);
		AppSettings.lastUpdateTime = 0;
		
		// Set only by the RESTARTMAINAPP extra of the launching intent.
		if (restartMainApp == true)
			unnamed.ViewUtils.startMainApp(this, null);
		
		// After any settings change, notifications are refreshed in the background and the widgets
		// receive a WIDGET_UPDATE broadcast.
		new unnamed.NotificationRefreshTask(this, false).execute(new Context[] {});
		AppSettings.sendWidgetUpdate(this, "WIDGET_UPDATE", false);
	}	
	
	// Pri pozastaveni aplikace
	@Override public final void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Attached in setupPreference to every leaf except color pickers; each click builds a new
	 * PreferenceClickListener bound to this activity and returns its answer.
	 */
	public Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener()
	{
		@Override public final boolean onPreferenceClick (Preference item)
		{
			return new unnamed.PreferenceClickListener(PrefsActivity.this).onPreferenceClick(item);
		}
	};
}
