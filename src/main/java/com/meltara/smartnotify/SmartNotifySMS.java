/*
 * Runs the SMS compose screen: it collects recipients, shows past messages for them and keeps the
 * draft in controller.currentItem. Recipients arrive from the launching intent
 * (loadIntentRecipients), the contact picker result (request 10) or the spinner (onItemSelected).
 * They are held as NotifyItem entries in recipients, which recipientAdapter displays in
 * recipientGrid. Changes pass through addRecipients and then saveRecipients, which rebuilds
 * numbersText and currentItem.recipient, stores the draft, refreshes the history list
 * (updateSearchList) and sets button visibility (refreshButtons). onCreate must build rootView and
 * controller.sections before any of these run, because they all read controller.sections[0]. Other
 * picker results (send time, speech, contact name) come back through onActivityResult by request
 * code.
 */
package com.meltara.smartnotify;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.NPFog;

import unnamed.AppController;
import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.ContactAdapter;
import unnamed.ContactInfo;
import unnamed.ContactSection;
import unnamed.HistoryItem;
import unnamed.ItemClickDispatcher;
import unnamed.ListScrollListener;
import unnamed.MenuHeaderAdapter;
import unnamed.NotifyItem;
import unnamed.NumberListView;
import unnamed.ScreenMessageHandler;
import unnamed.SearchTextWatcher;
import unnamed.SmsContactAdapter;
import unnamed.ClickHandler;
import unnamed.ViewUtils;

/**
 * Compose screen for an SMS: holds the recipient list shown in the grid, a contact autocomplete
 * and a template spinner, and routes picker results back into the draft held by
 * controller.currentItem.
 */
public class SmartNotifySMS extends BaseActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener
{
	public ContactAdapter contactAdapter;
	/**
	 * NotifyItem entries for the current recipients; recipientAdapter is built around this same
	 * instance, so changes are made in place and followed by notifyDataSetChanged.
	 */
	public ArrayList recipients;
	public NumberListView recipientListView;
	public GridView recipientGrid;
	public SmsContactAdapter recipientAdapter;
	public ArrayList contacts;
	public Spinner   searchSpinner;
	/**
	 * Passed to currentItem.showReplyBox in onCreate. It starts as whether a hardware QWERTY
	 * keyboard is present, becomes true when the intent or a stored draft supplies content, and
	 * becomes false when SETPOSITION is given.
	 */
	public boolean fromIntent = false;
	/**
	 * Item count of the history list at the last automatic scroll to the bottom, so
	 * updateSearchList scrolls again only when the list has grown.
	 */
	public int lastScrollCount=0;
	/**
	 * Recipients joined with joinNumbers(..., false); used as the history search query, as the
	 * picker's NUMBER extra and as AppSettings.pendingNumbers while resumed.
	 */
	public String numbersText;
	/**
	 * Rows for searchSpinner; index 0 is an empty header map and the rest are built from
	 * AppSettings.contactCache.
	 */
	public ArrayList suggestions;
	/**
	 * Click handler attached in onCreate to every view id in toggleViewIds.
	 */
	public final ClickHandler callback = new ClickHandler(this, 23);
	public boolean pendingScroll;
	/**
	 * Controls the searchbox visibility in refreshButtons; set true in onCreate when there are no
	 * recipients and kept across recreation through the instance state.
	 */
	public boolean searchVisible;
	public AutoCompleteTextView numberInput;
	public SmartNotifySMS selfRef=null;

	/**
	 * Counts entries whose colorValue is still -1. colorValue is copied from
	 * HistoryItem.slotIndex, which is seeded with -1 before contact resolution. Example:
	 * colorValues -1, 2, -1 give 2. An empty list returns 0 at once.
	 */
	public static int countUnknownNumbers(ArrayList list)
	{
		//number of unknown numbers
		int unknownCount=0;
		if (list.size()==0)
			return 0;
		for(int i=0;i<list.size();i++)
		{
			NotifyItem item = (NotifyItem) list.get(i);
			if (item.colorValue==-1)
				unknownCount++;
		}
		return unknownCount;
	}

    /**
     * Shows a toast, then opens SmartNotifyDateTimePicker with the current sentDelay as TIME under
     * request 11; onActivityResult case 11 stores the chosen time.
     */
    public final void launchTimePicker()
    {
        if (true)
        {
            ViewUtils.sendToast(0, R.drawable.reminder, this, ViewUtils.getStringSafe(this, R.string.smstimer), true);
            Intent intent = (new Intent(controller.context, SmartNotifyDateTimePicker.class));
            try
            {
            	intent.putExtra("TIME",controller.currentItem.sentDelay);
            	startActivityForResult(intent,11);
			}
            catch (ActivityNotFoundException e){}
            return;
        }
        else
        {
        	String text = ViewUtils.getStringSafe(controller.context, R.string.smstimer) + "\n" + ViewUtils.getStringSafe(controller.context, R.string.infullonly);
        	ViewUtils.sendToast(controller.mode,R.drawable.toolbar_pending_red, controller.context, text, true);
        }

    }

