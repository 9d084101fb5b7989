/*
 * Builds one check box row per option bit from the three parallel option tables, sets each box
 * from its FLAGS bit or, for the ringtone row, from the contact's stored ringtone, and shows only
 * the rows that fit the entry type. Boxes that carry a value get a ToggleChangeListener of the
 * kind toggleType picks. Picker results come back through onActivityResult, and the LED colour
 * dialog comes back through selectedValue and applySelectedValue. Every change ends in refresh,
 * which rewrites the value line under each checked row from smsTone, text, ledColor, ringtoneUri
 * and callScreenSymbol.
 */
package com.meltara.smartnotify;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.util.NPFog;

import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.ClickHandler;
import unnamed.ToggleChangeListener;
import unnamed.ViewUtils;

/**
 * Notify options of one number, message text, app or of the unknown numbers: one check box per
 * bit of the flags, some with a value (sound, LED colour, note, call screen symbol) chosen when
 * the box is checked. Extras: FLAGS, NUMBER, NAME, ID, TYPE (0 number, 1 message text, 2 app,
 * 3 unknown numbers), COLOR, SMSTONE, TEXT and CALLSCREENSYMBOL. OK (ClickHandler case 20) returns
 * FLAGS, ID, NUMBER, SMSTONE, TYPE, COLOR, DEFAULTSIM, CALLSCREENSYMBOL and TEXT.
 */
public class SmartNotifyNumberSettings extends BaseActivity {

	/** Label of the option of each flag bit. */
	public static final int[] optionLabels = new int[] { R.string.autodelete, R.string.noreminder, R.string.smstone,
			R.string.ringwhenmute, R.string.blacklist, R.string.blasklistsms, R.string.vibrateonly, R.string.maxvolume,
			R.string.maxvolumesensor, R.string.addsmstocal, R.string.addcalltocal, R.string.numbernote, R.string.callback,
			R.string.withoutvibrations, R.string.smswhenmute, R.string.silentringing, R.string.remindertone,
			R.string.privacy, R.string.ledcolortitle, R.string.ownringtone, R.string.smstocalendar,
			R.string.neverpending, R.string.alwaysontop, R.string.dontsavetocalendar, R.string.smstextcolor,
			R.string.withoutsmsnotification, R.string.noscreenon, R.string.rejected, R.string.callscreensymbol };
	/**
	 * Value kind of each option: 0 none, 1 notification sound, 2 note, 4 LED colour, 8 ringtone,
	 * 16 own colour, 32 call screen symbol.
	 */
	public static final int[] optionTypes = new int[] { 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 4, 8, 0,
			0, 0, 0, 16, 0, 0, 0, 32 };
	/** Entries each option applies to: bit 1 numbers, 2 message texts, 4 apps. */
	public static final int[] optionKinds = new int[] { 3, 7, 3, 1, 1, 3, 3, 1, 1, 3, 1, 3, 1, 3, 3, 1, 4, 7, 4, 1, 4,
			1, 1, 1, 1, 1, 1, 1, 1 };

	/**
	 * One inflated row per option, indexed like the option tables and the FLAGS bits, so row i
	 * belongs to bit 1L << i; the 29 rows use bits 0 to 28 of the long.
	 */
	public final View[] flagViews = new View[29];
	public final ClickHandler clickHandler = new ClickHandler(this, 20);
	/**
	 * Bit i is option i; it is read when the rows are built to set the starting state of their
	 * boxes.
	 */
	public long flags;
	public String number;
	public String entryId;
	public int type;
	/**
	 * COLOR as passed in, kept even when it is not a valid index of the ledcolor array.
	 */
	public int color;
	/**
	 * COLOR clamped to an index of the ledcolor array, 0 when out of range; refresh uses it to
	 * look up the colour name.
	 */
	public int ledColor;
	/** Value picked in the LED colour dialog, taken by applySelectedValue. */
	public int selectedValue;
	/**
	 * Contact of the number, or -1 when the entry is not a number or the number has no contact; -1
	 * hides the ringtone row.
	 */
	public int contactId = -1;
	public String smsTone;
	/**
	 * Ringtone URI of the contact as text, null when it has none; shown under the row of option
	 * kind 8.
	 */
	public String ringtoneUri;
	public String text;
	public String callScreenSymbol;

