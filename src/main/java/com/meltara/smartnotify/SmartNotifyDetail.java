/*
 * Shows a detail screen for one phone number: a single list page of SMS and call items, a header
 * view for the contact, a buttons bar and several context menus. onCreate fills the shared
 * SNFunctions instance `info` with this activity, the layout, a one-entry page array and the list
 * view. It then reads the number and type from the launching intent, loads the contact details and
 * registers a broadcast receiver plus content observers on the SMS and call-log providers. The
 * observers post message 150 to MessageHandler, which rebuilds page 0; other numbered messages
 * carry view work. Menu picks, button clicks and activity results act on info's selected or user
 * item, and onDestroy unregisters everything and writes the current number and type back into the
 * launching intent.
 */
package com.meltara.smartnotify;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.telephony.PhoneNumberUtils;
import android.view.ContextMenu;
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
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.NumberListView;

public class SmartNotifyDetail extends Activity {

	/**
	 * Holds nearly all state this activity shares with other code: context, layout, pages, the
	 * selected item, the user item and the view handler. It is created with the activity and,
	 * being final, is never replaced.
	 */
	final SNFunctions info = new SNFunctions();
	Handler handler;
	MyInboxListener inboxlistener = null;
	MyCallListener calllistener = null;
	/**
	 * Set in onPause and checked in onResume, so the contact details are reloaded only after a
	 * real pause, not on the first onResume that follows onCreate.
	 */
	boolean onpause = false;
	final int NUMOFVIEWS = 1;

