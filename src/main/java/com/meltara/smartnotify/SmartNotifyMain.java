/*
 * Runs the app's main screen: a three-page pager of history lists that all work through the shared
 * controller, plus a dialer mode that lays a dialpad and a contact search list over page 1.
 * onCreate builds one ContactSection per page, registers the broadcast receiver, picks the start
 * page from saved state or the intent action, and then either enters dialer mode or applies the
 * intent. Keypad input goes through appendDigit and deleteDialedDigit into numberEditText.
 * updateDialedNumber then posts a delayed message 221, and refreshContactList filters the
 * ContactPickerAdapter over the cursor that loadContacts opened. toggleDialpad creates and tears
 * down contactList, contactAdapter and the contacts observer, so the dialer state lives only
 * between its open and cancel paths. Activity results and context-menu ids route to the settings,
 * note, quick-call and pending-call screens.
 */
package com.meltara.smartnotify;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.activity;

import app.util.NPFog;

import unnamed.ActionReceiver2;
import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.ContactsAdapter;
import unnamed.ContentChangeObserver;
import unnamed.DialpadAnimationListener;
import unnamed.DialpadShowListener;
import unnamed.DismissListener;
import unnamed.FastCallDeleteListener;
import unnamed.HistoryItem;
import unnamed.InsetsApplier;
import unnamed.ListScrollListener;
import unnamed.LongClickHandler;
import unnamed.MainPagerAdapter;
import unnamed.MainRef;
import unnamed.NotifyContextMenuListener;
import unnamed.DialogClickListener;
import unnamed.NumberListView;
import unnamed.ContactExtras;
import unnamed.ContactSection;
import unnamed.PageLinearLayout;
import unnamed.AppController;
import unnamed.ScaleListener;
import unnamed.ScreenMessageHandler;
import unnamed.SearchTextWatcher;
import unnamed.SelectionClickListener;
import unnamed.TrimmingTextWatcher;
import unnamed.ClickHandler;
import unnamed.ViewUtils;

public class SmartNotifyMain extends BaseActivity {

	public AsyncTask asyncTask;
	/** Set while RefreshTask matches the dialed number (asyncTask) */
	public boolean countersBusy;
	/** Set while LoadTask loads the quick call section */
	public boolean loadingCalls;
	/**
	 * Static, so it is shared by every instance. It holds the phone numbers of the kind-5 history
	 * section joined with ";" and is rebuilt by collectSelectedNumbers before the contact adapter
	 * is created. It stays null when no entry is a phone number.
	 */
	public static String selectedNumbers;

	// keypad items
	public boolean dialpadShown;
	/**
	 * Inflated fresh each time the dialpad opens while dialpadShown is false. toggleDialpad reads
	 * its position, dragOffset and height to decide whether a close request slides it out.
	 */
	public DialpadView dialpadView;
	public DialpadKeyButton rightKeyButton;
	public ImageView simIcon;
	/**
	 * Text field on the dialpad. restoreDialpadText copies dialedNumber into it, and
	 * updateDialedNumber and refreshContactList copy its text back, so the two stay in step in
	 * both directions.
	 */
	public EditText numberEditText;
	/**
	 * SIM slot shown on simIcon and used by the SIM button. Opening the contact list sets it from
	 * AppSettings.getDefaultSim(0), and updateSimIcon may replace it with a per-contact or
	 * resolved slot.
	 */
	public int defaultSimIndex;
	/**
	 * Mirrors the dialpad text. It is set to null when the dialer is cancelled, saved as
	 * DIALERNUMBER in onSaveInstanceState, and restored in onCreate when the dialer was open.
	 */
	public String dialedNumber;

	// contacts for the main window
	public ContactPickerListView contactList;
	/**
	 * Contacts Data cursor opened by loadContacts and handed to contactAdapter. It is closed when
	 * replaced unless keepCursor is set, and closed again in onDestroy.
	 */
	public Cursor contactCursor;
	public ContactPickerAdapter contactAdapter;
	/**
	 * Holds the previous cursor while the adapter still uses it. refreshContactList closes it
	 * after the adapter has moved to the new cursor, so the old one is never closed under a live
	 * adapter.
	 */
	public Cursor oldCursor;
	public boolean flag;
	/**
	 * When true, loadContacts and the dialer cancel path move the current cursor into oldCursor
	 * instead of closing it right away.
	 */
	public boolean keepCursor;
	// list position restored when the contact list is refreshed
	public int listSelection;
	/**
	 * When set, setupDialpadKeys uses the Latin letter labels even when ViewUtils.ruLocale is on.
	 */
	public boolean noCyrillic;

	// for the quickcall function
	public int fastCallSlot;
	public long lastTimeA, lastTimeB;

	/**
	 * Pixel width of one quick-call grid column, computed in onCreate from the screen width and
	 * the size settings.
	 */
	public int columnWidth;
	/**
	 * gridColumns is the column count given to quickCallGrid. quickCallCount is the configured
	 * quick-call count, halved in landscape.
	 */
	public int gridColumns, quickCallCount;
	public LinearLayout recentLayout;
	public StaticGridView quickCallGrid;
	public ContactsAdapter helper;
	/**
	 * Set to this activity at the start of onCreate.
	 */
	public SmartNotifyMain instance = null;

	/**
	 * Indexed in the same order as dialpadKeyIds and the letter arrays: digits 0 to 9 at indices 0
	 * to 9, star at 10 and pound at 11. setupDialpadKeys relies on this order when it treats i <=
	 * 9 as a digit key.
	 */
	public final int[] dialpadNumberIds = new int[] {
			R.string.dialpad_0_number,
			R.string.dialpad_1_number,
			R.string.dialpad_2_number,
			R.string.dialpad_3_number,
			R.string.dialpad_4_number,
			R.string.dialpad_5_number,
			R.string.dialpad_6_number,
			R.string.dialpad_7_number,
			R.string.dialpad_8_number,
			R.string.dialpad_9_number,
			R.string.dialpad_star_number,
			R.string.dialpad_pound_number,
	};

	/**
	 * Letter labels indexed like dialpadKeyIds; setupDialpadKeys uses this array unless the
	 * Russian locale is active and noCyrillic is off.
	 */
	public final static int[] dialpadLettersLatin = new int[] {
			R.string.dialpad_0_letters,
			R.string.dialpad_1_letters,
			R.string.dialpad_2_letters,
			R.string.dialpad_3_letters,
			R.string.dialpad_4_letters,
			R.string.dialpad_5_letters,
			R.string.dialpad_6_letters,
			R.string.dialpad_7_letters,
			R.string.dialpad_8_letters,
			R.string.dialpad_9_letters,
			R.string.dialpad_star_letters,
			R.string.dialpad_pound_letters
	};

	/**
	 * Cyrillic variant that keeps the Latin strings for keys 0, 1, star and pound, since only keys
	 * 2 to 9 carry letters that differ.
	 */
	public final static int[] dialpadLettersCyrillic = new int[] {
			R.string.dialpad_0_letters,
			R.string.dialpad_1_letters,
			R.string.dialpad_2_letters_cyrilic,
			R.string.dialpad_3_letters_cyrilic,
			R.string.dialpad_4_letters_cyrilic,
			R.string.dialpad_5_letters_cyrilic,
			R.string.dialpad_6_letters_cyrilic,
			R.string.dialpad_7_letters_cyrilic,
			R.string.dialpad_8_letters_cyrilic,
			R.string.dialpad_9_letters_cyrilic,
			R.string.dialpad_star_letters,
			R.string.dialpad_pound_letters
	};

	/**
	 * Actions in the filter for actionReceiver. onCreate compares the launch action against
	 * entries 0 and 1 by index, so reordering this array changes which page a launch opens.
	 */
	public final String[] broadcastActions = new String[] {
			"SMARTNOTIFY.MISSEDHISTORY",
			"SMARTNOTIFY.PENDINGCALLS",
			"SMARTNOTIFY.GOTOPAGE",
			"SMARTNOTIFY.EXIT",
			"SN_MAIN_UPDATE",
			"SN_UPDATE_PENDINGS",
			"SMARTNOTIFY.UPDATECARBUTTON",
			"SMARTNOTIFY.RESTART",
	};

	/**
	 * The first pageCount entries are the page tab buttons that updateTabButtons styles by index,
	 * so they must stay first and in page order. Every id here gets the shared click and
	 * long-click listeners in onCreate.
	 */
	public final int[] mainButtonIds = new int[] {
			R.id.messagesbutton,
			R.id.activitybutton,
			R.id.callsbutton,
			R.id.closebutton,
			R.id.newsmsbutton,
			R.id.newcallbutton,
			R.id.dialpad_showkeypad,
			R.id.dialpad_close_button,
			R.id.contextmenu,
			R.id.contactsbutton,
			R.id.smsbutton,
			R.id.searchbutton,
			R.id.ProfileBack,
			R.id.pendingbutton,
			R.id.ProfileInfo,
			R.id.unlock,
			R.id.carmodebutton,
	};

	// page button icons, selected and unselected
	public final int[] pageIconIds = {
			R.drawable.twotone_sms_24, R.drawable.sms,
			R.drawable.twotone_home_24, R.drawable.outline_home_24,
			R.drawable.twotone_call_24, R.drawable.call,
			R.drawable.twotone_pending_actions_24, R.drawable.pending_actions,
	};

	/**
	 * Number of pager pages. Sections 0, 1 and 2 are accessed directly throughout, so the code
	 * assumes exactly three.
	 */
	public final int pageCount = 3;

	/**
	 * View ids of the twelve dialpad keys, in the same order as dialpadNumberIds and the letter
	 * arrays.
	 */
	public final int[] dialpadKeyIds = new int[] {
			R.id.zero,
			R.id.one,
			R.id.two,
			R.id.three,
			R.id.four,
			R.id.five,
			R.id.six,
			R.id.seven,
			R.id.eight,
			R.id.nine,
			R.id.star,
			R.id.pound
	};

	/**
	 * Rewrites the pipe-separated list of nine quick-call entries, putting val into 1-based slot n
	 * and copying every other slot from the old list. For example, old "a|b" with n = 3 and val
	 * "c" gives "a|b|c||||||": eight separators and no trailing one. An n outside 1 to 9 only
	 * rebuilds the list without val.
	 */
	public static void setQuickCallNumber(int n, String val) {
		String[] numbers = null;
		// A null or empty list leaves numbers null, so every slot except n comes out empty.
		if(AppSettings.quickCallNumbers != null && AppSettings.quickCallNumbers.length() > 0) {
			// split drops trailing empty strings, so numbers can be shorter than nine; the length
			// check in the loop covers that case.
			numbers = AppSettings.quickCallNumbers.split("[|]");
		}
		String s = "";
		for(int i = 0; i < 9; i++) {
			if(i == n - 1) {
				s = s.concat(val);
			} else if(numbers != null && numbers.length > i) {
				s += numbers[i];
			}
			// The separator goes after every slot except the last, which keeps the count at
			// exactly eight separators.
			if(i != 8) {
				s += "|";
			}
		}
		AppSettings.quickCallNumbers = s;
	}

