/*
 * Backs a contact-picking list. buildFilteredList reads each cursor row once into NotifyItem
 * objects kept in items, then returns the indices of the matching items, with selected numbers
 * placed on top as the first frequentCount entries. filtered holds those indices, and getCount,
 * getItem and getItemAt map list positions through it; positions past its end go to extraItems,
 * the action rows added by addCreateOptions or loadSuggestions. applyFilter only prepares
 * pendingResults, which take effect when applyPendingResults swaps them in; changeCursor rebuilds
 * at once. rebuildSections derives the fast-scroll index from each item's sort key, and getView
 * draws grouped rows whose photos load on a thread pool.
 */
package com.meltara.smartnotify;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.NPFog;

import unnamed.ContactPhotoTask;
import unnamed.ItemViewHolder;
import unnamed.ContactAvatarDrawable;
import unnamed.AppSettings;
import unnamed.AppController;
import unnamed.NormalizedKey;
import unnamed.BaseActivity;
import unnamed.ContactExtras;
import unnamed.ClickHandler;
import unnamed.ViewUtils;
import unnamed.SwipeTouchListener;
import unnamed.NotifyItem;
import unnamed.LongClickHandler;
import unnamed.MainRef;
import unnamed.Utils;

public final class ContactPickerAdapter extends BaseAdapter implements SectionIndexer
{
	/**
	 * Source rows. buildFilteredList reads them only while items is null and reuses items
	 * afterwards; changeCursor closes the old cursor unless searchMode is set.
	 */
	public Cursor cursor;
	/**
	 * Indices into items of the shown rows, in display order. The first frequentCount entries are
	 * the selected numbers, and those rows also appear again further down. Null when there is no
	 * usable cursor.
	 */
	public ArrayList filtered;
	/**
	 * Every row read from the cursor, plus the items appended for selected numbers that were not
	 * found; filtered and the favs array index into this list.
	 */
	public ArrayList items;
	public int cachedCount = 0;
	/**
	 * Cursor column read into each item's ticker. It drives the section letters and the grouping
	 * by initial.
	 */
	public String sortColumn;
	/**
	 * Set when selectedKeys changes. It makes the next buildFilteredList recount recentCount and
	 * extraCount and append the selected numbers that are missing.
	 */
	public boolean resetNeeded;
	/**
	 * Count of leading ticker characters skipped when section letters are derived; rebuildSections
	 * raises it while all names fall into one section.
	 */
	public int prefixLength;
	public boolean multiSelect;
	/**
	 * Number of leading positions of filtered taken by selected numbers, the recents group. In
	 * searchMode with an empty query, getCount shows only these.
	 */
	public int frequentCount;
	/**
	 * A query that matched nothing. buildFilteredList returns its previous list unchanged for any
	 * longer query that starts with it.
	 */
	public String noMatchPrefix;
	/**
	 * In search mode digits in the query also match their dial pad letters and an empty query
	 * lists only the recents. changeCursor then neither closes the old cursor nor notifies the
	 * list.
	 */
	public boolean searchMode;
	public boolean dirty;
	public final AppController pickerHost;
	/**
	 * Action rows shown after the filtered rows; getItem and getItemAt address them by position
	 * minus filtered.size().
	 */
	public ArrayList extraItems;
	/**
	 * Entry count computed by applyFilter for an empty filter; applyPendingResults copies it to
	 * lastTotal.
	 */
	public int totalCount;
	public boolean compact;
	/**
	 * Maps a contact id, written as a decimal string, to the items index of an address row of that
	 * contact. buildFilteredList resets it only in host modes 0 and 5 or with multiSelect.
	 */
	public HashMap idPositions;
	/**
	 * Sorted keys of sectionPositions, handed to the fast scroller; null when the list is empty.
	 */
	public String[] sectionLabels;
	public AlphaSelector alphaSelector;
	public ContactPickerListView listView;
	/**
	 * Previously selected numbers separated by ';'. buildFilteredList splits them and matches each
	 * one against item keys by their last 9 digits.
	 */
	public String selectedKeys;
	/**
	 * Contacts counted during the last filtering and shown in the title. A run of consecutive rows
	 * with the same contact id counts once.
	 */
	public int matchCount;
	/**
	 * Lower-cased current filter text; null or empty means the list is being browsed.
	 */
	public String query;
	public int lastTotal = 0;
	public HashSet seenKeys;
	public String nameColumn;
	public String letterPrefix;
	/**
	 * Regex from buildRegex with ".*" at both ends, matched in full against an item's accent-free
	 * text.
	 */
	public String fullPattern;
	/**
	 * Results from applyFilter waiting for applyPendingResults.
	 */
	public ArrayList pendingResults;
	public boolean keepSelection;
	/** Set by ContactPicker (SHOWDETAIL): a picked number opens its detail */
	public boolean numberPickMode;
	/** Set by the dialer's list; not read here */
	public boolean hideExtraLines;
	/** Set by the dialer's list; not read here */
	public boolean scaleEnabled;
	/** Lock object of the dialer's contact list */
	public static final Object syncObject = new Object();
	/**
	 * Text shown in place of the number for rows whose contact id is -1.
	 */
	public final String unknownLabel;
	public final BaseActivity context;
	/**
	 * Background colour of the matched part of a number; it comes from colour setting 0.
	 */
	public final int highlightColor;
	public long lastUpdateTime;
	/**
	 * Stays true after filtering only while every listed row had the same contact id.
	 */
	public boolean allSameId;
	/**
	 * Case-insensitive compiled form of the regex without ".*"; highlightMatch uses it to find the
	 * span to mark. Null when there is no query or compiling failed.
	 */
	public Pattern filterPattern;
	/**
	 * NormalizedKey entries. They drive the check box state, the showUnknownNumbers filter and
	 * joinSelectedNumbers.
	 */
	public final ArrayList selectedItems;
	/**
	 * When set, only rows whose number is in selectedItems are listed, rows without a contact
	 * first. The first header may then read as unknown numbers.
	 */
	public boolean showUnknownNumbers;
	public TextView copyHint;
	/**
	 * When non-null, only rows whose contact id is in this set are considered.
	 */
	public HashSet allowedIds;
	/**
	 * Lets buildFilteredList append items for selected numbers missing from the cursor. With
	 * showUnknownNumbers it also lets rows without a contact be listed.
	 */
	public boolean allowAdds = true;
	/**
	 * Number of selected numbers moved to the top, recounted only when a reset is done. It is
	 * subtracted from the list size to get totals, because those rows are listed twice.
	 */
	public int recentCount;
	/**
	 * Number of items appended for selected numbers that were not in the cursor.
	 */
	public int extraCount;
	public Utils utils;
	/**
	 * Maps an upper-case section label to its first list position. It is shared with
	 * alphaSelector.letterPositions.
	 */
	public HashMap sectionPositions = new HashMap();
	public MainRef itemCallback;
	/**
	 * Both handlers are attached to each new row's swipe layout in getView.
	 */
	public final LongClickHandler longClickHandler = new LongClickHandler( this, 0 );
	public final ClickHandler clickHandler = new ClickHandler( this, 1 );
	// Letters reachable by each dial pad key, used when the search text contains digits
	public static final String[] KEYPAD_LETTERS = new String[] {
		" 0",
		"1",
		"abc2\u0430\u0431\u0432\u0433\u05d3\u05d4\u05d5",
		"def3\u0434\u0435\u0451\u0436\u0437\u05d0\u05d1\u05d2",
		"ghi4\u0438\u0439\u043a\u043b\u05de\u05e0\u05dd\u05df",
		"jkl5\u043c\u043d\u043e\u043f\u05da\u05d9\u05db\u05dc\u05da",
		"mno6\u0440\u0441\u0442\u0443\u05d6\u05d7\u05d8\u05dd\u05e0",
		"pqrs7\u0444\u0445\u0446\u0447\u05e8\u05e9\u05ea",
		"tuv8\u0448\u0449\u044a\u044b\u05e5\u05e6\u05e7\u05e5",
		"wxyz9\u044c\u044d\u044e\u044f\u05e3\u05e1\u05e2\u05e4\u05e3"
	};