	/**
	 * Normalizes the query and each item key with the same flags and compares the results for
	 * exact equality. It returns the first matching index, or -1 for no match, an empty list or a
	 * null number.
	 */
	public static int indexOfNumber(List numbers, String number)
	{
		if (numbers.size()==0 || number==null)
			return -1;
		number=AppSettings.normalizeNumber(number, true, true, true);
		for(int i=0;i<numbers.size();i++)
		{
			NotifyItem item = (NotifyItem) numbers.get(i);
			String compareStr1 = AppSettings.normalizeNumber(item.key, true, true, true);
			if (compareStr1.compareTo(number)==0)
				return i;
		}
		return -1;
	}

	/**
	 * Merges a ';'-separated number string into the list. Blank parts and numbers already present
	 * are skipped; each new number is resolved through a HistoryItem and copied into a NotifyItem.
	 * When replace is set, entries that numberMatches does not find in the string are removed
	 * afterwards, so the list ends up mirroring the input.
	 */
	public final void addRecipients(String numbers, ArrayList recipients, boolean replace, boolean showAlert)
	{
		int pos;
		// The list is cleared only for replace without showAlert, as the spinner does. Otherwise,
		// for example the picker's (true, true), the previous set is first saved as last
		// recipients, and existing entries are kept and later pruned rather than rebuilt.
		if (replace && !showAlert && recipients!=null)
		{
			recipients.clear();
		}
		else
			AppSettings.setLastRecipients( AppController.joinNumbers(recipients,true));
		if (numbers==null)
			return;
		//remove duplicates and add items
		String[] arr = numbers.split("[;]");
		for(int i=0; i<arr.length; i++)
		{
			String number = AppSettings.cleanNumber(arr[i]);
			if (number!=null && number.length()!=0)
			{
				pos=indexOfNumber(recipients,number);
				//check if already in the list
				if (pos>=0)
					continue;
				HistoryItem rec=new HistoryItem(controller);
				NotifyItem item = new NotifyItem();
				// slotIndex starts at -1 and is copied to colorValue below; countUnknownNumbers
				// counts entries where it is still -1.
				rec.slotIndex=-1;
				number = AppSettings.normalizeNumber(number, true, false, true);
				item.key=number;
				rec.label=AppSettings.formatNumber(number, false);
				rec.recipient=number;
				rec.type=0;
				rec.simSlot=-1;
				controller.resolveContact(rec, true, true);
				// cachedIcon and stateFlags are copied into count and timeMillis only when bit
				// 0x1000000 of stateFlags is set.
				if ((rec.stateFlags & 0x1000000L)!=0)
				{
					item.count=rec.cachedIcon;
					item.timeMillis=rec.stateFlags;
				}

				// Slot choice on dual-SIM devices: the slot found by resolveContact, then
				// resolveSlot on the raw part, then forcedSim, which is one-based (forcedSim 2
				// gives state 1), or resolveSimSlot when no SIM is forced.
				if (AppSettings.dualSim)
				{
					//get sim slot from sender
					int slot = rec.simSlot;
					if (slot ==-1)
						slot=AppSettings.resolveSlot(-1, arr[i]);
					item.state=slot;
					if (slot==-1)
					{
						if (AppSettings.forcedSim==0)
							item.state = ViewUtils.resolveSimSlot(this,rec.recipient,-1);
						else
							item.state = AppSettings.forcedSim-1;
					}
				}
				item.packageName= rec.label;
				// Title is the formatted label when flag 4 is set; otherwise it is rec.extra.
				if (rec.hasFlag(4L))
					item.title= rec.label;
				else
					item.title= rec.extra;
				item.colorValue= rec.slotIndex;
				item.iconRes= rec.extraFlags;
				item.sender = rec.body;
				recipients.add(item);
			}
		}

		// Pruning runs only in replace mode. The i-- after a removal makes the loop recheck the
		// element that shifted into position i, so no entry is skipped.
		if (!replace)
			return;
		//remove unrelated items
		for(int i=0; i<recipients.size(); i++)
		{
			NotifyItem item = (NotifyItem) recipients.get(i);
			if (!AppSettings.numberMatches(numbers, item.key))
			{
				recipients.remove(i);
				i--;
			}
		}
	}