	/**
	 * Builds a separate AppController in mode 5 that has only section 1 (kind 5). It loads and
	 * fills one page of up to 32 items and joins every recipient that is a phone number into
	 * selectedNumbers with ";". Section 0 is left null, so only index 1 may be loaded here.
	 */
	public final void collectSelectedNumbers() {
		AppController panel = new AppController(this.controller.context);
		// Reset first, so the field ends up null when the section is empty or holds no phone
		// numbers.
		selectedNumbers = null;
		panel.mode = 5;
		panel.sections = new ContactSection[2];
		panel.sections[1] = new ContactSection();
		panel.sections[1].kind = 5;
		panel.pageSize = 32;
		panel.loadPage(1, false);
		panel.fillPage(1, false, false);
		if(panel.sections[1].items != null && panel.sections[1].items.size() > 0) {
			for(HistoryItem h : panel.sections[1].items) {
				if(AppSettings.isPhoneNumber(h.recipient)) {
					selectedNumbers = ViewUtils.joinNonEmpty(selectedNumbers, h.recipient, ";");
				}
			}
		}
	}

	/**
	 * Counts the dialable characters (digits, '#', '*', '+') and ignores separators such as
	 * spaces, so a caret position can be carried across reformatting. Example: "+1 23" gives 4.
	 * The number must not be null.
	 */
	public static int countDialDigits(String number) {
		if(number.length() == 0) {
			return 0;
		}
		int digits = 0;
		for(int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if(Character.isDigit(c) || c == '#' || c == '*' || c == '+') {
				digits++;
			}
		}
		return digits;
	}