	/**
	 * Stores the inputs, themes the host and builds the default avatar. It then builds the first
	 * list from the cursor with the query still null, so every phone row passes. A non-null
	 * selected string makes that first build place those numbers on top.
	 */
	public ContactPickerAdapter(BaseActivity context, AppController pickerHost, Cursor cursor, String nameColumn, String selected)
	{
		this.pickerHost = pickerHost;
		this.cursor = cursor;
		this.context = context;
		this.selectedKeys = selected;

		// If we have previous selections, we'll have to update them
		if( selected != null ) {
			resetNeeded = true;
		}

		pickerHost.applyTheme( true, false );

		// Array of selected items
		selectedItems = new ArrayList();

		// Default sort column, the same one changeCursor uses when no sort is given.
		sortColumn = "sort_key";

		unknownLabel = ViewUtils.getStringSafe( context, R.string.unknownumber );
		this.nameColumn = nameColumn;
		this.compact = false;
		this.searchMode = false;

		pickerHost.defaultAvatar = ViewUtils.createLetterAvatar( pickerHost.textColor, "?", 128.0F, false, pickerHost.darkTheme, 0 );
		updateScale();

		highlightColor = context.getResources().getColor( AppController.colorResources[pickerHost.getColorSetting( 0, 0 )] );

		// One dp in pixels, kept on the host for row sizes.
		pickerHost.dpUnit = ViewUtils.dpToPx( context, 1 );

		if( cursor != null ) {
			filtered = buildFilteredList( this.cursor, query, filtered );
			prefixLength = 0;
			letterPrefix = "";

			if( filtered != null ) {
				// Shown entries minus the duplicated recents plus the appended numbers. For
				// example, 50 indices with 3 recents and 1 appended number give 50 - 3 + 1 = 48.
				lastTotal = filtered.size() - recentCount + extraCount;
			}
		}
	}

	// Returns the characters of 'text' in order; in search mode a digit is replaced by the letters of its dial pad key
	public static List splitChars(String text, boolean searchMode)
	{
		// Recurses on the tail and prepends the head, so in search mode "a2" gives ["a",
		// KEYPAD_LETTERS[2]]. An empty text gives an empty list, and the recursion depth equals
		// the text length.
		if( text.length() >= 1 ) {
			List list = splitChars( text.substring( 1 ), searchMode );
			String s = "" + text.charAt( 0 );
			if( searchMode && s.matches( "[0-9]" ) ) {
				final int num = Integer.parseInt( s );
				list.add( 0, KEYPAD_LETTERS[num] );
			} else {
				list.add( 0, s );
			}
			return list;
		}
		return new ArrayList();
	}

	public static String toLowerOrNull(String text)
	{
		return( text == null ) ? null : text.toLowerCase();
	}

	// Translates a search text into a regex for filtering
	public final String buildRegex(String filter, boolean fullMatch)
	{
		if( filter == null ) {
			return null;
		}
		final List list = splitChars( filter, searchMode );
		final StringBuilder sb = new StringBuilder();
		int i = 0;
		for( final String s : (Iterable<String>)list ) {
			sb.append( "[" );
			sb.append( s );
			sb.append( "]" );
			if( i != list.size() - 1 ) {
				sb.append( "\\s*" );
			}
			i++;
		}
		if( fullMatch ) {
			return ".*" + sb.toString() + ".*";
		}
		return sb.toString();
	}

	/**
	 * Scans items after the recents. For each one it takes the ticker character at prefixLength
	 * ("-" for a non-letter, "CH" as one letter when enabled) and keeps its first position. When
	 * names differ but all share one label, it repeats one character deeper. For example, if all
	 * tickers start with "A", the next pass uses prefixLength 1 and letterPrefix "A", so labels
	 * come from the second letter.
	 */
	public final void rebuildSections(boolean update)
	{
		if( sectionPositions == null ) {
			sectionPositions = new HashMap();
		} else {
			sectionPositions.clear();
		}
		// Build sections map
		if( filtered != null ) {
			final int size = filtered.size();
			String lastSection = null;
			String lastFull = null;
			if( size > 0 ) {
				do {
					int letters = 0;
					// Stops at the first position that has no item.
					for( int i = frequentCount; i < size; i++ ) {
						final NotifyItem item2 = (NotifyItem)getItem( i );
						if( item2 == null ) {
							break;
						}
						// Skips tickers too short to have a character at prefixLength. Once
						// letterPrefix is set, it also skips names outside the drilled-down
						// letter.
						if( item2.ticker == null || item2.ticker.length() <= prefixLength ) {
							continue;
						}
						if( letterPrefix.length() != 0 && !item2.ticker.toUpperCase().startsWith( letterPrefix ) ) {
							continue;
						}
						int len = 1;
						// "CH" counts as a single letter when enabled
						if( ViewUtils.csSkLocale && item2.ticker.length() > prefixLength + 1
								&& item2.ticker.substring( prefixLength, prefixLength + 2 ).toUpperCase()
										.equals( "CH" ) ) {
							len = 2;
						}

						final String section = ( !Character.isLetter( item2.ticker.charAt( prefixLength ) )
								&& prefixLength + 1 < item2.ticker.length() ) ?
								"-" :
								item2.ticker.substring( prefixLength, len + prefixLength );
						// Counts changes of ticker between scanned rows, so equal neighbouring
						// names count once.
						if( lastFull == null || !lastFull.equals( item2.ticker ) ) {
							letters++;
						}
						lastFull = item2.ticker;
						lastSection = section.toUpperCase();
						if( !sectionPositions.containsKey( lastSection ) ) {
							sectionPositions.put( lastSection, i );
						}
					}
					// All names share one section -> go one letter deeper
					if( letters > 1 ) {
						if( sectionPositions.size() != 1 ) {
							break;
						}
						sectionPositions.clear();
						prefixLength++;
						letterPrefix += lastSection;
						lastFull = null;
					} else {
						// At most one distinct name: no letter index is built, so only "#" can
						// remain.
						sectionPositions.clear();
						break;
					}
				}
				while( true );

				// Show Recents
				if( frequentCount > 0 && prefixLength == 0 ) {
					// "#" points at position 0 where the recents start; it is added only at the
					// top level.
					sectionPositions.put( "#", 0 );
				}

				final Set set = sectionPositions.keySet();
				final ArrayList list = new ArrayList( set );
				final Collator collator = Collator.getInstance( Locale.getDefault() );
				// PRIMARY strength makes the label sort ignore case and accents.
				collator.setStrength( Collator.PRIMARY );
				Collections.sort( list, collator );
				final String[] sections = new String[list.size()];
				list.toArray( sections );
				sectionLabels = sections;
			} else
				sectionLabels = null;
			if( update )
				notifyDataSetChanged();
		}
	}

