/*
 * Builds one ReminderItem per entry of AppSettings.delayMinutes, with a label from the parallel
 * delayLabelIds and delayDivisors arrays. It hands the list to a ModalListAdapter with this screen
 * as listener and routes taps through ItemClickDispatcher mode 0.
 */
package com.meltara.smartnotify;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.ItemClickDispatcher;
import unnamed.ModalListAdapter;
import unnamed.ReminderItem;
import unnamed.ViewUtils;

/**
 * Choice of a reminder delay: one row per delay of AppSettings.delayMinutes, with the time it
 * would fire. A tap (ItemClickDispatcher mode 0) returns the row as ID, counted from 1 unless
 * zeroBasedIds is set.
 */
public class SmartNotifyReminder extends BaseActivity {

	/**
	 * Row chosen by the user, -1 while none has been chosen.
	 */
	public int selectedId = -1;
	public boolean zeroBasedIds;
	public ModalListAdapter adapter;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.loadSettings(this, false, false);
		ViewUtils.applyLocale(this, AppSettings.language);
		setTheme(controller.resolveTheme(1, -1));
		applyImmersiveWindow();
		View root = getLayoutInflater().inflate(R.layout.reminder, null);
		setContentView(root);
		controller.rootView = root;

		ArrayList<ReminderItem> items = new ArrayList<ReminderItem>();
		// delayLabelIds and delayDivisors share the index i, so they must be at least as long as
		// delayMinutes.
		for (int i = 0; i < AppSettings.delayMinutes.length; i++) {
			ReminderItem item = new ReminderItem();
			item.delayMinutes = AppSettings.delayMinutes[i];
			// The label shows the delay in its unit, e.g. 480 minutes as 8 hours.
			item.title = String.format(ViewUtils.getStringSafe(this, AppSettings.delayLabelIds[i]),
					Integer.valueOf(AppSettings.delayMinutes[i] / AppSettings.delayDivisors[i]));
			items.add(item);
		}
		adapter = new ModalListAdapter();
		adapter.listener = this;
		adapter.items = items;
		adapter.layoutRes = R.layout.reminder_item;
		adapter.inflater = getLayoutInflater();
		ListView list = root.findViewById(R.id.listView);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new ItemClickDispatcher(this, 0));
	}
}