	IntentFilter intentFilter;
	/**
	 * Item for which speech recognition was started by message 71; read back under REQ_VOICESMS in
	 * onActivityResult. It is separate from info.selecteditem, which the context menu uses.
	 */
	SNFunctions.OneItem selecteditem = null;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Captured once at entry; cases 70 and 300 may replace it with info.useritem, and that
		// also changes which item the ring-out check after the switch uses.
		SNFunctions.OneItem mi = info.selecteditem;
		switch (item.getItemId()) {
		// Cases 1 and 2 set the item's new flag to true or false and then write it out through
		// UpdateSMSReadedFlag.
		case 1:
			if (mi != null) {
				mi.isnew = true;
				mi.UpdateSMSReadedFlag();
			}
			break;
		case 2:
			if (mi != null) {
				mi.isnew = false;
				mi.UpdateSMSReadedFlag();
			}
			break;
		case 3:
			if (mi != null)
				StaticFunctions.Call(info.maincontext, mi.number, mi.simid);
			break;
		case 4:
			if (mi != null) {
				SNFunctions.SMS(this, mi.number, mi.threadId, false, false);
				// Only items of type 0 are marked as read and recolored when the SMS composer is
				// opened for them.
				if (mi.type == 0) {
					mi.isnew = false;
					mi.SetItemColor(false);
				}
			}
			break;
		case 5:
			if (mi != null) {
				// Asks the contacts app to show or create a contact for this number. As with every
				// startActivity here, a missing handler is caught and ignored.
				Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,Uri.parse("tel:" + mi.number));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
			break;
		case 6:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// person is used as the contact id appended to the contacts content URI.
			intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mi.person));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e1) {
			}
			break;
		case 7:
			if (mi != null) {
				// Case 7 calls UpdateSMSReadFlag(false, true) before removing the item. Case 17
				// below uses (false, false) and also rebuilds page 0.
				mi.UpdateSMSReadFlag(false, true);
				info.DeleteItemById(0, mi.type, mi.id, false, true, false);
				info.selecteditem = null;
			}
			break;
		case 8:
			Uri smsuri = Uri.parse("sms:");
			Intent intent1 = new Intent(Intent.ACTION_VIEW,smsuri);
			try {
				startActivity(intent1);
			} catch (ActivityNotFoundException e) {
			}
			break;
		case 9:
			info.ShowContacts();
			break;
		case 10:
			info.DialPad(null);
			break;
		case 11:
			Intent smsintent = new Intent(Intent.ACTION_MAIN);
			smsintent.setType("vnd.android-dir/mms-sms");
			try {
				startActivity(smsintent);
			} catch (ActivityNotFoundException e) {
			}
			break;
		case 12:
			info.CheckNumberOnWeb(mi.number,Prefs.GetString(this,R.string.kdovolalcz));
			break;
		case 13:{
			Intent speechintent = new Intent(this,SmartSelect.class);
			if (mi.text != null)
				speechintent.putExtra("text", mi.text);
			if (mi.number != null && !mi.privatenumber)
				speechintent.putExtra("number", mi.number);
			if (mi.name != null && !mi.unknownperson)
				speechintent.putExtra("name", mi.name);
			try {
				startActivity(speechintent);
			} catch (ActivityNotFoundException e) {
			}
			break;}
		case 15:
			if (info.useritem != null)
				info.useritem.EditContact();
			break;
		case 16:
			SNFunctions.ShowPrefs(this);
			break;
		case 17:
			if (mi != null) {
				// updateit is set before the delete, so the UpdatePage(0, true) call at the end of
				// this case rebuilds the page.
				info.pages[0].updateit = true;
				mi.UpdateSMSReadFlag(false, false);
				info.DeleteItemById(0, mi.type, mi.id, false, true, false);
				info.selecteditem = null;
				info.UpdatePage(0, true);
			}
			break;
		case 18:
			if (mi != null)
				info.DeleteItemsFromNumber(1, mi.person);
			break;
		case 19:
			if (mi != null) {
				info.ToCalendar(mi);
			}
			break;
		case 21:
			String myurl = "market://details?id=com.meltara.smartnotifyunlock";
			Intent browserIntent21 = new Intent(Intent.ACTION_VIEW, Uri.parse(myurl));
			try {
				startActivity(browserIntent21);
			} catch (ActivityNotFoundException e) {
			}
			break;
		case 25:
			if (mi != null)
				info.ShareItem(mi);
			break;
		case 26:
			if (mi != null) {
				Intent mainintent = new Intent(info.maincontext, ContactPicker.class);
				try {
					// Request code 11 equals REQ_CONTACTPICKERMULTIPLE. The picked number is
					// therefore handled by the branch that sends a contact card by SMS to the user
					// item.
					startActivityForResult(mainintent, 11);
				} catch (ActivityNotFoundException e) {
				}
			}
			break;
		case 29:
			Intent sintent = new Intent(this, SmartNotifySMS.class);
			sintent.putExtra(Intent.EXTRA_TEXT, mi.text);
			try {
				startActivity(sintent);
			} catch (ActivityNotFoundException e) {
			}
			break;
		case 51:
			// Deletes the checked items of the current page, leaves selection mode and refreshes
			// the select buttons. The button bar menu then shows its normal items again.
			info.DeleteSelectedItems(info.selectedpage, false, false);
			info.pages[info.selectedpage].delete = false;
			info.CheckSelectButtons();
			break;
		case 52:
			// Enters selection mode. MainOnCreateContextMenuListener reads this flag and offers
			// delete, invert and cancel instead of the normal items.
			info.pages[info.selectedpage].delete = true;
			Toast.makeText(this, info.GetString(R.string.selectitemstodelete), Toast.LENGTH_LONG).show();
			info.CheckSelectButtons();
			break;
		case 53:{
			Prefs.NumberFlags nf = new Prefs.NumberFlags();
			// Cases 53 and 54 both pass flags 1 for the item's number. Mode 2 turns auto-delete on
			// and mode 3 turns it off, as their toasts say, and both save the prefs at once.
			nf.flags = 1L;
			Prefs.SetGetNumberFlags(mi.number, nf, 2, 0);
			Toast.makeText(getBaseContext(), R.string.autodeleteontext, Toast.LENGTH_LONG).show();
			Prefs.SavePrefs(this);
			break;}
		case 54:{
			Prefs.NumberFlags nf = new Prefs.NumberFlags();
			nf.flags = 1L;
			Prefs.SetGetNumberFlags(mi.number, nf, 3, 0);
			Toast.makeText(getBaseContext(), R.string.autodeleteofftext, Toast.LENGTH_LONG).show();
			Prefs.SavePrefs(this);
			break;}
		case 55:
			// Cases 55 and 56 return true early only in selection mode, which skips the ring-out
			// check and the base class call.
			if (info.pages[info.selectedpage].delete) {
				info.pages[info.selectedpage].delete = false;
				info.DeleteSelectedItems(info.selectedpage, true, false);
				info.CheckSelectButtons();
				return true;
			}
			break;
		case 56:
			if (info.pages[info.selectedpage].delete) {
				info.DeleteSelectedItems(info.selectedpage, false, true);
				return true;
			}
			break;
		case 60:
				Intent nlintent = new Intent(this, NumberList.class);
				try {
					startActivity(nlintent);
				} catch (ActivityNotFoundException e) {
				}
			break;
		case 70:
			mi = info.useritem;
			if (mi != null) {
				Intent numberintent = new Intent(info.maincontext, SmartNotifyNumberSettings.class);
				try {
					// Mode 1 reads the stored flags for the number. A null result means nothing is
					// stored, so the item's own flags are sent instead, and SMSTONE and TEXT are
					// left out. The result arrives under NUMBERSETTINGS.
					Prefs.NumberFlags nf = Prefs.SetGetNumberFlags(mi.number,null,1,0);
					if (nf != null)
						numberintent.putExtra("FLAGS", nf.flags);
					else
						numberintent.putExtra("FLAGS", mi.flags);
					numberintent.putExtra("NUMBER", mi.number);
					numberintent.putExtra("NAME", mi.name);
					numberintent.putExtra("ID", mi.id);
					numberintent.putExtra("FROMMAIN", true);
					if (nf != null) {
						numberintent.putExtra("SMSTONE", nf.smstone);
						numberintent.putExtra("TEXT", nf.text);
					}
					startActivityForResult(numberintent, NUMBERSETTINGS);
				} catch (ActivityNotFoundException e) {
				}
			}
			break;
		case 73:
			info.CheckNumberOnWeb(mi.number,Prefs.GetString(this,R.string.kdovolalsk));
			break;
		case 74:
			info.CheckNumberOnWeb(mi.number,Prefs.GetString(this,R.string.googlecom));
			break;
		case 80:
			// Sends only for an item that has a non-empty id.
			if (mi != null && mi.id != null && mi.id.length() > 0)
				info.sendSms(mi.name, mi.number, mi.text, mi.id);
			break;
		case 300:
			// With no list item selected, the user item is used.
			if (mi == null)
				mi = info.useritem;
			info.PopupOdlozeni(this, mi);
			break;
		default:
			break;
		}

		// menu ids from 130 up select a ring-out time
		if (item.getItemId() >= 130 && item.getItemId() <= 130
				+ info.prozvoneni.length && mi != null) {
			// The menu id minus 130 indexes the times table; for example, id 132 uses
			// prozvonenitimes[2].
			mi.Prozvonit(info.prozvonenitimes[item.getItemId() - 130]);
		}

		// The value returned is whatever the base class returns, except for cases 55 and 56 in
		// selection mode.
		return super.onContextItemSelected(item);

	}

	/**
	 * Registers both observers with notifyForDescendants true, so changes to any row under the SMS
	 * URI or the call log trigger them. Each gets a new Handler on the calling thread, the main
	 * thread when called from onCreate, so onChange runs there. It must be paired with
	 * DeleteSMSListener.
	 */
	void SetSMSListener() {
		String content_sms = "content://sms/";

		Uri uri = Uri.parse(content_sms);
		inboxlistener = new MyInboxListener(new Handler());
		calllistener = new MyCallListener(new Handler());

		getBaseContext().getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, calllistener);
		getBaseContext().getContentResolver().registerContentObserver(uri, true, inboxlistener);
		
	}

	/**
	 * The null checks let this run even if SetSMSListener was never called.
	 */
	void DeleteSMSListener() {
		if (inboxlistener != null)
			getBaseContext().getContentResolver().unregisterContentObserver(inboxlistener);
		if (calllistener != null)
			getBaseContext().getContentResolver().unregisterContentObserver(calllistener);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored for every request code.
		if (resultCode == RESULT_OK)
			switch (requestCode) {
			case NUMBERSETTINGS:
				if (resultCode == RESULT_OK) {
					// FLAGS defaults to 0 when the settings screen did not return it.
					long flags = data.getLongExtra("FLAGS", 0);
					if (info.useritem != null) {
						info.useritem.flags = flags;
						
						Prefs.NumberFlags nf = new Prefs.NumberFlags();
						nf.flags = info.useritem.flags;
						nf.smstone = data.getStringExtra("SMSTONE");
						nf.text = data.getStringExtra("TEXT");
						// Bit 0x800 decides whether the returned TEXT becomes the note. For
						// example, flags 0x801 keep the text, while flags 0x001 clear the note to
						// an empty string.
						if ((nf.flags & 0x800L) > 0)
							info.useritem.poznamka = nf.text;
						else
							info.useritem.poznamka = "";

						if (!Prefs.fullversion)
							Toast.makeText(getBaseContext(), R.string.numberlistlimited, Toast.LENGTH_LONG).show();
						
						// Mode 4 stores the new flags, tone and text for the number. The prefs are
						// saved, and GetNumberDetails then reloads the header from them.
						Prefs.SetGetNumberFlags(info.useritem.number, nf, 4,0);
						Prefs.SavePrefs(this);

						info.GetNumberDetails();

					}

				}
				break;
			case SMARTNOTIFY_CONFIRM_NUMBER: {
				String number = data.getStringExtra("NUMBER");
				if (number != null && number.length() > 0) {
					// Switches the screen to the picked number. The details are reloaded, page 0
					// is marked for update, items not refreshed are dropped, the page is rebuilt
					// and the list scrolls to the top.
					info.callsid = number;
					info.lastperson = -2;
					info.GetNumberDetails();
					info.pages[0].updateit = true;
					info.DeleteNoUpdatedItems(0, true);
					info.UpdatePage(0, true);

					if (info.pages[0].gridview != null && info.pages[0].gridview.getCount() > 0)
						info.pages[0].gridview.setSelection(0);

					Bundle extras = getIntent().getExtras();
					if (extras != null) {
						// Records the new number in the extras taken from the launching intent.
						extras.putString("number", number);
					}

				}
				break;
			}
			case REQ_CONTACTPICKERMULTIPLE: {
				String number = data.getStringExtra("NUMBER");
				if (number != null) {
					// Builds a blank item for the picked number. Only if GetContactInfo finds a
					// contact is the text "name, type: number" sent by SMS to the user item's
					// number, with a null id.
					SNFunctions.OneItem mi = info.CreateItem();
					mi.number = StaticFunctions.RepairNumber(number, true, false);
					if (info.GetContactInfo(mi)) {
						String text = mi.name + ", " + SNFunctions.GetNumberType(this, mi.numbertype) + ": "
								+ PhoneNumberUtils.formatNumber(mi.number);
						info.sendSms(info.useritem.name,info.useritem.number, text, null);

					}
				}
				break;
			}
			case REQ_VOICESMS:{
				SNFunctions.OneItem mi = selecteditem;
				if (mi != null) {
					ArrayList<String> matches = data .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					
					// Only the first recognition result is used; it replaces the text in the
					// item's quick-SMS field.
					if (mi.fastsmsview != null && matches.size() > 0) {
						final EditText et = (EditText)mi.fastsmsview.findViewById(R.id.SMStext);
						et.setText(matches.get(0));
					}
				}
				break;
			}
			}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (onpause) {
			info.GetNumberDetails();
			onpause = false;
		}
	}

	@Override
	protected void onPause() {
		// Hides the soft keyboard if `info` records it as shown, so it does not stay open over the
		// next screen.
		if (info != null && info.keyboardshow) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    View view = getCurrentFocus();
		    if (view != null)
		    		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		    info.keyboardshow = false;
		}
		onpause = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// Unregisters the receiver registered in onCreate, then the content observers.
		unregisterReceiver(intentReceiver);

		DeleteSMSListener();
		Intent intent = getIntent();
		if (intent != null) {
			// Writes the current number and page type back into the launching intent.
			intent.putExtra("number",info.callsid);
			if (info.pages != null)
				intent.putExtra("type",info.pages[0].type);
		}
		
		Intent returnIntent = new Intent();
		setResult(RESULT_OK,returnIntent);
		// Settings are saved only when a user item was loaded.
		info.UpdateMain();
		if (info.useritem != null)
			Prefs.SaveSettings(this);

		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The menu and search keys return true and are treated as handled. Every other key goes to
		// the base class.
		boolean res = true;

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View buttonsbar = info.mainlayout.findViewById(R.id.buttonsbar);
			if (buttonsbar != null)
				openContextMenu(buttonsbar);
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent mainintent = new Intent(info.maincontext, ContactPicker.class);
			try {
				startActivityForResult(mainintent, SMARTNOTIFY_CONFIRM_NUMBER);
			} catch (ActivityNotFoundException e) {
			}
		} else {
			// Back finishes the activity, and the key is still passed to the base class.
			if (keyCode == KeyEvent.KEYCODE_BACK)
				finish();
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}


	/**
	 * Click handler for the top buttons, attached in onCreate through SetButtonsListeners with
	 * info.topbuttons.
	 */
	private View.OnClickListener buttonlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.searchbutton:
				Intent mainintent = new Intent(info.maincontext, ContactPicker.class);
				try {
					startActivityForResult(mainintent, SMARTNOTIFY_CONFIRM_NUMBER);
				} catch (ActivityNotFoundException e) {
				}
				break;
			case R.id.smsbutton:
				Intent smsuri = new Intent(Intent.ACTION_MAIN);
				smsuri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				smsuri.setType("vnd.android-dir/mms-sms");
				try {
					startActivity(smsuri);
				} catch (ActivityNotFoundException e1) {
				}
				break;
			case R.id.closebutton:
				// Broadcasts SMARTNOTIFY.EXIT through the main context and then closes this
				// screen.
				Intent intent = new Intent();
				intent.setAction("SMARTNOTIFY.EXIT");
				info.maincontext.sendBroadcast(intent);
				finish();
				break;
			case R.id.contactsbutton:
				info.ShowContacts();
				break;
			case R.id.newsmsbutton:
				SNFunctions.SMS(info.maincontext, null, -1, true, false);
				break;
			case R.id.newcallbutton:
				StaticFunctions.Call(info.maincontext, null, -1);
				break;
			case R.id.itemcall:
				// Both the call button and the profile SMS button act on info.callsid, the number
				// this screen shows, and pass -1 for the last argument.
				StaticFunctions.Call(info.maincontext, info.callsid, -1);
				break;
			case R.id.ProfileInfo:
				SNFunctions.SMS(info.maincontext, info.callsid, -1, false, false);
				break;
			case R.id.contextmenu:
				View buttonsbar = info.mainlayout.findViewById(R.id.buttonsbar);
				if (buttonsbar != null)
					buttonsbar.showContextMenu();
				break;
			case R.id.ProfileBack:
				finish();
				break;
			}

		}
	};

	/**
	 * context menu of the buttons bar
	 * */
	public View.OnCreateContextMenuListener MainOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Items are added only to an empty menu, so a menu that already has entries is not
			// filled twice. The ids match the cases in onContextItemSelected.
			if (menu.size() == 0)
				if (info.pages[info.selectedpage].delete) {
					menu.add(2, 51, 0, R.string.deleteselected);
					menu.add(2, 56, 0, R.string.invertselection);
					menu.add(2, 55, 0, R.string.cancelselection);
				} else {
					menu.add(2, 52, 0, R.string.selecttodelete);
					menu.add(2, 60, 0, R.string.numberlistall);
					menu.add(2, 16, 0, R.string.settings);
					if (!Prefs.fullversion)
						menu.add(2, 21, 0, R.string.buyfull);
				}
		}

	};

 
	/**
	 * Only the SN_DETAIL_UPDATE action rebuilds page 0, and it does so at once rather than through
	 * the handler.
	 */
	public BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action != null && action.compareTo("SN_DETAIL_UPDATE") == 0)
				info.UpdatePage(0, true);

		}
	};

	/**
	 * Throttles refreshes on SMS changes. Each change stamps lastTimeofCall. Only if more than
	 * threshold_time ms have passed since the last scheduled update is a pending message 150
	 * dropped and a new one posted 3000 ms later. For example, with a 2000 ms threshold, a change
	 * at 0 ms schedules an update at 3000 ms, and a change at 1000 ms is skipped.
	 */
	class MyInboxListener extends ContentObserver {
		public MyInboxListener(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Also reports changes this app makes itself.
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			info.lastTimeofCall = System.currentTimeMillis();
			if (info.lastTimeofCall - info.lastTimeofUpdate > info.threshold_time) {

				info.viewhandler.removeMessages(150);
				info.viewhandler.sendEmptyMessageDelayed(150, 3000);
				info.lastTimeofUpdate = System.currentTimeMillis();
			}

		}
	}

	/**
	 * Same throttling as MyInboxListener, applied to call-log changes; both share info's
	 * timestamps.
	 */
	class MyCallListener extends ContentObserver {
		public MyCallListener(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			info.lastTimeofCall = System.currentTimeMillis();
			if (info.lastTimeofCall - info.lastTimeofUpdate > info.threshold_time) {

				info.viewhandler.removeMessages(150);
				info.viewhandler.sendEmptyMessageDelayed(150, 3000);
				info.lastTimeofUpdate = System.currentTimeMillis();
			}

		}
	}

	/**
	 * Request codes for startActivityForResult. Case 26 of the context menu passes the literal 11,
	 * which is REQ_CONTACTPICKERMULTIPLE.
	 */
	static final int NUMBERSETTINGS = 1, SMARTNOTIFY_CONFIRM_NUMBER = 10, REQ_CONTACTPICKERMULTIPLE = 11,
	REQ_VOICESMS = 12;

	/**
	 * Prefs, language and theme are set before setContentView so the inflated layout uses them.
	 * requestWindowFeature must also come before setContentView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		info.maincontext = this;
		StaticFunctions.CheckFullVersion(this);
		info.contentresolver = getContentResolver();
		Prefs.ReadPrefs(info.maincontext, false,false);
		SNFunctions.ChangeLanguage(this, Prefs.language);
		setTheme(info.GetMainTheme());
		Prefs.CheckVoice(this);
		setContentView(R.layout.window_detail);

		info.viewhandler = new MessageHandler(this);
		info.pages = new PageStruct[1];

		info.NUMOFPAGES = 1;
		info.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		info.mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
		RelativeLayout middlelayout = (RelativeLayout) info.mainlayout.findViewById(R.id.middlelayout);

		info.usegridview = true;
		info.activitytype = 2;
		info.pages = new PageStruct[1];
		// A single page at index 0; every later index into pages in this activity is 0 or
		// selectedpage, which is set to 0.
		info.pages[0] = new PageStruct();
		info.InitItemsList(0);

		intentFilter = new IntentFilter();
		intentFilter.addAction("SN_DETAIL_UPDATE");
		registerReceiver(intentReceiver, intentFilter);

		// usegridview was set true above, so the NumberListView branch runs here.
		if (!info.usegridview) {

			info.pages[0].tabview = new ScrollView(info.maincontext);
			info.pages[0].itemsview = new LinearLayout(getBaseContext());
			info.pages[0].itemsview.setOrientation(LinearLayout.VERTICAL);

			ViewGroup.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			info.pages[0].tabview.setLayoutParams(params2);
			info.pages[0].tabview.addView(info.pages[0].itemsview);
			middlelayout.addView(info.pages[0].tabview);
		} else {
			NumberListView gv = new NumberListView(info.maincontext, null, false);

			ViewGroup.LayoutParams params2 = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			gv.setLayoutParams(params2);
			gv.setDivider(null);
			gv.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
			// A transparent cache color hint keeps the theme background visible while the list
			// scrolls.
			gv.setCacheColorHint(Color.parseColor("#00000000"));
			gv.setClickable(false);
			gv.setFastScrollEnabled(true);

			View view = info.inflater.inflate(R.layout.item_bottom_blank, null);
			// Adds a blank footer that cannot be selected, below the last item.
			gv.addFooterView(view,null, false);

			info.pages[0].firstvisibleitem = 0;

			gv.setPullRefreshEnable(false);

			gv.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

					int pos = 0;

					// While the list moves, inscroll is true and onScroll does its work. At idle
					// the date header is hidden and firstvisibleitem is set to -1, so the next
					// scroll always rewrites the header.
					if (scrollState != SCROLL_STATE_IDLE)
						info.pages[pos].inscroll = true;
					else {
							SNFunctions.SetViewVisibility(info.mainlayout, R.id.dateheader, View.GONE);
							info.pages[pos].firstvisibleitem = -1;
							info.pages[0].inscroll = false;
					}

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (info.pages[0].inscroll && info.pages[0].itemslist != null && info.pages[0].itemslist.size() != 0) {
						int pos = 0;
						// load more items when the end of the list is reached
						if (view.getAdapter() != null) {
							// Loads more items when the last visible row reaches the total and the
							// total has changed since the last growth. For example, with a total
							// of 18 rows, first visible 10 and 8 visible, 18 >= 18, so countlimit
							// grows from 16 to 32 and the page is rebuilt. mPrevTotalItemCount
							// stops repeated growth while the total stays the same.
							if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
								if (totalItemCount != info.pages[pos].mPrevTotalItemCount) {
									info.pages[pos].mPrevTotalItemCount = totalItemCount;
									info.pages[pos].countlimit += 16;
									info.UpdatePage(pos, true);
								}
							}
						}

						if (info.pages[0].firstvisibleitem != firstVisibleItem) {
							info.pages[0].firstvisibleitem = firstVisibleItem;
							// Maps the list position to an index in itemslist. Positions 0, 1 and
							// 2 map to 0, and position 5 maps to 3.
							if (firstVisibleItem > 1)
								firstVisibleItem = firstVisibleItem - 2;
							else if (firstVisibleItem > 0)
								firstVisibleItem = firstVisibleItem - 1;

							// Keeps the index inside itemslist before reading the item for the
							// date header.
							if (firstVisibleItem <= info.pages[0].itemslist.size() - 1) {
								SNFunctions.OneItem oi = info.pages[0].itemslist.get(firstVisibleItem);
								info.SetItemText(info.mainlayout, R.id.dateheader, StaticFunctions.GetMyTime(
										info.maincontext, oi.time, 5, oi.type), true, -1, 0,
										1, null);
							}

						}
					}
				}

			});

			// First page size; it grows by 16 each time the scroll reaches the end.
			info.pages[0].countlimit = 16;

			info.pages[0].gridview = gv;
			middlelayout.addView(info.pages[0].gridview);

			View dview = info.inflater.inflate(R.layout.item_dateheader, null);
			if (dview != null) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);

				// Converts 8 dp to pixels for the top margin. For example, density 2.0 gives 16
				// px.
				float scale = getResources().getDisplayMetrics().density;
				int left = (int)(8 * scale);
				params.setMargins(0, left,0,0);

				dview.setVisibility(View.GONE);
				dview.setLayoutParams(params);
				middlelayout.addView(dview);
			}

		}
		info.selectedpage = 0;
		  
		// The launching intent supplies the number and the page type, which defaults to 0.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			info.callsid = extras.getString("number");
			info.pages[0].type = extras.getInt("type",0);
		}


		View menubuttonsview = info.mainlayout.findViewById(R.id.buttonsbar);
		menubuttonsview.bringToFront();

		// GetNumberDetails fills info.useritem, which the following lines dereference. Its view
		// becomes the list header.
		info.GetNumberDetails();

		if (info.useritem.view != null)
			info.pages[0].gridview.addHeaderView(info.useritem.view);

		info.SetImageButtonListeners(info.mainlayout, info.buttonlistener, null, R.id.selectbutton,View.VISIBLE);
		info.SetImageButtonListeners(info.mainlayout, info.buttonlistener, null, R.id.discardbutton,View.INVISIBLE);
		info.SetImageButtonListeners(info.mainlayout, info.buttonlistener, null, R.id.edit,-1);
		info.SetImageButtonListeners(info.mainlayout, info.buttonlistener, null, R.id.starred,-1);
		info.SetImageButtonListeners(info.mainlayout, info.buttonlistener, null, R.id.contextmenu,-1);


		// The top buttons use this activity's listener. The detail buttons use the user item's
		// click and long-click listeners, and the item menu and ring-out views use its
		// context-menu builder.
		info.SetButtonsListeners(info.mainlayout,info.topbuttons, buttonlistener, null);
		info.SetButtonsListeners(info.mainlayout,info.detailbuttons, info.useritem.mCorkyListener, info.useritem.mLongCorkyListener);
		info.mainlayout.findViewById(R.id.itemmenu).setOnCreateContextMenuListener(info.useritem.mCorkyOnCreateContextMenuListener);
		info.mainlayout.findViewById(R.id.ringout).setOnCreateContextMenuListener(info.useritem.mCorkyOnCreateContextMenuListener);

		if (menubuttonsview != null) {
			// registerForContextMenu makes the activity the menu listener; the next line replaces
			// it with MainOnCreateContextMenuListener.
			registerForContextMenu(menubuttonsview);
			menubuttonsview.setOnCreateContextMenuListener(MainOnCreateContextMenuListener);
			LinearLayout buttonslayout = (LinearLayout)info.mainlayout.findViewById(R.id.buttonsbar2);
			info.AddButtons(buttonslayout, SNFunctions.callstypesresources_light,0);
		}

		// Observers are registered only after the page exists, and then the first rebuild runs.
		SetSMSListener();

		info.UpdatePage(0, true);
		info.CheckSelectButtons();
	}

	/**
	 * Inner class, so it reaches info and the activity's methods directly. Other code posts
	 * numbered messages to it through info.viewhandler.
	 */
	public class MessageHandler extends Handler {

		WeakReference<SmartNotifyDetail> mFrag;

		MessageHandler(SmartNotifyDetail aFragment) {
			mFrag = new WeakReference<SmartNotifyDetail>(aFragment);
		}

		/**
		 * Opens the number settings for the given item the same way as context menu case 70; the
		 * result returns under NUMBERSETTINGS.
		 */
		void ShowNumberSettings(SNFunctions.OneItem item) {

			Intent numberintent = new Intent(info.maincontext, SmartNotifyNumberSettings.class);
			try {
				Prefs.NumberFlags nf = Prefs.SetGetNumberFlags(item.number, null, 1, 0);
				if (nf != null)
					numberintent.putExtra("FLAGS", nf.flags);
				else
					numberintent.putExtra("FLAGS", item.flags);
				numberintent.putExtra("NUMBER", item.number);
				numberintent.putExtra("NAME", item.name);
				numberintent.putExtra("ID", item.id);
				numberintent.putExtra("FROMMAIN", true);
				if (nf != null) {
					numberintent.putExtra("SMSTONE", nf.smstone);
					numberintent.putExtra("TEXT", nf.text);
				}
				startActivityForResult(numberintent, NUMBERSETTINGS);
			} catch (ActivityNotFoundException e1) {
			}
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 70:{
					SNFunctions.OneItem item = (SNFunctions.OneItem)msg.obj;
					if (item != null)
						ShowNumberSettings(item);
					break;}
				case 3:{
					// refresh the date text of an item
					SNFunctions.OneItem item = (SNFunctions.OneItem)msg.obj;
					if (item != null && item.view != null) {
						// Picks the date format: 4 when activitytype is 2, which onCreate sets,
						// otherwise 6 for pages 0 and 2, otherwise 7.
						int type = 7;
						if (info.activitytype == 2)
							type = 4;
						else if (item.page == 2 || item.page == 0)
							type = 6;
						String timestring = StaticFunctions.GetMyTime(info.maincontext, item.time, type, item.type);
						info.SetItemText(item.view, R.id.Datum, timestring, true, 3, -1, -1, null);
					}
					break;}
				case 5:{
					SNFunctions.OneItem mi = (SNFunctions.OneItem) msg.obj;
					if (mi.view != null) {

						// Clamps the insert position to the list size before adding the view.
						if (msg.arg1 > info.pages[msg.arg2].itemslist.size()) {
							msg.arg1 = info.pages[msg.arg2].itemslist.size();
						}

						if (!info.usegridview)
							info.pages[msg.arg2].itemsview.addView(mi.view, msg.arg1);
						registerForContextMenu(info.pages[msg.arg2].itemsview);
					}
					break;}
				case 71:{
					SNFunctions.OneItem item = (SNFunctions.OneItem)msg.obj;
					if (item != null) {
						selecteditem = item;
						
						Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
						intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Prefs.GetString(getBaseContext(),R.string.messagetext));
						try {
							startActivityForResult(intent, REQ_VOICESMS);
						} catch (ActivityNotFoundException e) {
						}
					}
					break;}
				case 10:{
					View v = (View) msg.obj;
					// Removes the view only if page arg1 exists.
					if (v != null && info.pages.length >= msg.arg1 + 1) {
						info.pages[msg.arg1].itemsview.removeView(v);
					}
					break;}
				case 11:{
					// show the count of grouped calls in the description
					SNFunctions.OneItem item = (SNFunctions.OneItem) msg.obj;
					// For items with calltype 3, the count shown includes the item itself. For
					// example, two added ids give "desc (3x)".
					if (item.calltype == 3) {
						int added = 0;
						if (item.addedids != null)
							added = item.addedids.size();
						if (added > 0) {
							String text = String.format("%s (%dx)", item.desc, Integer.valueOf(added + 1));
							info.SetItemText(item.view, R.id.itemDesc, text, true, 3, 0, -1, null);
						}
					}
					break;}
				case 12:{
					SNFunctions.OneItem item = (SNFunctions.OneItem) msg.obj;

					info.SetItemText(item.view, R.id.Jmeno, item.name, true, 17, 0, -1, null);

					break;}
				case 17:{
					SNFunctions.OneItem obj = (SNFunctions.OneItem) msg.obj;
					break;}
				case 150:
					info.UpdatePage(0, true);
					break;
				case 80:{
					SNFunctions.OneItem itemc = (SNFunctions.OneItem)msg.obj;
					// Private numbers are skipped. A person of -1 means no contact, so the
					// show-or-create screen opens; otherwise the quick contact card opens for that
					// contact.
					if (itemc != null && !itemc.privatenumber) {
						if (itemc.person != -1) {
								ContactsContract.QuickContact.showQuickContact(getBaseContext(),itemc.view, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,itemc.person), 1, null);
						} else {
							Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,Uri.parse("tel:" + itemc.number));
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
							}		
						}
					}
					break;}
				case 101:
					// Message 101 invalidates the adapter. Message 100 creates the adapter and
					// attaches it to the list the first time, and later only reports that the data
					// changed.
					if (info.pages[msg.arg1].adapter != null)
						info.pages[msg.arg1].adapter.notifyDataSetInvalidated();
					break;
				case 100:
					if (info.pages[msg.arg1].adapter == null) {
						info.pages[msg.arg1].adapter = new ItemsAdapter(info.maincontext,msg.arg1,info);
						info.pages[msg.arg1].gridview.setAdapter(info.pages[msg.arg1].adapter);
					} else {
						info.pages[msg.arg1].adapter.notifyDataSetChanged();
					}
					break;
			}

		}
	}

}