	/** Hides the soft keyboard of the list's screen once a row has been picked. */
	public final void closeList()
	{
		ViewUtils.hideKeyboard( context );
	}

	/**
	 * Opens the number detail screen with the number as the "number" extra. If no activity handles
	 * it, nothing happens.
	 */
	public final void openNumberDetail(String number)
	{
		// Detail for a number
		final Intent intent = new Intent( pickerHost.context, SmartNotifyNumberDetail.class );
		try {
			intent.putExtra( "number", number );
			context.startActivity( intent );
		} catch( final ActivityNotFoundException e ) {
		}
	}

	/**
	 * Joins rawKey of each selected item with ';', for example "123" and "456" give "123;456".
	 * This is the same format buildFilteredList splits selectedKeys by. It returns an empty string
	 * when nothing is selected.
	 */
	public final String joinSelectedNumbers()
	{
		String selected = "";
		for( final Object entry : selectedItems ) {
			final NormalizedKey key2 = (NormalizedKey)entry;
			if( selected.length() > 0 ) {
				selected = selected.concat( ";" );
			}
			selected = Utils.newStringBuilder( selected ).append( key2.rawKey ).toString();
		}
		return selected;
	}

	/**
	 * Invalidates first, then replaces filtered. The old list is cleared only when it is a
	 * different object, because buildFilteredList may return its src list itself, and clearing it
	 * would empty the new results. In mode 5 the sections are rebuilt from the top level and
	 * passed to alphaSelector.
	 */
	public final void applyPendingResults()
	{
		if( pendingResults != null ) {
			notifyDataSetInvalidated();
			if( filtered != null && filtered != pendingResults ) {
				filtered.clear();
			}
			filtered = pendingResults;
			lastTotal = totalCount;
			pendingResults = null;
			if( pickerHost.mode == 5 ) {
				prefixLength = 0;
				letterPrefix = "";
				rebuildSections( true );
				if( alphaSelector != null ) {
					alphaSelector.setLetters( sectionLabels );
					alphaSelector.letterPositions = sectionPositions;
					alphaSelector.invalidate();
				}
			}
			updateCopyHint();
			notifyDataSetChanged();
		}
	}

	public final void loadSuggestions()
	{
		// Only a real contact in the first row (id >= 0) gets options, and only once while
		// extraItems is null.
		final NotifyItem item = (NotifyItem)getItemAt( 0 );
		if( item != null && item.colorValue >= 0 && extraItems == null ) {
			extraItems = pickerHost.loadContactOptions( item.colorValue, item.key, true, item.extraText );
		}
	}

	/**
	 * Adds action rows for a typed text, and only when at most one row matches. If the first row
	 * has no real contact, "add to contacts" and "search" are appended. "Call history" and "new
	 * message" are then inserted at the front, giving the order -2, -4, -1, -3 ahead of any
	 * earlier extras.
	 */
	public final void addCreateOptions(String filter)
	{
		if( ViewUtils.isEmpty( filter ) ) {
			return;
		}
		if( filtered == null || filtered.size() > 1 ) {
			return;
		}

		final NotifyItem existingItem = (NotifyItem)getItem( 0 );
		if( extraItems == null ) {
			extraItems = new ArrayList();
		}

		if( existingItem == null || existingItem.colorValue < 0 ) {
			extraItems.add( createSpecialItem( -1, filter ) );
			extraItems.add( createSpecialItem( -3, filter ) );
		}

		extraItems.add( 0, createSpecialItem( -4, filter ) );
		extraItems.add( 0, createSpecialItem( -2, filter ) );
	}

	@Override
	public final int getCount()
	{
		// For example, 10 filtered rows and 2 extra rows give 12.
		cachedCount = 0;

		// No filter -> show recents only
		if( searchMode && ( query == null || query.length() == 0 ) ) {
			cachedCount = frequentCount;
			return cachedCount;
		}

		// Search -> show the list and also suggestions
		if( filtered != null ) {
			cachedCount = filtered.size();
			if( extraItems != null && extraItems.size() > 0 ) {
				cachedCount += extraItems.size();
			}
			return cachedCount;
		}

		return 0;
	}

	@Override
	public final Object getItem(int position)
	{
		if( filtered == null ) {
			return null;
		}

		if( extraItems != null && extraItems.size() > 0 && position >= filtered.size() ) {
			if( position - filtered.size() < extraItems.size() ) {
				return extraItems.get( position - filtered.size() );
			} else {
				return null;
			}
		}

		if( cursor == null || items == null ) {
			return null;
		}
		if( position >= filtered.size() ) {
			return null;
		}
		final int j1 = (Integer)filtered.get( position );
		if( j1 >= items.size() ) {
			return null;
		}
		return items.get( j1 );
	}

	@Override
	public final long getItemId(int position)
	{
		// The id is the items index. Extra rows get -1, and hasStableIds reports false.
		return( filtered != null && position < filtered.size() ) ? (Integer)filtered.get( position ) : -1;
	}

	@Override
	public final int getPositionForSection(int section)
	{
		// Clamps the section to the last label; for example, with 3 labels, section 7 reads label
		// 2.
		final int realSection = ( section > sectionLabels.length - 1 ) ? sectionLabels.length - 1 : section;
		return (Integer)sectionPositions.get( sectionLabels[realSection] );
	}