	/**
	 * The separator line shows whenever there are recipients. The history list shows only when
	 * there are at most 3 recipients and a non-empty query; otherwise it is hidden. isMulti is set
	 * when more than one recipient is present.
	 */
	public final void updateSearchList(String query)
	{
		boolean notBlank = (recipients!=null && recipients.size()!=0);
		ViewUtils.setViewVisibility(controller.rootView,R.id.line, notBlank?View.VISIBLE:View.GONE);
		if (recipients==null || recipients.size()>3 || query==null || query.length()<=0)
		{
			if (recipientListView!=null)
				recipientListView.setVisibility(View.GONE);
		}
		else
		{
			controller.isMulti = recipients.size()>1;
			// The history list is created lazily on first use. It stacks from the bottom, is bound
			// as section 0's listView, is inserted at the top of the layout and has observers
			// registered; later calls only make it visible again.
			if (recipientListView == null)
			{
				recipientListView = new NumberListView(controller.context, controller, false);
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(-1, -1);
				recipientListView.setLayoutParams(layoutParams);
				recipientListView.setDivider(null);
				recipientListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
				recipientListView.setCacheColorHint(Color.parseColor("#00000000"));
				recipientListView.setClickable(false);
				recipientListView.fromBottom = true;
				recipientListView.owner = this;
				recipientListView.setPullRefreshEnable(false);
				recipientListView.setOnScrollListener(
				new ListScrollListener(this,2)
				);

				ContactSection section = controller.sections[0];
				section.scrollPosition = 0;
				section.reversed = true;
				recipientListView.setStackFromBottom(true);
				recipientListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
				recipientListView.setSelector(android.R.color.transparent);
				controller.sections[0].listMode = 0;
				controller.sections[0].type = 2;
				controller.sections[0].listView = recipientListView;
				LinearLayout listLayout = (LinearLayout)controller.rootView.findViewById(NPFog.d(R.id.ok));
				listLayout.addView(controller.sections[0].listView, 0);
				this.registerObservers(2);

			}
			else
				recipientListView.setVisibility(View.VISIBLE);
			controller.searchFilter = query;
			controller.sections[0].selectionMode = false;
			controller.selectSection(0,true);
			controller.fillPage(0,true,false);
			//scroll the list of numbers to bottom
			int count = controller.sections[0].items.size();
			if (count > 0)
			{
				ContactSection section = controller.sections[0];
				if (section.reversed && (pendingScroll || lastScrollCount<section.items.size()))
				{
					recipientListView.setSelection(controller.sections[0].items.size()-1);
					pendingScroll=false;
					lastScrollCount=controller.sections[0].items.size();
				}
			}
		}
		// Selection mode cannot stay on with no recipients.
		if (!notBlank)
			controller.sections[0].selectionMode=false;
		return;
	}

