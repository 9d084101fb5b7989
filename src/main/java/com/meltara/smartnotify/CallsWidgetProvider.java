/*
 * Home-screen widget that shows a count badge on a button and, when tapped, sends a broadcast
 * asking for a page of the app. A "WIDGET_UPDATE" broadcast is routed into onUpdate. onUpdate
 * loads settings and locale, then for each widget ID fills one contact section through a new
 * controller and shows its entry count.
 */
package com.meltara.smartnotify;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

import unnamed.AppController;
import unnamed.AppSettings;
import unnamed.ContactSection;
import unnamed.ViewUtils;

public class CallsWidgetProvider extends AppWidgetProvider {
	public AppController controller;
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final String intentAction = intent.getAction();
		// For the custom refresh action, the IDs are looked up from the provider's own component
		// rather than read from the intent; every other action goes to the standard handler.
		if (intentAction != null && intentAction.equals("WIDGET_UPDATE")) {
            final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, widgetManager, widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
            		CallsWidgetProvider.class.getName())));
		} else super.onReceive(context, intent);
	}
	@Override
	public final void onUpdate(final Context context, final AppWidgetManager widgetManager, final int[] appWidgetIds) {
		final ComponentName widget = new ComponentName(context, CallsWidgetProvider.class);
		AppSettings.loadSettings(context, false, false);
		controller = new AppController(context);
		ViewUtils.checkSetup(context);
		this.controller.mode = 7;
		this.controller.compactMode = !AppSettings.hideCallCounts;
		AppSettings.loadSettings(context, false, false);
		ViewUtils.applyLocale(context, AppSettings.language);
        // The IDs passed in are not used; all current instances are queried again, so one call
        // refreshes every widget.
        for (final int id : widgetManager.getAppWidgetIds(widget)) {
        	final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_call);
        	// A fresh controller per widget ID, so sections from an earlier ID are not reused; it
        	// takes mode 7 too, which makes loadSection count the new missed calls.
        	controller = new AppController(context);
        	controller.mode = 7;
			views.setInt(R.id.smscount, "setBackgroundResource", R.drawable.widget_button_oval_red);
			views.setTextColor(R.id.smscount, controller.pickColor(R.color.textcolor_dark, R.color.textcolor_dark));
			// Load only the third section to count its entries
			controller.sections = new ContactSection[3];
			controller.sections[2] = new ContactSection();
			controller.sections[2].limit = 15;
			controller.loadSection(2, false);
			this.controller.prepareSection(2);
			final ContactSection section = this.controller.sections[2];
			ArrayList items;
			int count;
			if (section != null && (items = section.items) != null) count = items.size();
			else count = 0;
			// A missing section or item list counts as zero, and a zero count hides the badge
			// instead of showing 0.
			if (count > 0) {
        		views.setTextViewText(R.id.smscount, String.format("%d", count));
				views.setViewVisibility(R.id.smscount, View.VISIBLE);
			} else views.setViewVisibility(R.id.smscount, View.GONE);

        	Intent actionIntent;
            actionIntent = new Intent(context, SNBroadcastReceiver.class);
            actionIntent.setAction("SMARTNOTIFY.GOTOPAGE2");
            // Every widget uses the same request code, action and flag, so all instances share one
            // pending intent.
            views.setOnClickPendingIntent(R.id.button, ViewUtils.getBroadcastPendingIntentLegacy(context,
            		0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            widgetManager.updateAppWidget(id, views);
        }
	}

}
