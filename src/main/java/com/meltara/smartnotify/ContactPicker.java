/*
 * Activity that lists contact rows from the contacts data table for picking or searching numbers.
 * onCreate reads the intent options and builds the static selection from the chosen and recent
 * numbers. It then loads a cursor and hands it to a ContactPickerAdapter, which keeps the checked
 * numbers and the hint text. Later reloads go through filterList: a requery posts a message to the
 * screen handler, while a filter change only reapplies the search text through filterContacts. The
 * static selection is shared by all instances and read whenever the adapter is built or given a
 * new cursor, so loadSelection must run before applyCursor.
 */
package com.meltara.smartnotify;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.ClickHandler;
import unnamed.ContactPickerLongClickListener;
import unnamed.FilterTextWatcher;
import unnamed.NormalizedKey;
import unnamed.NotifyItem;
import unnamed.ScreenMessageHandler;
import unnamed.ViewUtils;

/**
 * Contact search and picker. Extras: SHOWDETAIL (a picked number opens its detail screen instead of
 * being returned), MULTISELECT (numbers are checked and returned together), NUMBER (the numbers
 * already chosen, separated by ';'), SHOWRECENTS (the last recipients are listed on top),
 * DISPLAYUNKNOWN (only the chosen numbers are shown at first, unknown ones included) and
 * UNKNOWNCOUNT (how many of the chosen numbers are no contacts; 0 adds no rows for them). The
 * result carries NUMBER, and NAME for a single pick.
 */
public class ContactPicker extends BaseActivity {

	/** Numbers listed on top of the list, separated by ';'. */
	public static String selection;

	/**
	 * Created by the first applyCursor call and kept afterwards; it holds the cursor that
	 * onDestroy closes.
	 */
	public ContactPickerAdapter adapter;
	public ContactPickerListView listView;
	public EditText searchInput;
	/** The search text. */
	public String filter = "";
	/** The numbers the selection is made of: the chosen ones, then the recent ones. */
	public String contactList;
	public boolean multiSelect;
	public boolean showDetail;
	public boolean showSelectedOnly;
	public boolean contactMail;
	/** Set in multi-select mode, where the back button returns the selection. */
	public boolean finishing;
	/**
	 * filterChanged and groupChanged are set by filterList and cleared by applyCursor once new
	 * rows are shown; groupChanged marks a pending requery.
	 */
	public boolean filterChanged;
	public boolean groupChanged;
	/**
	 * Cleared whenever applyCursor has shown a cursor.
	 */
	public boolean loading;
	public String selectedPhone;
	/**
	 * -1 until loadContact is called.
	 */
	public int contactId = -1;
	/**
	 * Built by loadContact: colorValue holds the contact id, title the name and key the normalized
	 * number.
	 */
	public NotifyItem current;
	public final ClickHandler clickHandler = new ClickHandler(this, 10);
	/**
	 * Each of these views gets clickHandler as its click listener in onCreate, so an id must be
	 * listed here to receive clicks.
	 */
	public final int[] buttonIds = new int[] { R.id.ProfileBack, R.id.selectbutton, R.id.addcontact, R.id.altsort,
			R.id.cancelselection, R.id.contactmail, R.id.deletetext, R.id.invertbutton, R.id.starredcontacts,
			R.id.swapselection };

	/**
	 * Sets selection from a ';' separated list of numbers: each is normalized, and empty entries
	 * and repeats are dropped.
	 */
	public static void loadSelection(String numbers) {
		// Null or empty input clears the selection, so adapters built afterwards get null.
		if (ViewUtils.isEmpty(numbers)) {
			selection = null;
			return;
		}
		ArrayList<String> seen = new ArrayList<String>();
		StringBuilder list = new StringBuilder();
		// Input "555;;555;777" yields the keys of 555 and 777 once each, in first-seen order,
		// provided normalization keeps them non-empty and distinct.
		for (String number : numbers.split("[;]")) {
			String key = AppSettings.normalizeNumber(number, true, false, true);
			// Repeats are judged after normalization, so two spellings that normalize alike count
			// as one number.
			if (ViewUtils.isEmpty(key) || seen.contains(key)) {
				continue;
			}
			seen.add(key);
			if (list.length() > 0) {
				list.append(';');
			}
			list.append(key);
		}
		// No valid entry leaves selection null rather than an empty string.
		selection = list.length() > 0 ? list.toString() : null;
	}

	@Override
	public final void finish() {
		super.finish();
		// The closing fade is set right after super.finish, pairing with the fade-in set in
		// onCreate.
		overridePendingTransition(0, R.anim.fadeoff);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadeon, 0);
		// Settings and locale are loaded before setTheme and inflation so the theme and strings
		// already follow them.
		AppSettings.loadSettings(this, false, false);
		ViewUtils.applyLocale(this, AppSettings.language);
		// setTheme must come before the layout is inflated, or the views keep the previous theme.
		setTheme(controller.resolveTheme(1, -1));
		applyImmersiveWindow();
		View root = getLayoutInflater().inflate(R.layout.contact_picker, null);
		setContentView(root);
		// The shared controller is pointed at this screen: its root view, mode 5 and a handler
		// bound to this activity, which filterList later posts to.
		controller.rootView = root;
		controller.mode = 5;
		controller.handler = new ScreenMessageHandler(this, this);

