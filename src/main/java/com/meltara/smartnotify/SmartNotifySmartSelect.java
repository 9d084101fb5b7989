/*
 * Shows a message's text in an edit box with a grid of tappable pieces below it. The pieces are
 * the contact name and number from the extras, phone numbers found in the text, three punctuation
 * tokens and each word. onCreate builds the grid once from the original text, while the edit box
 * may start from text that onDestroy kept in the starting intent. The buttons act on whatever
 * getInputText reads from the edit box, and the call and SMS actions use the SIM chosen with the
 * call_sim toggle.
 */
package com.meltara.smartnotify;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.NPFog;

import unnamed.BaseActivity;
import unnamed.AppSettings;
import unnamed.ItemClickDispatcher;
import unnamed.WordLongClickListener;
import unnamed.FocusListener;
import unnamed.ViewUtils;

/**
 * Picks words and numbers out of a message text
 */
public class SmartNotifySmartSelect extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
	public GridView gridView;
	public int simId;
	/**
	 * Each of these views gets both this click and this long-click listener through
	 * ViewUtils.setClickListeners; mainlayout is one of them, so tapping it closes the screen.
	 */
	public final int [] buttonIds = new int[] { R.id.copybutton, R.id.backspacebutton, R.id.sharebutton, R.id.newcallbutton, R.id.newsmsbutton, R.id.addcontact, R.id.call_sim, R.id.mainlayout };
	/**
	 * Set to true only at the end of onCreate, so it stays false when the activity finished early
	 * for lack of extras.
	 */
	public boolean created;
	public String text = "";
	public String originalText = "";
	public boolean addSpace = false;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.overridePendingTransition(R.anim.fadeon, 0);
		
        // Settings are loaded before the locale and theme lines because those read
        // AppSettings.language and the color setting.
        AppSettings.loadSettings(this, false, true);
        
		ViewUtils.applyLocale(this, AppSettings.language);

		// Set the Theme
        setTheme((controller.getColorSetting(0, 0) == 6 ? R.style.Theme_black : R.style.Theme_white));
		applyImmersiveWindow();
		
		// Set our view from the layout resource
		setContentView(NPFog.d(2131296714));
		
		final Intent startingIntent = getIntent();
		final Bundle extras = startingIntent.getExtras();
		
		// Without extras there is no text to pick from, so the screen closes before any view is
		// filled.
		if (extras == null) {
			finish();
			return;
		}
		
		// originalText always holds the message from the extras and feeds the grid, but text may
		// instead come from textbak, the value onDestroy stored, so only the edit box shows the
		// earlier edit.
		originalText = text = extras.getString("text");
		String backupText = extras.getString("textbak");
		if (backupText != null) {
			text = backupText;
		}
		// addSpace defaults to true when the extra is absent.
		addSpace = extras.getBoolean("addspace", true);
		if (text != null) {
			((TextView) findViewById(R.id.outputtext)).setText(text);
		}
		
		EditText otxtv = (EditText) findViewById(R.id.outputtext);
		otxtv.setOnFocusChangeListener(new FocusListener(this, 1));
		
		gridView = (GridView) findViewById(NPFog.d(R.id.pendingsmstext));
		final String smsText = originalText;
		String contactName = extras.getString("name");
		String contactNumber = extras.getString("number");
		AdapterSmartSelect adapter = new AdapterSmartSelect();
		adapter.inflater = (LayoutInflater) getSystemService("layout_inflater");
		ArrayList<String> words = new ArrayList<>();
		adapter.wordsbuffer = words;
		if (contactName != null) {
			words.add(contactName);
		}
		if (contactNumber != null) {
			// The sender number is formatted only when AppSettings.isPhoneNumber accepts it;
			// otherwise it is shown as given.
			words.add(AppSettings.isPhoneNumber(contactNumber) ? AppSettings.formatNumber(contactNumber, false) : contactNumber);
		}
		adapter.phonenumberstart = -1;
		if (smsText != null) {
			// Phone numbers found in the text come first
			Matcher matcher = Pattern.compile("\\+?(\\(*\\-*(\\d|\\s|\\)*\\(*\\)*\\-*))+").matcher(smsText);
			// phonenumberstart is the grid index of the first number found in the text: with both
			// a name and a number in the extras it is 2, and it stays -1 when there is no text.
			adapter.phonenumberstart = words.size();
			while (matcher.find()) {
				String found = matcher.group().trim();
				// The pattern matches loose runs of digits, spaces, brackets and dashes, so each
				// match is trimmed and kept only if AppSettings.isPhoneNumber accepts it, and
				// phonenumberscount counts the kept ones.
				if (found.length() > 0 && AppSettings.isPhoneNumber(found)) {
					adapter.wordsbuffer.add(AppSettings.formatNumber(found, false));
					adapter.phonenumberscount++;
				}
			}
			adapter.wordsbuffer.add(" ");
			adapter.wordsbuffer.add(".");
			adapter.wordsbuffer.add(",");
			// Then the single words, without a leading or trailing dot
			String[] parts = smsText.split("[\\s,;]");
			// The split is on any whitespace, comma or semicolon, and consecutive separators give
			// empty parts, which are skipped.
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].length() > 0) {
					// At most one dot is removed at each end: "end." becomes "end", "..." becomes
					// ".", and a lone "." becomes empty and is not added.
					String word = parts[i].replaceAll("(\\.$)|(^\\.)", "");
					parts[i] = word;
					if (word.length() > 0) {
						adapter.wordsbuffer.add(word);
					}
				}
			}
		}
		gridView.setAdapter(adapter);
		
		ViewUtils.setClickListeners(findViewById(NPFog.d(R.id.tag_window_insets_animation_callback)), buttonIds, this, this);
		gridView.setCacheColorHint(Color.parseColor("#00000000"));
		gridView.setOnItemLongClickListener(new WordLongClickListener(this));
		
		gridView.setOnItemClickListener(new ItemClickDispatcher(this, 3));
		
		created = true;
	}
	
	@Override
	public final void finish() {
		super.finish();
		this.overridePendingTransition(0, R.anim.fadeoff);
	}

	@Override
	public final void onDestroy() {
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// The field values are stored under the keys onCreate reads back; text is the field,
			// which only the backspace and copy buttons update.
			startingIntent.putExtra("textbak", text);
			startingIntent.putExtra("addspace", addSpace);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View object) {
		switch (object.getId()) {
		case R.id.backspacebutton:
			text = "";
			((TextView) findViewById(NPFog.d(R.id.dark_color_panel))).setText(text);
			break;

		case R.id.sharebutton:
			final String shareMSG = getInputText();
			AppSettings.shareText(controller.context, shareMSG, null);
			break;

		case R.id.copybutton:
			// The text is copied only if it is not blank, but the screen closes in both cases.
			text = getInputText();
			if (text.trim().length() > 0)
				ViewUtils.copyToClipboard(this, text);
			finish();
			break;
		case R.id.newcallbutton:
			AppSettings.callNumber(controller.context, getInputText(), simId);
			break;

		case R.id.newsmsbutton:
			AppSettings.sendSms(controller.context, getInputText(), -1, true, true, null, simId, null);
			break;
		case R.id.addcontact:
			ViewUtils.showOrCreateContact(controller.context, getInputText());
			break;
		case R.id.mainlayout:
			finish();
			break;
		case R.id.call_sim:
			// Flips simId and redraws the SIM icon; the call and SMS buttons pass the current
			// simId.
			simId = ViewUtils.invertBoolFlag(simId);
			ViewUtils.updateSimIcon(this, (ImageView) findViewById(NPFog.d(R.id.notification)), simId, false, controller.darkTheme);
			break;
		}
	}

	/**
	 * Gets the string from the input field
	 * 
	 * @return Text inside edit box
	 */
	public final String getInputText() {
		EditText sms = (EditText) findViewById(NPFog.d(R.id.dark_color_panel));
		String string = sms.getText().toString();
		return string;
	}

	/**
	 * Inserts a string into the edit box
	 * 
	 * @param text_
	 *            Text to insert into edit box
	 */
	public final void insertText(String text_) {
		EditText sms = (EditText) findViewById(NPFog.d(R.id.dark_color_panel));
		// Start and end are put in order so a selection made backwards is replaced the same way;
		// with no selection both equal the cursor and the text is inserted there.
		int idx1 = sms.getSelectionStart();
		int idx2 = sms.getSelectionEnd();
		sms.getText().replace(
				(idx1 < idx2 ? idx1 : idx2), // first
				(idx1 > idx2 ? idx1 : idx2), // last
				text_, // str
				0, // start
				text_.length()); // end
	}
	
	@Override
	public final boolean onLongClick(View view) {
		switch (view.getId()) {
		case R.id.backspacebutton:
			EditText sms = (EditText) findViewById(NPFog.d(R.id.dark_color_panel));
			if (sms != null) {
				// A long press on backspace removes only the last character: for a length of 5,
				// the range 4 to 5 is replaced by nothing, and an empty box is left alone.
				int idx1 = sms.length();
				if (idx1 != 0) {
					int idx2 = idx1 - 1;
					sms.getText().replace(
							(idx1 < idx2 ? idx1 : idx2), // first
							(idx1 > idx2 ? idx1 : idx2), // last
							"", // str
							0, // start
							0); // end
				}
			}
			break;
		}
		// Returns true for every view, so a long press is consumed and no click follows it.
		return true;
	}
}
