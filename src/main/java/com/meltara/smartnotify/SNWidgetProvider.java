/*
 * Builds the main home-screen widget from a background, pending-item rows filled by the
 * controller, an optional summary or "no calls" row, and a toolbar of tinted icons. A
 * "WIDGET_UPDATE" broadcast triggers a refresh of all instances. Settings loaded once per update
 * decide which sources are loaded into section 2 of one shared controller. fillPending then adds
 * rows to the RemoteViews. Clicks are wired either by setBroadcastClick, which targets the app's
 * receiver with a "SMARTNOTIFY." prefix, or by setActivityClick, which starts activities.
 */
package com.meltara.smartnotify;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import unnamed.AppController;
import unnamed.AppSettings;
import unnamed.ContactSection;
import unnamed.ViewUtils;

public class SNWidgetProvider extends AppWidgetProvider {
	
	public AppController appState;
	
	public SNWidgetProvider() {
		super();
	}
	
	@Override
	public final void onReceive(Context context, final Intent intent) {
	    final String action = intent.getAction();
	      
      // The custom action becomes a refresh of every instance; all other actions go to the base
      // class.
      if (action != null && action.equals("WIDGET_UPDATE")) {
              final AppWidgetManager manager;
              manager = AppWidgetManager.getInstance(context);
              final ComponentName componentName=new ComponentName(context.getPackageName(), SNWidgetProvider.class.getName());
              int[] appWidgetIds=manager.getAppWidgetIds(componentName);
              onUpdate(context, manager, appWidgetIds);
      } else {
          super.onReceive(context, intent);
      }
	}
	
	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ComponentName thisWidget = new ComponentName(context, SNWidgetProvider.class);
        appState = new AppController(context);
        ViewUtils.checkSetup(context);
        appState.mode = 7;
        AppSettings.loadSettings(context, false, false);
        // darkTheme and applyTheme run after loadSettings so the controller's colors follow the
        // loaded lightTheme.
        appState.darkTheme = !AppSettings.lightTheme;
        appState.applyTheme();
        ViewUtils.applyLocale(context, AppSettings.language);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
        	// With noBackground set, the background is transparent; otherwise the light or dark
        	// frame is chosen from the theme.
        	int drawableId = !AppSettings.noBackground? (AppSettings.lightTheme? R.drawable.widget_smartselect_light: R.drawable.widget_smartselect_dark): android.R.color.transparent;
	          
          RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
	          // mainlayout is emptied because rows are appended with addView below; without this,
	          // rows would pile up across updates.
	          remoteViews.removeAllViews(R.id.mainlayout);
	          // A custom color replaces the drawable only when a background is shown at all.
	          if (AppSettings.customBg && !AppSettings.noBackground) {
	        	  remoteViews.setInt(R.id.mainlayout, "setBackgroundColor", AppSettings.customBgColor);
	          } else {
	        	  remoteViews.setInt(R.id.mainlayout, "setBackgroundResource", drawableId);
	          }
	          
	          // For each instance the shared controller gets a new section array with only slot 2
	          // set, limit 15, and its number cleared.
	          appState.sections = new ContactSection[3];
	          ContactSection section = new ContactSection();
	          section.limit = 15;
	          appState.sections[2] = section;
	          appState.number = null;
	
			  
	          // Each source loads into section 2 only when its flag is set. loadMore runs only
	          // when pendingLimit is above 0 and both the summary and the toolbar are enabled.
	          if (AppSettings.refreshOnUpdate || AppSettings.refreshOnEmpty) {
	        	  appState.loadOnce(2, false);
			  }
	          if (AppSettings.loadContactsFlag) {
				  appState.loadContacts(2,false,true);
	          }
	          if (AppSettings.pendingLimit > 0 && AppSettings.showPendingSummary && AppSettings.showToolbar) {
	        	  appState.loadMore(2);
	          }
	          if (AppSettings.loadCallsFlag) {
	        	  appState.loadCalls(2, false);
	          }
	          boolean returnCount = AppSettings.showPendingSummary;
			  // countPending gives the total number of pending items, while fillPending adds rows
			  // to remoteViews and returns how many it displayed.
			  int pendingCount = AppSettings.countPending(context, returnCount);
			  int displayedCount = appState.fillPending(2, pendingCount, remoteViews);
			  boolean hasDisplayedPending = displayedCount > 0;
	          