	/**
	 * The number comes from the data URI's scheme-specific part (for "smsto:123" that is "123")
	 * and is overridden by a "number" extra. The draft comes from sms_body, or failing that from
	 * EXTRA_TEXT, and simId sets the draft's SIM. With no number it returns and leaves recipients
	 * untouched.
	 */
	public final void loadIntentRecipients(Intent intent2)
	{
		//recipients can be entering by intent
		String number=null;
		Bundle bundle = null;
		if (intent2!=null)
		{
			if (intent2.getData()!=null)
			{
				number = intent2.getData().getSchemeSpecificPart();
				// if the proper sms intent was sent
				if (number!=null && number.length()>0)
					fromIntent = true;
			}
			bundle = intent2.getExtras();
			if (bundle !=null)
			{
				String pastedText = bundle.getString("number");
				if (pastedText !=null)
					number=pastedText;
				controller.currentItem.draftText=bundle.getString("sms_body");
				if (controller.currentItem.draftText==null || controller.currentItem.draftText.length()==0)
					 controller.currentItem.draftText=bundle.getString("android.intent.extra.TEXT");
				controller.currentItem.simSlot=bundle.getInt("simId",AppSettings.getDefaultSim(-1));
			}
		}
		if (ViewUtils.isEmpty(number))
		{
			return;
		}

		//remove the body part of passed number
		if (number.toLowerCase().contains("?body="))
		{
			// A "?body=" suffix becomes the draft. Example: "123?body=Hi" sets the draft to "Hi"
			// and the number to "123"; 6 is the length of "?body=". The search ignores case but
			// the substring keeps the original case.
			int index = number.toLowerCase().indexOf("?body=");
			this.controller.currentItem.draftText= number.substring(index + 6);
			number = number.substring(0,index);
		}

		fromIntent = true;
		ArrayList recipients =  new ArrayList();
		String smsItemsString[] = number.split("[;]");
		HistoryItem record = null;
		if(smsItemsString.length!=0)
		{
			// One HistoryItem is reused for every number; the fields set below are reset on each
			// pass before resolveContact.
			record=new HistoryItem(controller);
			// split passed recipients
			for(int i = 0; i<smsItemsString.length; i++)
			{
				String number2 = AppSettings.cleanNumber(smsItemsString[i]);
				if (indexOfNumber(recipients,number2)!=-1)
					continue; // skip duplicates
				NotifyItem contact = new NotifyItem();
				number2= AppSettings.normalizeNumber(number2, true, false, true);
				//check number for getting its slot and name
				record.timestamp=0;
				contact.key=number2;
				record.recipient=number2;
				record.label=AppSettings.formatNumber(number2, false);
				record.extra=record.label;
				record.slotIndex=-1;
				// The intent's simId seeds the slot only when there is exactly one recipient.
				// Without dual SIM the slot is always 0.
				if (smsItemsString.length==1 && controller.currentItem.simSlot!=-1)
					contact.state=controller.currentItem.simSlot;
				else
					contact.state=-1;

				if (AppSettings.dualSim)
				{
					contact.state=AppSettings.resolveSlot(contact.state, smsItemsString[i]);
					if (contact.state==-1)
					{
						if (AppSettings.forcedSim==0)
							contact.state = ViewUtils.resolveSimSlot(this,record.recipient,-1);
						else
							contact.state = AppSettings.forcedSim-1;
					}
				}
				else contact.state=0;
				controller.resolveContact(record,true,true);
				contact.packageName= record.label;
				contact.title=record.extra;
				contact.sender= record.body;
				// A null title after resolution is shown as the unknown-number string.
				if (contact.title==null)
					contact.title = ViewUtils.getStringSafe(controller.context, R.string.unknownumber);
				contact.colorValue= record.slotIndex;
				contact.iconRes=record.extraFlags;
				contact.timeMillis=record.stateFlags;
				contact.count=record.cachedIcon;
				recipients.add(contact);
			}
		}
		// The existing list is refilled rather than replaced, because recipientAdapter holds a
		// reference to it.
		if (this.recipients!=null)
		{
			this.recipients.clear();
			this.recipients.addAll(recipients);
		}
		else
			this.recipients = recipients;
		this.numbersText=AppController.joinNumbers(recipients,false);
	}

