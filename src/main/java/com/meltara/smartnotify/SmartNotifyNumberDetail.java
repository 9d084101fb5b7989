/*
 * An activity that shows one phone number's detail page and edits the stored settings for that
 * number. onCreate loads settings, builds the background and a single section inside the shared
 * controller, then loads the person named by the intent extras and binds click and context-menu
 * handlers. Menu choices start other screens with request codes, and onActivityResult applies
 * their results. Edits are written back by fetching a ContactExtras with accessExtras(number,
 * null, 1, 0) and storing it with accessExtras(number, extras, 4, 0), then saving settings and
 * calling loadPerson(-1) to redraw. The paused and changed flags carry state across
 * onPause/onResume and into onDestroy.
 */
package com.meltara.smartnotify;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import app.util.NPFog;

import unnamed.HistoryItem;
import unnamed.ContactSection;
import unnamed.AppSettings;
import unnamed.ConfirmClickListener;
import unnamed.AppController;
import unnamed.ScreenMessageHandler;
import unnamed.SectionLayout;
import unnamed.ParticleDrawable;
import unnamed.BaseActivity;
import unnamed.ContactExtras;
import unnamed.ClickHandler;
import unnamed.NumberListView;
import unnamed.ViewUtils;
import unnamed.ListScrollListener;
import unnamed.ActionReceiver2;
import unnamed.LongClickHandler;

/**
 * Almost all screen state lives on the inherited controller object, and the methods below read and
 * rebuild it; the class itself keeps only the few fields declared here.
 */
public class SmartNotifyNumberDetail extends BaseActivity {
	
	/**
	 * Holds no reference until onCreate sets it to this activity.
	 */
	public SmartNotifyNumberDetail host = null;
    