			  boolean hasPending = hasDisplayedPending;
			  // the toolbar takes two rows unless it is hidden
			  boolean toolbarVisible = !(AppSettings.hideToolbarSmall || AppSettings.shrinkToolbar && displayedCount > AppSettings.maxRows - 2);
			  // Despite its name, pendingOverflow is true when no pending item is left beyond the
			  // displayed rows.
			  boolean pendingOverflow = pendingCount - displayedCount <= 0;
	          // For example, with 7 pending, 5 displayed, maxRows 8 and a visible toolbar, 2 items
	          // remain and 5 <= 6, so a summary row is added. If shrinkToolbar were on with
	          // maxRows 6, then 5 > 4 would hide the toolbar and the limit would become 6.
	          if (!pendingOverflow && displayedCount <= AppSettings.maxRows - (toolbarVisible? 2 : 0)) {
	        	  boolean showItemBg = AppSettings.lightTheme;
	        	  // With useColoredItem, the light theme picks the light item and the dark theme
	        	  // the dark item. Without it the choice is reversed.
	        	  int layoutId = (AppSettings.useColoredItem? showItemBg : !showItemBg)? R.layout.widget_item_light: R.layout.widget_item_dark;
				  RemoteViews view = new RemoteViews(context.getPackageName(), layoutId);
				  
				  // The row shows the number of items not displayed, e.g. 7 pending with 5 shown
				  // gives "2".
				  view.setTextViewText(R.id.desc, Integer.toString(pendingCount - displayedCount));
				  view.setTextViewText(R.id.duration, "");
				  
				  int stringId = R.string.otherpendings;
			      view.setTextViewText(R.id.itemName, (ViewUtils.getStringSafe(context, stringId)));
			      view.setTextViewText(R.id.itemDate, "");
			      
			      
			      view.setViewVisibility(R.id.colorline, View.GONE);
			      int drawable = R.drawable.pendingiconsmall;
			      view.setImageViewResource(R.id.callimage, drawable);
			      
			      ViewUtils.setRemoteViewTextSize(R.id.desc, AppSettings.textSizeBase, view);
			      ViewUtils.setRemoteViewTextSize(R.id.itemName, AppSettings.textSizeBase, view);
			      ViewUtils.setRemoteViewTextSize(R.id.duration, AppSettings.textSizeBase, view);
			      ViewUtils.setRemoteViewTextSize(R.id.itemDate, AppSettings.textSizeBase, view);
			      ViewUtils.setRemoteViewTextSize(R.id.colorline, AppSettings.textSizeBase, view);
				  
			      view.setTextColor(R.id.itemName, appState.textColor);
			      view.setTextColor(R.id.desc, appState.secondaryTextColor);
			      
			      // The row gets its own background only with useColoredItem; a custom background
			      // color overrides the theme color.
			      if (AppSettings.useColoredItem) {
			    	  int background = appState.resolveColor(showItemBg? R.color.widgetbackground_light: R.color.widgetbackground_dark);
			    	  if (AppSettings.customBg) {
			    		  background = AppSettings.customBgColor;
			    	  }
					  view.setInt(R.id.itemBackground, "setBackgroundColor", background);      
	          	  }
	          	  
	          	  remoteViews.addView(R.id.mainlayout, view);
	          	  hasPending = true;
	          } else if (!hasDisplayedPending && !AppSettings.hideNoCalls) {
					  int layoutId2 = AppSettings.lightTheme? R.layout.widget_nocalls_dark: R.layout.widget_nocalls;
					  RemoteViews view2 = new RemoteViews(context.getPackageName(), layoutId2);
					  String text2 = pendingCount == 0 ? ViewUtils.getStringSafe(context, R.string.widgetnocalls) : ViewUtils.getStringSafe(context, R.string.pendingItems) + ": " + pendingCount;
					  hasPending = pendingCount != 0;
					  view2.setTextViewText(R.id.header, text2);
					  ViewUtils.setRemoteViewTextSize(R.id.header, AppSettings.textSizeBase + 4, view2);
					  remoteViews.addView(R.id.mainlayout, view2);
	          }