		Intent intent = getIntent();
		showDetail = intent.getBooleanExtra("SHOWDETAIL", false);
		multiSelect = intent.getBooleanExtra("MULTISELECT", false);
		finishing = multiSelect;
		showSelectedOnly = intent.getBooleanExtra("DISPLAYUNKNOWN", false);
		String numbers = intent.getStringExtra("NUMBER");
		contactList = numbers;
		if (intent.getBooleanExtra("SHOWRECENTS", false) && !ViewUtils.isEmpty(AppSettings.lastRecipients)) {
			// Recents are appended after the chosen numbers: NUMBER "111" with recents "222;111"
			// gives "111;222;111", and loadSelection then drops the repeat.
			contactList = ViewUtils.isEmpty(numbers) ? AppSettings.lastRecipients : numbers + ";" + AppSettings.lastRecipients;
		}
		// Must run before applyCursor, because the adapter takes the static selection when it is
		// built.
		loadSelection(contactList);

		ViewUtils.setClickListeners(root, buttonIds, clickHandler, null);
		// The mail button's long click is handled apart from clickHandler.
		root.findViewById(R.id.contactmail).setOnLongClickListener(new ContactPickerLongClickListener(this, 0));
		// The selection area is shown only in multi-select mode.
		ViewUtils.setViewVisibility(root, R.id.contentareaselection, multiSelect ? View.VISIBLE : View.GONE);
		searchInput = root.findViewById(R.id.searchtext);
		searchInput.addTextChangedListener(new FilterTextWatcher(this, 0));
		listView = root.findViewById(R.id.listView);
		// The list view gets its back reference and the controller's info functions before
		// applyCursor attaches the adapter.
		listView.picker = this;
		listView.topRunEnabled = true;
		listView.setInfoFunctions(controller);