    /**
     * Reloads recipients from the new intent into the shared list and refreshes the grid if it
     * already exists.
     */
    @Override
    public final void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	loadIntentRecipients(intent);
    	if (recipientAdapter!=null)
    		recipientAdapter.notifyDataSetChanged();
    }

    /**
     * addMode requires both history items and recipients; without it selection mode is forced off.
     * Discard and swap show only in selection mode, while insert, pending and showsearch hide in
     * selection mode. The select button follows addMode and the searchbox follows searchVisible.
     * Discard gets a lighter red on the dark theme.
     */
    public final void refreshButtons()
    {
    	boolean addMode;
    	//add contacts button not visible in addmode
    	addMode = controller.sections[0].items.size()>0 && recipients!=null && recipients.size()>0;
    	if (!addMode)
    	    controller.sections[0].selectionMode=false;
    	ViewUtils.setViewsVisibility(controller.rootView,new int[] {
    		R.id.discardbutton,
    		R.id.swapButton
    	},
    	addMode && controller.sections[0].selectionMode ? View.VISIBLE:View.GONE);

    	ViewUtils.setViewsVisibility(controller.rootView,new int[] {
        		R.id.insertcontact,
        		R.id.pendingsms,
                R.id.showsearch
        	},
        	!controller.sections[0].selectionMode ? View.VISIBLE:View.GONE);

    	ViewUtils.setViewsVisibility(controller.rootView,new int[] {
        		R.id.selectbutton 
        	},
        	addMode ? View.VISIBLE:View.GONE);

    	//searchbox
    	ViewUtils.setViewsVisibility(controller.rootView,new int[] { 
        		R.id.searchbox
        	},
        	searchVisible?View.VISIBLE:View.GONE);

    	controller.setButtonColors(controller.rootView,R.id.discardbutton,controller.defaultColor,controller.darkTheme?0xffff8080:0xffff3030);
    }

    /**
     * Call after any change to recipients. It rebuilds numbersText (join flag false) and
     * currentItem.recipient (join flag true) and stores the last recipients. A non-empty draft is
     * saved under the joined recipient string.
     */
    public final void saveRecipients()
    {
    	numbersText=AppController.joinNumbers(recipients,false);
    	AppSettings.setLastRecipients(numbersText);
		controller.currentItem.recipient=AppController.joinNumbers(recipients,true);
		if (!ViewUtils.isEmpty(controller.currentItem.draftText))
		{
			HistoryItem message = controller.currentItem;
			AppSettings.saveDraft(message.recipient, message.draftText, -1);
		}

		// With more than 10 recipients the history list is left as it was.
		if (recipients.size()<=10) //do not calculate large numbers when editing
			updateSearchList(numbersText);
		refreshButtons();
    }

    /**
     * A positive sentDelay is shown as a formatted time inside the pendingtime text; 0 or less
     * hides the label.
     */
    public final void updateSendTimeLabel()
    {
		if (controller.currentItem.sentDelay>0)
		{
			String delayedValue = ViewUtils.formatTimestamp(controller.context, controller.currentItem.sentDelay, 1, 5, null);
			String pendingValue = String.format(ViewUtils.getStringSafe(controller.context, R.string.pendingtime), delayedValue);
			ViewUtils.setTextViewContent(controller.rootView,R.id.pendingsmstext, pendingValue, true, -1, View.GONE, -1.0f, null);
		}
		else
			ViewUtils.setViewVisibility(controller.rootView,R.id.pendingsmstext,View.GONE);

    }

    /**
     * Item whose editView receives the speech result in request 12; when it is null the result is
     * dropped.
     */
    public HistoryItem speechTarget;


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode!=RESULT_OK)
            return;
    	switch(requestCode)
    	{
    		case 16:
    			controller.handleResult(data);
    			break;
    		case 15:
    			// Uses the selected history item when there is one, otherwise the draft.
    			HistoryItem rec= controller.selectedItem;
    			controller.handleResult(data, rec==null?controller.currentItem:rec);
    			break;
    		case 10:
    		{
    			String newRecipients = data.getStringExtra("NUMBER");
    			if (newRecipients!=null)
    			{
    				// Picker result: replace with showAlert keeps matching entries, adds new ones
    				// and prunes the rest, then saves.
    				addRecipients(newRecipients, recipients,true,true);
    				recipientAdapter.notifyDataSetChanged();
    				saveRecipients();
    			}
    		}
    		break;
    		case 11:
    			// A missing TIME gives -1. That value, like any past time, is below the current
    			// time and becomes 0, which hides the pending label.
    			controller.currentItem.sentDelay = data.getLongExtra("TIME", -1);
    			if (controller.currentItem.sentDelay<System.currentTimeMillis())
                    controller.currentItem.sentDelay = 0;
                updateSendTimeLabel();
                controller.currentItem.updateCharCounter(controller.currentItem.draftText);
    			break;
    		case 12:
    		{
    			if (speechTarget==null) break;
    			// Takes the first recognition result, trims it and capitalizes the first letter
    			// when it is longer than 2 characters. Example: "hello" becomes "Hello" and "ok"
    			// stays as it is. The cursor is then moved to the end.
    			ArrayList<String> voiceResults =	data.getStringArrayListExtra("android.speech.extra.RESULTS");
				if (speechTarget.editView!=null && voiceResults.size()>0)
				{
					EditText text =  ((EditText)speechTarget.editView.findViewById(R.id.SMStext));
					if (text==null) break;
					String res=voiceResults.get(0);
					if (!AppSettings.isBlank(res))
					{
						res = res.trim();
						if (res.length()>2)
							res = res.substring(0, 1).toUpperCase() + res.substring(1);
					}
					text.setText(res);
					text.setSelection(res.length());
				}
    		}
    		break;
    		case 13:
			{
				// Appends "NAME: NUMBER" from the picker to the draft text box when a number was
				// returned and the draft view exists.
				String text = data.getStringExtra("NUMBER");
				String text2 = data.getStringExtra("NAME");
				if (text!=null && text.length()>0 && this.controller.currentItem.editView!=null)
				{
					EditText textBox =  ((EditText)this.controller.currentItem.editView.findViewById(R.id.SMStext));
					textBox.append(text2 + ": " + text);
					break;
				}
    		}
    	}
    }
    @Override
    public final boolean onContextItemSelected( MenuItem item)
    {
    	// Common context menu actions are applied to the selected history item before default
    	// handling.
    	AppSettings.handleCommonMenu(this, item, this.controller.selectedItem, this.controller);
        return super.onContextItemSelected(item);
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // Locale and settings are loaded before setTheme, and setTheme runs before setContentView,
        // because Android applies a theme only to views inflated after it is set.
        super.onCreate(savedInstanceState);
		selfRef=this;
		ViewUtils.checkSetup(this);
        controller.mode= 3;
		AppSettings.loadSettings(this,false,false);
        ViewUtils.applyLocale(this, AppSettings.language);
        setTheme(controller.resolveTheme(0,-1));
		applyImmersiveWindow();
		if (!hasAllPermissions(requiredPermissions))
			requestPermissions(requiredPermissions,1);
		AppSettings.checkFullVersion(this);
		setContentView(NPFog.d(2131296715));
		controller.handler = new ScreenMessageHandler(this, this);

		controller.rootView = (LinearLayout) findViewById(NPFog.d(R.id.tag_window_insets_animation_callback));

        //init sections
		controller.sections =  new ContactSection[1];
		controller.sections[0] = new ContactSection();
		controller.initPage(0);
        controller.sections[0].savedState = AppSettings.cachedSection;
        // Asks once to become the default SMS app; setupShown is saved so the prompt is not
        // repeated.
        if (!AppSettings.setupShown && !AppSettings.isDefaultSmsApp(this))
        {
            Intent startIntent = AppSettings.defaultSmsIntent(this);
            if (startIntent!=null)try{startActivityForResult(startIntent,0);}
            catch (Exception e){}
            AppSettings.setupShown=true;
            AppSettings.saveSettings(this);
        }
		ViewUtils.setClickListeners(controller.rootView, toggleViewIds, callback, null);

		if(!AppSettings.isDefaultSmsApp(this))
			ViewUtils.setViewVisibility(controller.rootView,R.id.pendingsms,View.GONE);
		final Intent intent = this.getIntent();

    	recipientGrid = (GridView)findViewById(NPFog.d(R.id.old_color_panel));
		if(recipientGrid!=null)
		{
			recipientGrid.setNumColumns(1);
		  View emptyView = controller.rootView.findViewById(android.R.id.empty);
		  if (emptyView!=null)
			  recipientGrid.setEmptyView(emptyView);
		  recipientGrid.setCacheColorHint(Color.parseColor("#00000000"));
		  recipientGrid.setClickable(false);
          ViewUtils.setTextViewColor(controller.rootView,R.id.dateheader,controller.accentColor);
		  controller.refreshLayout ();

		  // Without a draft item the screen cannot work, so it closes before recipients are
		  // loaded.
		  if(controller.currentItem==null)
		  {
			finish();
			return;
		  }
		  this.updateSendTimeLabel();

		  //determine if keyboard is available
		  this.fromIntent =(getResources().getConfiguration().keyboard==Configuration.KEYBOARD_QWERTY);

          loadIntentRecipients(intent);
          if (this.recipients==null)
          {
                this.recipients =new ArrayList();
          }
        
          recipientAdapter = new SmsContactAdapter(this,controller,recipients);
		  recipientGrid.setAdapter(recipientAdapter);
		  contacts = new ArrayList();
		  contactAdapter = new ContactAdapter(controller.context, contacts,R.layout.single_contact,new String[] { "Name", "Phone", "Type" },  new int[] { R.id.ccontName, R.id.ccontNo, R.id.ccontType });
		  contactAdapter.itemLayout = R.layout.single_contact;
		  contactAdapter.host = controller;
		  contactAdapter.context = controller.context;
		  contactAdapter.items = contacts;
		  // The contact autocomplete sorts and filters on alternative name columns when
		  // alternativeNames is set; the autocomplete starts suggesting after 2 typed characters.
		  if (AppSettings.alternativeNames)
		  {
			  contactAdapter.sortKey = "sort_key_alt";
			  contactAdapter.filterKey = "display_name_alt";
		  }
		  else
		  {
			  contactAdapter.sortKey = "display_name";
			  contactAdapter.filterKey = "display_name";
		  }
		  int numberId = NPFog.d(R.id.number);
		  numberInput = (AutoCompleteTextView)findViewById(numberId);
		  numberInput.setAdapter(contactAdapter);
		  numberInput.setThreshold(2);
          ViewUtils.setTextViewColor(numberInput,-1, controller.hintColor);
		  numberInput.addTextChangedListener(new SearchTextWatcher());
		  numberInput.setOnItemClickListener( 
		  new ItemClickDispatcher(this,1));

		  suggestions = new ArrayList();

		  // Load cached contacts
		  AppSettings.loadContacts(this);
		  // we only need to check blank for single recipients
		  if (recipients!=null && recipients.size()==1)
		  {
			if (controller.currentItem.draftText==null || controller.currentItem.draftText.length()==0)  // no default sms text exists
			{
				ContactInfo contact = AppSettings.getDraft(((NotifyItem)recipients.get(0)).key,false);
				//If we matched a number, put the info in the text box.
				if (contact!=null && contact.label!=null && contact.label.length()>0)
				{
					controller.currentItem.draftText = contact.label; // set as default text
					fromIntent = true;
				}
			}
		  }
		
		  // check for replacement of recipient and log
		  String replacedPhoneNumber=intent.getStringExtra("SETPOSITION");
		  // SETPOSITION names a history entry to scroll to; it turns off fromIntent, and SETTYPE
		  // must match that entry's type.
		  if (replacedPhoneNumber!=null)
			fromIntent = false;
		
		  int replacedPhoneNumberType = intent.getIntExtra("SETTYPE", -1);
		
		  controller.currentItem.showReplyBox(null,fromIntent);
		

          ViewUtils.setTextViewSize(controller.currentItem.itemView,R.id.SMStext,
          Math.round(controller.getTextSize(4)));
          ViewUtils.setTextViewSize(controller.rootView,numberId,
          Math.round(controller.getTextSize(4)*controller.dpUnit));

          // SMS template loader
		  searchSpinner = (Spinner)findViewById(NPFog.d(R.id.searchbox));
		  // The spinner is filled only when cached contacts exist and is hidden otherwise. Cached
		  // contacts with a null number are skipped. Row 0 is an empty header, so position 0 means
		  // nothing chosen.
		  if(AppSettings.contactCache!= null && AppSettings.contactCache.size()>0)
		  {
			HashMap current = new HashMap();
			suggestions.add(current);
			for(int i=0;i<AppSettings.contactCache.size();i++)
			{
				ContactInfo contact = (ContactInfo)AppSettings.contactCache.get(i);
				if(contact.number!=null)
				{
					current = new HashMap();
					current.put("Name",controller.getDisplayName(contact.number));
					current.put("Phone",contact.number);
					current.put("Type",contact.label);
					suggestions.add(current);
				}
			}
			 searchSpinner.setOnItemSelectedListener(this);
			  
	        SimpleAdapter adapter = new MenuHeaderAdapter(controller.context,suggestions,R.layout.transparent_spinner,new String[] { "Name", "Phone", "Type" }, 
	    			  new int[] { R.id.ccontName, R.id.ccontNo,R.id.ccontType });
	    	adapter.setDropDownViewResource(R.layout.concept_item);
	    	searchSpinner.setAdapter(adapter);
		  }

		  else searchSpinner.setVisibility(View.GONE);

		  // Set list of recipients in intent as current for activity.
		  controller.currentItem.recipient=AppController.joinNumbers(recipients,true);

		  // Update the recipient list for the current numbers
		  updateSearchList(numbersText);

		  // Set up the contacts button
		  controller.setToggleDrawable(controller.rootView,R.id.addsearchbutton,R.drawable.contacts_24px,R.drawable.contacts_24px,-1,-1,false);

		  // Set current position in log to checked item
		  int positionListView = -1;
		  //If position is provided, look for the exact number and try to match type as well.
		  if(controller.sections!=null && controller.sections[0].items!=null && replacedPhoneNumber!=null && replacedPhoneNumber.length()!=0)
		  {
			ArrayList items = controller.sections[0].items;
			for(int i=0,sz=items.size();i<sz; i++)
			{
				HistoryItem record = (HistoryItem) items.get(i);
				if (record.recipient.equals(replacedPhoneNumber) && record.type==replacedPhoneNumberType)
				{
					positionListView = i;
					break;
				}
			}
		  }
		
		  if (positionListView!=-1)
		  {
			//re-calculate position by reverse
			if (controller.sections[0].reversed)
				positionListView=controller.sections[0].items.size()-positionListView;
			if (positionListView<controller.sections[0].items.size())
				controller.sections[0].listView.setSelection(positionListView);
		  }
		}
		// With no recipients the search box opens so a number can be entered at once.
		if(recipients!=null && recipients.size() == 0)
		   searchVisible = true;
        refreshButtons();
    }
    

 	@Override
	public final void onDestroy(){
 		// Writes the recipient, draft and log text back into the launching intent as extras. It
 		// then saves drafts and caches the section state into AppSettings for the next onCreate.
 		resumedState = 2;
 		AppSettings.stopService(this, false);

 		Intent intent = getIntent();
		
		if (intent!=null && controller.currentItem!=null)
		{
			intent.putExtra("number", controller.currentItem.recipient);
			intent.putExtra("android.intent.extra.TEXT", controller.currentItem.draftText);

			intent.putExtra("LOGTEXT", logText);
		}

 		unregisterObservers();

 		if (controller.currentItem!=null)
    		AppSettings.saveDrafts(this);

 	    if (controller.sections!=null)
 	    {
 	       AppSettings.cachedSection = controller.sections[0].savedState;
 	       AppSettings.saveSettings(this);
 	    }
        super.onDestroy();
 	}

	public final String logText="";
	/**
	 * Keeps the scheduled send time and searchbox visibility across recreation;
	 * onRestoreInstanceState reads them back (send time defaults to 0) and refreshes the label and
	 * buttons.
	 */
	@Override
	public final void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);
		if (controller.currentItem!=null)
		    instanceState.putLong("smssendtime",controller.currentItem.sentDelay);
        instanceState.putBoolean("searchvisible",searchVisible);
	}	
	
	/**
	 * pendingNumbers is cleared while paused and set to numbersText again in onResume, so it is
	 * non-null only while the screen is in the foreground.
	 */
	@Override
	public final void onPause()
	{
		super.onPause();
		if (controller!=null && controller.currentItem!=null)
			AppSettings.pendingNumbers = null;
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		if (controller!=null && controller.currentItem!=null)
			AppSettings.pendingNumbers = numbersText;
	}

	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        if (controller.currentItem!=null)
        {
            controller.currentItem.sentDelay = savedInstanceState.getLong("smssendtime",0);
            updateSendTimeLabel();
        }
        searchVisible = savedInstanceState.getBoolean("searchvisible");
        refreshButtons();
	}

    /**
     * Checked in onCreate; any missing permission is requested with request code 1.
     */
    public final String[] requiredPermissions = new String[]{
			"android.permission.READ_CONTACTS",
			"android.permission.READ_SMS"};
	public final int[] toggleViewIds= new int[]{
			R.id.ProfileBack,R.id.addsearchbutton,android.R.id.empty,R.id.pendingsms,
			R.id.insertcontact,R.id.addcontactlayout,R.id.discardbutton,R.id.swapButton, R.id.selectbutton, R.id.showsearch
	};

	@Override
	public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
	{
		// Position 0 is the empty header row and is ignored.
		if(i>0)
		{
			HashMap current = (HashMap) adapterView.getAdapter().getItem(i);
			if (current!=null)
			{
				// The replace flag is false only when Phone is an empty string. For a normal
				// number, replace without showAlert clears the list, so the chosen number becomes
				// the only recipient. The entry's Type value is then put into the message text.
				addRecipients((String)current.get("Phone"),recipients,current.get("Phone") ==null || ((String)current.get("Phone")).length() >0,false);
				recipientAdapter.notifyDataSetChanged();
	            controller.currentItem.recipient=AppController.joinNumbers(recipients,true);
	            numbersText=AppController.joinNumbers(recipients,false);
				ViewUtils.setTextViewContent(controller.currentItem.editView,R.id.SMStext,(String)current.get("Type"),
						false
						,-1,-1,-1.0f,null);
				EditText text = ((EditText) findViewById(NPFog.d(R.id.view_tree_lifecycle_owner)));
				if (text != null)
					text.setSelection(text.getText().length());
				updateSearchList(numbersText);
				// Resetting to the header row lets the same entry be chosen again, because a
				// Spinner fires a selection only when the selection changes.
				searchSpinner.setSelection(0);
			}
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> arg0)
	{

	}

	@Override
	public final boolean onItemLongClick(AdapterView adapterView, View view, int i, long l)
	{
		// Only the contactslist view handles long press. It removes the pressed entry from the
		// adapter's contacts, refreshes the view and calls saveRecipients, which rebuilds numbers
		// from recipients.
		if(adapterView.getId()!= R.id.contactslist) return false;
		NotifyItem contact = (NotifyItem) adapterView.getAdapter().getItem(i);
		if(contact==null) return false;
		SmsContactAdapter adapter = ((SmsContactAdapter)adapterView.getAdapter());
		adapter.contacts.remove(i);
		adapter.notifyDataSetChanged();
		saveRecipients();
		return true;
	}


	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // open the context menu on the menu key
		if(keyCode==KeyEvent.KEYCODE_MENU)
		{
			View view = controller.rootView.findViewById(NPFog.d(2131165682));
			if (view!=null)
			 openContextMenu(view);
			return true;
		}
        // The Search key opens a multi-select ContactPicker with the current numbers and the
        // unknown count; the result returns as request 10. The key event then still reaches super.
        if(keyCode==KeyEvent.KEYCODE_SEARCH)
        {
			Intent intent = (new Intent(controller.context, ContactPicker.class));
			try
			{
				intent.putExtra("MULTISELECT", true);
				intent.putExtra("NUMBER", numbersText);
				intent.putExtra("UNKNOWNCOUNT", countUnknownNumbers(recipients));
				intent.putExtra("SHOWDETAIL", false);
				startActivityForResult(intent,10);
			}
			catch (ActivityNotFoundException e){}
        }

		// Back finishes the activity and is also passed to the default handler.
		if ( keyCode==KeyEvent.KEYCODE_BACK) finish();
		return super.onKeyDown(keyCode, event);
	}
}