	/**
	 * Returns the string index of the index-th dialable character, counting from 1. It returns 0
	 * when index is negative or zero, when the number is null or empty, or when there are fewer
	 * dialable characters. Example: digitIndex(3, "12 34") reaches its third digit '3' at i = 3
	 * and returns 3.
	 */
	public static int digitIndex(int index, String number) {
		if(index >= 0 && number != null && number.length() != 0) {
			int digits = 0;
			for(int i = 0; i < number.length(); i++) {
				char c = number.charAt(i);
				if(Character.isDigit(c) || c == '#' || c == '*' || c == '+') {
					digits++;
				}
				if(digits == index) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Registered in onCreate only after controller.sections is created. onDestroy uses a non-null
	 * sections array to tell that registration happened, because the car mode and speak mode
	 * extras finish onCreate before that point.
	 */
	public final ActionReceiver2 actionReceiver = new ActionReceiver2(this, 3);

	/**
	 * Shared by the yes and no buttons of the car mode dialog. deleteDialogListener serves both
	 * buttons of the delete-all dialog in onContextItemSelected.
	 */
	public final DialogClickListener dialogClickListener = new DialogClickListener(this, 1);
	public final DialogClickListener deleteDialogListener = new DialogClickListener(this, 0);

	/**
	 * Asks to switch car mode to the opposite state: when carMode is on, the icon and message
	 * offer to turn it off. The dialog is built on the passed context, but the message string is
	 * read from controller.context.
	 */
	public final void showCarModeDialog(Context context) {
		Context v = controller.context;
		new AlertDialog.Builder(context)
				.setIcon(AppSettings.carMode ? R.drawable.carmodeoff : R.drawable.carmodeon)
				.setTitle(R.string.app_name)
				.setMessage(ViewUtils.getStringSafe(v, AppSettings.carMode ? R.string.carmodeoff : R.string.carmodeon) + "?")
				.setPositiveButton(android.R.string.yes, dialogClickListener)
				.setNegativeButton(android.R.string.no, dialogClickListener)
				.setCancelable(true)
				.show();
	}

	/**
	 * Both toggle states use the same drawable, which is picked from the current carMode, so the
	 * toolbar button always shows the action a tap will take.
	 */
	public final void updateCarModeButton() {
		int enabledId = AppSettings.carMode ? R.drawable.toolbar_carmodeoff : R.drawable.toolbar_carmodeon;
		controller.setToggleDrawable(controller.rootView, R.id.carmodebutton, enabledId, enabledId, 0, 0, false);
	}

	public final LongClickHandler longClickListener = new LongClickHandler(this, 7);
	/**
	 * One click handler shared by the main buttons, the quick-call area, the dialpad keys and the
	 * dialpad action buttons.
	 */
	public final ClickHandler clickListener = new ClickHandler(this, 16);

	/**
	 * Switches section 2 to kind 4, the pending list that updateTabButtons and the back key
	 * recognise, and loads it. It returns early while that section is still loading, so repeated
	 * requests do not start a second load.
	 */
	public final void showPendingCalls() {
		ContactSection page = controller.sections[2];
		if(page.loading) {
			return;
		}
		page.kind = 4;
		page.dirty = true;
		controller.loadPage(2, true);
		// Runs after the kind change so the page 2 tab picks up the pending icons.
		updateTabButtons(controller.currentPage);
		// The pending list is loaded lazily, on the first request only.
		if(AppSettings.pendingList == null) {
			AppSettings.loadPending(SmartNotifyMain.this);
		}
		// Refreshes in place when page 2 is already shown; otherwise paging to it lets the
		// page-change listener show it.
		if(controller.currentPage == 2) {
			controller.refreshPage(2, true);
		} else {
			controller.pager.setCurrentItem(2);
		}
		AppSettings.updatePendingNotification(SmartNotifyMain.this);
	}

	public SmartNotifyMain() {
	}

	/**
	 * Offers to delete quick-call slot n or change it; the change branch goes through
	 * DialogClickListener.
	 */
	public final void showFastCallDialog(int n) {
		new AlertDialog.Builder(controller.context)
				.setTitle(R.string.fastcalltitle)
				.setMessage(R.string.selectaction)
				.setPositiveButton(R.string.delete, new FastCallDeleteListener(this, n, 0))
				.setNegativeButton(R.string.change, new DialogClickListener(this, 2))
				.show();
	}

	/** Puts text into the dialed number and the dialpad field; refresh updates the list. */
	public final void setSearchText(String text, boolean refresh) {
		dialedNumber = text;
		restoreDialpadText(refresh);
	}

	/** Shows the car mode notification again while car mode is on. */
	public final void showCarModeNotice() {
		if(AppSettings.carMode) {
			ViewUtils.showCarModeNotification(this);
		}
	}

	/**
	 * Pushes dialedNumber into the field and puts the caret at the end. With refresh,
	 * updateDialedNumber(true) then reads the text back and schedules a list refresh. A null
	 * dialedNumber leaves the field unchanged.
	 */
	public final void restoreDialpadText(boolean refresh) {
		if(numberEditText != null && dialedNumber != null) {
			numberEditText.clearFocus();
			numberEditText.setText(dialedNumber);
			numberEditText.setSelection(numberEditText.getText().length());
		}
		if(refresh) {
			updateDialedNumber(true);
		}
	}

	/**
	 * Debounces list refreshes. Each call removes any pending message 221 and posts a new one 800
	 * ms later, so fast typing triggers only one refresh. resetSelection picks listSelection 0,
	 * and otherwise -1, which makes refreshContactList skip restoring the list position.
	 */
	public final void updateDialedNumber(boolean resetSelection) {
		if(numberEditText != null) {
			dialedNumber = numberEditText.getText().toString();
		}
		if(!resetSelection) {
			listSelection = -1;
		} else {
			listSelection = 0;
		}
		// No adapter means the contact list is closed, so there is nothing to refresh; the call
		// button colour is still updated.
		if(contactAdapter != null) {
			controller.handler.removeMessages(221);
			controller.handler.sendEmptyMessageDelayed(221, 800L);
		}
		updateCallButton();
	}

	/**
	 * Sets the star toggle and the header text to match AppSettings.showStarred (starred contacts
	 * or quick calls). It does nothing when the quick-call table was not created.
	 */
	public final void updateQuickCallHeader() {
		if(recentLayout != null) {
			controller.setToggleDrawable(recentLayout, R.id.starred, R.drawable.star, R.drawable.star, R.drawable.star_filled, R.drawable.star_filled, AppSettings.showStarred);
			int l = AppSettings.showStarred ? R.string.starred : R.string.quickcall;
			ViewUtils.setTextViewContent(recentLayout, R.id.header, ViewUtils.getStringSafe(controller.context, l), true, -1, -1, controller.getTextSize(0), null);
		}
	}

	/**
	 * Opens the contact picker under request code 10. onActivityResult stores the picked number
	 * only while fastCallSlot is non-zero.
	 */
	public final void pickFastCallContact() {
		Context v = controller.context;
		Toast.makeText(v, ViewUtils.getStringSafe(v, R.string.fastcall), Toast.LENGTH_LONG).show();
		Intent picker = new Intent(controller.context, ContactPicker.class);
		try {
			picker.putExtra("SHOWDETAIL", false);
			startActivityForResult(picker, 10);
		} catch(ActivityNotFoundException ignore) {
		}
	}

	public final NotifyContextMenuListener contextMenuListener = new NotifyContextMenuListener(this, 1);

	/**
	 * Returns true when it handles the action: EXIT finishes, RESTART recreates, and GOTOPAGE
	 * switches page. A null intent or action, or any other action, returns false so the caller can
	 * fall back to its own page selection.
	 */
	public final boolean handleIntentAction(Intent intent, boolean changeview) {
		if(intent == null) {
			return false;
		}
		final String action = intent.getAction();
		if(action == null) {
			return false;
		}
		if(action.equals("SMARTNOTIFY.EXIT")) {
			finish();
			return true;
		}
		if(action.equals("SMARTNOTIFY.RESTART")) {
			recreate();
			return true;
		}
		if(action.equals("SMARTNOTIFY.GOTOPAGE")) {
			// The page extra is read only when changeview is true; otherwise GOTOPAGE goes to page
			// 0. The extra is not range-checked, so senders must pass 0, 1 or 2.
			int newpage = 0;
			BaseBundle b = intent.getExtras();
			if(b != null) {
				if(changeview) {
					newpage = b.getInt("SMARTNOTIFY.PAGE", 0);
				}
			}
			// Opening page 2 by a real page change drops callsId, the id onCreate read from the
			// launch extras.
			if(newpage == 2) {
				if(changeview) {
					controller.callsId = null;
				}
			}
			controller.currentPage = newpage;
			controller.sections[newpage].dirty = true;

			updateTabButtons(newpage);
			// reset the page type
			if(newpage != 1 && controller.sections[newpage].kind != 0) {
				controller.sections[newpage].kind = 0;
				controller.refreshPage(newpage, true);
			}

			// Page 1 keeps its kind; for other pages only a non-default kind forces the refresh
			// above.
			controller.pager.setCurrentItem(newpage);
			return true;
		}
		return false;
	}

	/**
	 * Deletes the character before the caret, or clears the field when clear is set or one
	 * character is left. If that character is a space, only the caret moves left past it, so
	 * separators are stepped over rather than deleted.
	 */
	public final void deleteDialedDigit(boolean clear) {
		if(numberEditText != null) {
			Editable s = numberEditText.getText();
			if(s.length() != 0) {
				if(clear || s.length() <= 1) {
					numberEditText.setText(null);
					return;
				}
				final int sel = numberEditText.getSelectionEnd();
				if(sel > 0) {
					// Counted before the deletion, so currentDigit - 1 is the count of dialable
					// characters that remain before the caret.
					int currentDigit = countDialDigits(s.toString().substring(0, sel));
					if(sel > 1 && s.charAt(sel - 1) == ' ') {
						numberEditText.setSelection(sel - 1);
						return;
					}
					s.replace(sel - 1, sel, "");
					// The caret target is found in the normalized and formatted form of what is
					// left, so it lands after the same digit even when separators move. It is
					// applied only when a non-zero index inside the current text is found.
					String rawNumber = AppSettings.normalizeNumber(s.toString(), true, false, true);
					String formatted = AppSettings.formatNumber(rawNumber, true);
					int n = digitIndex(currentDigit - 1, formatted);
					if(n < formatted.length() - 1 && n != 0 && numberEditText.getText().length() >= n + 1) {
						numberEditText.setSelection(n + 1);
					}
				}
			}
		}
	}

	/**
	 * Replaces the selection with digit and moves the caret after the new digit in the formatted
	 * number. It then handles service codes, vibration and the key tone. Input is ignored once the
	 * text is longer than 24 characters.
	 */
	public final void appendDigit(String digit) {
		if(numberEditText == null) {
			return;
		}
		// getSelectionStart and getSelectionEnd return -1 when there is no selection; clamping to
		// 0 keeps substring and replace in range.
		final int selectionStart = Math.max(numberEditText.getSelectionStart(), 0);
		final int selectionEnd = Math.max(numberEditText.getSelectionEnd(), 0);
		Editable s = numberEditText.getText();
		// limit length
		if(s.length() > 24) {
			return;
		}
		int currentDigit = countDialDigits(s.toString().substring(0, selectionStart));
		// Start and end are ordered with min and max because a selection can run backwards.
		s.replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), digit, 0, digit.length());
		String rawNumber = s.toString();
		String formatted = AppSettings.formatNumber(AppSettings.normalizeNumber(rawNumber, true, false, true), true);
		// Index of the (currentDigit + 1)-th dialable character, which is the digit just typed,
		// plus one, so the caret sits right after it.
		int n = digitIndex(currentDigit + 1, formatted) + 1;
		if(n < formatted.length()) {
			numberEditText.setSelection(n);
		}
		Context v = controller.context;
		// Codes are matched with separators stripped, so formatting spaces do not block a match.
		String plainNumber = PhoneNumberUtils.stripSeparators(rawNumber);
		if(plainNumber.equals("*#07#")) {
			// regulatory info
			Intent intent = new Intent("android.settings.SHOW_REGULATORY_INFO");
			try {
				v.startActivity(intent);
			} catch(ActivityNotFoundException ignore) {
			}
			dialedNumber = "";
			numberEditText.setText("");
		} else {
			int len = plainNumber.length();
			// A code of the form *#*#code#*#* is sent as the system secret-code broadcast, using
			// the part between the markers as the URI host. For example, "*#*#1234#*#*" has length
			// 12, and substring(4, 8) yields "1234". The length check of more than 8 ensures the
			// code is not empty. Both code paths clear the field afterwards.
			if(len > 8 && plainNumber.startsWith("*#*#") && plainNumber.endsWith("#*#*")) {
				Intent secretIntent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + plainNumber.substring(4, len - 4)));
				try {
					v.sendBroadcast(secretIntent);
				} catch(Exception ignore) {
				}
				dialedNumber = "";
				numberEditText.setText("");
			}
		}
		if(AppSettings.vibrateOnKey) {
			// vibrate on key press
			long[] pattern = new long[] { 0L, 30L };
			ViewUtils.vibratePattern(controller.context, pattern);
		}
		// dtmfKeys and dtmfTones are parallel arrays read for 12 entries. A digit with no match
		// leaves toneType at -1 and plays no tone.
		int toneType = -1;
		int i;
		for(i = 0; i < 12; i++) {
			if(AppSettings.dtmfKeys[i].equals(digit)) {
				toneType = AppSettings.dtmfTones[i];
				break;
			}
		}
		if(toneType != -1) {
			try {
				// Plays a 100 ms tone. Any failure creating the generator is swallowed, so a
				// missing audio resource never stops key entry.
				new ToneGenerator(1, 30).startTone(toneType, 100);
			} catch(Exception ignore) {
			}
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 999 comes from the required-permissions screen in onCreate. Result 996 finishes
		// the activity if required permissions are still missing; otherwise, like 999, it
		// recreates. Any unknown result also finishes, because the screen cannot work without
		// them.
		if(requestCode == 999) {
			if(resultCode == 996) {
				if(!hasAllPermissions(requiredPermissions)) {
					finish();
				} else {
					showCarModeNotice();
					recreate();
				}
			} else if(resultCode == 997) {
				recreate();
			} else if(resultCode == 999) {
				showCarModeNotice();
				recreate();
			} else {
				finish();
			}
		}
		// Request 998 comes from the first-run launch and from menu item 66. Results 997 and 999
		// recreate, and any other result only re-posts the car mode notice.
		if(requestCode == 998) {
			if(resultCode != 997 && resultCode != 999) {
				showCarModeNotice();
			} else {
				recreate();
			}
		}
		// Both permission checks above run whatever the result code; everything below needs
		// RESULT_OK and a non-null result intent.
		if(resultCode != RESULT_OK) {
			return;
		}
		// Request 1 comes from menu item 70 (number settings). The returned extras are copied into
		// a ContactExtras, stored for the recipient, saved, and shown on the list item at once.
		if(requestCode == 1) {
			// returning from the NumberSettings activity
			long flags = intent.getLongExtra("FLAGS", 0L);
			final String number = intent.getStringExtra("ID");
			HistoryItem h = controller.findItem(controller.currentPage, -1, number);
			if(h != null) {
				h.stateFlags = flags;
				ContactExtras settings = new ContactExtras();
				settings.flags = flags;
				settings.smsTone = intent.getStringExtra("SMSTONE");
				settings.text = intent.getStringExtra("TEXT");
				settings.color = intent.getIntExtra("COLOR", Color.BLACK);
				settings.defaultSim = intent.getIntExtra("DEFAULTSIM", -1);
				settings.callScreenSymbol = intent.getStringExtra("CALLSCREENSYMBOL");
				// Bit 0x800 marks that a note text is present, the same bit the request 6 branch
				// sets and clears, so the item's detail shows the note only when the bit is set.
				if((settings.flags & 0x800L) > 0) {
					h.detail = settings.text;
				} else {
					h.detail = "";
				}
				// In the shown calls, accessExtras with mode 1 and null reads the stored extras
				// and mode 4 with an object stores them.
				AppSettings.accessExtras(h.recipient, settings, 4, 0);
				AppSettings.saveSettings(this);
				String info = ViewUtils.describeNotifyOptions(this, settings, false, h.stateFlags);
				ViewUtils.setTextViewContent(h.itemView, R.id.TitleInfo, info, false, 17, 8, -1.0f, null);
				h.updateViews(true);
			}
			return;
		} else if(requestCode == 2) {
			AppSettings.readSelectedApps(intent);
			AppSettings.saveSettings(this);
			return;
		} else if(requestCode == 6) {
			// note from contact list
			String text = null, numberExtra = null;
			BaseBundle e = intent.getExtras();
			if(e != null) {
				text = e.getString("TEXT");
				numberExtra = e.getString("NUMBER");
			}
			if(numberExtra != null && numberExtra.length() > 0) {
				// update note for the selected number
				ContactExtras s = AppSettings.accessExtras(numberExtra, null, 1, 0);
				if(s == null) {
					s = new ContactExtras();
				}
				if(text != null && text.length() > 0) {
					s.flags |= 0x800L;
				} else {
					s.flags &= ~0x800L;
				}
				s.text = text;
				s.type = 0;
				AppSettings.accessExtras(numberExtra, s, 4, 0);
				AppSettings.saveSettings(this);
				controller.refreshPage(controller.currentPage, true);
				return;
			}
		} else if(requestCode == 10) {
			String numberExtra = intent.getStringExtra("NUMBER");
			// Request 10 also returns from the search-key picker. The number is stored only while
			// a quick-call slot is waiting, and setupDialpadKeys then redraws the key avatars; a
			// null dialpadView just returns there.
			if(fastCallSlot != 0 && numberExtra != null && numberExtra.length() > 0) {
				// add quick call
				setQuickCallNumber(fastCallSlot, numberExtra);
				fastCallSlot = 0;
				AppSettings.saveSettings(this);
				setupDialpadKeys(dialpadView, false);
				return;
			}
		} else if(requestCode == 15) {
			// Requests 15 and 16 are passed to the controller, which handles them itself; 15 also
			// passes the selected item.
			controller.handleResult(intent, controller.selectedItem);
			return;
		} else if(requestCode == 16) {
			controller.handleResult(intent);
			return;
		}
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		HistoryItem h = controller.selectedItem;
		if(!AppSettings.handleCommonMenu(this, item, h, controller)) {
			if(h != null) {
				switch(item.getItemId()) {
					case 20:
						controller.createContact(h.recipient);
						break;

					case 70: {
						// Passes the stored flags and texts when extras exist, or the item's own
						// state flags otherwise. The result returns under request code 1 and is
						// keyed by the ID extra.
						Intent intent = new Intent(controller.context, SmartNotifyNumberSettings.class);
						try {
							ContactExtras settings = AppSettings.accessExtras(h.recipient, null, 1, 0);
							if(settings != null) {
								intent.putExtra("FLAGS", settings.flags);
							} else {
								intent.putExtra("FLAGS", h.stateFlags);
							}
							intent.putExtra("NUMBER", h.recipient);
							intent.putExtra("NAME", h.extra);
							intent.putExtra("ID", h.number);
							intent.putExtra("FROMMAIN", true);
							intent.putExtra("COLOR", h.cachedIcon);
							if(settings != null) {
								intent.putExtra("SMSTONE", settings.smsTone);
								intent.putExtra("TEXT", settings.text);
								intent.putExtra("CALLSCREENSYMBOL", settings.callScreenSymbol);
							}
							startActivityForResult(intent, 1);
						} catch(ActivityNotFoundException ignore) {
						}
						break;
					}

					case 75: {
						Intent intent = new Intent(controller.context, SmartNotifyNote.class);
						ContactExtras settings = AppSettings.accessExtras(h.recipient, null, 1, 0);
						if(settings != null) {
							intent.putExtra("TEXT", settings.text);
						}
						intent.putExtra("NUMBER", h.recipient);
						startActivityForResult(intent, 6);
						break;
					}

					case 80:
						if(h.number != null && h.number.length() > 0) {
							AppSettings.sendSms(controller.context, h.extra, h.recipient, h.body, h.number, 0L, h.simSlot, true);
						}
						break;

					case 17:
						controller.deleteItem(this, h, AppSettings.deleteMode);
						break;

					case 303:
					case 302:
						if(AppController.checkFeature(controller.context, true, R.string.setaspending, controller.mode, true)) {
							// The delay of 31536000000 ms is 365 days, so the entry is parked as
							// pending roughly a year ahead rather than given a near due time.
							AppSettings.schedulePending(controller.context, null, "PENDING", h, h.type, 31536000000L + System.currentTimeMillis());
							ViewUtils.notifyMovedToPending(this, controller.mode);
							AppSettings.updatePendingNotification(this);
						}
						break;

					case 300:
						if(AppController.checkFeature(controller.context, true, -1, controller.mode, true)) {
							AppController.showReminderDialog(this, h);
						}
						break;

					case 186:
						new AlertDialog.Builder(controller.context)
								.setIcon(R.drawable.trash)
								.setTitle(R.string.app_name)
								.setMessage(ViewUtils.getStringSafe(controller.context, R.string.deleteallactivity) + "?")
								.setPositiveButton(android.R.string.yes, deleteDialogListener)
								.setNegativeButton(android.R.string.no, deleteDialogListener)
								.setCancelable(true)
								.show();
						break;
				}
			}

			switch(item.getItemId()) {
				// Leaves selection mode; applySelection runs before the flag is cleared.
				case 51:
					controller.applySelection(controller.currentPage, false, false);
					controller.sections[controller.currentPage].selectionMode = false;
					controller.refreshSelection();
					break;

				case 52:
					controller.sections[controller.currentPage].selectionMode = true;
					Toast.makeText(this, ViewUtils.getStringSafe(this, R.string.selectitemstodelete), Toast.LENGTH_LONG)
							.show();
					controller.refreshSelection();
					break;

				// Applies the selection with the second argument set, then leaves selection mode.
				// It returns true only when the current page was in selection mode.
				case 55: {
					ContactSection page = controller.sections[controller.currentPage];
					if(page.selectionMode) {
						page.selectionMode = false;
						controller.applySelection(controller.currentPage, true, false);
						controller.refreshSelection();
						return true;
					}
					break;
				}

				case 56:
					if(controller.sections[controller.currentPage].selectionMode) {
						controller.applySelection(controller.currentPage, false, true);
						return true;
					}
					break;

				case 72:
				case 9:
					AppSettings.openSettings(controller.context);
					break;

				case 167:
					ViewUtils.toggleCarMode(controller.context);
					break;

				case 22:
					new AlertDialog.Builder(controller.context)
							.setTitle(R.string.changelogtitle)
							.setIcon(R.drawable.icon)
							.setMessage(R.string.changelogtext)
							.setPositiveButton(android.R.string.ok, new DismissListener())
							.show();
					break;

				case 21:
					AppSettings.openUrl(controller.context, "market://details?id=com.meltara.smartnotifyunlock");
					break;

				case 68:
					AppSettings.openPreferences(this, R.xml.carmodeprefs, false);
					break;

				case 69:
					AppSettings.openPreferences(this, R.xml.dialerprefs, true);
					break;

				case 227:
					// Each widget entry launches the companion app if launchApp finds it, and
					// opens its store page otherwise.
					if(!AppSettings.launchApp(controller.context, "com.meltara.notificationwidget")) {
						AppSettings.openUrl(controller.context, "market://details?id=com.meltara.notificationwidget");
					}
					break;

				case 225:
					if(!AppSettings.launchApp(controller.context, "com.meltara.gallerywidget")) {
						AppSettings.openUrl(controller.context, "market://details?id=com.meltara.gallerywidget");
					}
					break;

				case 224:
					if(!AppSettings.launchApp(controller.context, "com.meltara.dialerwidget")) {
						AppSettings.openUrl(controller.context, "market://details?id=com.meltara.dialerwidget");
					}
					break;

				case 223:
					if(!AppSettings.launchApp(controller.context, "com.meltara.recentcontactswidget")) {
						AppSettings.openUrl(controller.context, "market://details?id=com.meltara.recentcontactswidget");
					}
					break;

				case 65:
					AppSettings.openPreferences(this, R.xml.widgetprefs, false);
					break;

				case 64:
					AppSettings.openPreferences(this, R.xml.themeprefs, true);
					break;

				case 8: {
					Intent textIntent = new Intent(Intent.ACTION_VIEW);
					// An empty "sms:" URI lets the system choose the messaging app.
					textIntent.setData(Uri.parse("sms:"));
					try {
						startActivity(textIntent);
					} catch(ActivityNotFoundException ignore) {
					}
					break;
				}

				case 11: {
					Intent textIntent = new Intent(Intent.ACTION_MAIN);
					textIntent.setType("vnd.android-dir/mms-sms");
					try {
						startActivity(textIntent);
					} catch(ActivityNotFoundException ignore) {
					}
					break;
				}

				case 10:
					ViewUtils.openDialer(this, null, false);
					break;

				case 71:
					showPendingCalls();
					break;

				case 61: {
					Intent selectappsIntent = new Intent(this, SmartNotifySelectApps.class);
					AppSettings.putSelectedApps(selectappsIntent, AppSettings.apps, false);
					AppSettings.putSelectionExtras(selectappsIntent);
					try {
						startActivityForResult(selectappsIntent, 2);
					} catch(ActivityNotFoundException ignore) {
					}
					break;
				}

				case 66: {
					// Opens the permissions screen under request 998, the same code the first-run
					// launch uses.
					Intent permsIntent = new Intent(this, SmartNotifyPermissions.class);
					try {
						startActivityForResult(permsIntent, 998);
					} catch(ActivityNotFoundException ignore) {
					}
					break;
				}

				case 67:
					AppSettings.openPreferences(this, R.xml.popupprefs, false);
					break;

				case 228:
					if(!AppSettings.launchApp(controller.context, "com.meltara.notificationsticker")) {
						AppSettings.openUrl(controller.context, "market://details?id=com.meltara.notificationsticker");
					}
					break;

				case 60: {
					Intent settingsIntent = new Intent(this, SmartNotifyNumberList.class);
					try {
						startActivity(settingsIntent);
					} catch(ActivityNotFoundException ignore) {
					}
					break;
				}

				case 16:
					AppSettings.openPreferences(this, 0, true);
					break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		activity.onCreate(this);
		instance = this;
		super.onCreate(savedInstanceState);
		resumedState = 1;
		ViewUtils.applyOrientation(this);
		AppSettings.loadSettings(this, false, false);
		ViewUtils.applyLocale(this, AppSettings.language);
		AppSettings.lastUpdateTime = 0L;

		setTheme(controller.resolveTheme(0, -1));

		applyImmersiveWindow();

		// All permissions are requested when any optional feature that needs them is enabled; with
		// none enabled, no request is made.
		String[] perms = null;
		if((AppSettings.smsOption || AppSettings.callLogOption || AppSettings.contactsOption
				|| AppSettings.phoneOption || AppSettings.locationOption
				|| AppSettings.calendarOption || AppSettings.storageOption || AppSettings.bluetoothOption)) {
			perms = allPermissions;
		}
		if(perms != null && !hasAllPermissions(perms)) {
			requestPermissions(perms, 1);
		}

		// Set when the required-permissions screen was launched, so the first-run block does not
		// open a second permissions screen on top of it.
		boolean carmodeVisible = false;
		if(!hasAllPermissions(requiredPermissions)) {
			Intent permsIntent = new Intent(this, SmartNotifyPermissions.class);
			try {
				startActivityForResult(permsIntent, 999);
			} catch(ActivityNotFoundException ignore) {
			}
			carmodeVisible = true;
		}

		setContentView(NPFog.d(R.layout.main));
		// -1 marks that no page has been chosen yet; the start-page logic further down falls back
		// to page 1 when nothing sets it.
		controller.currentPage = -1;
		controller.rootView = (LinearLayout) findViewById(NPFog.d(R.id.tag_window_insets_animation_callback));
		if(controller.darkTheme) {
			controller.rootView.setBackground(null);
		}

		if(AppSettings.firstRunState == -1) {
			// first start: show the permissions screen
			AppSettings.firstRunState = 0;
			if(!carmodeVisible) {
				Intent permsIntent = new Intent(this, SmartNotifyPermissions.class);
				try {
					startActivityForResult(permsIntent, 998);
				} catch(ActivityNotFoundException ignore) {
				}
			}
			AppSettings.saveSettings(this);
		}
		Intent intent = getIntent();
		BaseBundle e = intent.getExtras();
		// The car mode and speak mode extras act as shortcuts. The stored flag is set to the
		// opposite of the requested state, the toggle is called, and the activity finishes before
		// any UI, receiver or handler is set up.
		if(e != null) {
			boolean show = false;
			controller.callsId = e.getString("callsid");
			if(e.getBoolean("CARMODEON")) {
				AppSettings.carMode = false;
				show = true;
			}
			if(e.getBoolean("CARMODEOFF")) {
				AppSettings.carMode = true;
				show = true;
			}
			if(show) {
				ViewUtils.toggleCarMode(this);
				finish();
				return;
			}
			if(e.getBoolean("SPEAKMODEON")) {
				AppSettings.autoSpeak = false;
				show = true;
			}
			if(e.getBoolean("SPEAKMODEOFF")) {
				AppSettings.autoSpeak = true;
				show = true;
			}
			if(show) {
				ViewUtils.toggleAutoSpeak(this);
				finish();
				return;
			}
		}
		// The handler, sections and receiver are created only past the shortcut returns above.
		controller.handler = new ScreenMessageHandler(this, this);
		controller.sections = new ContactSection[pageCount];
		controller.pageCount = pageCount;
		IntentFilter actionFilter = ViewUtils.buildIntentFilter(broadcastActions);
		ViewUtils.registerReceiverCompat(this, actionReceiver, actionFilter);
		// useListView is forced on here, so each page is built as a NumberListView and the
		// ScrollView branch is not taken.
		controller.useListView = true;
		for(int i = 0; i < pageCount; i++) {
			controller.sections[i] = new ContactSection();
			controller.initPage(i);
			if(!controller.useListView) {
				controller.sections[i].scrollView = new ScrollView(controller.context);
				controller.sections[i].contentLayout = new PageLinearLayout(this);
				controller.sections[i].contentLayout.setOrientation(LinearLayout.VERTICAL);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				controller.sections[i].scrollView.setLayoutParams(params);
				controller.sections[i].scrollView.addView(controller.sections[i].contentLayout);
			} else {
				final int layoutParams = ViewGroup.LayoutParams.MATCH_PARENT;
				NumberListView page = new NumberListView(controller.context, controller, AppSettings.disablePullRefresh);
				page.setLayoutParams(new AbsListView.LayoutParams(layoutParams, layoutParams));
				page.setDivider(null);
				controller.rootView.findViewById(R.id.topBar);
				int oneCallId = NPFog.d(R.id.oneCall);
				page.topView = controller.rootView.findViewById(oneCallId);
				page.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
				page.setCacheColorHint(Color.parseColor("#00000000"));
				page.setClickable(false);
				page.setId(i);

				// Only page 0's list gets a reference to this activity.
				if(i == 0) {
					page.isFirstPage = true;
					page.mainActivity = this;
				}
				page.setVerticalScrollBarEnabled(false);
				View bottomRowBlank = controller.inflater.inflate(R.layout.item_bottom_blank, null);
				// Blank footer row, not selectable, added to every page list.
				page.addFooterView(bottomRowBlank, null, false);

				controller.sections[i].scrollPosition = -1;
				if(i >= 0) {
					if(!AppSettings.disablePullRefresh) {
						page.setXListViewListener(new InsetsApplier(this, page));
					}

					// quick call table above the list
					if(AppSettings.quickCallEnabled && AppSettings.quickCallCount > 0 && i == 1) {
						// Built only for page 1, and only when quick calls are enabled with a
						// positive count; the table becomes the list's header view.
						recentLayout = (LinearLayout) controller.inflater.inflate(R.layout.item_recent_table, null);
						if(recentLayout != null) {
							ViewUtils.setTextViewContent(recentLayout, R.id.header, ViewUtils.getStringSafe(this, R.string.quickcall), true, -1, 0, controller.getTextSize(1), null);
							quickCallGrid = new StaticGridView(this);
							ViewUtils.setViewPadding(this, quickCallGrid, 4, 0, 4, 0);
							recentLayout.findViewById(NPFog.d(R.id.dialpadarea)).setOnClickListener(clickListener);
							updateQuickCallHeader();
							// color for quickcall header
							int current = controller.getColorSetting(3, 0);
							int background = controller.resolveColor(AppController.colorResources[current]);
							AppController.setHeaderBackground(recentLayout, R.id.header, background);

							quickCallGrid.setScrollContainer(false);
							quickCallGrid.setStretchMode(2);
							quickCallGrid.setGravity(17);
							quickCallGrid.setVisibility(View.GONE);
							Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
							Point p = new Point();
							display.getSize(p);
							final Configuration config = getResources().getConfiguration();
							float scale = 1;
							if(config != null) {
								scale = config.fontScale;
							}
							// The column width is 6 dp times quickCallSize times the font scale,
							// capped at 90 dp times the font scale. The column count is the screen
							// width divided by that width, rounded. For example, on a 1080 px
							// screen at 3 px per dp with size 5 and scale 1, the width is 90 px
							// and the count is 12.
							columnWidth = Math.round(ViewUtils.dpToPx(this, 6) * AppSettings.quickCallSize * scale);
							final int maxColumnWidth = Math.round(ViewUtils.dpToPx(this, 90) * scale);
							if(columnWidth > maxColumnWidth) {
								columnWidth = maxColumnWidth;
							}
							gridColumns = Math.round((float) p.x / columnWidth);
							// A fixed column setting overrides the computed count and is doubled
							// in landscape; the column width is then recomputed as the screen
							// width divided by the count.
							if(AppSettings.quickCallColumns > 0) {
								gridColumns = AppSettings.quickCallColumns;
								if(controller.isLandscape) {
									gridColumns = AppSettings.quickCallColumns * 2;
								}
								columnWidth = p.x / gridColumns;
							}
							columnWidth = Math.round(p.x / gridColumns);
							quickCallCount = AppSettings.quickCallCount;
							if(controller.isLandscape) {
								// Landscape doubles the columns and halves the count, so the grid
								// keeps about the same number of rows.
								quickCallCount = AppSettings.quickCallCount / 2;
							}
							quickCallGrid.setNumColumns(gridColumns);
							recentLayout.addView(quickCallGrid);
							page.addHeaderView(recentLayout);
						}
					}

					// header color
					ViewUtils.setBackgroundColor(controller.rootView, oneCallId, controller.resolveColor(AppController.colorResources[controller.getColorSetting(3, 0)]));
					page.setOnScrollListener(new ListScrollListener(this, 0));
					controller.sections[i].listView = page;
				}
			}
		}
		// Default kinds for the three pages; saved state or the launch action may change pages 0
		// and 2 below.
		ContactSection[] pages = controller.sections;
		pages[0].kind = 0;
		pages[1].kind = 5;
		pages[2].kind = 0;
		MainPagerAdapter adapter = new MainPagerAdapter(this);
		controller.pager = (ScrollableViewPager) findViewById(NPFog.d(R.id.detailbutton));
		controller.pager.setAdapter(adapter);

		int contentId = NPFog.d(R.id.content);
		View slidingParent = controller.rootView.findViewById(contentId);
		ViewUtils.setViewVisibility(controller.rootView, R.id.dialpad_buttons, View.GONE);
		// The cast relies on the content view being a SlidingRelativeLayout; it gets the pager so
		// the two can work together.
		SlidingRelativeLayout slidingRel = (SlidingRelativeLayout) slidingParent;
		if(slidingRel != null) {
			slidingRel.pager = controller.pager;
		}
		ViewUtils.setClickListeners(controller.rootView, mainButtonIds, clickListener, longClickListener);
		controller.pager.setOnPageChangeListener(new MainRef(this));
		String action = getIntent().getAction();

		// On recreation, the saved page, the page kinds and the per-page text scales come back. An
		// open dialer is reopened by rewriting the action to SMARTNOTIFY.DIALPAD, which the
		// dial-mode check below picks up.
		if(savedInstanceState != null) {
			controller.currentPage = savedInstanceState.getInt("PAGE", 1);
			controller.sections[2].kind = savedInstanceState.getInt("PAGE2TYPE", 0);
			controller.sections[0].kind = savedInstanceState.getInt("PAGE0TYPE", 0);
			controller.sections[0].textScale = savedInstanceState.getFloat("PAGE0SCALE", controller.sections[0].textScale);
			controller.sections[1].textScale = savedInstanceState.getFloat("PAGE1SCALE", controller.sections[1].textScale);
			controller.sections[2].textScale = savedInstanceState.getFloat("PAGE2SCALE", controller.sections[2].textScale);
			controller.scale = controller.sections[controller.currentPage].textScale;
			if(savedInstanceState.getBoolean("DIALER")) {
				// restore number
				dialedNumber = savedInstanceState.getString("DIALERNUMBER");
				action = "SMARTNOTIFY.DIALPAD";
			}
		} else {
			if(action != null) {
				// Entries 0 and 1 of broadcastActions (missed history and pending calls) open page
				// 2 with kind 3 or 4, but only when no callsId came with the launch.
				if(action.compareTo(broadcastActions[0]) == 0) {
					if(controller.callsId == null) {
						controller.sections[2].kind = 3;
						controller.currentPage = 2;
					}

				} else if(action.compareTo(broadcastActions[1]) == 0) {
					if(controller.callsId == null) {
						controller.sections[2].kind = 4;
						controller.currentPage = 2;
					}

				} else if(controller.currentPage > 1) {
					if(controller.callsId == null) {
						controller.currentPage = 1;
					}
				}
			}
		}

		if(slidingParent != null) {
			registerForContextMenu(slidingParent);
			slidingParent.setOnCreateContextMenuListener(contextMenuListener);
		}

		registerObservers(15);
		controller.updateBottomBar(controller.rootView);

		// The page is still -1 when nothing above chose one; it defaults to page 1 and, unless a
		// page was asked for, honours the start-with-dialer setting.
		if(controller.currentPage < 0) {
			if(AppSettings.startWithDialer && (action == null || !action.equals("SMARTNOTIFY.GOTOPAGE"))) {
				controller.dialMode = true;
			}
			controller.currentPage = 1;
		}
		updateTabButtons(controller.currentPage);
		ViewUtils.setTextViewContent(controller.rootView, R.id.activitybutton, ViewUtils.getStringSafe(this, R.string.buttoncalls).toUpperCase(), true, -1, 0, controller.getTextSize(3), null);

		AppSettings.checkFullVersion(this);

		// Dialer entry hides the content and top bar and leaves opening the dialpad to message 64.
		// Otherwise the intent action is applied, and if it is not handled the pager shows the
		// chosen page.
		if(controller.dialMode || (action != null
				&& (action.equals(Intent.ACTION_DIAL)
				|| action.equals("SMARTNOTIFY.DIALPAD")
				|| action.equals(Intent.ACTION_VIEW)))) {
			controller.dialMode = true;
			ViewUtils.setViewsVisibility(controller.rootView, new int[]{contentId, R.id.topBar}, View.GONE);
			controller.handler.sendEmptyMessage(64);
		} else {
			// A launch that carried callsId calls handleIntentAction with changeview false, so a
			// GOTOPAGE action ignores its page extra.
			boolean changedView = controller.callsId == null;
			if(!handleIntentAction(getIntent(), changedView)) {
				controller.pager.setCurrentItem(controller.currentPage);
			}
			if(controller.currentPage == 0) {
				controller.refreshPage(0, true);
			}
			AppSettings.updatePendingNotification(this);
		}
		controller.pager.setCurrentItem(controller.currentPage);
		AppSettings.sendWidgetUpdate(this, "WIDGET_UPDATE", false);
		updateCarModeButton();

		controller.handler.sendEmptyMessageDelayed(157, 1000L);
	}

	@Override
	public final void onDestroy() {
		resumedState = 2;
		if(controller.sections != null) {
			unregisterReceiver(actionReceiver);
		}
		unregisterObservers();
		if(contentObserver != null) {
			getContentResolver().unregisterContentObserver(contentObserver);
			contentObserver = null;
		}
		if(contactCursor != null) {
			contactCursor.close();
			contactCursor = null;
		}
		Intent intent = getIntent();
		if(intent != null) {
			intent.putExtra("callsid", controller.callsId);
		}
		super.onDestroy();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) || keyCode == KeyEvent.KEYCODE_DEL) {
			if(!dialpadShown && !controller.sections[controller.currentPage].filterActive) {
				toggleDialpad(false, false, false);
			}
			if(keyCode == KeyEvent.KEYCODE_DEL) {
				deleteDialedDigit(false);
			} else {
				dialedNumber += String.valueOf(keyCode - KeyEvent.KEYCODE_0);
				restoreDialpadText(true);
			}
		}
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			View v = controller.rootView.findViewById(NPFog.d(R.id.content));
			if(v != null) {
				openContextMenu(v);
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent startMain = new Intent(controller.context, ContactPicker.class);
			try {
				startMain.putExtra("SHOWDETAIL", true);
				startActivityForResult(startMain, 10);
			} catch(ActivityNotFoundException ignore) {
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(contactList != null) {
				// In the dialer, the first back press clears a non-empty number and a later one
				// closes the dialer.
				if(!ViewUtils.isEmpty(dialedNumber)) {
					dialedNumber = "";
					restoreDialpadText(true);
					return true;
				}
				// Because a non-empty number returned above, isEmpty(dialedNumber) holds here. The
				// dialpad is therefore closed in cancel mode, which tears down the contact list.
				boolean cancel = (contactAdapter != null && contactAdapter.prefixLength == 0 && dialpadShown)
						|| !dialpadShown || ViewUtils.isEmpty(dialedNumber);
				toggleDialpad(true, cancel, true);
				return true;
			} else {
				// Outside the dialer, back first leaves selection mode, then leaves the pending
				// list for page 1, then clears an active page 0 filter; only when none of these
				// apply does it finish.
				ContactSection currentPage = controller.sections[controller.currentPage];
				if(currentPage.selectionMode) {
					currentPage.selectionMode = false;
					controller.applySelection(controller.currentPage, true, false);
					controller.refreshSelection();
					return true;
				}
				if(controller.currentPage == 2 && currentPage.kind == 4) {
					controller.pager.setCurrentItem(1);
					return true;
				}
				if(controller.currentPage == 0) {
					ContactSection firstPage = controller.sections[0];
					if(firstPage.filterActive) {
						firstPage.filterActive = false;
						controller.searchFilter = null;
						int filterId = NPFog.d(R.id.filterunknownnumbers);
						ViewUtils.setViewVisibility(firstPage.container.findViewById(filterId), filterId, View.GONE);
						controller.refreshPage(0, true);
						controller.updatePageHeader(0);
						return true;
					}
				}
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onNewIntent(Intent intent) {
		ViewUtils.applyOrientation(this);
		controller.updateBottomBar(controller.rootView);

		final String action = intent.getAction();
		setIntent(intent);
		if(action != null && (action.equals(Intent.ACTION_DIAL)
				|| action.equals(Intent.ACTION_VIEW)
				|| action.equals("SMARTNOTIFY.DIALPAD"))) {
			handleDialIntent();
		}
	}

	@Override
	public final void onPause() {
		if(controller != null && controller.keyboardShown) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View currentFocus = getCurrentFocus();
			if(currentFocus != null) {
				inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			}
			controller.keyboardShown = false;
		}
		super.onPause();
	}

	@Override
	public final void onRestoreInstanceState(Bundle state) {
		try {
			super.onRestoreInstanceState(state);
		} catch(Exception ignore) {
		}
	}

	@Override
	public final void onResume() {
		if(controller != null && controller.handler != null) {
			controller.handler.sendEmptyMessageDelayed(60, 60000L);
		}
		resumedState = 1;
		super.onResume();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PAGE", controller.currentPage);
		outState.putInt("PAGE2TYPE", controller.sections[2].kind);
		outState.putInt("PAGE0TYPE", controller.sections[0].kind);
		outState.putBoolean("DIALER", contactList != null);
		outState.putFloat("PAGE0SCALE", controller.sections[0].textScale);
		outState.putFloat("PAGE1SCALE", controller.sections[1].textScale);
		outState.putFloat("PAGE2SCALE", controller.sections[2].textScale);
		Intent recreateIntent = getIntent();
		if(recreateIntent != null) {
			// onCreate runs handleIntentAction on getIntent after recreation too; resetting the
			// action to MAIN keeps a GOTOPAGE, EXIT or RESTART from being applied again.
			recreateIntent.setAction(Intent.ACTION_MAIN);
		}
		// save number
		if(dialedNumber != null) {
			outState.putString("DIALERNUMBER", dialedNumber);
		}
	}

	// query the phone, organization and nickname rows of the contacts
	public final void loadContacts(String filter, boolean restart) {
		// The adapter is invalidated before the old cursor is closed, so it does not read from a
		// closed cursor.
		if(contactAdapter != null) {
			contactAdapter.notifyDataSetInvalidated();
		}
		// With keepCursor set, or with no cursor yet, the current cursor moves to oldCursor so
		// refreshContactList can close it after the adapter has switched.
		if(contactCursor != null && !keepCursor) {
			contactCursor.close();
		} else {
			oldCursor = contactCursor;
		}
		contactCursor = null;

		// add the column names to return from the query
		String nameColumn = AppSettings.alternativeNames ? "display_name_alt" : "display_name";
		String sortKey = AppSettings.alternativeNames ? "sort_key_alt" : "sort_key";
		String[] projection = new String[] {
				"_id",
				"contact_id",
				"mimetype",
				nameColumn,
				"sort_key",
				"data1",
				"data4",
				"data2",
				"starred",
				"data3",
				"data6",
				"data4",
				"data5"
		};
		try {
			contactCursor = controller.resolver.query(ContactsContract.Data.CONTENT_URI, projection,
					"mimetype='vnd.android.cursor.item/phone_v2' OR mimetype='vnd.android.cursor.item/organization' OR mimetype='vnd.android.cursor.item/nickname'",
					null, "mimetype, " + sortKey + " COLLATE LOCALIZED ASC");
		} catch(Exception e) {
			contactCursor = null;
		}
		// With restart, the new cursor goes to the live adapter, filtered by the given text or,
		// when that is null, by the normalized dialed number; the list is then refreshed.
		if(restart && contactAdapter != null) {
			String f = filter;
			if(f == null) {
				f = AppSettings.normalizeNumber(dialedNumber, true, false, true);
			}
			contactAdapter.changeCursor(contactCursor, f, nameColumn, null, selectedNumbers);
			contactAdapter.addCreateOptions(dialedNumber);
			refreshContactList();
			if(contactAdapter != null) {
				contactAdapter.notifyDataSetChanged();
			}
		}
	}

	// update SIM icon
	public final void updateSimIcon(String s) {
		// Only dual-SIM setups change the icon. A per-contact default SIM overrides the resolved
		// slot, and an index of -1 leaves both the icon and defaultSimIndex unchanged.
		if(AppSettings.dualSim) {
			int index = ViewUtils.resolveSimSlot(controller.context, s, -1);
			ContactExtras settings = AppSettings.accessExtras(s, null, 1, 0);
			if(settings != null && settings.defaultSim != -1) {
				index = settings.defaultSim;
			}
			if(index != -1) {
				defaultSimIndex = index;
				ViewUtils.updateSimIcon(this, simIcon, index, false, controller.darkTheme);
			}
		}
	}

	// refresh the contact list for the dialed number
	public final void refreshContactList() {
		// Reads the field text back into dialedNumber and updates the call button before
		// filtering, so the button colour follows every refresh.
		if(numberEditText != null) {
			dialedNumber = numberEditText.getText().toString();
		}
		updateCallButton();
		if(contactCursor != null && contactAdapter != null) {
			// Nothing in the list is updated when applyFilter returns -1.
			final int pos = contactAdapter.applyFilter(AppSettings.normalizeNumber(dialedNumber, true, true, true));
			if(pos != -1) {
				// A successful filter drops any extra items, applies the pending results, rebuilds
				// the sections for a compact adapter, and adds the create-contact options for the
				// number.
				if(contactAdapter != null && dialedNumber != null) {
					if(contactAdapter.extraItems != null) {
						contactAdapter.extraItems.clear();
						contactAdapter.extraItems = null;
					}
					contactAdapter.applyPendingResults();
					if(contactAdapter.compact) {
						contactAdapter.rebuildSections(true);
					}
					contactAdapter.addCreateOptions(dialedNumber);
					// The position is restored only when the filter returned a positive position
					// and listSelection was set to 0 or more. It is clamped to the last item, so a
					// saved 7 over 5 items becomes 4.
					if(pos > 0 && contactList != null && listSelection >= 0) {
						// restore position in the contacts dialpad
						if(listSelection < 0) {
							listSelection = 0;
						}
						if(listSelection >= 0 && listSelection > contactAdapter.getCount() - 1) {
							listSelection = contactAdapter.getCount() - 1;
						}
						contactList.setSelection(listSelection);
					}
					// With the dialpad hidden and no prefix typed, the whole dialer is closed in
					// cancel mode.
					if(!dialpadShown && contactAdapter.prefixLength == 0) {
						toggleDialpad(true, true, true);
					}
					if(contactList != null) {
						contactList.requestLayout();
					}
				}
			}
			// The cursor replaced in loadContacts is closed here, once the adapter no longer needs
			// it.
			if(oldCursor != null) {
				oldCursor.close();
				oldCursor = null;
			}
		}
	}

	/**
	 * Returns 0 when dialedNumber is not a phone number or normalizes to 2 characters or fewer, 1
	 * when getContactId finds a contact, and 2 otherwise. For example, "12" gives 0, and an
	 * unknown "5551234" gives 2. updateCallButton maps these to the contacts, person and
	 * add-person icons.
	 */
	public final int getDialState() {
		int dialState = 0;
		if(AppSettings.isPhoneNumber(dialedNumber)) {
			String s = AppSettings.normalizeNumber(dialedNumber, true, false, true);
			int findRecent = -1;
			if(s.length() > 2) {
				findRecent = AppSettings.getContactId(controller.context, dialedNumber);
			}
			if(s.length() > 2) {
				dialState = findRecent >= 0 ? 1 : 2;
			}
		}
		return dialState;
	}

	/**
	 * Builds the section's container only once. Every page except 1 gets a selectbox header above
	 * the list. Page 0 hides its select button unless the app is the default dialer or the
	 * controller is in mode 2 or 3, and only page 0 in mode 0 offers search.
	 */
	public final void createPageView(int p) {
		if(controller.sections[p].container == null) {
			controller.sections[p].container = new LinearLayout(controller.context);
			controller.sections[p].container.setOrientation(LinearLayout.VERTICAL);
			if(p != 1) {
				ViewGroup pageview = controller.sections[p].container;
				SelectionClickListener listener = controller.selectionListener;
				View selection = controller.inflater.inflate(NPFog.d(R.layout.selectboxes), null);
				if(p == 0 && !AppSettings.isDefaultDialer(controller.context) && controller.mode != 2 && controller.mode != 3) {
					ViewUtils.setViewVisibility(selection, R.id.selectbutton, View.GONE);
				} else {
					AppController.showSelectionButton(selection, listener, R.id.selectbutton, 0);
				}
				ViewUtils.setClickListeners(selection, controller.selectionButtonIds, listener, null);
				// hide the unused selection buttons
				ViewUtils.setViewsVisibility(selection, new int[]{R.id.discardbutton, R.id.markAll, R.id.swapButton, R.id.filterunknownnumbers}, View.GONE);
				boolean canSearch = p == 0 && controller.mode == 0;
				if(canSearch) {
					EditText fEdit = selection.findViewById(R.id.searchtext);
					AppController.showSelectionButton(selection, listener, R.id.searchbutton, -1);
					ViewUtils.setViewVisibility(selection, R.id.searchtext, View.GONE);
					if(fEdit != null) {
						fEdit.addTextChangedListener(new SearchTextWatcher(this.controller, 1));
					}
				} else {
					ViewUtils.setViewVisibility(selection, R.id.searchbutton, View.GONE);
					ViewUtils.setViewVisibility(selection, R.id.searchtext, View.GONE);
				}
				final LinearLayout layout = selection.findViewById(NPFog.d(R.id.contentareaselection));
				controller.applySelectionStyle(layout, p == 0 ? AppController.newPageStyle : AppController.defaultPageStyle, p);
				pageview.addView(selection);
				controller.updatePageHeader(p);
			}
			// The section's list is added last, so it sits under the header; page 1's container
			// later receives the contact list as well.
			ViewGroup listView = controller.sections[p].container;
			listView.addView(controller.sections[p].listView);
		}
	}

	// Handle number from the system dialpad
	public final void handleDialIntent() {
		// The number comes from the URI's scheme-specific part, decoded and then normalized, so a
		// percent-encoded space becomes a space before normalization. FROMDIALER marks a launch
		// from the system dialer; a cancel then finishes the activity in toggleDialpad.
		Intent intent = getIntent();
		Uri uri = null;
		if(intent != null) {
			uri = intent.getData();
			if(uri != null) {
				dialedNumber = AppSettings.normalizeNumber(Uri.decode(uri.getSchemeSpecificPart()), true, false, true);
			}
			fromDialer = intent.getBooleanExtra("FROMDIALER", false);
		}
		restoreDialpadText(true);
		// Page 1's container must exist before toggleDialpad, which adds the contact list to it.
		createPageView(1);
		if(!dialpadShown) {
			toggleDialpad(false, false, true);
		}
	}

	/**
	 * A number longer than 2 characters switches the call button to the answer colour for the
	 * current theme. The left key icon follows getDialState, and the right key always shows the
	 * down arrow.
	 */
	public final void updateCallButton() {
		AppController panel = controller;
		int backgroundId;
		if(dialedNumber != null && dialedNumber.length() > 2) {
			backgroundId = controller.darkTheme ? R.color.answerCallColorDark : R.color.answerCallColorLight;
		} else {
			backgroundId = controller.darkTheme ? R.color.dialerButtonColorDark : NPFog.d(R.color.dialerButtonColor);
		}
		panel.setButtonColors(panel.rootView, R.id.callbutton, controller.context.getColor(backgroundId), Color.WHITE);
		if(rightKeyButton != null) {
			int dialState = getDialState();
			ViewUtils.setViewVisibility(rightKeyButton, R.id.btnrightkeyimage, View.VISIBLE);
			controller.setToggleDrawable(controller.rootView, R.id.btnrightkeyimage,
					R.drawable.keyboard_arrow_down,
					R.drawable.keyboard_arrow_down,
					R.drawable.keyboard_arrow_down,
					R.drawable.keyboard_arrow_down, false);
			if(dialState == 0) {
				controller.setToggleDrawable(controller.rootView, R.id.btnleftkeyimage,
						R.drawable.contacts_24px,
						R.drawable.contacts_24px,
						0,
						0, false);
			} else if(dialState == 1) {
				controller.setToggleDrawable(controller.rootView, R.id.btnleftkeyimage,
						R.drawable.person,
						R.drawable.person,
						0,
						0, false);
			} else if(dialState == 2) {
				controller.setToggleDrawable(controller.rootView, R.id.btnleftkeyimage,
						R.drawable.person_add,
						R.drawable.person_add,
						0,
						0, false);
			}
		}
	}

	// highlight the selected page button
	public final void updateTabButtons(int tab) {
		// Switching tabs closes an open dialer first.
		if(contactList != null) {
			toggleDialpad(true, true, false);
		}
		int callsIndex = 0;
		for(int i = 0; i < controller.pageCount; i++) {
			ViewUtils.setTextViewSize(controller.rootView, mainButtonIds[i], Math.round(controller.getTextSize(3)));
			int colorIndex;
			if(i == tab) {
				ViewUtils.setTextStyle(controller.rootView, mainButtonIds[i], 1);
				colorIndex = 0;
			} else {
				ViewUtils.setTextStyle(controller.rootView, mainButtonIds[i], 0);
				colorIndex = 1;
			}
			// the pending calls list uses its own icons
			if(i == 2 && controller.sections[i].kind == 4) {
				callsIndex = 1;
			}
			// The icon index is (i + callsIndex) * 2 + colorIndex. Pending kind on page 2 moves it
			// to the pending pair: selected gives (2 + 1) * 2 + 0 = 6, the twotone pending icon.
			int drawable = pageIconIds[(i + callsIndex) * 2 + colorIndex];
			Drawable d = controller.context.getResources().getDrawable(drawable, getTheme());
			if(d != null) {
				Button button = controller.rootView.findViewById(mainButtonIds[i]);
				// The icon goes left of the text in landscape and above it in portrait.
				Drawable l = controller.isLandscape ? d : null;
				Drawable top = controller.isLandscape ? null : d;
				button.setCompoundDrawablesWithIntrinsicBounds(l, top, null, null);
			}
		}
		controller.updateTitle();
	}

	/**
	 * Applies labels, letters and text sizes to each key. Unless cancelOnly is set, it also draws
	 * quick-call avatars, attaches listeners and sets up the SIM and action buttons. Letters go
	 * below the number only in portrait with lettersBelow set. A null parent is ignored.
	 */
	public final void setupDialpadKeys(View parent, boolean cancelOnly) {
		if(parent == null) {
			return;
		}
		final Resources resources = getResources();
		int color = controller.textColor;
		int isLandscape = resources.getInteger(R.integer.islandscape);
		boolean useBelow = false;
		if(AppSettings.lettersBelow && isLandscape == 0) {
			useBelow = true;
		}
		int lettersId = useBelow ? R.id.dialpad_key_letters_under : R.id.dialpad_key_letters;
		int unusedlettersId = useBelow ? R.id.dialpad_key_letters : R.id.dialpad_key_letters_under;
		int[] valLetters = noCyrillic ? dialpadLettersLatin : ViewUtils.ruLocale ? dialpadLettersCyrillic : dialpadLettersLatin;
		int numberpadNumberSize = AppSettings.dialpadNumberSize;
		int numberpadLetterSize = AppSettings.dialpadLetterSize;
		if(false) {
			numberpadNumberSize = 30;
			numberpadLetterSize = 10;
		}
		// Landscape scales both sizes by 0.7 and rounds, so 30 becomes 21.
		if(isLandscape == 1) {
			numberpadNumberSize = Math.round(numberpadNumberSize * 0.7f);
			numberpadLetterSize = Math.round(numberpadLetterSize * 0.7f);
		}
		for(int i = 0; i < dialpadKeyIds.length; i++) {
			int buttonId = dialpadKeyIds[i];
			DialpadKeyButton key = parent.findViewById(buttonId);
			if(!cancelOnly) {
				final ImageView im = key.findViewById(NPFog.d(R.id.section2));
				// Keys 1 to 9 show the avatar of quick-call slot i - 1, but only for a number that
				// resolves to a contact; any other value hides the image.
				if(im != null && i > 0 && i <= 9) {
					String v = null;
					String list = AppSettings.quickCallNumbers;
					if(list != null) {
						String[] numbers = list.split("[|]");
						// split drops trailing empty slots, so the length check guards index i -
						// 1.
						if(numbers.length >= i) {
							v = numbers[i - 1];
						}
					}
					if(v != null && v.length() > 0 && AppSettings.getContactId(this, v) >= 0) {
						HistoryItem nv = new HistoryItem(controller);
						nv.recipient = v;
						nv.slotIndex = -1;
						controller.resolveContact(nv, false, false);
						Bitmap bmp = controller.getContactPhoto(nv.slotIndex, true, true, false, 0, false);
						// Without a photo, a letter avatar is drawn from the contact name, or from
						// "?" when the item has flag 4.
						if(bmp == null) {
							String name = nv.extra;
							if(nv.hasFlag(4L)) {
								name = "?";
							}
							bmp = ViewUtils.createLetterAvatar(nv.getBubbleColor(false), name, 0.7f, true, controller.getColorSetting(0, 0) == 6, 0);
						} else {
							nv.setFlag(524288L, true);
						}
						im.setImageBitmap(ViewUtils.desaturateBitmap(bmp, controller.darkTheme, 0.9f));
						im.setVisibility(View.VISIBLE);
					} else {
						im.setVisibility(View.GONE);
					}
				}
				key.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				key.setOnClickListener(clickListener);
				key.setOnLongClickListener(longClickListener);
			}

			TextView numberView = key.findViewById(NPFog.d(R.id.right_icon));
			TextView lettersView = key.findViewById(lettersId);
			ViewUtils.setViewVisibility(key, unusedlettersId, View.GONE);
			String label = resources.getString(dialpadNumberIds[i]);
			numberView.setText(label);

			// The digit keys use the configured sizes; star and pound use a fixed dimension in raw
			// pixels.
			if(i <= 9) {
				numberView.setTextColor(color);
				numberView.setTextSize(1, numberpadNumberSize);
				lettersView.setTextSize(1, numberpadLetterSize);
			} else {
				numberView.setTextSize(0, resources.getDimension(R.dimen.dialpad_key_plus_size));
			}
			if(AppSettings.transparentKeys) {
				View v = key.findViewById(NPFog.d(R.id.nine));
				if(v != null) {
					v.setBackgroundResource(R.drawable.background_button_transparent);
				}
			}
			key.setContentDescription(label);
			if(lettersView != null) {
				lettersView.setText(resources.getString(valLetters[i]));
			}
		}

		if(AppSettings.transparentKeys) {
			View v = ((DialpadKeyButton) parent.findViewById(R.id.pound)).findViewById(NPFog.d(R.id.none));
			if(v != null) {
				v.setBackgroundResource(R.drawable.background_button_transparent);
			}
			v = ((DialpadKeyButton) parent.findViewById(NPFog.d(R.id.item1))).findViewById(NPFog.d(R.id.newcallbutton));
			if(v != null) {
				v.setBackgroundResource(R.drawable.background_button_transparent);
			}
		}

		if(AppSettings.transparentKeys) {
			parent.findViewById(NPFog.d(R.id.text2)).setBackgroundResource(0);
		}

		// cancelOnly stops here, after labels and sizes, leaving listeners and SIM state as they
		// were.
		if(cancelOnly) {
			return;
		}
		int deleteId = NPFog.d(2131165642);
		parent.findViewById(deleteId).setOnClickListener(clickListener);
		parent.findViewById(deleteId).setOnLongClickListener(longClickListener);

		// The SIM button is wired and its icon drawn only in dual-SIM mode; otherwise it is
		// hidden.
		if(AppSettings.dualSim) {
			ViewUtils.setClickListeners(parent, new int[] { R.id.call_sim }, clickListener, null);
			ViewUtils.updateSimIcon(this, simIcon, defaultSimIndex, false, controller.darkTheme);
		} else {
			ViewUtils.setViewVisibility(parent, R.id.call_sim, View.GONE);
		}
		ViewUtils.setClickListeners(parent, new int[] { R.id.btncall, R.id.btnsms, R.id.btninfo }, clickListener, longClickListener);
	}

	public ContentChangeObserver contentObserver;

	public boolean fromDialer;

	/**
	 * show false opens the dialer, creating the contact list once and the dialpad if hidden. show
	 * true slides the dialpad out. cancelOnly with an open list also tears the dialer down. It
	 * returns false only when the recents header is missing.
	 */
	public final boolean toggleDialpad(boolean show, boolean cancelOnly, boolean isHiding) {
		final LinearLayout recentsHeader = (LinearLayout) controller.rootView.findViewById(NPFog.d(R.id.recentsheader));
		if(recentsHeader == null) {
			return false;
		}
		final int duration = 250;
		// Teardown unregisters the contacts observer, drops the pending refresh 221, re-enables
		// paging and removes the list. It releases the cursor the same way loadContacts does, and
		// stores the dialer scale with the car mode zoom divided back out, so 1.2 is saved as 1.0.
		if(cancelOnly && contactList != null) {
			if(contentObserver != null) {
				getContentResolver().unregisterContentObserver(contentObserver);
			}
			contentObserver = null;
			controller.handler.removeMessages(221);
			controller.pager.setCanScroll(true);
			controller.sections[1].container.removeView(contactList);
			contactList = null;
			contactAdapter = null;
			dialedNumber = null;
			if(contactCursor != null && !keepCursor) {
				contactCursor.close();
			} else {
				oldCursor = contactCursor;
			}
			if(AppSettings.carMode && AppSettings.carModeZoom) {
				controller.scale /= 1.2f;
			}
			AppSettings.dialerScale = controller.scale;
			AppSettings.saveSettings(this);
			controller.scale = controller.sections[controller.currentPage].textScale;
			if(!fromDialer) {
				controller.sections[1].listView.setVisibility(View.VISIBLE);
			}
			controller.sections[2].listView.setVisibility(View.VISIBLE);

			// Leaving a dial-mode start refreshes page 1, posts message 220 and clears dialMode;
			// other exits only re-post message 152.
			if(controller.dialMode && !fromDialer) {
				controller.refreshPage(1, false);
				controller.handler.sendEmptyMessage(220);
				AppSettings.updatePendingNotification(this);
				controller.dialMode = false;
			} else {
				ViewUtils.removeMessages(controller.handler, new int[] { 152 });
				ViewUtils.sendMessagesDelayed(controller.handler, new int[] { 152 });
			}
			if(!fromDialer) {
				if(!AppController.checkFeature(controller.context, false, -1, controller.mode, true)) {
					controller.updateBottomBar(controller.rootView);
				}
			}

			ViewUtils.setViewVisibility(controller.rootView, R.id.topBar, View.VISIBLE);
		}
		// A close request slides out when isHiding is set, or when the dialpad is absent, at rest,
		// or dragged less than 20% of its height from rest. For example, a height of 1000 with a
		// drag gap of 150 is under 200, so it slides out.
		boolean slideOut = show && (isHiding || dialpadView == null || dialpadView.position == 0
				|| Math.abs(dialpadView.dragOffset - dialpadView.position) < dialpadView.getHeight() * 0.2f);
		if(!slideOut && !cancelOnly) {
			boolean isShowing = false;
			if(!show) {
				// The list is created once per dialer session. The contacts observer is registered
				// only with READ_CONTACTS granted, so cancel checks it for null before
				// unregistering.
				if(contactList == null) {
					ViewUtils.hideKeyboard(this);
					controller.pager.setCurrentItem(1);
					ViewUtils.setViewVisibility(controller.rootView, R.id.dateheader, View.GONE);
					Context v = controller.context;
					ContactPickerListView listView = new ContactPickerListView(v);
					listView.setOnScrollListener(listView);
					ScaleListener scaleListener = new ScaleListener(listView, 0);
					listView.scaleDetector = new ScaleGestureDetector(v, scaleListener);
					listView.infoFunctions = controller;
					contactList = listView;
					if(hasPermission("android.permission.READ_CONTACTS")) {
						final Handler dbChange = new Handler();
						contentObserver = new ContentChangeObserver(this, dbChange, 1);
						getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, false, contentObserver);
					}
					// Paging is disabled so swipes go to the contact list rather than the pager.
					controller.pager.setCanScroll(false);
					// The cursor and selectedNumbers must be ready before the adapter below is
					// built from them.
					loadContacts(null, false);
					selectedNumbers = null;
					collectSelectedNumbers();
					// The dialer keeps its own text scale, raised by a factor of 1.2 in car mode
					// with zoom.
					float dialerScale = controller.scale = AppSettings.dialerScale;
					if(AppSettings.carMode && AppSettings.carModeZoom) {
						controller.scale = dialerScale * 1.2f;
					}

					Object adapterLock = ContactPickerAdapter.syncObject;
					String nameColumn = AppSettings.alternativeNames ? "display_name_alt" : "display_name";
					contactAdapter = new ContactPickerAdapter(this, controller, contactCursor, nameColumn, selectedNumbers);
					contactList.setAdapter(contactAdapter);
					contactAdapter.compact = false;
					contactAdapter.hideExtraLines = true;
					contactAdapter.scaleEnabled = false;
					contactAdapter.searchMode = true;
					ViewUtils.setViewMargins(this, contactList, 2, 8, 2, 0);
					contactList.setVerticalFadingEdgeEnabled(true);
					contactList.setFadingEdgeLength(ViewUtils.dpToPx(controller.context, 24));

					// default SIM
					defaultSimIndex = AppSettings.getDefaultSim(0);
					contactAdapter.itemCallback = new MainRef(this);
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					contactList.setLayoutParams(params);
					contactList.setDivider(null);
					contactList.setOnTouchCallback(new MainRef(this));
					// Page 1's own list is hidden while the contact list takes its place in the
					// same container.
					if(controller.sections[1].container != null) {
						controller.sections[1].listView.setVisibility(View.GONE);
						controller.sections[1].container.addView(contactList);
					}
					isShowing = true;
				}

				ViewUtils.setViewVisibility(controller.rootView, R.id.topBar, View.GONE);
				if(false) {
					controller.updateBottomBar(controller.rootView);
				}
			}

			// A fresh dialpad is inflated only when none is shown. Its background is tinted with
			// the dialpad colour in portrait and light theme only.
			if(!dialpadShown) {
				dialpadView = (DialpadView) controller.inflater.inflate(R.layout.dialpad, null);
				setupDialpadKeys(dialpadView, false);
				if(!controller.isLandscape) {
					dialpadView.setBackgroundResource(R.drawable.smartselect_button_notouch);
					int bg = controller.resolveColor(AppController.colorResources[AppSettings.dialpadColorIndex]);
					if(!controller.darkTheme) {
						dialpadView.setBackgroundTintMode(PorterDuff.Mode.SRC_IN);
						dialpadView.setBackgroundTintList(ColorStateList.valueOf(bg));
					}
				}
				rightKeyButton = dialpadView.findViewById(NPFog.d(2131165643));
				simIcon = dialpadView.findViewById(NPFog.d(R.id.sim_icon));
				numberEditText = dialpadView.findViewById(NPFog.d(R.id.messagetext));
				ViewUtils.updateSimIcon(this, simIcon, defaultSimIndex, false, controller.darkTheme);
				TrimmingTextWatcher textWatcher = new TrimmingTextWatcher(this);
				numberEditText.addTextChangedListener(textWatcher);
				restoreDialpadText(false);
				recentsHeader.addView(dialpadView);
				// avoid dialpad events passed to lower layers
				dialpadView.setClickable(true);
				numberEditText.setOnLongClickListener(longClickListener);
				dialpadView.setAlpha(0.97f);
				// Opening with an existing list animates the panel up from its own height in
				// portrait. A new list, or landscape, shows the panel at once and hides the bottom
				// bar and dialpad buttons.
				if(!controller.isLandscape && !isShowing) {
					// show with animation
					float panelHeight = recentsHeader.getHeight();
					Animation animation = new TranslateAnimation(0, 0, panelHeight, 0);
					animation.setDuration(duration);
					animation.setAnimationListener(new DialpadShowListener(this));
					recentsHeader.startAnimation(animation);
				} else {
					ViewUtils.setViewVisibility(controller.rootView, R.id.bottomBar, View.GONE);
					ViewUtils.setViewVisibility(controller.rootView, R.id.dialpad_buttons, View.GONE);
					updateCallButton();
				}
				dialpadShown = true;
				contactList.touchCallbackEnabled = true;
				// A newly created list is filtered right away, so it opens already matching any
				// restored number.
				if(isShowing) {
					refreshContactList();
					return true;
				}
			}
			return true;
		}

		// move dialpad off panel and hide
		float panelHeight = recentsHeader.getHeight();
		// The panel slides down by its own height over 250 ms; DialpadAnimationListener gets
		// cancelOnly for its work when the animation ends.
		Animation animation = new TranslateAnimation(0, 0, 0, panelHeight);
		animation.setDuration(duration);
		animation.setAnimationListener(new DialpadAnimationListener(this, recentsHeader, cancelOnly));
		recentsHeader.startAnimation(animation);
		dialpadShown = false;
		if(contactList != null) {
			contactList.touchCallbackEnabled = false;
		}

		// A session started from the system dialer ends the activity when cancelled.
		if(fromDialer && cancelOnly) {
			finish();
			return true;
		}
		return true;
	}

}
