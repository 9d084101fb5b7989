/*
 * calendars and adapter.items always point to the same list. It is loaded in onCreate, before the
 * READ_CALENDAR answer arrives, and loaded again when that answer comes back. Each calendar
 * becomes a CheckItem whose value is its id as text, checked when that text is in SELECTEDVALUES.
 * OK goes to ClickHandler case 26.
 */
package com.meltara.smartnotify;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.CheckItem;
import unnamed.ClickHandler;
import unnamed.ModalListAdapter;
import unnamed.ViewUtils;

/**
 * Choice of the calendars whose events are reminded. SELECTEDVALUES holds the calendar ids chosen
 * so far; OK (ClickHandler case 26) returns the checked ones as VALUES.
 */
public class SmartNotifySelectCalendars extends BaseActivity {

	/**
	 * Same list as adapter.items; a reload replaces it in both places.
	 */
	public ArrayList<CheckItem> calendars;
	public ModalListAdapter adapter;
	public final ClickHandler clickHandler = new ClickHandler(this, 26);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.loadSettings(this, false, false);
		ViewUtils.applyLocale(this, AppSettings.language);
		setTheme(controller.resolveTheme(1, -1));
		applyImmersiveWindow();
		View root = getLayoutInflater().inflate(R.layout.select_list, null);
		setContentView(root);
		controller.rootView = root;
		// Asked only when missing; the list below is built either way and may stay empty until the
		// answer arrives.
		if (!hasPermission(Manifest.permission.READ_CALENDAR)) {
			requestPermissions(new String[] { Manifest.permission.READ_CALENDAR }, 1);
		}
		calendars = loadCalendars(getIntent().getStringArrayListExtra("SELECTEDVALUES"));
		adapter = new ModalListAdapter(this, calendars);
		((ListView) root.findViewById(R.id.listView)).setAdapter(adapter);
		ViewUtils.setClickListeners(root, new int[] { R.id.okbutton }, clickHandler, null);
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1) {
			// Reloads whatever the answer was.
			calendars = loadCalendars(getIntent().getStringArrayListExtra("SELECTEDVALUES"));
			adapter.items = calendars;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The calendars of the device by name and id; the selected ids are checked. A failed query
	 * gives an empty list.
	 */
	public final ArrayList<CheckItem> loadCalendars(ArrayList<String> selected) {
		ArrayList<CheckItem> list = new ArrayList<CheckItem>();
		Cursor cursor = null;
		try {
			// Reads only the id and display name columns, sorted by display name; column 0 is the
			// id and column 1 the name.
			cursor = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
					new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME }, null, null,
					CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
			while (cursor != null && cursor.moveToNext()) {
				CheckItem item = new CheckItem();
				// The id as decimal text, e.g. 3 becomes "3", so it compares with the strings of
				// SELECTEDVALUES.
				item.value = Long.toString(cursor.getLong(0));
				item.name = cursor.getString(1);
				item.checked = selected != null && selected.contains(item.value);
				list.add(item);
			}
		} catch (Exception e) {
		} finally {
			// Closed in every case, also after a failure.
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
}