            // The whole layout broadcasts "SMARTNOTIFY.PENDINGCALLS" only when there is something
            // pending.
            if (hasPending) {
              setBroadcastClick(context, remoteViews, "PENDINGCALLS", R.id.mainlayout);
            }
            
            
	           if (toolbarVisible) {
	        	   RemoteViews view2 = new RemoteViews(context.getPackageName(), R.layout.widget_toolbar);
	        	   // Icons are replaced only with showIcons on; otherwise the toolbar layout keeps
	        	   // its own images.
	        	   if (AppSettings.showIcons) {
	        		Context iconContext = appState.appContext;
	   				int color = AppSettings.iconTint;
	   				
	   				for (int i = 0; i < toolbarIds.length; i++) {
	   					int iconId = toolbarIcons[i];
	   					// decodeResource yields null for resources that are not bitmaps. In that
	   					// case the drawable itself is used, and if it is not a BitmapDrawable it
	   					// is drawn into an ARGB bitmap of its intrinsic size. A 24-pixel-wide
	   					// drawable gets round(1.92) = 2 pixels of inset on each side.
	   					Bitmap icon = BitmapFactory.decodeResource(iconContext.getResources(), iconId);
	   					if (icon == null) {
	   						Drawable iconDrawable = iconContext.getResources().getDrawable(iconId);
	   						if (iconDrawable == null) {
	   							icon = null;
	   						} else if (iconDrawable instanceof BitmapDrawable) {
	   							icon = ((BitmapDrawable) iconDrawable).getBitmap();
	   						} else {
	   							// other drawables are rendered with an 8% inset
	   							icon = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(),
	   									iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	   							Canvas canvas = new Canvas(icon);
	   							int inset = Math.round(0.08F * canvas.getWidth());
	   							iconDrawable.setBounds(inset, inset, canvas.getWidth() - inset, canvas.getHeight() - inset);
	   							iconDrawable.draw(canvas);
	   						}
	   					}
				
	   					if (icon != null) {
	   						// Each icon is tinted with iconTint and set on the button at the same
	   						// index, so toolbarIds and toolbarIcons must keep the same length and
	   						// order.
	   						view2.setImageViewBitmap(toolbarIds[i], ViewUtils.tintBitmap(icon, color));
	   				   	} 
	   			   }
	   		   }
	        		   // The toolbar is appended after the list rows. Its click targets are wired
	        		   // only when it is shown.
	        		   remoteViews.addView(R.id.mainlayout, view2);
		    	    
		    	    setActivityClick(context, remoteViews, "SMARTNOTIFY.DIALPAD", R.id.newcallbutton);
		    	    setBroadcastClick(context, remoteViews, "GOTOPAGE1", R.id.itemactivity);
		    	    setBroadcastClick(context, remoteViews, "GOTOPAGE0", R.id.itemsms);
		    	    setBroadcastClick(context, remoteViews, "GOTOPAGE2", R.id.itemcall);
		    	        
		    	        setActivityClick(context, remoteViews, "SMARTNOTIFY.SMS", R.id.newsmsbutton);
		    	        setActivityClick(context, remoteViews, "SMARTNOTIFY.CONTACTS", R.id.contactsbutton);
		    	}
	      appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }
	
	/**
	 * toolbarIds and toolbarIcons are parallel arrays: index i pairs a toolbar button with its
	 * icon resource.
	 */
	public final int[] toolbarIds = new int[] {R.id.newsmsbutton, R.id.newcallbutton, R.id.contactsbutton,
			R.id.itemcall, R.id.itemsms, R.id.itemactivity};
	public final int[] toolbarIcons = new int[] {R.drawable.chat_24px, R.drawable.dialpad, R.drawable.contacts_24px,
			R.drawable.call, R.drawable.sms, R.drawable.outline_home_24};

	/**
	 * The action gets a "SMARTNOTIFY." prefix, so "GOTOPAGE1" becomes "SMARTNOTIFY.GOTOPAGE1". All
	 * calls use request code 0, and the distinct actions keep the pending intents apart.
	 */
	public static void setBroadcastClick(Context context, RemoteViews remoteViews, String action, int buttonId) {
    	Intent intent = new Intent(context, SNBroadcastReceiver.class);
	    intent.setAction("SMARTNOTIFY." + action);
      PendingIntent pendingIntent = ViewUtils.getBroadcastPendingIntentLegacy(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      remoteViews.setOnClickPendingIntent(buttonId, pendingIntent);
    }

	/**
	 * "SMARTNOTIFY.SMS" becomes a SENDTO intent to "smsto:" with no recipient. DIALPAD opens the
	 * main activity carrying that action, and CONTACTS opens ContactPicker with SHOWDETAIL. Any
	 * other action is used as a plain implicit action. appState must already exist, as onUpdate
	 * ensures.
	 */
	public final void setActivityClick(Context context, RemoteViews remoteViews, String action, int buttonId) {
		Intent intent = null;
		if (action.equals("SMARTNOTIFY.SMS")) {
	    	intent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:"));	
	    }
	    if (action.equals("SMARTNOTIFY.DIALPAD")) {
	    	intent = new Intent(appState.appContext, SmartNotifyMain.class);	
	    	intent.setAction(action);
	    }
	    if (action.equals("SMARTNOTIFY.CONTACTS")) {
	    	intent = new Intent(appState.appContext, ContactPicker.class);	
	    	intent.putExtra("SHOWDETAIL", true);
	    }
	    if (intent == null) {
	    	intent = new Intent(action, null);
	    } 
        // NEW_TASK is needed because the activity is launched from the widget, outside any
        // activity task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = ViewUtils.getActivityPendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(buttonId, pendingIntent);
	        
	}
    
}