		// The request is asynchronous: the cursor below is loaded at once and may be null without
		// access, and onRequestPermissionsResult then requeries.
		if (!hasPermission(Manifest.permission.READ_CONTACTS)) {
			requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, 1);
		}
		applyCursor(loadCursor());
		// Only the raw NUMBER extra is checked here, not the recents, so recent numbers are listed
		// on top but start unchecked.
		if (multiSelect && numbers != null) {
			for (String number : numbers.split("[;]")) {
				if (!ViewUtils.isEmpty(number)) {
					adapter.selectedItems.add(new NormalizedKey(number));
				}
			}
			// The hint is updated once, after all keys are added.
			adapter.updateCopyHint();
		}
		refreshView();
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Access is checked again for any result, not only request 1; once granted, the contacts
		// are read again with the current search text.
		if (hasPermission(Manifest.permission.READ_CONTACTS)) {
			filterList(filter, true);
		}
	}

	@Override
	public final void onDestroy() {
		// The adapter may be missing if onCreate stopped before applyCursor, and its cursor may be
		// null after a failed query.
		if (adapter != null && adapter.cursor != null) {
			adapter.cursor.close();
		}
		super.onDestroy();
	}

	/**
	 * Queries the phone, organization and nickname rows of the contacts, and e-mail rows when
	 * contactMail is set, sorted by kind and then by name. Starred contacts only when the setting
	 * asks for them. It may run off the main thread; a failed query gives null.
	 */
	public final Cursor loadCursor() {
		// The name and sort columns follow the alternative name and sort settings, so a change of
		// either needs a requery.
		String nameColumn = AppSettings.alternativeNames ? "display_name_alt" : "display_name";
		String sortKey = AppSettings.altSort ? "sort_key_alt" : "sort_key";
		String[] projection = new String[] { "_id", "contact_id", "mimetype", nameColumn, sortKey, "data1", "data2",
				"data3", "data4", "data5", "data6", "starred" };
		ArrayList<String> args = new ArrayList<String>();
		args.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		args.add(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
		args.add(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
		// Placeholders match args one to one: three base kinds, one more with e-mail, then the
		// starred flag; with both options the clause is "mimetype IN (?,?,?,?) AND starred=?" with
		// five arguments.
		String where = "mimetype IN (?,?,?";
		if (contactMail) {
			args.add(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			where += ",?";
		}
		where += ")";
		if (AppSettings.starredOnly) {
			where += " AND starred=?";
			args.add("1");
		}
		try {
			// Sorting by mimetype first groups rows by kind, and COLLATE LOCALIZED orders the sort
			// key by the device locale within each kind.
			return getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where,
					args.toArray(new String[args.size()]), "mimetype, " + sortKey + " COLLATE LOCALIZED ASC");
		} catch (Exception e) {
			// Any failure, such as a SecurityException without contacts access, yields null, which
			// applyCursor passes on to the adapter.
			return null;
		}
	}

	/**
	 * Shows the rows of cursor, filtered by the search text, with the selection on top.
	 */
	public final void applyCursor(Cursor cursor) {
		String nameColumn = AppSettings.alternativeNames ? "display_name_alt" : "display_name";
		// The first call builds the adapter with the intent's options; later calls only swap the
		// cursor, passing the current filter, name column, sort column and selection.
		if (adapter == null) {
			adapter = new ContactPickerAdapter(this, controller, cursor, nameColumn, selection);
			adapter.multiSelect = multiSelect;
			adapter.numberPickMode = showDetail;
			adapter.showUnknownNumbers = showSelectedOnly;
			// A missing UNKNOWNCOUNT reads as -1 and allows additions; only an explicit 0 turns
			// them off.
			adapter.allowAdds = getIntent().getIntExtra("UNKNOWNCOUNT", -1) != 0;
			adapter.listView = listView;
			adapter.copyHint = (TextView) controller.rootView.findViewById(R.id.selected);
			listView.setAdapter(adapter);
		} else {
			adapter.changeCursor(cursor, filter, nameColumn, AppSettings.altSort ? "sort_key_alt" : "sort_key", selection);
		}
		// The pending reload flags are cleared once the new rows are in place.
		loading = false;
		filterChanged = false;
		groupChanged = false;
		// An active search is reapplied with force, since filter already equals the text and would
		// otherwise be skipped.
		if (!ViewUtils.isEmpty(filter)) {
			filterContacts(filter, true);
		}
	}

	/**
	 * Filters the list by the search text; the same text again is skipped unless force is set.
	 */
	public final void filterContacts(String text, boolean force) {
		// filter is updated before the adapter is touched, so the delete button and later
		// applyCursor calls see the new text.
		if (!force && text.equals(filter)) {
			return;
		}
		filter = text;
		// The delete button shows only while there is text to delete.
		ViewUtils.setViewVisibility(controller.rootView, R.id.deletetext, text.length() > 0 ? View.VISIBLE : View.GONE);
		if (adapter != null) {
			adapter.applyFilter(text);
			adapter.applyPendingResults();
		}
	}

	/**
	 * Shows the list again for text: with requery the contacts are read again (their kinds or the
	 * sort changed), else only the filter is applied again (what is shown changed).
	 */
	public final void filterList(String text, boolean requery) {
		if (requery) {
			groupChanged = true;
			// Nothing is rebuilt here: message 159 is queued on the screen handler and handled
			// after this call returns.
			controller.handler.sendEmptyMessage(159);
		} else {
			filterChanged = true;
			// force is passed, so the text is applied even when it equals filter.
			filterContacts(text, true);
		}
	}

	/**
	 * The search text was cleared: the full list is shown and the search field takes the focus.
	 */
	public final void refreshSearch() {
		searchInput.requestFocus();
		// With force the list is filtered again even though the text has not changed.
		filterContacts(searchInput.getText().toString(), true);
	}

	/**
	 * Shows the state of the option buttons and the title.
	 */
	public final void refreshView() {
		View root = controller.rootView;
		// The star icon follows the starred-only setting, and the mail button is tinted while
		// e-mail rows are included.
		controller.setToggleDrawable(root, R.id.starredcontacts, R.drawable.star, R.drawable.star, R.drawable.star_filled,
				R.drawable.star_filled, AppSettings.starredOnly);
		controller.highlightButton(root, R.id.contactmail, controller.defaultColor,
				contactMail ? controller.selectedColor : controller.defaultColor);
		if (adapter != null) {
			adapter.updateTitle();
			adapter.updateCopyHint();
		}
	}

	public final void refresh() {
		// Before the adapter exists only the buttons and title area are refreshed.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		refreshView();
	}

	/**
	 * Makes current the row of contact id for the number selectedPhone (the contact's first number
	 * when none is chosen). update shows it in the list.
	 */
	public final void loadContact(int id, boolean update) {
		// contactId is set even when the query finds nothing; current then keeps its previous
		// value.
		contactId = id;
		Cursor cursor = null;
		try {
			// Only phone rows of the contact are read; the first row gives the name and, when
			// selectedPhone is empty, the number.
			cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { "data1", "display_name" }, "contact_id=?", new String[] { Integer.toString(id) }, null);
			if (cursor != null && cursor.moveToFirst()) {
				NotifyItem item = new NotifyItem();
				item.colorValue = id;
				item.title = cursor.getString(1);
				item.key = AppSettings.normalizeNumber(ViewUtils.isEmpty(selectedPhone) ? cursor.getString(0) : selectedPhone,
						true, false, true);
				current = item;
			}
		} catch (Exception e) {
		} finally {
			// Closed in finally, so an exception during the read still releases the cursor.
			if (cursor != null) {
				cursor.close();
			}
		}
		// The search is set to the number's key so the list narrows to that contact; this also
		// runs with a current left over from an earlier call if this query found nothing.
		if (update && current != null) {
			filterContacts(current.key, true);
		}
	}
}
