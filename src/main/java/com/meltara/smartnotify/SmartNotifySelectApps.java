/*
 * The list starts with the apps passed in the NAMEn and PACKAGEn extras, all marked selected, and
 * message 3 to the ScreenMessageHandler starts the scan that adds the rest. Per-app options are
 * edited in another screen, then stored in AppSettings as ContactExtras of type 2 under the
 * returned ID and saved at once. save sends back either the whole selection or the NOLOADED
 * marker, and both OK and back lead to it.
 */
package com.meltara.smartnotify;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import unnamed.AppInfo;
import unnamed.AppListAdapter;
import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.ClickHandler;
import unnamed.ContactExtras;
import unnamed.ItemClickDispatcher;
import unnamed.ScreenMessageHandler;
import unnamed.ViewUtils;

/**
 * Choice of the apps whose notifications are followed. The installed apps are read by an
 * AppScanner (handler message 3, ScreenMessageHandler kind 8), checked ones are selected, and a tap
 * on an app opens its notify options (ItemClickDispatcher mode 2, request 1). OK or back
 * (ClickHandler case 24) returns the selected apps.
 */
public class SmartNotifySelectApps extends BaseActivity {

	public AppListAdapter adapter;
	public boolean scanning;
	public AppInfo selectedApp;
	public final ClickHandler clickHandler = new ClickHandler(this, 24);
	/**
	 * Back arrow, OK and the notification access button, all handled by clickHandler.
	 */
	public final int[] buttonIds = new int[] { R.id.ProfileBack, R.id.okbutton, R.id.setnotificationsaccess };

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.loadSettings(this, false, false);
		ViewUtils.applyLocale(this, AppSettings.language);
		setTheme(controller.resolveTheme(1, -1));
		applyImmersiveWindow();
		View root = getLayoutInflater().inflate(R.layout.select_apps, null);
		setContentView(root);
		controller.rootView = root;
		controller.handler = new ScreenMessageHandler(this, this);

		adapter = new AppListAdapter();
		adapter.activity = this;
		adapter.apps = new ArrayList();
		adapter.filteredApps = new ArrayList();
		adapter.itemLayoutId = R.layout.select_apps_item;
		adapter.inflater = getLayoutInflater();
		adapter.clickListener = new ClickHandler(adapter, 0);
		// The apps selected so far (NAMEn/PACKAGEn) come first; the scanner adds the others.
		Intent intent = getIntent();
		// Reads NAME0, NAME1 and so on up to the first missing name, so a gap ends the list; a
		// missing PACKAGEn leaves packageName null.
		for (int j = 0;; j++) {
			String name = intent.getStringExtra("NAME" + j);
			if (name == null) {
				break;
			}
			AppInfo app = new AppInfo();
			app.name = name;
			app.packageName = intent.getStringExtra("PACKAGE" + j);
			app.selected = true;
			adapter.apps.add(app);
		}
		ListView list = root.findViewById(R.id.listView);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new ItemClickDispatcher(this, 2));
		ViewUtils.setClickListeners(root, buttonIds, clickHandler, null);
		// Message 3 starts reading the installed apps.
		controller.handler.sendEmptyMessage(3);
	}

	@Override
	public final void onBackPressed() {
		save();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			// The options of the app are stored under its id.
			String key = data.getStringExtra("ID");
			// The first call looks up stored extras under the key; the second call below passes
			// the filled ones back.
			ContactExtras extras = AppSettings.accessExtras(key, null, 1, 2);
			// With no stored extras, a new ContactExtras is filled instead.
			if (extras == null) {
				extras = new ContactExtras();
			}
			extras.flags = data.getLongExtra("FLAGS", 0L);
			extras.smsTone = data.getStringExtra("SMSTONE");
			extras.text = data.getStringExtra("TEXT");
			// Without a COLOR extra the colour becomes -1.
			extras.color = data.getIntExtra("COLOR", -1);
			extras.callScreenSymbol = data.getStringExtra("CALLSCREENSYMBOL");
			extras.type = 2;
			AppSettings.accessExtras(key, extras, 4, 2);
			// Saved right away, apart from the selection that save returns later.
			AppSettings.saveSettings(this);
			// Redraws the rows.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the selected apps to the caller and closes the screen. Before the apps are read the
	 * list is incomplete: NOLOADED then tells the caller to keep its selection.
	 */
	public final void save() {
		Intent result = new Intent();
		if (adapter.enabled) {
			AppSettings.putSelectedApps(result, adapter.apps, true);
		} else {
			result.putExtra("NOLOADED", true);
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