	@Override
	public final void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.fadeoff);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadeon, 0);
		AppSettings.loadSettings(this, false, false);
		ViewUtils.applyLocale(this, AppSettings.language);
		setTheme(controller.resolveTheme(1, -1));
		applyImmersiveWindow();
		View root = getLayoutInflater().inflate(R.layout.number_settings, null);
		setContentView(root);
		controller.rootView = root;

		Intent intent = getIntent();
		flags = intent.getLongExtra("FLAGS", 0L);
		number = intent.getStringExtra("NUMBER");
		entryId = intent.getStringExtra("ID");
		type = intent.getIntExtra("TYPE", 0);
		color = intent.getIntExtra("COLOR", 0);
		smsTone = intent.getStringExtra("SMSTONE");
		text = intent.getStringExtra("TEXT");
		callScreenSymbol = intent.getStringExtra("CALLSCREENSYMBOL");
		String[] ledColors = getResources().getStringArray(R.array.ledcolor);
		// With, say, five ledcolor entries, a COLOR of 7 or -1 gives ledColor 0, while color keeps
		// the raw value.
		ledColor = color >= 0 && color < ledColors.length ? color : 0;
		// Only a number of a contact has a ringtone of its own, kept with the contact.
		if ((type == 0 || type == 3) && number != null) {
			contactId = AppSettings.getContactId(this, number);
			if (contactId != -1) {
				ringtoneUri = ViewUtils.getContactRingtone(this, contactId);
			}
		}
		String name = intent.getStringExtra("NAME");
		ViewUtils.setTextViewOrHide(root, R.id.TopBarText, ViewUtils.isEmpty(name) ? number : name, -1);

		// Type 3 (unknown numbers) takes the options of numbers.
		int kind = type >= 0 && type <= 2 ? 1 << type : 1;
		LinearLayout list = root.findViewById(R.id.flagslist);
		for (int i = 0; i < flagViews.length; i++) {
			View row = getLayoutInflater().inflate(R.layout.number_settings_item, list, false);
			ViewUtils.setTextViewOrHide(row, R.id.itemName, ViewUtils.getStringSafe(this, optionLabels[i]), -1);
			CheckBox check = row.findViewById(NPFog.d(R.id.itemContactSelected));
			// Row i tests bit 1L << i, e.g. index 2 tests 4; the ringtone row ignores its bit and
			// is checked only when the contact already has a ringtone.
			check.setChecked(optionTypes[i] == 8 ? ringtoneUri != null && contactId != -1 : (flags & (1L << i)) != 0);
			// The listener is attached after setChecked, so setting the starting state does not
			// fire it.
			int listenerType = toggleType(optionTypes[i]);
			if (listenerType >= 0) {
				check.setOnCheckedChangeListener(new ToggleChangeListener(this, listenerType));
			}
			// Visible when the option's kinds share a bit with this entry's kind, e.g. optionKinds
			// 3 with kind 2 gives 2, so the row shows.
			row.setVisibility((optionKinds[i] & kind) != 0 ? View.VISIBLE : View.GONE);
			// The ringtone is kept with the contact, so other entries have no ringtone row.
			if (optionTypes[i] == 8 && contactId == -1) {
				row.setVisibility(View.GONE);
			}
			// Hidden rows are added too, so flagViews keeps one row for every bit.
			list.addView(row);
			flagViews[i] = row;
		}
		ViewUtils.setClickListeners(root, new int[] { R.id.okbutton }, clickHandler, null);
		// Runs only after every row exists, so each checked option shows its value from the start.
		refresh();
	}

	/**
	 * ToggleChangeListener type of an option kind, or -1 for a plain check box.
	 */
	public static int toggleType(int optionType) {
		// Kinds 0 and 16 fall to -1, so those rows get no listener and toggle as plain boxes.
		switch (optionType) {
			case 4:
				return 0;
			case 8:
				return 1;
			case 1:
				return 2;
			case 2:
				return 3;
			case 32:
				return 4;
			default:
				return -1;
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Values are taken only on RESULT_OK with data; refresh still runs after a cancel and
		// redraws the unchanged values.
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
				// Request 5 sets the notification sound and request 7 the contact ringtone; a null
				// picked URI clears the value.
				case 5: {
					Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					smsTone = uri != null ? uri.toString() : null;
					break;
				}
				case 7: {
					Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					ringtoneUri = uri != null ? uri.toString() : null;
					break;
				}
				// Requests 6 and 8 both read the TEXT extra: 6 fills the note, 8 the call screen
				// symbol.
				case 6:
					text = data.getStringExtra("TEXT");
					break;
				case 8:
					callScreenSymbol = data.getStringExtra("TEXT");
					break;
				default:
					break;
			}
		}
		refresh();
	}

	/**
	 * The LED colour picked in the dialog (selectedValue) becomes the colour of the entry.
	 */
	public final void applySelectedValue() {
		// Both fields take the pick, so the index used for the colour name and the raw colour stay
		// equal.
		ledColor = selectedValue;
		color = selectedValue;
		refresh();
	}

	/**
	 * Shows under each checked option its value: the sound or ringtone title, the LED colour, the
	 * note or the symbol.
	 */
	public final void refresh() {
		String[] ledColors = getResources().getStringArray(R.array.ledcolor);
		for (int i = 0; i < flagViews.length; i++) {
			View row = flagViews[i];
			// Guards against rows that have not been built yet.
			if (row == null) {
				continue;
			}
			CheckBox check = row.findViewById(NPFog.d(R.id.itemContactSelected));
			String value = null;
			// Unchecked rows, and options of kinds 0 and 16, pass null as their value.
			if (check.isChecked()) {
				switch (optionTypes[i]) {
					case 1:
						value = soundTitle(smsTone);
						break;
					case 2:
						value = text;
						break;
					case 4:
						// An index outside the array shows no colour name.
						value = ledColor >= 0 && ledColor < ledColors.length ? ledColors[ledColor] : null;
						break;
					case 8:
						value = soundTitle(ringtoneUri);
						break;
					case 32:
						value = callScreenSymbol;
						break;
					default:
						break;
				}
			}
			ViewUtils.setTextViewOrHide(row, R.id.itemDesc, value, View.GONE);
		}
	}

	/**
	 * Title of a sound URI for display: null for an empty URI, and the URI text itself when
	 * RingtoneManager cannot resolve it.
	 */
	public final String soundTitle(String uri) {
		if (ViewUtils.isEmpty(uri)) {
			return null;
		}
		Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(uri));
		return ringtone != null ? ringtone.getTitle(this) : uri;
	}
}