	@Override
	public final int getSectionForPosition(int position)
	{
		// Returns the last label whose start is not after the position. For example, with # at 0,
		// A at 3 and B at 10, position 5 gives 1. It returns 0 when none fits.
		for( int i = sectionLabels.length - 1; i >= 0; i-- ) {
			if( position >= (Integer)sectionPositions.get( sectionLabels[i] ) ) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public final Object[] getSections()
	{
		return sectionLabels;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		final AppController host = pickerHost;
		long lastContactId = -1L;
		ItemViewHolder holder;
		View view;
		// A new row finds its views once and gets a rounded background drawable, stored both as
		// background and tag so later binds can reach it. The click handlers are also attached
		// only here, since recycled rows keep them.
		if( convertView == null ) {
			view = host.inflater.inflate( R.layout.item_contact_picker, null );
			if( !compact ) {
				final View company = view.findViewById( R.id.itemCompany );
				ViewUtils.setViewMargins( context, company, 0, 0, 0, 0 );
			}
			holder = new ItemViewHolder();
			holder.photo = (SquareImageView)view.findViewById( NPFog.d( R.id.setnotificationsaccess ) );
			holder.starIcon = (ImageView)view.findViewById( NPFog.d( R.id.itemBack ) );
			holder.nameText = (TextView)view.findViewById( NPFog.d( R.id.sharebutton ) );
			holder.numberText = (TextView)view.findViewById( NPFog.d( R.id.slideRight ) );
			holder.companyText = (TextView)view.findViewById( R.id.itemCompany );
			holder.typeText = (TextView)view.findViewById( NPFog.d( R.id.six ) );
			holder.divider = view.findViewById( NPFog.d( R.id.tag_screen_reader_focusable ) );
			holder.container = view.findViewById( NPFog.d( R.id.slideLeft ) );
			holder.headerText = (TextView)view.findViewById( NPFog.d( R.id.pleasesupportapp ) );
			holder.letterText = (TextView)view.findViewById( NPFog.d( R.id.showsearch ) );
			holder.headerText.setTextColor( host.textColor );
			holder.headerText.setClickable( false );
			if( !AppSettings.customNameFont ) {
				ViewUtils.setTextStyle( holder.nameText, -1, 0 );
			}
			holder.swipeLayout = (SMSCallRelativeLayout)view.findViewById( NPFog.d( R.id.starredcontacts ) );
			holder.frame = (ItemFrameLayout)view.findViewById( NPFog.d( R.id.setmainpermissions ) );
			final ContactAvatarDrawable background = new ContactAvatarDrawable();
			background.setColors( ViewUtils.getStringSafe( context, R.string.listcolors ), host.darkTheme );
			background.borderType = -1;
			background.strokeWidth = ViewUtils.dpToPx( context, 1 );
			// strokeWidth is one dp in pixels, so the corners get a 28 dp radius.
			background.cornerRadius = 28 * background.strokeWidth;
			holder.frame.setBackground( background );
			holder.frame.setLayerType( View.LAYER_TYPE_HARDWARE, null );
			holder.frame.setTag( background );
			holder.checkBox = (CheckBox)view.findViewById( NPFog.d( R.id.selected ) );
			holder.photo.setBorder( 0, host.dpUnit * 14, host.darkTheme ? -805306368 : -788529153 );
			holder.photo.setCircle( AppSettings.roundAvatars );
			// -1 marks a row with no bound contact, so the first bind of a real contact clears the
			// photo and sets the name.
			holder.contactId = -1L;
			if( !multiSelect ) {
				holder.checkBox.setVisibility( View.GONE );
			}
			view.setTag( holder );
			holder.swipeLayout.setOnClickListener( clickHandler );
			holder.swipeLayout.setOnLongClickListener( longClickHandler );
		} else {
			holder = (ItemViewHolder)convertView.getTag();
			view = convertView;
		}

		final ContactPickerListView list = listView;
		// Binds a row when there is no list, while selecting, or when the row is at most one
		// screenful above the first visible row. For example, with first visible 100 and 8
		// children, positions from 92 on are bound.
		if( list == null || list.selecting || list.getFirstVisiblePosition() <= listView.getChildCount() + position ) {
			final NotifyItem item = (NotifyItem)getItem( position );
			if( item != null ) {
				holder.position = position;
				boolean hasPhoto;
				if( holder.photo != null ) {
					// The previous contact id decides later whether the photo and name must be
					// reset.
					lastContactId = holder.contactId;
					holder.contactId = item.colorValue;
					holder.letterText.setTag( Integer.valueOf( position ) );
					hasPhoto = true;
				} else {
					hasPhoto = false;
				}
				if( multiSelect ) {
					final View check = holder.checkBox;
					if( check != null ) {
						// Negative retries mark the action rows from createSpecialItem; they get
						// no check box and no number line.
						check.setVisibility( item.retries < 0 ? View.GONE : View.VISIBLE );
					}
				}
				// In multi-select the check follows selectedItems. Otherwise only ordinary phone
				// rows (slot 0) can be swiped, and the number is kept as the swipe tag.
				if( multiSelect && item.retries >= 0 ) {
					holder.checkBox.setChecked( indexOfSelected( item.key ) != -1 );
				} else if( item.slot == 0 && item.retries >= 0 ) {
					configureSwipe( holder.swipeLayout, false, item.simSlot );
					holder.swipeLayout.setTag( item.key );
				} else {
					configureSwipe( holder.swipeLayout, true, item.simSlot );
				}
				holder.typeText.setTag( Integer.valueOf( position ) );
				final Context hostContext = host.context;
				// Text scale changed since this row was set up
				if( holder.scale != host.scale ) {
					Utils.setTextSizeScaled( host.getTextSize( 4 ), host.scale, holder.nameText, -1 );
					Utils.setTextSizeScaled( host.getTextSize( 0 ), host.scale, holder.companyText, -1 );
					Utils.setTextSizeScaled( host.getTextSize( 0 ), host.scale, holder.typeText, -1 );
					Utils.setTextSizeScaled( host.getTextSize( 0 ), host.scale, holder.numberText, -1 );
					Utils.setTextSizeScaled( host.getTextSize( 6 ), host.scale, holder.headerText, -1 );
					Utils.setTextSizeScaled( host.getTextSize( 3 ), host.scale, holder.letterText, -1 );
					host.scaleView( view, R.id.starred, Math.round( host.getTextSize( 0 ) * host.scale ), 1.15F, 14, false, 0 );
					host.scaleView( view, R.id.itemImage, Math.round( host.getTextSize( 0 ) * host.scale ), 4.0F,
							host.getAvatarSize(), false, 0 );
					holder.scale = host.scale;
					updateScale();
				}
				// previous is looked up only below the recents, and next not past the last recent
				// row, so the recents never merge with the group after them.
				final NotifyItem previous = position > frequentCount ? (NotifyItem)getItemAt( position - 1 ) : null;
				final NotifyItem next = ( position < getCount() - 1 && position != frequentCount - 1 ) ?
						(NotifyItem)getItemAt( position + 1 ) : null;
				final ImageView photo = holder.photo;
				final boolean browsing = query == null || query.length() == 0;

				// Formats the number once and caches it on the item.
				if( item.address == null ) {
					item.address = AppSettings.formatNumber( item.key, false );
				}
				String secondText = item.address;
				final String number = item.colorValue == -1 ? unknownLabel : secondText;
				if( !compact ) {
					final int slot = item.slot;
					// Slots 10 and 1 put the value on the second line, the raw key for slot 1, and
					// an empty displayText then blanks the number line. Other rows show a type
					// label.
					if( slot == 10 || slot == 1 ) {
						if( slot == 1 ) {
							secondText = item.key;
						}
						item.displayText = "";
					} else {
						secondText = ViewUtils.getPrefixLabel( item.state, item.slot, context, item.sender, true );
					}
				} else {
					secondText = ViewUtils.getPrefixLabel( item.state, item.slot, context, item.sender, true );
				}
				ViewUtils.setTextViewContent( holder.numberText, -1, item.displayText == null ? number : item.displayText, true, 3, -1,
						-1.0F, item.retries >= 0 ? highlightMatch( number ) : null );
				ViewUtils.setTextViewContent( holder.typeText, -1, secondText, true, 3, -1, -1.0F, null );
				ViewUtils.setViewVisibility( holder.numberText, -1, item.retries < 0 ? View.GONE : View.VISIBLE );
				ViewUtils.setViewVisibility( holder.typeText, -1, View.VISIBLE );

				NotifyItem before;
				NotifyItem after;
				// Inside and just after the recents group, the neighbours are looked up across the
				// recents cut. getItemAt returns null for position -1.
				if( holder.position <= frequentCount ) {
					before = (NotifyItem)getItemAt( holder.position - 1 );
					if( holder.position < getCount() - 1 ) {
						after = (NotifyItem)getItemAt( holder.position + 1 );
					} else {
						after = next;
					}
				} else {
					before = previous;
					after = next;
				}

				// Frame shape: 4 middle of a group, 3 first, 2 last, -1 single
				int frameType = holder.position > 0 && ( filtered.size() <= 0 && holder.position != 0 || before != null )
						&& ( before == null || ( before.extraText.equals( item.extraText ) || !browsing || holder.position < frequentCount )
								&& holder.position != frequentCount ) ? 4 : 3;
				// Becomes 2 when nothing follows, when the next row starts another group, or when
				// this is the last recent.
				if( after != null || filtered.size() <= 0 && holder.position != getCount() - 1 ) {
					if( after != null ) {
						if( after.extraText.equals( item.extraText ) || !browsing || holder.position < frequentCount ) {
							if( holder.position == frequentCount - 1 && frequentCount > 0 ) {
								frameType = 2;
							}
						} else {
							frameType = 2;
						}
					}
				} else {
					frameType = 2;
				}
				// Becomes -1 when the row has no neighbour in its group on either side.
				if( filtered.size() != 0 && ( after == null && before == null
						|| after != null && before == null
								&& ( !after.extraText.equals( item.extraText ) && browsing && holder.position >= frequentCount
										|| holder.position == frequentCount - 1 )
						|| after == null && before != null && !before.extraText.equals( item.extraText )
								&& ( browsing && holder.position >= frequentCount + 1
										|| before.colorValue == -1 && holder.position >= frequentCount )
						|| after != null && before != null
								&& ( !before.extraText.equals( item.extraText ) && browsing && holder.position >= frequentCount
										|| holder.position == frequentCount )
								&& !after.extraText.equals( item.extraText ) && browsing && holder.position >= frequentCount ) ) {
					frameType = -1;
				}
				// Only shapes 3 and 4 have a row below in the same group, so only they show the
				// divider.
				ViewUtils.setViewVisibility( holder.divider, -1, frameType != 3 && frameType != 4 ? View.GONE : View.VISIBLE );

				// Section header above the row
				final boolean hideHeader = previous != null && !browsing
						&& ( filtered == null || filtered.size() != 1 )
						&& ( extraItems == null || extraItems.size() <= 0 )
						&& ( frequentCount <= 0 || holder.position > frequentCount );
				if( hideHeader ) {
					ViewUtils.setViewVisibility( holder.headerText, -1, View.GONE );
				} else if( holder.position >= frequentCount
						&& ( filtered == null || filtered.size() > 0 || holder.position == 0 )
						&& ( previous == null || previous.extraText != null && !previous.extraText.equals( item.extraText ) ) ) {
					String header;
					if( holder.position >= filtered.size() ) {
						if( frameType != -1 && frameType != 3 ) {
							header = null;
						} else {
							header = ViewUtils.getStringSafe( hostContext, R.string.otheroptions );
						}
					} else if( !browsing ) {
						header = ViewUtils.getStringSafe( hostContext, R.string.contacts );
					} else {
						header = item.extraText;
					}
					// Contacts without a sort key and appended numbers have the initial " ". At
					// the top, with showUnknownNumbers, that initial is replaced by the unknown
					// numbers title.
					final String label = holder.position == 0 && showUnknownNumbers && ( header.length() == 0 || header.equals( " " ) ) ?
							ViewUtils.getStringSafe( hostContext, R.string.unknownnumbers ) : header;
					ViewUtils.setTextViewContent( holder.headerText, -1, label, true, 3, 8, -1.0F, null );
				} else if( holder.position == 0 && frequentCount > 0 ) {
					ViewUtils.setTextViewContent( holder.headerText, -1, ViewUtils.getStringSafe( context, R.string.recents ), true, 3, 8,
							-1.0F, null );
				} else {
					ViewUtils.setViewVisibility( holder.headerText, -1, View.GONE );
				}

				final View frame = holder.frame;
				if( frame != null && frame.getTag() instanceof ContactAvatarDrawable ) {
					final ContactAvatarDrawable background = (ContactAvatarDrawable)holder.frame.getTag();
					background.borderType = frameType;
					background.highlighted = true;
					background.offsetX = holder.container.getLeft();
					// joinNext visually links this row to the next one when both are numbers of
					// the same contact.
					background.joinNext = next != null && next.colorValue == item.colorValue && holder.position >= frequentCount
							&& next.retries >= 0;
					holder.frame.setType( frameType );
					holder.frame.invalidate();
				}

				if( photo != null ) {
					int nameColor = host.textColor;
					final ContactExtras extras = item.contact;
					if( extras != null ) {
						final int color = extras.color;
						// A custom name colour applies only with bit 0x1000000 of the contact
						// flags set, a pinned item and an ordinary row.
						if( color != 0 && ( extras.flags & 0x1000000L ) != 0L && item.pinned && item.retries >= 0 ) {
							nameColor = color;
						}
					}
					if( holder.nameColor != nameColor ) {
						ViewUtils.setTextViewColor( holder.nameText, -1, nameColor );
						holder.nameColor = nameColor;
					}
					if( holder.photo != null ) {
						final AsyncTask task = holder.photoTask;
						if( task != null ) {
							// Cancels the photo loading still running from this recycled row's
							// previous bind.
							task.cancel( true );
						}
						// Clears the photo and resets the name only when a different contact is
						// bound.
						if( lastContactId != item.colorValue ) {
							holder.photo.setImageBitmap( null );
							ViewUtils.setViewVisibility( holder.letterText, -1, View.INVISIBLE );
							ViewUtils.setTextViewContent( holder.nameText, -1, item.title, true, 3, -1, -1.0F, null );
						}
						try {
							boolean showPhoto;
							if( hasPhoto ) {
								if( position > frequentCount && previous != null ) {
									final int previousId = previous.colorValue;
									final int id = item.colorValue;
									// Another number of the same contact as the row above
									showPhoto = !( previousId == id && id != -1 && previousId != -1
											&& ( item.slot == 0 || compact ) && item.retries >= 0 );
								} else {
									showPhoto = true;
								}
							} else {
								showPhoto = false;
							}
							// Photos load on the thread pool. showPhoto is false for repeated
							// numbers of one contact, and a failure to start the task is ignored.
							holder.photoTask = new ContactPhotoTask( this, holder, showPhoto )
									.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new NotifyItem[] { item } );
						} catch( final Exception e ) {
						}
					}
					int nameVisibility;
					// The second and later numbers of the same contact hide photo, star and
					// company, so they read as continuation rows.
					if( ( item.slot <= 0 || compact ) && item.retries >= 0 && position > frequentCount && previous != null
							&& previous.colorValue == item.colorValue && item.colorValue != -1 && previous.colorValue != -1 ) {
						photo.setVisibility( View.INVISIBLE );
						final ImageView star = holder.starIcon;
						if( star != null ) {
							star.setVisibility( View.INVISIBLE );
						}
						ViewUtils.setViewVisibility( holder.companyText, -1, View.GONE );
						nameVisibility = View.GONE;
					} else {
						final ImageView star = holder.starIcon;
						if( star != null ) {
							// flags holds the starred column, and 1 shows the filled star.
							if( item.flags == 1 ) {
								star.setVisibility( View.VISIBLE );
								holder.starIcon.setImageResource( R.drawable.star_filled );
							} else {
								star.setVisibility( View.INVISIBLE );
							}
						}
						nameVisibility = View.VISIBLE;
					}
					// Outside compact phone rows the name is always shown. In compact phone rows
					// the flag bit can show a name that was hidden above.
					if( compact && item.slot <= 0 ) {
						final ContactExtras extras2 = item.contact;
						if( extras2 != null && ( extras2.flags & 0x1000000L ) != 0L ) {
							nameVisibility = View.VISIBLE;
						}
					} else {
						nameVisibility = View.VISIBLE;
					}
					ViewUtils.setViewVisibility( holder.nameText, -1, nameVisibility );
					// The type line is hidden for phone rows without a real contact, such as
					// unknown numbers (-1) and action rows (-3).
					ViewUtils.setViewVisibility( holder.typeText, -1, item.colorValue < 0 && item.slot == 0 ? View.GONE : View.VISIBLE );
				}
			}
		}
		return view;
	}

	@Override
	public final int getViewTypeCount()
	{
		return 5;
	}

	public final void updateCopyHint()
	{
		if( multiSelect && copyHint != null && filtered != null ) {
			// Sets the copy label; only in multi-select with a hint view and a built list.
			final String copyText = String.format( ViewUtils.getStringSafe( context, R.string.copy ) );
			copyHint.setText( copyText );
		}
	}

	public final void updateTitle()
	{
		ViewUtils.setTextViewOrHide( pickerHost.rootView, R.id.TopBarText,
				ViewUtils.getStringSafe( pickerHost.context, R.string.contacts ) + " (" + matchCount + ")", -1 );
	}

	/**
	 * Computes new results without touching filtered; applyPendingResults must follow to show
	 * them. Clearing noMatchPrefix first makes this call always rescan. It returns the pending
	 * size, or totalCount when the cursor is unusable.
	 */
	public final int applyFilter(String filter)
	{
		filter = toLowerOrNull( filter );
		frequentCount = 0;
		noMatchPrefix = null;
		pendingResults = buildFilteredList( cursor, filter, filtered );
		query = filter;
		updateTitle();
		if( pendingResults != null && ViewUtils.isEmpty( filter ) ) {
			// Totals are taken only from an unfiltered run, so the recents and appended numbers
			// can be subtracted and added.
			totalCount = pendingResults.size() - recentCount + extraCount;
		}
		if( pendingResults == null ) {
			return totalCount;
		}
		return pendingResults.size();
	}

	/**
	 * A different cursor drops items, so the next build reads it from the first row; outside
	 * search mode the old cursor is closed. A changed selectedKeys forces a reset of the top
	 * entries. It returns the new size, or lastTotal when there is no cursor.
	 */
	public final int changeCursor(Cursor cursor2, String filter, String name, String sort, String selectedKeyName)
	{
		if( cursor != null && cursor != cursor2 && !searchMode ) {
			cursor.close();
		}
		if( cursor != cursor2 ) {
			if( items != null ) {
				items.clear();
				items = null;
			}
		}
		cursor = cursor2;
		query = toLowerOrNull( filter );
		nameColumn = name;

		if( sort == null ) {
			sortColumn = "sort_key";
		} else {
			sortColumn = sort;
		}
		frequentCount = 0;
		noMatchPrefix = null;

		if( selectedKeyName != null && !selectedKeyName.equals( this.selectedKeys ) ) {
			selectedKeys = selectedKeyName;
			resetNeeded = true;
		}

		if( cursor2 == null ) {
			filtered = null;
		}

		filtered = buildFilteredList( cursor, query, filtered );
		prefixLength = 0;
		letterPrefix = "";

		// Compact lists rebuild their sections, which also notifies. Other lists notify directly,
		// except in search mode.
		if( this.compact ) {
			rebuildSections( true );
		} else if( !searchMode ) {
			notifyDataSetChanged();
		}
		if( !searchMode ) {
			updateCopyHint();
		}
		updateTitle();

		return( filtered != null ) ? filtered.size() : lastTotal;
	}

	@Override
	public final boolean hasStableIds()
	{
		return false;
	}

	public final void clearChecked()
	{
		if( items != null && items.size() != 0 ) {
			for( final Object entry : items ) {
				( (NotifyItem)entry ).checked = false;
			}
		}
	}

	@Override
	public final boolean isEnabled(int position)
	{
		// List item clicks stay off; rows react only through the handlers on their swipe layout.
		return false;
	}

	// Loads the items from the cursor (first call) or reuses them and returns the positions of the items matching the filter
	public final ArrayList buildFilteredList(Cursor cursor, String filtrate, ArrayList src)
	{
		// No cursor or a closed one gives null, which callers treat as nothing to show.
		if( cursor == null || cursor.isClosed() ) {
			return null;
		}
		final String query = toLowerOrNull( filtrate );

		// A longer text than one that already matched nothing can't match either
		if( !ViewUtils.isEmpty( noMatchPrefix ) && query != null && query.startsWith( noMatchPrefix ) ) {
			return src;
		}
		int idCount = cursor.getCount();
		// An empty cursor gives an empty list and leaves items untouched.
		if( idCount == 0 ) {
			return new ArrayList();
		}

		int state = 0;
		frequentCount = 0;

		final String[] foundAll;
		int[] favs;
		// favs[i] will hold the items index of the i-th selected number, or -1 while it is not
		// found.
		if( selectedKeys != null && selectedKeys.length() > 0 ) {
			foundAll = selectedKeys.split( "[;]" );
			final int length = foundAll.length;
			if( length > 0 ) {
				favs = new int[length];
				for( int i = 0; i < length; i++ ) {
					favs[i] = -1;
				}
			} else {
				favs = null;
			}
		} else {
			foundAll = null;
			favs = null;
		}
		final ArrayList more = new ArrayList();
		final HashMap foundIds = new HashMap();

		final boolean addResults;
		// The first call reads the cursor from its first row and fills items. Later calls walk
		// items instead, including any appended numbers.
		if( items == null ) {
			items = new ArrayList();
			cursor.moveToFirst();
			addResults = true;
		} else {
			idCount = items.size();
			addResults = false;
		}
		allSameId = true;
		fullPattern = null;
		filterPattern = null;
		final int letterCount = query != null ? query.length() : 0;
		if( letterCount > 0 ) {
			fullPattern = buildRegex( query, true );
			try {
				filterPattern = Pattern.compile( buildRegex( query, false ), Pattern.CASE_INSENSITIVE );
			} catch( final Exception e ) {
				filterPattern = null;
			}
		}

		// The query normalized as a number, matched against keys so that digits find phone
		// numbers.
		final String lfiltered = AppSettings.normalizeNumber( query, true, false, true );

		final AppController host = pickerHost;
		final int mode = host.mode;
		if( mode == 0 || mode == 5 || multiSelect ) {
			if( idPositions == null ) {
				idPositions = new HashMap();
			} else {
				idPositions.clear();
			}
		}
		if( seenKeys == null ) {
			seenKeys = new HashSet();
		} else {
			seenKeys.clear();
		}
		matchCount = 0;
		int lastCounted = -1;
		int firstId = -1;
		while( state < idCount ) {
			NotifyItem contact;

			if( addResults ) {
				contact = new NotifyItem();
				try {
					// slot is the code of the row's mime type. Slots 2 and 3 take the joined
					// address as their key.
					contact.slot = ViewUtils.getMimeTypeCode( ViewUtils.getStringColumn( cursor, "mimetype" ) );
					contact.title = ViewUtils.getStringColumn( cursor, nameColumn );

					if( contact.slot != 2 && contact.slot != 3 ) {
						contact.key = ViewUtils.getStringColumn( cursor, "data1" );
					} else {
						// Show the full address
						String finalName = "";
						// Joins the non-empty columns with " | ", for example "A" and "B" give "A
						// | B".
						String[] addrCols = { "data1", "data6", "data4", "data5" };
						for( int i = 0; i < 4; i++ ) {
							final int idx = cursor.getColumnIndex( addrCols[i] );
							if( idx != -1 ) {
								final String name = cursor.getString( idx );
								if( name != null && name.length() > 0 ) {
									if( finalName.length() > 0 ) {
										finalName = finalName.concat( " | " );
									}
									finalName = finalName.concat( name );
								}
							}
						}
						contact.key = finalName;
						if( host.mode != 5 ) {
							contact.title = finalName;
						}
					}

					contact.ticker = ViewUtils.getStringColumn( cursor, sortColumn );
					if( !ViewUtils.isEmpty( contact.ticker ) ) {
						// The upper-case initial groups rows and feeds the headers; a non-letter
						// becomes "-".
						contact.extraText = ViewUtils.getInitialAt( 0, contact.ticker ).toUpperCase();
						if( !Character.isLetter( contact.extraText.charAt( 0 ) ) ) {
							contact.extraText = "-";
						}
					} else {
						contact.extraText = " ";
						contact.title = "?";
					}
					// Phone numbers are normalized and other keys lower-cased, except slot 2,
					// which keeps its case.
					if( contact.slot == 0 ) {
						contact.key = AppSettings.normalizeNumber( contact.key, true, false, true );
					} else if( contact.slot != 2 ) {
						contact.key = toLowerOrNull( contact.key );
					}
					contact.colorValue = ViewUtils.getIntColumn( cursor, "contact_id" );
					contact.packageName = ViewUtils.getStringColumn( cursor, "data4" );
					contact.state = ViewUtils.getIntColumn( cursor, "data2" );
					contact.flags = ViewUtils.getIntColumn( cursor, "starred" );
					contact.sender = ViewUtils.getStringColumn( cursor, "data3" );
				} catch( final Exception e ) {
				}

				if( items == null ) {
					return null;
				}
				items.add( contact );
			} else {
				if( items == null || state >= items.size() ) {
					return null;
				}
				// Use the loaded items instead of reading the cursor again
				contact = (NotifyItem)items.get( state );
			}

			if( contact == null ) {
				return null;
			}

			check:
			if( !ViewUtils.isEmpty( contact.packageName ) || !seenKeys.contains( contact.packageName ) ) {
				// Only rows with a non-empty key and, when allowedIds is set, an allowed contact
				// id are considered. A non-empty data4 value is recorded in seenKeys.
				if( ( allowedIds == null || allowedIds.contains( contact.colorValue ) ) && !ViewUtils.isEmpty( contact.key ) ) {
					if( !ViewUtils.isEmpty( contact.packageName ) ) {
						seenKeys.add( contact.packageName );
					}

					// Lower case and accent free texts for matching
					if( !contact.dirty && letterCount > 0 ) {
						if( contact.slot != 2 ) {
							contact.text = toLowerOrNull( contact.title );
						} else {
							contact.text = toLowerOrNull( contact.key );
						}
						contact.subText = ViewUtils.removeDiacritics( contact.text );
						contact.dirty = true;
					}

					// Without a filter only phone numbers are listed
					if( letterCount <= 0 && contact.slot != 0 && contact.slot != 1 ) {
						break check;
					}
					try {
						final int slot = contact.slot;
						// Rows that are neither numbers nor addresses pass only when their key
						// contains the normalized query.
						if( slot != 0 && slot != 1
								&& ( slot != 2 && slot != 3 || contact.key == null || contact.key.length() <= 0 ) ) {
							if( lfiltered == null || contact.key == null || !contact.key.contains( lfiltered ) ) {
								break check;
							}
						}

						final String groupedId = contact.key + "|" + contact.colorValue;
						// Each key and contact pair is handled once per pass, so duplicate rows
						// are skipped.
						if( !foundIds.containsKey( groupedId ) ) {
							// A row matches when its title or text contains all query words.
							// Failing that, it matches when its contact already has a matching
							// address, when its accent-free text fits fullPattern, or when its key
							// contains the normalized query. Rows without a contact skip the word
							// and pattern tests, and without a query every row passes.
							if( contact.title != null && query != null && ( contact.colorValue == -1
									|| !ViewUtils.containsAllWords( contact.title, query )
									&& !ViewUtils.containsAllWords( contact.text, query ) ) ) {
								if( ( idPositions == null || contact.colorValue == -1
										|| !idPositions.containsKey( Integer.toString( contact.colorValue ) ) )
										&& ( contact.colorValue == -1 || fullPattern == null || fullPattern.length() <= 0
												|| !Pattern.matches( fullPattern, contact.subText ) )
										&& lfiltered != null ) {
									if( contact.key == null || !contact.key.contains( lfiltered ) ) {
										break check;
									}
								}
							}

							// Addresses only mark their contact
							if( contact.slot == 2 || contact.slot == 3 ) {
								if( idPositions != null ) {
									idPositions.put( Long.toString( contact.colorValue ), state );
									break check;
								}
							}

							// One contact may have more numbers
							if( state >= frequentCount && ( lastCounted == -1 || lastCounted != contact.colorValue ) ) {
								matchCount++;
								lastCounted = contact.colorValue;
							}

							final boolean found = showUnknownNumbers && indexOfSelected( contact.key ) != -1;

							// Remember where the selected numbers are, compared by their last 9 digits
							if( !showUnknownNumbers || found && contact.colorValue >= 0 ) {
								final String normed = contact.key;
								if( foundAll != null && foundAll.length != 0 && favs != null ) {
									for( int i = 0; i < foundAll.length; i++ ) {
										final String apply = foundAll[i];
										if( apply != null && normed != null ) {
											// Numbers shorter than 9 digits are compared whole.
											// For example, "+441234567890" and "01234567890" both
											// end in "234567890" and match. A later row matching
											// the same entry overwrites the earlier position.
											final int len1 = apply.length() - 9;
											final int apply2 = len1 < 0 ? 0 : len1;
											final int len2 = normed.length() - 9;
											if( normed.substring( len2 < 0 ? 0 : len2 ).compareTo( apply.substring( apply2 ) ) == 0 ) {
												favs[i] = state;
												break;
											}
										}
									}
								}
							}

							final int id = contact.colorValue;
							// Real contacts are always listed, and rows without a contact only
							// when showUnknownNumbers and allowAdds are both set. allSameId turns
							// false at the first differing id.
							if( id != -1 || showUnknownNumbers && allowAdds ) {
								if( allSameId ) {
									if( firstId == -1 || firstId == id ) {
										firstId = id;
									} else {
										allSameId = false;
									}
								}
								foundIds.put( contact.key + "|" + contact.colorValue, state );
								if( !showUnknownNumbers || found ) {
									// Unknown numbers go first
									if( contact.colorValue == -1 && showUnknownNumbers ) {
										more.add( 0, Integer.valueOf( state ) );
									} else {
										more.add( Integer.valueOf( state ) );
									}
								}
							}
						}
					} catch( final Exception e ) {
					}
				}
			}

			if( addResults ) {
				cursor.moveToNext();
			}
			state++;
		}

		// Put the selected numbers on top, add the ones not found as new items
		if( favs != null ) {
			// Top entries are recounted when a reset was requested, or on the first load when adds
			// are allowed or the host is in mode 0.
			final boolean reset = resetNeeded || addResults && ( allowAdds || host.mode == 0 );
			int selectedCount;
			if( favs.length == 0 ) {
				selectedCount = 0;
			} else {
				if( reset ) {
					recentCount = 0;
					extraCount = 0;
				}
				selectedCount = 0;
				// Walking backwards and inserting at 0 keeps the order of selectedKeys. For
				// example, favs [5, 9] make the list start 5, 9.
				for( int i = favs.length - 1; i >= 0; i-- ) {
					final int pos = favs[i];
					if( pos != -1 ) {
						// With showUnknownNumbers only selected numbers without a contact move to
						// the top.
						if( showUnknownNumbers ) {
							final NotifyItem caller = (NotifyItem)items.get( pos );
							if( caller != null && caller.colorValue == -1 ) {
								more.add( 0, Integer.valueOf( favs[i] ) );
								selectedCount++;
								if( reset ) {
									recentCount++;
								}
							}
						} else {
							more.add( 0, Integer.valueOf( pos ) );
							selectedCount++;
							if( reset ) {
								recentCount++;
							}
						}
					} else if( items != null && foundAll != null && foundAll.length > i && reset && allowAdds ) {
						// A selected number that is not in the cursor becomes an unknown item with
						// initial " ". It is not listed in this pass, but later passes over items
						// can find it.
						final NotifyItem caller = new NotifyItem();
						caller.key = AppSettings.normalizeNumber( foundAll[i], true, false, true );
						caller.slot = 0;
						final String formatted = AppSettings.formatNumber( caller.key, false );
						caller.title = formatted;
						caller.subText = formatted;
						caller.text = formatted;
						caller.extraText = " ";
						caller.colorValue = -1;
						caller.dirty = true;
						items.add( caller );
						extraCount++;
					}
				}
			}
			frequentCount = selectedCount;
		}
		resetNeeded = false;
		// Remembers the query so that longer queries starting with it can skip the scan.
		if( more.size() == 0 && !ViewUtils.isEmpty( query ) ) {
			noMatchPrefix = query;
		}

		// The only recent entry is also the only match
		if( frequentCount == 1 && more.size() == 2 && ( (Integer)more.get( 0 ) ).compareTo( (Integer)more.get( 1 ) ) == 0 ) {
			more.remove( 1 );
			frequentCount = 0;
		}
		return more;
	}

	public final Object getItemAt(int position)
	{
		// Same mapping as getItem, but negative positions give null, which lets getView ask for
		// the neighbours of the first row.
		if( cursor != null && items != null && filtered != null && position >= 0 ) {
			if( extraItems != null && extraItems.size() > 0 && position >= filtered.size()
					&& extraItems.size() > position - filtered.size() ) {
				return extraItems.get( position - filtered.size() );
			}
			if( position >= filtered.size() ) {
				return null;
			}
			return items.get( (Integer)filtered.get( position ) );
		}
		return null;
	}

	/**
	 * Builds an action row for the typed text. Contact id -3 and the negative retries value set it
	 * apart from real rows, and the initial "-" groups all action rows together. The ticker letter
	 * and title depend on the kind: -4 new message, -3 web search, -2 call history, -1 add to
	 * contacts.
	 */
	public final NotifyItem createSpecialItem(int what, String extraText)
	{
		final NotifyItem contactNumber = new NotifyItem();
		contactNumber.colorValue = -3;
		contactNumber.key = AppSettings.normalizeNumber( extraText, true, false, true );
		contactNumber.address = contactNumber.key;
		contactNumber.extraText = "-";
		switch( what ) {
			case -4:
				contactNumber.title = ViewUtils.getStringSafe( context, R.string.newmessage );
				contactNumber.ticker = "S";
				break;
			case -3:
				contactNumber.title = ViewUtils.getStringSafe( context, R.string.searchon ) + " Google";
				contactNumber.ticker = "G";
				break;
			case -2:
				contactNumber.ticker = "?";
				contactNumber.title = ViewUtils.getStringSafe( context, R.string.callhistory );
				break;
			case -1:
				contactNumber.title = ViewUtils.getStringSafe( context, R.string.addtocontacts );
				contactNumber.ticker = "+";
				break;
		}
		contactNumber.retries = what;
		return contactNumber;
	}

	public final int indexOfSelected(String text)
	{
		int count = 0;
		// The text is normalized and compared with each selected key after a second normalization.
		// It returns the index of the first equal key, or -1. A text that normalizes to empty
		// never matches.
		final String xClip = AppSettings.normalizeNumber( text, true, true, true );
		for( final Object entry : selectedItems ) {
			final String key = ( (NormalizedKey)entry ).normalizedKey;
			if( key != null && xClip != null && xClip.length() != 0
					&& key.equals( AppSettings.normalizeNumber( xClip, true, true, true ) ) ) {
				return count;
			}
			count++;
		}
		return -1;
	}

	public final SpannableString highlightMatch(String text)
	{
		// Highlights only the first match of filterPattern. It returns null when there is no
		// match, so the caller shows plain text.
		if( text != null && filterPattern != null ) {
			final Matcher matcher = filterPattern.matcher( text );
			if( matcher.find() ) {
				final SpannableString span = new SpannableString( text );
				final BackgroundColorSpan bcs = new BackgroundColorSpan( highlightColor );
				span.setSpan( bcs, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
				return span;
			}
		}
		return null;
	}

	public final void configureSwipe(SMSCallRelativeLayout box, boolean disabled, int flags)
	{
		// The row's parent must be an ItemFrameLayout; it becomes the swipe target, and the SIM
		// slot is taken from the item's flags.
		final ItemFrameLayout itemView = (ItemFrameLayout)box.getParent();
		box.itemFrame = itemView;
		final SwipeTouchListener handler = box.touchHandler;
		handler.parentLayout = itemView;
		handler.simSlot = AppSettings.getDefaultSim( flags );
		handler.simResolved = false;
		// Recycled rows may have been disabled earlier, so swiping is enabled first and disabled
		// again by the global setting or the caller.
		box.setDisabled( false );
		if( AppSettings.swipeDisabled ) {
			box.setDisabled( true );
			return;
		}
		if( disabled ) {
			box.setDisabled( true );
		}
	}

	public final void updateScale()
	{
		// The scaled item size is computed but not used
		Math.round( Math.round( pickerHost.getTextSize( 0 ) * pickerHost.scale ) );
	}
}
