/*
 * Activity that sets up the shared controller with one section inside a scroll view, asks it to
 * load tab 0, and reloads that tab after a child screen returns OK. For request 1 it first copies
 * the returned options into the ContactExtras stored for NUMBER and TYPE and saves the settings.
 * showBlocked decides which filter flags the reload uses.
 */
package com.meltara.smartnotify;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.ClickHandler;
import unnamed.ContactExtras;
import unnamed.ContactSection;
import unnamed.ScreenMessageHandler;
import unnamed.SectionLayout;
import unnamed.ViewUtils;

/**
 * List of the numbers, message texts and apps that have notify options. A tap on an entry opens
 * its options (request 1), the add button adds an entry (request 2) and the blocked button shows
 * only the blocked entries (ClickHandler case 19). The rows are added by the controller through
 * the screen's handler (ScreenMessageHandler kind 5).
 */
public class SmartNotifyNumberList extends BaseActivity {

	/**
	 * Read only when the list is reloaded after a result; the first load in onCreate sets no
	 * filter flags here.
	 */
	public boolean showBlocked;
	public final ClickHandler clickHandler = new ClickHandler(this, 19);
	public final int[] buttonIds = new int[] { R.id.ProfileBack, R.id.okbutton, R.id.addbutton, R.id.blockednumbersbutton };

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.loadSettings(this, false, false);
		ViewUtils.applyLocale(this, AppSettings.language);
		setTheme(controller.resolveTheme(1, -1));
		applyImmersiveWindow();
		View root = getLayoutInflater().inflate(R.layout.number_list, null);
		setContentView(root);
		controller.rootView = root;
		// Mode 4 makes the controller load the entries that have their own options.
		controller.mode = 4;
		// The handler must exist before the list is loaded: the rows are added through it.
		controller.handler = new ScreenMessageHandler(this, this);
		// One section, whose SectionLayout is placed inside the layout's scroll view; both are
		// kept on the section for the controller.
		controller.sections = new ContactSection[1];
		controller.sections[0] = new ContactSection();
		controller.sections[0].container = new SectionLayout(this);
		ScrollView scrollView = root.findViewById(R.id.listView);
		scrollView.addView(controller.sections[0].container);
		controller.sections[0].scrollView = scrollView;
		ViewUtils.setClickListeners(root, buttonIds, clickHandler, null);
		// Loads tab 0 into that section, so it must come after the section and its views exist.
		controller.reloadTab(0, 0, null);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled child screens leave the list as it is.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 1 && data != null) {
			// The options of an entry were changed: they are stored under the entry's key.
			String key = data.getStringExtra("NUMBER");
			int type = data.getIntExtra("TYPE", 0);
			// The first call returns the stored extras for this key and type, or null, in which
			// case a fresh object is filled.
			ContactExtras extras = AppSettings.accessExtras(key, null, 1, type);
			if (extras == null) {
				extras = new ContactExtras();
			}
			// Each field is replaced from the result, with defaults for missing extras: flags 0,
			// color and defaultSim -1, strings null.
			extras.flags = data.getLongExtra("FLAGS", 0L);
			extras.smsTone = data.getStringExtra("SMSTONE");
			extras.text = data.getStringExtra("TEXT");
			extras.color = data.getIntExtra("COLOR", -1);
			extras.defaultSim = data.getIntExtra("DEFAULTSIM", -1);
			extras.callScreenSymbol = data.getStringExtra("CALLSCREENSYMBOL");
			extras.type = type;
			// The filled object is passed back under the same key and type, and the settings are
			// saved at once.
			AppSettings.accessExtras(key, extras, 4, type);
			AppSettings.saveSettings(this);
		} else if (requestCode != 2) {
			return;
		}
		// The list is read again, with the filter of the blocked view.
		controller.clearTab(0, true);
		// The filter is set before reloadTab so that the new load uses it; showBlocked picks the
		// blocked-only flags and false picks none.
		controller.setFilterFlags(showBlocked ? 134217776L : 0L);
		controller.reloadTab(0, 0, null);
	}
}