    /**
     * Checked at startup, and the whole set is requested with request code 1 if any one is
     * missing; that result goes to the permission callback, not to onActivityResult.
     */
    public final String[] requiredPermissions = new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS};
    
    
    /**
     * Bound to controller.selectionListener in onCreate, with no long-click listener.
     */
    public final int[] BUTTON_IDS = new int[] {
    	    R.id.selectbutton, R.id.discardbutton, R.id.swapButton, R.id.edit, R.id.addtopending, R.id.starred, R.id.contextmenu, R.id.smssearchbutton
    };
    
    
    /**
     * Bound in onCreate to menuListener for clicks and contextListener for long clicks.
     */
    public final int[] PROFILE_IDS = new int[] {
	    R.id.ProfileInfo, R.id.ProfileBack, R.id.contextmenu, R.id.closebutton, R.id.call_sim, R.id.pinned, R.id.buttonblocknumber, R.id.ProfileInfoSection, R.id.qrcode
    };
    
    /**
     * Bound to the click and long-click listeners of the item loaded during onCreate, so they stay
     * tied to that item object.
     */
    public final int[] ITEM_IDS = new int[] {
	    R.id.itemcall, R.id.itemsms, R.id.contactinfo, R.id.itemevent, R.id.itemmenu, R.id.itemreminder
    };
    
    /**
     * Set true in onPause; onResume then reloads the person and clears it, so the first resume
     * after onCreate does not load a second time.
     */
    public boolean paused = false;
    
    /**
     * Set when the current number's flags or settings are rewritten; onDestroy checks it before
     * cancelling reminders.
     */
    public boolean changed;
	/**
	 * Item whose edit view receives the speech result for request 12; while it is null, that
	 * result is dropped.
	 */
	public HistoryItem speechTarget;
    
    
    public final LongClickHandler contextListener = new LongClickHandler(this, 8);
    public final ClickHandler menuListener = new ClickHandler(this, 18);
    /**
     * One listener instance serves both the yes and the no button of the delete-all dialog.
     */
    public final ConfirmClickListener confirmListener = new ConfirmClickListener(this, 0);
    
    
    /**
     * The dialog is cancelable, so back or an outside tap closes it without calling either button
     * listener; the message is the localized string with "?" appended.
     */
    public final void showDeleteAllDialog() {
        new AlertDialog.Builder(controller.context)
        .setIcon(R.drawable.trash)
        .setTitle(R.string.app_name)
        .setMessage(ViewUtils.getStringSafe(controller.context, R.string.deleteallactivity)+"?")
        .setPositiveButton(android.R.string.yes, confirmListener)
        .setNegativeButton(android.R.string.no, confirmListener)
        .setCancelable(true)
        .show();
    }

	
	/**
	 * Flips one bit of the current item's stateFlags, persists the new flags and reloads the view;
	 * does nothing when no item is loaded. Example: stateFlags 0x801 with flag 0x800 becomes
	 * 0x001, and calling again restores 0x801.
	 */
	public final void toggleFlag(long flag) {
	        
        if(controller.currentItem != null) {
        	boolean set = controller.currentItem.hasStateFlag(flag);
        	if(set) {
        		controller.currentItem.stateFlags &= ~flag;
        	} else {
        		controller.currentItem.stateFlags |= flag;
        	}
        	
        	// The stored extras are read first so text, tone and other fields survive; only flags
        	// is overwritten before the write-back with mode 4.
        	ContactExtras extras = AppSettings.accessExtras(controller.currentItem.recipient, null, 1, 0);
            if(extras == null) {
            	extras = new ContactExtras();
            }
            extras.flags = controller.currentItem.stateFlags;
            AppSettings.accessExtras(controller.currentItem.recipient, extras, 4, 0);
            AppSettings.saveSettings(this);
            // Reload runs after the save so the redraw reads the new flags; changed is then set so
            // onDestroy cancels reminders.
            controller.loadPerson(-1);
            changed = true;
        }
        
	}
	
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
	    // Results other than RESULT_OK are ignored for every request code. The cases below, apart
	    // from 6, read data without a null check.
	    if (resultCode == RESULT_OK) {
    	       
	      switch (requestCode) {
	    	  
	    	  // number picked to add as a new item
	    	  case 11: {
	    		  // Result of the contact picker opened by menu item 26. The picked number is
	    		  // normalized and resolved into a temporary item; if it resolves, an SMS is sent
	    		  // to the current item's recipient with text built as "extra, label: summary",
	    		  // e.g. "Name, Mobile: 12345".
	    		  String number1 = data.getStringExtra("NUMBER");
		          if(number1 != null) {
		        	  HistoryItem item = new HistoryItem(controller);
		        	  // The temporary item gets slot -1 before resolveContact runs.
		        	  item.slotIndex = -1;
		        	  item.recipient = AppSettings.normalizeNumber(number1, true, false, true);
		        	  if(controller.resolveContact(item, false, false)) {	        		  
		        		  String detail = item.extra+", "+ViewUtils.getPrefixLabel(
		        				  item.extraFlags, 0, this, item.body, false)
		        				  +": "+item.summary;
		        		  AppSettings.sendSms(this, controller.currentItem.recipient, 
							 -1, true, true, detail, -1, null);
		        	  }
		          }	    		  
	    	  }
	    	  
	    	  break;
		        	
    		  case 16: {
    				  // Request 16 is not started in this class; its data is handed to the
    				  // controller as is.
    				  controller.handleResult(data);
    			}	        	
    		    break;  
     	      
	    	  
	    	  // number picked from the search key
	    	  case 10: {
	    		  // Result of the contact picker opened by the search key in onKeyDown. Unlike
	    		  // request 11, an empty string is ignored here as well as null.
	    		  String number1 = data.getStringExtra("NUMBER");
		          if(number1 != null && number1.length() > 0) {
		              controller.number = number1;
		              controller.loadPerson(-1);
		              // The section is marked dirty before selectSection and refreshPage, so the
		              // list is rebuilt for the new number instead of reusing the old content.
		              controller.sections[0].dirty = true;
		              controller.selectSection(0, true);
		              controller.bindLayout(controller.rootView);
		              controller.refreshPage(0, true);
		              // Scrolls to the top only when the list has rows; an empty list is left
		              // untouched.
		              if(controller.sections[0].listView != null && controller.sections[0].listView.getCount() > 0) {
		            	  controller.sections[0].listView.setSelection(0);
		              }
		              
		              Bundle extras = getIntent().getExtras();
			          if(extras != null) {
							extras.putString("number", number1);
				      }
		          }
	    		  
	    	       
	    	  }
	    	    
	    	    break;
	    	    
	    	  case 15: {
	    	        // The selected item is preferred, and the current item is used only when
	    	        // nothing is selected.
	    	        controller.handleResult(data, controller.selectedItem != null ? controller.selectedItem : controller.currentItem);
	    	  }
	    	    	
	    	  break;
	    
	    	  // speech recognition result
	    	  case 12:
	    		  
	    		  if(speechTarget == null) break;
	    		  
	    		  ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	              
	              // The first entry of the recognizer results is used, since RecognizerIntent
	              // orders them by confidence; an empty list leaves the text unchanged.
	              if(speechTarget.editView == null || matches.size() <= 0) break;
	              
	      		EditText editSMS = (EditText)speechTarget.editView.findViewById(NPFog.d(R.id.view_tree_lifecycle_owner));
	    		CharSequence bodyText = matches.get(0);
	    			
	    		editSMS.setText(bodyText);
	    			
	    		// Places the caret after the inserted text so typing continues at the end.
	    		editSMS.setSelection(bodyText.length());
	    		  
	        	  break;
	        	  
	    	  
	    	  // note text edited
	    	  case 6: {
	    		  
	    		  // Result of the note editor opened by menu item 75, which echoes back NUMBER;
	    		  // that number, not the current item, picks the contact to update, and a missing
	    		  // or empty number discards the result.
	    		  Bundle bundle1 = data.getExtras();
	    		  
	  	          String text1 = null, number2 = null;
	  	          
	  	          if(bundle1 != null) {
	  	        	  text1 = bundle1.getString("TEXT");
	  	        	  number2 = bundle1.getString("NUMBER");
	  	          }
	    		  
	  	          if(number2 == null || number2.length() <= 0) break;
	  	        
	  	        ContactExtras extras = AppSettings.accessExtras(number2, null, 1, 0);
	            if(extras == null) {
	            	extras = new ContactExtras();
	            }
	  	          
	  	          // Bit 0x800 is kept in step with the note: set when the text is non-empty,
	  	          // cleared when it is empty or null. Request 1 uses the same bit to decide
	  	          // whether the note shows as the item's detail.
	  	          if(!ViewUtils.isEmpty(text1)) {
	  	              extras.flags |= 0x800L;
	  	          } else {
	  	              extras.flags &= ~0x800L;
	  	          }
	  	         extras.text = text1;
		          extras.type = 0;
		          
		          AppSettings.accessExtras(number2, extras, 4, 0);
			      AppSettings.saveSettings(this);
		          // Reload, rebind and refresh run in this order so the page redraws from the
		          // saved extras, keeping the currently selected page.
		          controller.loadPerson(-1);
		          controller.bindLayout(controller.rootView);
		          controller.refreshPage(controller.selectedIndex, true);
	  	            
	    		  
	    		  break;
	    	  }
	    	  
	 	    // number settings returned
	 	    case 1:
	 	    	// Result of the number settings screen opened by menu item 70. A fresh
	 	    	// ContactExtras replaces the stored one, so any field absent from the result takes
	 	    	// the default given here, e.g. color BLACK and defaultSim -1.
	 	    	long flags = data.getLongExtra("FLAGS", 0);
	 	    	
	 	    	if(controller.currentItem != null) {
	 	    		
	 	    		controller.currentItem.stateFlags = flags;
	 	    		
	 	    		ContactExtras extras = new ContactExtras();
	 	    		extras.flags = flags;
		            extras.smsTone = data.getStringExtra("SMSTONE");
		            extras.text = data.getStringExtra("TEXT");
		            extras.color = data.getIntExtra("COLOR", Color.BLACK);
		            extras.defaultSim = data.getIntExtra("DEFAULTSIM", -1);
		            extras.callScreenSymbol = data.getStringExtra("CALLSCREENSYMBOL");
		            
		            flags =  extras.flags;
		            
			        // Example: flags 0x10000800 shows the note as detail and the call-screen
			        // symbol as subject; flags 0 sets detail to "" and subject to null.
			        if((flags&0x800L) > 0) {
			        	controller.currentItem.detail = extras.text;
			        } else {
			        	controller.currentItem.detail = "";
			        }
			        
			        if((flags&0x10000000L) > 0) {
			        	controller.currentItem.subject = extras.callScreenSymbol;
			        } else {
			        	controller.currentItem.subject = null;
			        }
			        
			        // Written with mode 4 and saved before loadPerson(-1), so the reload sees the
			        // new values.
			        AppSettings.accessExtras(controller.currentItem.recipient, extras, 4, 0);
			        
				    AppSettings.saveSettings(this);
		            
		            controller.loadPerson(-1);
		            changed = true;
	 	    		
	 	    	}
	    	  
	    	  break;
	    	  
	      }
	     }
    }
    
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
  	  
        // Settings are loaded before the locale and theme are applied, because both read from
        // them; the title feature and theme are set before setContentView, as Android requires.
        super.onCreate(savedInstanceState);
        
        host = this;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewUtils.checkSetup(this);
        AppSettings.loadSettings(this, false, false);
        ViewUtils.applyLocale(this, AppSettings.language);
        setTheme(controller.resolveTheme(0, -1)); 
        applyImmersiveWindow();

        Window window = getWindow();
        
        if(window != null) {
        	// The background is a particle drawable fading from the user's accent color to black
        	// in the dark theme or white in the light theme, with alpha 50 for dark and 60 for
        	// light.
        	controller.background = new ParticleDrawable();
        	ParticleDrawable background = controller.background;
        	background.endColor = controller.darkTheme ? Color.BLACK : Color.WHITE;
        	background.startColor = controller.resolveColor(
        			AppController.colorResources[controller.getColorSetting(0, -1)]);
	        background.alpha = controller.darkTheme ? 50 : 60;
	        background.lightBackground = controller.darkTheme;
	        window.setBackgroundDrawable(controller.background);
        }
        
        
        // If even one listed permission is missing, all of them are requested together.
        if(!hasAllPermissions(requiredPermissions)) {
     	   requestPermissions(requiredPermissions, 1);
        }
        
        
     // --- init common settings ---------------      
        
        AppSettings.checkFullVersion(this);
        

        
    // --- init views ---------------------------------------------------- 
        
        setContentView(NPFog.d(R.layout.activity_sn_detail));
        
        // The handler is created after the content view exists, with this activity passed in both
        // roles.
        controller.handler = new ScreenMessageHandler(this, this);
        
        
        controller.sections = new ContactSection[1];
        controller.sectionCount = 1;
        
        controller.rootView = (LinearLayout) findViewById(NPFog.d(R.id.tag_window_insets_animation_callback));
        RelativeLayout listRoot = (RelativeLayout) controller.rootView.findViewById(NPFog.d(R.id.description));
        
        // With useListView true, the list branch below always runs; the scroll-view branch runs
        // only if this flag is false.
        controller.useListView = true;
        controller.mode = 2;
    
        // The single section is created here and initPage(0) runs on it before any view is
        // attached.
        controller.sections = new ContactSection[1];
        controller.sections[0] = new ContactSection();
        
        controller.initPage(0); 
	    
        
        // The receiver listens for "SN_DETAIL_UPDATE" and is unregistered in onDestroy.
        updateFilter = new IntentFilter();
	    updateFilter.addAction("SN_DETAIL_UPDATE");
	    ViewUtils.registerReceiverCompat(this, updateReceiver, updateFilter);
        
        if(!controller.useListView) {
	        controller.sections[0].scrollView = new ScrollView(controller.context);
	        controller.sections[0].container = new SectionLayout(getBaseContext());
	        controller.sections[0].container.setOrientation(LinearLayout.VERTICAL);
	        FrameLayout.LayoutParams layoutList = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
	        controller.sections[0].scrollView.setLayoutParams(layoutList);
	        controller.sections[0].scrollView.addView(controller.sections[0].container);
	        listRoot.addView(controller.sections[0].scrollView);
        } else {
        	
        	// The list shows a header, has no divider, choice mode, scroll bar or pull-to-refresh,
        	// and gets a blank footer that cannot be selected.
        	NumberListView numberDetailList = new NumberListView(controller.context, controller, false);
	  		  
	  		AbsListView.LayoutParams layoutList = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
	  		numberDetailList.setLayoutParams(layoutList);
	  		 
	  		numberDetailList.setDivider(null);
	  		  
	  		numberDetailList.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
	  		  
	  		numberDetailList.headerVisible = true;
	  		numberDetailList.host = this;
	  		numberDetailList.setCacheColorHint(Color.parseColor("#00000000"));
	  		numberDetailList.setClickable(false); 
	  		View footerView = controller.inflater.inflate(R.layout.item_bottom_blank, null);
	  		numberDetailList.addFooterView(footerView, null, false);
	  		
	  		controller.sections[0].listMode = 0;
	  		// The saved list state is restored from settings here and written back there in
	  		// onDestroy.
	  		controller.sections[0].savedState = AppSettings.lastViewState;
	  		
	  		numberDetailList.setVerticalScrollBarEnabled(false); 
	  		  
	  		numberDetailList.setPullRefreshEnable(false);
				
	  		numberDetailList.setOnScrollListener(new ListScrollListener(this, 1));
	  		  
	  		controller.sections[0].listView = numberDetailList;
	  		  
	  		listRoot.addView(controller.sections[0].listView);
	  		 
	  		// dpUnit holds the pixel size of 1 dp and is used to convert dp margins, e.g. 8 dp
	  		// becomes dpUnit*8 pixels.
	  		controller.dpUnit = ViewUtils.dpToPx(controller.context, 1);
	  		 
	  		// add date popup text layer ----------------------
	  		 
	  		LayoutInflater inflater2 = controller.inflater; 
	  		// An overlay layer for showing dates is added above the list, centered with an 8 dp
	  		// top margin and hidden to begin with.
	  		View item = inflater2.inflate(R.layout.item_date_numberdetail, null);
	  			
	  		if(item != null) {
	  			RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	  			separatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	  			separatorParams.setMargins(0, controller.dpUnit*8, 0, 0);
	  			item.setVisibility(View.GONE);
	  			item.setLayoutParams(separatorParams);
	  			listRoot.addView(item);
	  		}
        }
        
        controller.selectedIndex = 0;
        
           
        Bundle extras = getIntent().getExtras();
        
        if(extras != null) {
        	
	        // The number is normalized the same way as in onNewIntent and onActivityResult; the
	        // section type defaults to 0 when absent.
	        controller.number = AppSettings.normalizeNumber(extras.getString("number"), true, false, true);
	        controller.sections[0].type = extras.getInt("type", 0);
	        
        } 
        
        
        // Raised in z-order so this area is drawn above the list that shares its parent.
        controller.rootView.findViewById(NPFog.d(R.id.descriptionarea)).bringToFront();
        
        
        // Without extras or a "person" value, -1 is passed to loadPerson.
        int id = extras != null ? extras.getInt("person", -1) : -1;
        controller.loadPerson(id);
        
        // fetch sim id -----------------------
        
    	if(AppSettings.simSupported && extras != null && controller.currentItem.simSlot == -1) {
    		
    		// The SIM slot is filled only while the loaded item has none: first from the "simid"
    		// extra, then from the slot resolved for the number, and finally passed through
    		// getDefaultSim.
    		controller.currentItem.simSlot = extras.getInt("simid", -1);
    		
    		if(controller.currentItem.simSlot == -1) {
    			controller.currentItem.simSlot = ViewUtils.resolveSimSlot(this, controller.number, -1);
    		}
    		
    		controller.currentItem.simSlot = AppSettings.getDefaultSim(controller.currentItem.simSlot);
    	} 
        
        
        // attach profile view to list view -------------
        
        if(controller.currentItem.itemView != null) {
         	// The loaded person's profile view becomes the list's header, so it scrolls with the
         	// rows.
         	controller.sections[0].listView.addHeaderView(controller.currentItem.itemView);
         }

        
     // setup buttons ------------------------   
        
    	ViewUtils.setClickListeners(
        		(ViewGroup)controller.rootView, 
        		BUTTON_IDS, controller.selectionListener, null);
    	
    	// These listeners come from the item loaded just above, so loadPerson must run before this
    	// binding.
    	ViewUtils.setClickListeners(
        		(ViewGroup)controller.rootView, 
        		ITEM_IDS, controller.currentItem.clickListener, controller.currentItem.longClickListener);

        
        ViewUtils.setClickListeners(
        		(ViewGroup)controller.rootView, 
        		PROFILE_IDS, menuListener, contextListener);
        
        // Long press on the top area builds its menu through the item's listener; the chosen entry
        // arrives in onContextItemSelected.
        controller.rootView.findViewById(NPFog.d(R.id.topArea)).setOnCreateContextMenuListener(controller.currentItem.actionListener);
        
        LinearLayout optionButtons = (LinearLayout) controller.rootView.findViewById(NPFog.d(R.id.buttontablelayout));
        controller.setupViewIds(optionButtons, AppController.LAYOUT_IDS, 0);
        
        registerObservers(3); 
    	
     // --- set views --------------------------------------------------------------------------------------------------------
    	
    	ViewUtils.updateSimIcon(this, null, controller.currentItem.simSlot, false, controller.darkTheme);
    	 
    	
    	// Refresh, theme and bind run last, after every view and listener is in place.
    	controller.refreshPage(0, true);
    	
    	controller.applyTheme();
    	
    	controller.bindLayout(controller.rootView);
    	
     //-------------------------------------------------------
    }
    
    
    public final ActionReceiver2 updateReceiver = new ActionReceiver2(this, 4);
    
    
    public IntentFilter updateFilter;
    
    
    @Override
    public final void onPause() {
    	  // Hides the soft keyboard only when the controller recorded it as shown, then clears
    	  // that record.
    	  if (controller != null && controller.keyboardShown) {
              InputMethodManager inputManager = 
              		(InputMethodManager)getSystemService(
              		Context.INPUT_METHOD_SERVICE); 
              View focusedView = getCurrentFocus();
              if (focusedView != null) {
              			inputManager.hideSoftInputFromWindow(
  	        	                focusedView.getWindowToken(), 0);
              	            
              }     	 
      		controller.keyboardShown = false;
          }

		  paused = true;
    	  super.onPause();
      }
    
    
    @Override
    public final void onResume() {
    	// Reloads the person only when returning from a pause, since results or other screens may
    	// have changed the stored data.
    	if(paused) {
    		
    		controller.loadPerson(-1);
    		paused = false;
    	}
    	super.onResume();
    }
    
    
    /**
     * Callback from the contact menu (Call, SMS etc)
     * at the top of the activity
     */
    @Override
    public final boolean onContextItemSelected(MenuItem aItem) {
    	
        // Most entries act on the selected item and do nothing when it is null; entry 70 uses the
        // current item instead. Every path ends by returning the superclass result.
        HistoryItem item = controller.selectedItem;
        
    	switch (aItem.getItemId()) {
		  
			case 15:
				if(item != null) 
					AppSettings.openSlot(controller.context, item.slotIndex);
				break;
			
			case 185:
				if(item != null) 
					controller.dismissItem(item);
				break;
			
			case 26: 
				
				if(item == null) break;
			  
				Intent intent4 = new Intent(this, ContactPicker.class);
				
				try{
					intent4.putExtra("SHOWRECENTS", true);
					intent4.putExtra("SHOWDETAIL", false);
					// Request 11 is handled in onActivityResult, which sends the picked contact's
					// details by SMS.
					startActivityForResult(intent4, 11);
				} catch (ActivityNotFoundException e4) {}
				
				break;
				
			case 75: {
				  if(item == null) break;
				  Intent intent2 = new Intent(controller.context, SmartNotifyNote.class);
				  
				  ContactExtras extras = AppSettings.accessExtras(item.recipient, null, 1, 0);
		          if(extras != null) {
			          intent2.putExtra("TEXT", extras.text);
		          }
	        	  intent2.putExtra("NUMBER", item.recipient);
	        	  // The stored note text is passed in when extras exist; request 6 writes the
	        	  // edited note back.
	        	  startActivityForResult(intent2, 6);
				  break;
			  }
				
				case 303:
					// 28: pending item type
					if(item != null && AppController.checkFeature(
							controller.context, true, R.string.setaspending, 
							controller.mode, item.type != 28) && item.type == 28) {
						
						// Reached only for items of type 28, so the checkFeature argument
						// item.type != 28 is false on this path. The timestamp is refreshed, and
						// the pending entry expires after 31536000000 ms, which is 365 days.
						item.timestamp = System.currentTimeMillis();
						// keep pending for one year
						AppSettings.schedulePending(this, null, "PENDING", item, 
		            			28, System.currentTimeMillis()+31536000000L);
						
						ViewUtils.notifyMovedToPending(this, controller.mode);
		        		
		        		AppSettings.updatePendingNotification(this);
		        
	        		}
					
		        break;

				case 302:
					if(item != null && AppController.checkFeature(controller.context, true, R.string.setaspending, controller.mode, true)) {
						// Unlike entry 303, any item type is accepted, and it is kept as the
						// pending type.
						AppSettings.schedulePending(this, null, "PENDING", item, item.type, System.currentTimeMillis()+31536000000L);
						ViewUtils.notifyMovedToPending(this, controller.mode);
						AppSettings.updatePendingNotification(this);
					}
					break;
			   
				
			 case 70: {
				 
		            if(controller.currentItem == null) {
		            	break;
		            }
		            	
		            Intent intent = new Intent(this, SmartNotifyNumberSettings.class);    
					try {
						
						ContactExtras extras = AppSettings.accessExtras(controller.currentItem.recipient, null, 1, 0);
						
						if(extras != null) {
			            	// FLAGS come from stored extras when present, otherwise from the
			            	// item's stateFlags; the result returns as request 1.
			            	intent.putExtra("FLAGS", extras.flags);
			            } else {
			            	intent.putExtra("FLAGS", controller.currentItem.stateFlags);
			            }
						intent.putExtra("NUMBER", controller.currentItem.recipient); 
						intent.putExtra("NAME", controller.currentItem.extra);
						intent.putExtra("ID", controller.currentItem.number);
						intent.putExtra("FROMMAIN", true);
						intent.putExtra("TYPE", controller.currentItem.maxLength);
						intent.putExtra("PERSON", controller.currentItem.slotIndex);
						
						if(extras != null) {
							intent.putExtra("SMSTONE", extras.smsTone);
							intent.putExtra("TEXT", extras.text);
				            intent.putExtra("COLOR", extras.color);
				            intent.putExtra("CALLSCREENSYMBOL", extras.callScreenSymbol);
						}
						
						startActivityForResult(intent, 1);
						
					} catch (ActivityNotFoundException e) {}
					
				break;
			    }
			  
			  case 186:
			
					showDeleteAllDialog();
				  		
			  break;
		   
					
            default:
            	// Any other entry is passed to the shared menu handler with the selected item.
            	AppSettings.handleCommonMenu(this, aItem, item, controller);
            	break;
            
        }
        return super.onContextItemSelected(aItem);
    }
    
     
    @Override
	public final void onNewIntent(Intent intent) {

		// Runs when a new intent reaches this running activity: it switches to the new number,
		// reloads, redraws and scrolls to the top. It skips all of this when the intent has no
		// extras.
		Bundle extras = intent.getExtras();
		if(extras != null) {
			
	         controller.number =  SmartNotifyNumberDetail.this.controller.number = AppSettings.normalizeNumber(
	        		 (String) extras.getString("number"), true, false, true);
	         
	         if(AppSettings.simSupported) {
	        	 // The SIM slot is taken from "simid", or resolved from the number when that is
	        	 // -1.
	        	 controller.currentItem.simSlot = extras.getInt("simid", -1);
	        	 if(controller.currentItem.simSlot == -1) {
		        	 controller.currentItem.simSlot = ViewUtils.resolveSimSlot(this, controller.number, -1);
		         }
	         }
	         
	         int id = extras.getInt("person", -1);
			 controller.loadPerson(id);
	         
	         if(AppSettings.simSupported) {
	        	 ViewUtils.updateSimIcon(this, null, controller.currentItem.simSlot, false, controller.darkTheme);
	        	 
	         }
	         
	         controller.bindLayout(controller.rootView);
	         controller.refreshPage(0, true);
	         controller.sections[0].listView.setSelection(0);
			
		} 

		// Stored so that later getIntent calls, including the one in onDestroy, see this intent.
		setIntent(intent);
	}
    
	
    @Override
    public final void onDestroy() {
  	  
		// Unregistering here pairs with the registerReceiverCompat call in onCreate.
		resumedState = 2;
      
		unregisterReceiver(updateReceiver);
		unregisterObservers();
		
		final Intent myIntent = getIntent(); 
	        
		   if(myIntent != null) {
	            
			    // The current number and section type are stored on the intent before teardown.
			    myIntent.putExtra("number", controller.number);
			    if(controller.sections != null) {
			    	myIntent.putExtra("type", controller.sections[0].type);
			    }
		   }   
           Intent data = new Intent();
           
           setResult(RESULT_OK, data);
      
	     
           if(controller.sections != null) {
        	   
        	   // The list state saved here is the one restored into the section on the next
        	   // onCreate.
        	   AppSettings.lastViewState = controller.sections[0].savedState;
        	   
          	   AppSettings.saveSettings(this);
          }
      
        if(controller.currentItem != null) {
          	AppSettings.saveSettings(this);
        }
      
        // Reminders are cancelled only when flags or settings changed during this session.
        if(changed) {
	        AppSettings.cancelReminder(this, true);
	        AppSettings.cancelReminder(this, true);	
        }
        
        super.onDestroy();
      
  	  
    }
    
    
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)  {
    	
    	// The menu key opens the context menu of the description area and consumes the key.
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
    		
    		View container = controller.rootView.findViewById(NPFog.d(R.id.descriptionarea));
			if(container != null) {
				openContextMenu(container);
			}
			
    		return true;
    	}
        
        // The search key opens the contact picker with request 10, whose result switches the page
        // to the picked number.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
        	
            Intent intent = new Intent(controller.context, ContactPicker.class);
            try{
            	
                intent.putExtra("SHOWDETAIL", false);
                startActivityForResult(intent, 10);
            } catch (ActivityNotFoundException e) {
         
            }
            
            return true;  
        }
        
        // Back finishes the activity, and the key still falls through to the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {	
        	finish();  
        }

        
        return super.onKeyDown(keyCode, event);
    }

}
