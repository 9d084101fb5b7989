/*
 * Refreshes every placed instance of a home-screen widget with a badge counting the items the
 * contact loader puts into section 2, and makes its button broadcast "SMARTNOTIFY.GOTOPAGE0".
 * Updates come from the system through the base class, or from a "WIDGET_UPDATE" broadcast that
 * onReceive turns into onUpdate over all widget ids. Each update reloads settings and locale
 * before building the views.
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

import unnamed.AppController;
import unnamed.AppSettings;
import unnamed.ContactSection;
import unnamed.ViewUtils;

public class SMSWidgetProvider extends AppWidgetProvider {
	
	public AppController appState;
	
	public SMSWidgetProvider() {
		super();
	}
	
	@Override
	public final void onReceive(Context context, final Intent intent) {
	    final String action = intent.getAction();
	      
      // The custom action is handled here as a full refresh; every other action goes to the base
      // class for its normal dispatch.
      if (action != null && action.equals("WIDGET_UPDATE")) {
              final AppWidgetManager manager;
              manager = AppWidgetManager.getInstance(context);
              final ComponentName componentName=new ComponentName(context.getPackageName(), SMSWidgetProvider.class.getName());
              // The ids are looked up for this provider rather than read from the intent, so every
              // placed instance is refreshed.
              int[] appWidgetIds=manager.getAppWidgetIds(componentName);
              onUpdate(context, manager, appWidgetIds);
      } else {
    	  super.onReceive(context, intent);
      }
	}
	
	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ComponentName thisWidget = new ComponentName(context, SMSWidgetProvider.class);
        
        AppSettings.loadSettings(context, false, false);
        appState = new AppController(context);
        ViewUtils.checkSetup(context);
        appState.mode = 7;
        appState.darkTheme = !AppSettings.lightTheme;
        AppSettings.loadSettings(context, false, false);
        ViewUtils.applyLocale(context, AppSettings.language);
        // The appWidgetIds argument is not used; ids are fetched again so all instances of this
        // provider update.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
          RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_sms);
          
          appState = new AppController(context);
          remoteViews.setInt(R.id.smscount, "setBackgroundResource", R.drawable.widget_button_oval_red);
          remoteViews.setTextColor(R.id.smscount, appState.pickColor(R.color.textcolor_dark, R.color.textcolor_dark));
          
          // A fresh three-slot section array is built on each pass, and only slot 2 is filled,
          // because loadContacts(2, ...) reads into that slot.
          appState.sections = new ContactSection[3];
          ContactSection section = new ContactSection();
          section.limit = 15;
          appState.sections[2] = section;
          
          
          appState.loadContacts(2,false,true);
          int smsCount = 0;
          section = appState.sections[2];
          // If loading left the slot or its item list null, the count stays 0.
          if (section != null && section.items != null) {
        	  smsCount = section.items.size();
          }
          // For example, 4 items show "4"; 0 items hide the badge with GONE so it takes no space.
          if (smsCount > 0) {
	          remoteViews.setTextViewText(R.id.smscount, String.format("%d", smsCount));
	          remoteViews.setViewVisibility(R.id.smscount, View.VISIBLE);
          } else {
        	  remoteViews.setViewVisibility(R.id.smscount, View.GONE);
          }
          
          // FLAG_UPDATE_CURRENT with request code 0 means repeated updates reuse one pending
          // intent and only refresh its extras.
          Intent intent = new Intent(context, SNBroadcastReceiver.class);
    	  intent.setAction("SMARTNOTIFY.GOTOPAGE0");
          PendingIntent pendingIntent = ViewUtils.getBroadcastPendingIntentLegacy(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    
          remoteViews.setOnClickPendingIntent(R.id.button, pendingIntent);
          appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }
  
}
