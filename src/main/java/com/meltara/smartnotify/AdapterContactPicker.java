/*
 * Backs a contact-picking list. Data rows from a contacts cursor are read once into the
 * contactsitems cache, and a list of cache positions (contactsindex) decides which rows show and
 * in what order. Matched recent numbers are pinned as a block at the top, and optional extra
 * option rows are appended after the list. The constructor and ChangeCursor build that list
 * directly, while UpdateSearch builds a pending list that only takes effect in
 * SetNewContactsIndex. CreateSections derives the letter index from the current list, selected
 * numbers live in sc for multiselect, and getView binds rows while ImageDownloaderTask fills
 * photos, last-call text and flags off the UI thread.
 */
package com.meltara.smartnotify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SectionIndexer methods read sections and alphaIndexer directly, so they expect
 * CreateSections to have produced a non-null sections array before the list asks for sections.
 */
public class AdapterContactPicker extends BaseAdapter implements SectionIndexer{

	LayoutInflater inflater;
	private Cursor cursor;
	boolean showflags;
	final Bitmap nopicture;
	String displayname;
	String sortkey; //DISPLAY_NAME or SORT_KEY
	public boolean firstshot;
	boolean multiselect;
	boolean showdetail;
	boolean oneperson;
	/**
	 * When true, recent numbers that match no contact row are turned into unknown-number items,
	 * and selected unknown numbers stay listed in show-selected-only mode.
	 */
	boolean displayunknownnumbers=true;
	View selectedbutton;
	String unknownnumbertext;
	/**
	 * Row count last reported by getCount, recomputed on every getCount call.
	 */
	public int displayedcount=0;
	
	/**
	 * Distinct rows without the recent block: list size minus the recents that duplicate a contact
	 * row further down, plus recent numbers that have no contact.
	 */
	public int totalcount=0;
	/**
	 * Character position in sortkey that section labels are taken from; CreateSections raises it
	 * when every row would fall into one section.
	 */
	int sectionsoffset;
	/**
	 * Uppercase prefix that rows must share to take part in sections at the current offset. It
	 * grows by one label each time the offset grows, and getView highlights it in names.
	 */
	String sectionsbegin;
	public String[] sections;
	/**
	 * Section label mapped to the first list position whose sortkey has that label at the current
	 * offset; "#" maps to 0 when recents are shown.
	 */
	public HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();  
	/**
	 * Filled during a search with contact id (as a decimal string) mapped to the cache position of
	 * a matching mimetype 2 or 3 row. Those rows are not listed themselves, but they let later
	 * rows of the same contact match and add their text to that contact's rows in getView.
	 */
	public HashMap<String, Integer> filteredcontactstable;
	boolean showindex;
	boolean t9search;
	Context mContext;
	ContactItem[] numberoptionsitem;	
	/**
	 * Whole-string regex from CheckPattern(filter, true), tested against dianame while filtering.
	 */
	String searchpattern;
	/**
	 * Case-insensitive regex from CheckPattern(filter, false), used with find() to highlight
	 * matches in names and numbers; null when the filter is empty or the pattern failed to
	 * compile.
	 */
	Pattern compiledpattern;
	SNFunctions info;
	/**
	 * Same formula as totalcount, but taken inside GetContactsIndex whenever recents were
	 * processed outside show-selected-only mode.
	 */
	public int totalcountdatacursor=0;
	int hightlightcolor;
	int basecolor;
	String filter;
	/**
	 * Numbers selected in multiselect mode, in selection order; GetNumbers and FillNumbers convert
	 * it to and from a semicolon-separated string.
	 */
	ArrayList<PhoneNumber> sc;
	private OnTouchCallBack mCallback;	
	/**
	 * Extra rows shown after the indexed rows: either the three number options from
	 * AddNumberOptions or the person's items from AddContactItems. getItem maps positions past
	 * contactsindex into this list.
	 */
	ArrayList<ContactItem> otherItems;
	/**
	 * Registered through SetOnTouchCallback; itemlistener calls it first and stops handling the
	 * click when it returns true.
	 */
	public interface OnTouchCallBack {
        boolean onTouch(final ContactItem contact);
    }
	
	AlphaSelector as;
	String recentnumbers;
	/**
	 * Tells the next GetContactsIndex to recount recents and add unknown recent numbers; set when
	 * a new recent list arrives and cleared after every index build.
	 */
	boolean updaterecentnumbers;
	boolean showselectedonly;
	boolean searchinprogress;
	/**
	 * Recent entries pointing at a contact row that is also present in the main list, counted by
	 * AppendTolist.
	 */
	int knowninrecent;
	/**
	 * Recent numbers with no contact row, which AppendTolist adds to contactsitems as unknown
	 * items.
	 */
	int unknowninrecent;
	/**
	 * List built by UpdateSearch and waiting for SetNewContactsIndex; it is null once applied.
	 */
	ArrayList<Integer> newcontactsindex;
	int newtotalcount;
	
	/**
	 * recentnumbers is a semicolon-separated list, and a non-null value makes the first build add
	 * unknown recent numbers. The list is only built when items is non-null, so a null cursor
	 * leaves contactsindex null until ChangeCursor.
	 */
	public AdapterContactPicker(final Context context, SNFunctions infofunctions, Cursor items, String newdisplayname, String newsortkey, String recentnumbers) {
		this.info = infofunctions;
		this.cursor = items;	
		this.mContext = context;		
		this.recentnumbers=recentnumbers;
		if(recentnumbers!=null)
			updaterecentnumbers=true;
		
		inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		nopicture = info.GetUnknownContactBitmap(true, false, false);
		sc=new ArrayList<PhoneNumber>();		
		SetSortKey(newsortkey);
		
		unknownnumbertext=Prefs.GetString(context,R.string.unknownumber);		
		displayname=newdisplayname; 
		showindex=false;
		t9search=false;
				
		if(Prefs.language.equals("auto"))
		{
			Locale loc = Locale.getDefault();
			loc.getLanguage();
		}

		// Highlight color for search matches and section prefixes, and the header text color, both
		// picked from the current theme's color arrays.
		hightlightcolor = context.getResources().getColor(SNFunctions.linecolor[info.GetThemeNumber(0)]);
		basecolor = context.getResources().getColor(SNFunctions.dialercolors[info.GetThemeNumber(3)]);
		// One density-independent pixel in pixels; SetLayoutMargin multiplies its dp arguments by
		// this.
		info.pixelsize = StaticFunctions.convertDpToPixels(context,1);
		if(items!=null)
		{
			// searchlimit and the cache are still null here, so this is a full first read of the
			// cursor.
			contactsindex = GetContactsIndex(cursor, null, contactsindex);			
			sectionsoffset=0;
			sectionsbegin="";
			// Example: 50 listed positions including 3 recents that are also contacts, plus 2
			// unknown recent numbers, give 50 - 3 + 2 = 49.
			if(contactsindex!=null)
				totalcount=contactsindex.size()-knowninrecent+unknowninrecent;			
		}
	}	
	
	void SetSortKey(String newsortkey)
	{
		// A null key picks DISPLAY_NAME below Honeycomb and the provider's "sort_key" column on
		// later versions.
		if(newsortkey==null)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				this.sortkey=ContactsContract.Contacts.DISPLAY_NAME;
			else				
				this.sortkey="sort_key";
		}
		else
			this.sortkey=newsortkey;
	}

	public void SetUnknownNumbersCount(int count){ unknownnumberscount=count;	}
	/**
	 * Stores the selection label and button, then refreshes the label at once.
	 */
	public void SetSelectedView(TextView tsc, View selectbutton){selectedview=tsc; selectedbutton=selectbutton; SetSelectedText(); }

	//---position sorting---
	int steps=0;		
	/**
	 * Number of entries at the top of contactsindex that form the recent-numbers block. getView,
	 * CreateSections and SelectAll treat positions below it separately.
	 */
	int recentssize = 0;	
	int unknownnumberscount=0;
	/**
	 * Every row read from the cursor, in cursor order, followed by unknown recent numbers appended
	 * later. ChangeCursor drops it when the cursor changes, so the next build rereads the rows.
	 */
	ArrayList<ContactItem> contactsitems;
	/**
	 * Cache positions in display order; the same position can appear twice when a contact is both
	 * a recent and a normal row.
	 */
	ArrayList<Integer> contactsindex;
	/**
	 * Filter that last produced no rows; a longer filter starting with it returns the previous
	 * list without scanning.
	 */
	String searchlimit;

	/**
	 * Stores position in the slot of the first recent number that ComparePhoneNumber matches with
	 * number. Later accepted rows with the same number overwrite the slot, so the last one wins.
	 * Returns false when there is no match or there are no recents.
	 */
	boolean CheckRecentPosition(String[] recentslist, int[] positionlist, String number, int position)
	{
		if(recentslist==null || recentslist.length==0 || positionlist==null)
			return false;
		int size=recentslist.length;
		for (int i = 0; i < size; i++) 
			if(StaticFunctions.ComparePhoneNumber(recentslist[i],number))
			{
				positionlist[i]=position;
				return true;
			}
		return false;
	}

	/**
	 * Moves found recents to the front of list by walking positionlist backwards and inserting
	 * each at index 0, so their order follows recentslist: positions [5,-1,9] give [5,9,...].
	 * Slots still at -1 become new unknown ContactItems appended to contactsitems, but only when
	 * addrecents and displayunknownnumbers both hold. They are not put into list in this call and
	 * only become listable on a later build that scans the cache. Returns how many positions were
	 * inserted.
	 */
	int AppendTolist(ArrayList<Integer> list, int positionlist[], boolean addrecents, String recentslist[])
	{
		int k=0;
		if(list==null || positionlist==null || positionlist.length==0)
			return k;
		if(addrecents)
		{
			// The counters restart only when recents are recounted; otherwise they keep earlier
			// values, which the callers' total formulas still use.
			knowninrecent=0;
			unknowninrecent=0;
		}
		for (int i = positionlist.length-1; i >=0 ; i--) 
			if (positionlist[i]!=-1)			
			{								
				// In show-selected-only mode only unknown numbers (person -1) are pinned at the
				// top.
				if(showselectedonly)
				{
					ContactItem ci = contactsitems.get(positionlist[i]);
					if(ci!=null && ci.person==-1)
					{
						list.add(0,positionlist[i]);
						k++;
						if(addrecents)
							knowninrecent++;
					}
				}
				else
				{
					list.add(0,positionlist[i]);
					k++;
					if(addrecents)
						knowninrecent++;
				}
			}
			else if(contactsitems!=null && recentslist!=null && recentslist.length>i)
				if (addrecents && displayunknownnumbers)
				{
					// recent number without a contact
					ContactItem contactitem = new ContactItem();
					if(contactitem!=null)
					{
						contactitem.number=StaticFunctions.RepairNumber(recentslist[i], true, false);
						contactitem.mimetype=0;
						contactitem.name=StaticFunctions.FormatPhoneNumber(contactitem.number, false);
						contactitem.dianame=contactitem.name;
						contactitem.locasename=contactitem.name;
						contactitem.firstchar=" ";
						contactitem.firstchar=" ";
						contactitem.person=-1;
						// fillit marks the lowercase and diacritic-free fields as already set, so
						// the search loop keeps these values instead of deriving them again.
						contactitem.fillit=true;
						
						contactsitems.add(contactitem);						
						unknowninrecent++;
					}
				}
		return k;
	}

	/**
	 * Expands a query into one character group per input character by recursing on the tail and
	 * prepending the head, so recursion depth equals query length. With t9 each digit becomes that
	 * key's letters from values ("2" gives values[2]); other characters stay as they are. An empty
	 * string gives an empty list.
	 */
	public static List<String> possibleValues(String in,boolean t9)
	{
		List<String> list;
		if(in.length() >= 1)
		{
			list = possibleValues(in.substring(1),t9);
			String s = in.charAt(0) + "";
			if(t9 && s.matches("[0-9]"))
			{
				int n = Integer.parseInt(s);
				list.add(0,values[n]);
			}
			else
			{
				list.add(0, s);
			}
		}
		else list = new ArrayList<String>();
		return list;
	}

	// letters on each dial key, indexed by digit
	public static String[] values={" 0","1","abc2\u0430\u0431\u0432\u0433\u05d3\u05d4\u05d5","def3\u0434\u0435\u0451\u0436\u0437\u05d0\u05d1\u05d2","ghi4\u0438\u0439\u043a\u043b\u05de\u05e0","jkl5\u043c\u043d\u043e\u043f\u05d9\u05db\u05dc\u05da","mno6\u0440\u0441\u0442\u0443\u05d6\u05d7\u05d8\u05dd\u05e0","pqrs7\u0444\u0445\u0446\u0447\u05e8\u05e9\u05ea","tuv8\u0448\u0449\u044a\u044b\u05e6\u05e7\u05e5","wxyz9\u044c\u044d\u044e\u044f\u05e1\u05e2\u05e4\u05e3",};


	/**
	 * Turns the groups from possibleValues into character classes joined by \s*, so spaces inside
	 * a name are skipped: T9 query "23" gives "[values[2]]\s*[values[3]]". forfilter wraps the
	 * result in .* for the whole-string Pattern.matches test; otherwise it is left bare for find()
	 * highlighting. Digit 0 maps to the class " 0", so it also matches a space.
	 */
	String CheckPattern(String query, boolean forfilter)
	{
		if(query==null)
			return null;

		List<String> values = AdapterContactPicker.possibleValues(query, t9search);

		StringBuilder sb = new StringBuilder();				
		int i=0;
		for(String value : values)
		{
			sb.append("[");
			sb.append(value);
			sb.append("]");
			if(i!=values.size()-1)
				sb.append("\\s*");
			i++;
		}		
		if(forfilter)
			return ".*"+sb.toString()+".*";
		else
			return sb.toString();
	}

	/**
	 * Joins the non-empty values of those named columns that the cursor has, with " | " between
	 * them; missing columns are skipped, and null or empty data gives "". Example: data1 "A",
	 * data6 null and data4 "B" give "A | B".
	 */
	String AppendStringFields(Cursor cursor, String[] data)
	{
		String output="";
		if(data==null || data.length==0)
			return output;

		for (String one : data) 
		{
			int field = cursor.getColumnIndex(one);
			if (field!=-1)
			{
				String value = cursor.getString(field);			
				if(value!=null && value.length()>0)
				{
					if(output.length()>0)
						output+=" | ";
					output+=value;
				}
			}
		}

		return output;
	}

	/**
	 * Builds the list of cache positions for filter, where null or empty means no text filter. The
	 * first call reads the cursor into contactsitems, and later calls reuse the cache. Side
	 * effects used elsewhere: recentssize, knowninrecent, unknowninrecent, oneperson,
	 * searchpattern, compiledpattern, filteredcontactstable, searchlimit and totalcountdatacursor.
	 * Returns null for a missing or closed cursor, or when the cache turns out shorter or holds a
	 * null item. Returns an empty list for an empty cursor.
	 */
	ArrayList<Integer> GetContactsIndex(Cursor cursor, String filter, ArrayList<Integer> oldcontactsindex)
	{
		if(cursor==null || cursor.isClosed()) return null;
		
		// a filter extending one that matched nothing cannot match anything either
		if(searchlimit!=null && searchlimit.length()>0 && filter!=null && filter.startsWith(searchlimit))
			return oldcontactsindex;
		
		int size=cursor.getCount();
		if(size==0) return new ArrayList<Integer>(0);

		String[] recentslist=null;
		int recentsize=0;
		if(recentnumbers!=null && recentnumbers.length()>0)
		{
			recentslist = recentnumbers.split("[;]");			
			recentsize = recentslist.length;
			recentssize=0;
		}
		else
			recentssize=0;
				
		int[] positionlist=null;
		if(recentsize>0)
		{
			// Each recent number gets a slot holding the cache position that matched it; -1 means
			// none has matched yet.
			positionlist = new int[recentsize];		
			for (int i = 0; i < recentsize; i++) 
				positionlist[i]=-1;
		}
				
		ArrayList<Integer> contactsindex = new ArrayList<Integer>();
		HashMap<String, Integer> contactstable = new HashMap<String, Integer>();				
		
		boolean fillcontactsarray = false;

		// A null cache means a first build: rows are read one by one and the cursor is advanced at
		// the end of each iteration. Later builds walk the cache instead, whose size can exceed
		// the cursor's count by the appended unknown recents.
		if(this.contactsitems==null)//first run, read items from cursor
		{
			this.contactsitems= new ArrayList<ContactItem>();
			fillcontactsarray = true;		
			cursor.moveToFirst();				
		}
		else
			size=this.contactsitems.size();
		ContactItem contactitem;
		boolean ischecked;		
		int person=-1;
		// oneperson stays true while every accepted row belongs to a single contact id.
		oneperson = true; 
		searchpattern=null;
		compiledpattern=null;
		steps=0;
		int filterlength=0;
		if(filter!=null)
			filterlength = filter.length();
		if(filterlength>0)
		{
			// If compiling fails, compiledpattern stays null, so only highlighting is lost;
			// searchpattern is still tried per row inside the try below.
			searchpattern = CheckPattern(filter, true);
			
			try {
				compiledpattern = Pattern.compile(CheckPattern(filter, false), Pattern.CASE_INSENSITIVE);
			} catch (Exception e) {
				compiledpattern=null;
			}
		}				

		// Filter normalised as a phone number, for substring tests against stored numbers.
		String filterednumber = StaticFunctions.RepairNumber(filter, true, false);
		// The sibling table is reset for each build only in these modes; otherwise it keeps its
		// previous content, or stays null if never created.
		if(info.activitytype==0 || info.activitytype==5 || multiselect)
		{
			if(filteredcontactstable==null)		
				filteredcontactstable = new HashMap<String, Integer>();
			else
				filteredcontactstable.clear();
		}
				
		for (int i = 0; i < size; i++) 
		{
			if(fillcontactsarray)
			{
				contactitem = new ContactItem();	
				// Any missing column or read error skips the rest of this row's fields, yet the
				// partly filled item is still cached, so cache positions keep matching cursor
				// rows.
				try {
					contactitem.mimetype=StaticFunctions.GetContactMimeType(cursor.getString(cursor.getColumnIndex("mimetype")));
					contactitem.name = cursor.getString(cursor.getColumnIndex(displayname));
					// For mimetype 2 and 3 the stored number is several data columns joined, and
					// it also replaces the name except in activity type 5.
					if(contactitem.mimetype==2 || contactitem.mimetype==3)
					{
						contactitem.number = AppendStringFields(cursor, new String[]{"data1","data6","data4","data5"});
						if(info.activitytype!=5)
							contactitem.name=contactitem.number;
					}
					else
						contactitem.number = cursor.getString(cursor.getColumnIndex("data1"));
					contactitem.sortkey = cursor.getString(cursor.getColumnIndex(sortkey));
					// A row without a sortkey is labelled "?" and grouped under a blank first
					// char.
					if(contactitem.sortkey==null || contactitem.sortkey.length()<=0){
						contactitem.firstchar=" ";
						contactitem.name="?";												
					}
					else
						contactitem.firstchar=StaticFunctions.GetBigCharFromString(contactitem.sortkey,0).toUpperCase();
					
					// Phone numbers (mimetype 0) are normalised for comparison; other values are
					// lowercased, except for mimetype 2, which keeps its case.
					if(contactitem.mimetype==0)
						contactitem.number = StaticFunctions.RepairNumber(contactitem.number, true, false);
					else if(contactitem.number!=null && contactitem.mimetype!=2)
						contactitem.number=contactitem.number.toLowerCase();				
					contactitem.person=cursor.getInt(cursor.getColumnIndex("contact_id"));		
					contactitem.numbertype=cursor.getInt(cursor.getColumnIndex("data2"));
					contactitem.starred=cursor.getInt(cursor.getColumnIndex("starred"));		
					contactitem.numbertypestring=cursor.getString(cursor.getColumnIndex("data3"));				
				}
				catch(Exception e){}
				
				if(this.contactsitems==null)
					return null;
				
				contactsitems.add(contactitem);
			}
			else//already initialized
			{
				if(this.contactsitems==null || i >= this.contactsitems.size())
					return null;
				contactitem = this.contactsitems.get(i);
			}
			if(contactitem==null)
				return null;
																						
			// Rows with an empty number are cached but never listed.
			if(contactitem.number!=null && contactitem.number.length()>0)
			{
				steps++;

				// Lowercase and diacritic-free copies of the name (of the number for mimetype 2)
				// are computed only once a filter is in use, and only once per item thanks to
				// fillit.
				if(filterlength>0 && ! contactitem.fillit)
				{
					if(contactitem.mimetype!=2)
					{
						if(contactitem.name!=null)
							contactitem.locasename = contactitem.name.toLowerCase();
					}
					else
						if(contactitem.number!=null)
							contactitem.locasename = contactitem.number.toLowerCase();
					
					contactitem.dianame=StaticFunctions.RemoveDia(contactitem.locasename);
					contactitem.fillit=true;
				}

				// First test: without a filter only phone (0) and email (1) rows qualify. With a
				// filter, mimetype 2 and 3 rows with text also qualify, as does any row whose
				// number contains the normalised filter.
				try {
					// number|person keys drop repeated rows of the same number for one contact,
					// keeping the first in cache order. The name test then passes with no filter,
					// for a known contact whose name contains the filter words, for a contact
					// already recorded by an earlier 2/3 row, for a diacritic-free name matching
					// the regex, or for a number containing the filter. The table fills during the
					// scan, so only rows after the 2/3 row benefit.
					if((filterlength>0 || contactitem.mimetype==0 || contactitem.mimetype==1) &&
							//phone vs. email vs. notes
							(contactitem.mimetype==0 || contactitem.mimetype==1 ||
								((contactitem.mimetype==2 || contactitem.mimetype==3) && contactitem.number!=null && contactitem.number.length()>0) || 
								(filterednumber!=null && contactitem.number!=null && contactitem.number.contains(filterednumber))))
						if(contactstable.containsKey(contactitem.number+"|"+contactitem.person) == false)
							if(contactitem.name==null || 
									filter==null || 
									(contactitem.person!=-1 && (Prefs.ContainsWords(contactitem.name, filter) ||
									    Prefs.ContainsWords(contactitem.locasename, filter))) ||
									(filteredcontactstable!=null && contactitem.person!=-1 && filteredcontactstable.containsKey(Integer.toString(contactitem.person))) ||
									(contactitem.person!=-1 && searchpattern!=null && searchpattern.length()>0 && Pattern.matches(searchpattern, contactitem.dianame)) ||
									filterednumber==null ||
									(contactitem.number!=null && contactitem.number.contains(filterednumber)))
							{
								// Matching 2/3 rows are not listed; they only record their
								// contact, so its phone rows match and getView can show this row's
								// text beside them.
								if((contactitem.mimetype==2 || contactitem.mimetype==3) && filteredcontactstable!=null)
									filteredcontactstable.put(Long.toString(contactitem.person),i);
								else
								{							
									// In show-selected-only mode only selected numbers are listed,
									// and only selected known contacts get recent slots.
									ischecked=false;	
									if(showselectedonly)
										ischecked=GetChecked(contactitem.number);
									if(!showselectedonly || (ischecked && contactitem.person>=0))
										CheckRecentPosition(recentslist, positionlist, contactitem.number, i);
									
									// Unknown-person rows, such as cached unknown recents, enter
									// the main list only in show-selected-only mode, and then
									// ahead of everything else. Outside that mode the recent slot
									// recorded above still brings them in through the recents
									// block.
									if(contactitem.person!=-1 || (showselectedonly && displayunknownnumbers))
									{									
										if(oneperson)
										{
											if(person==-1 || person==contactitem.person)
												person=contactitem.person;
											else
												oneperson=false;
										}
										contactstable.put(contactitem.number+"|"+contactitem.person,i);
										if(!showselectedonly || ischecked)
											if(contactitem.person==-1 && showselectedonly)
												contactsindex.add(0,i);//add other numbers to top of array
											else
												contactsindex.add(i);//add normal numbers
									}								
								}
							}				
				} catch (Exception e) {	}
			}

			if(fillcontactsarray)				
				cursor.moveToNext();
		} //for cursor

		if(positionlist!=null)
		{
			// Recents are recounted and unknown recent numbers added when a new recent list
			// arrived, or on a first build when unknown numbers are shown or the activity type is
			// 0.
			recentssize=AppendTolist(contactsindex, positionlist, (updaterecentnumbers || (fillcontactsarray && (displayunknownnumbers || info.activitytype==0))), recentslist);
			if(!showselectedonly)
				totalcountdatacursor=contactsindex.size()-knowninrecent+unknowninrecent;
		}
		updaterecentnumbers=false;
		
		// An empty result is remembered, so that longer filters starting with the same text can
		// skip the scan.
		if(contactsindex.size()==0 && filter!=null && filter.length()>0)
			searchlimit=filter;
		
		// A single recent that is also the only contact row would appear twice: [7,7] becomes [7],
		// and the recent block is dropped.
		if(recentssize==1 && contactsindex.size()==2 && contactsindex.get(0).compareTo(contactsindex.get(1))==0)
		{
			contactsindex.remove(1);
			recentssize=0;
		}
		
		return contactsindex;
	}

	public void SetSectionsBegin(String newsectionsbegin)
	{
		sectionsbegin=newsectionsbegin;
	}
	public String GetSectionsBegin()
	{
		return sectionsbegin;
	}

	public void SetSectionsOffset(int newoffset)
	{
		sectionsoffset=newoffset;
		// Returning to offset 0 also drops the chosen prefix; every call clears firstshot.
		if(sectionsoffset==0)
			sectionsbegin="";
		firstshot=false;
	}

	public int GetSectionsOffset()
	{
		return sectionsoffset;
	}



	/**
	 * Selects every listed number not yet selected, skipping recent rows of known contacts because
	 * the same number is listed again below; unknown recent numbers are selected. Extra rows are
	 * not visited, since the loop stops at the contactsindex size.
	 */
	public void SelectAll()
	{
		if(contactsindex==null || contactsindex.size()==0)
			return;

		for (int i = 0; i < contactsindex.size(); i++) 
		{
			ContactItem ci = (ContactItem) this.getItem(i);
			if(ci!=null && (i>=recentssize || ci.person==-1) && ci.number!=null && !GetChecked(ci.number))
				SwapChecked(ci.number);
			SetSelectedText();
		}
	}

	/**
	 * Converts dp margins to pixels with info.pixelsize (4 becomes 4 * pixelsize) and applies them
	 * only when the view has margin layout params.
	 */
	void SetLayoutMargin(Context context, View view, int left, int top, int right, int bottom)
	{
		if(view==null)
			return;
		int d = info.pixelsize;
		if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) 
		{
	        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
	        params.setMargins(Math.round(left*d), Math.round(top*d), Math.round(right *d), Math.round(bottom *d));
	        view.requestLayout();
	    }
	}

	/**
	 * Rebuilds alphaIndexer and sections from the rows after the recent block, among rows whose
	 * uppercased sortkey starts with sectionsbegin. Each row is labelled by its sortkey character
	 * at sectionsoffset, or by "CH" as one label when StaticFunctions.checkCH is set.
	 * datasetchanged also notifies the list. A null list leaves the old sections array in place,
	 * and an empty list sets it to null.
	 */
	public void CreateSections(boolean datasetchanged)
	{	
		if(alphaIndexer==null)
			alphaIndexer = new HashMap<String, Integer>();
		else
			alphaIndexer.clear();

		if(contactsindex==null)
			return;

		int size = contactsindex.size();
		if(size<=0)
		{
			sections = null;
			if(datasetchanged)
				notifyDataSetChanged();
			return;
		}

		String prevname=null;
		int count;
		String ch = null;
		ContactItem prev;


		// when all items share one section letter, go one character deeper
		do
		{
			boolean repeat=false;
			count = 0;

			prevname=null;
			for(int x = recentssize; x < size; x++) 
			{
				prev = (ContactItem) getItem(x);
				if(prev==null)
					break;

				if(prev.sortkey!=null && prev.sortkey.length()>sectionsoffset && (sectionsbegin.length()==0 || prev.sortkey.toUpperCase().startsWith(sectionsbegin)))
				{
					int numofchars=1;
					if(StaticFunctions.checkCH && prev.sortkey.length()>sectionsoffset+1 && prev.sortkey.substring(sectionsoffset,sectionsoffset+2).toUpperCase().equals("CH"))
						numofchars=2;
					ch = prev.sortkey.substring(sectionsoffset, sectionsoffset + numofchars);
					// count counts changes between consecutive sortkeys, that is, distinct names
					// when the list is sorted.
					if(prevname==null || !prevname.equals(prev.sortkey))
						count++;
					prevname=prev.sortkey;
					ch = ch.toUpperCase();
					// Only the first position of each label is kept; getPositionForSection jumps
					// there.
					if (!alphaIndexer.containsKey(ch))
						alphaIndexer.put(ch, x);
				}				
			}

			// Fewer than two distinct sortkeys give no sections. A single label with several names
			// drills down: "Adam" and "Anna" both give "A" at offset 0, so the offset becomes 1
			// and the prefix "A", and the next pass yields "D" and "N". Sortkeys too short for the
			// new offset drop out, so the loop ends.
			if(count<=1)
				alphaIndexer.clear();
			else if(alphaIndexer.size()==1)
			{
				alphaIndexer.clear();
				sectionsoffset++;
				sectionsbegin+=ch;
				repeat=true;
			}

			if(!repeat)
				break;
		}
		while(true);

		// "#" marks the recent block at the top, and only at the outermost level.
		if(recentssize>0 && sectionsoffset==0)
			alphaIndexer.put("#",0);

		Set<String> sectionLetters = alphaIndexer.keySet();
		// create a list from the set to sort
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		// Labels are ordered with the default locale's collator at secondary strength, so case
		// differences do not affect order while accents still do.
		Collator usCollator = Collator.getInstance(Locale.getDefault());
		usCollator.setStrength(Collator.SECONDARY);	
		Collections.sort(sectionList, usCollator);

		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
		if(datasetchanged)
			notifyDataSetChanged();
	}

	public void SetShowFlags(boolean sf)
	{		
		showflags=sf;
	}

	/**
	 * Inverse of FillNumbers: selected numbers joined by ";", or "" when nothing is selected.
	 */
	public String GetNumbers()
	{
		String numbers="";
		for (PhoneNumber pn : sc) {

			if(numbers.length()>0)
				numbers+=";";
			numbers+=pn.phonenumber;
		}	
		return numbers; 
	}

	public void SetAlphaSelector(AlphaSelector newas)
	{
		this.as=newas;
	}

	public void SetOptions(boolean multiselectvalue, boolean showdetailvalue, boolean showindexvalue, boolean t9searchvalue)
	{
		multiselect=multiselectvalue;
		showdetail=showdetailvalue;
		showindex=showindexvalue;
		t9search=t9searchvalue;
	}


	public void SetShowSelectedOnly(boolean value)
	{
		showselectedonly=value;
	}

	public void clearSelection()
	{
		if(sc!=null)
		{
			sc.clear();
			SetSelectedText();
		}
	}

	/**
	 * Replaces the selection with the ';'-separated numbers, each becoming a PhoneNumber; a null
	 * or empty string just clears it.
	 */
	public void FillNumbers(String numbers)
	{
		if(sc!=null)
		{
			sc.clear();

			if(numbers!=null && numbers.length()>0)
			{
				String[] separatednumbers = numbers.split(";");
				for (int i = 0; i < separatednumbers.length; i++) 
				{
					sc.add(new PhoneNumber(separatednumbers[i]));
				}
			}
			SetSelectedText();
		}
	}

	public void SetOnTouchCallback(OnTouchCallBack callback) {
        mCallback = callback;
    }

	TextView selectedview;
	/**
	 * Updates the label only in multiselect mode, after SetSelectedView has supplied it and a list
	 * exists; the text is a fixed resource string.
	 */
	private void SetSelectedText()
	{
		if(multiselect && selectedview!=null && contactsindex!=null)
		{		
			String selected = String.format(Prefs.GetString(mContext,R.string.copy));
			selectedview.setText(selected);			
		}		
	}

	/**
	 * Applies the list prepared by UpdateSearch and does nothing when none is pending. The old
	 * list is cleared unless it is the same object, because the searchlimit shortcut can hand back
	 * the old list itself. Activity type 5 then restarts sections from offset 0 and pushes them to
	 * the AlphaSelector.
	 */
	public void SetNewContactsIndex()
	{
		if(newcontactsindex!=null)
		{
			notifyDataSetInvalidated();
			if(contactsindex!=null && contactsindex!=newcontactsindex)
				contactsindex.clear();
			
			contactsindex = newcontactsindex;
			totalcount = newtotalcount;
			
			newcontactsindex=null;

			if (info.activitytype == 5)
			{
				sectionsoffset = 0;
				sectionsbegin = "";
				CreateSections(true);
				if (as != null) {
					as.setLetters(sections);
					as.SetIndexer(alphaIndexer);
				}
			}			
			SetSelectedText();
			notifyDataSetChanged();
		}
	}

	/**
	 * Lowercases the filter and builds the filtered list into newcontactsindex without showing it;
	 * SetNewContactsIndex displays it. recentssize, the filter and the search patterns change here
	 * already. searchlimit is cleared first, so each call rescans the cache, and the total is
	 * refreshed only for an empty filter. Returns the new row count, or newtotalcount when the
	 * build failed.
	 */
	public int UpdateSearch(String filter) 
	{
		if(filter!=null)
			filter=filter.toLowerCase();

		recentssize = 0;
		searchlimit = null;
		newcontactsindex = GetContactsIndex(cursor, filter, contactsindex);
		this.filter = filter;
		if(newcontactsindex!=null && (filter==null || filter.length()==0))
			newtotalcount = newcontactsindex.size()-knowninrecent+unknowninrecent;
		return (newcontactsindex!=null? newcontactsindex.size() : newtotalcount);
	}

	/**
	 * Takes a new ';'-separated recent list; the next index build recounts recents and adds
	 * unknown ones.
	 */
	public void UpdateRecentNumbers(String recentnumbers)
	{
		this.recentnumbers=recentnumbers;
		this.updaterecentnumbers=true;
		knowninrecent=0;
	}

	/**
	 * Swaps the data source. The old cursor is closed unless in T9 mode, and a different cursor
	 * drops the cache, so getItem returns null until a rebuild rereads rows. A null cursor also
	 * clears the list. With index set, the list, the sections (when showindex) and the selection
	 * label are rebuilt now. Returns the number of listed rows, or totalcount when there is no
	 * list.
	 */
	public int ChangeCursor(Cursor newcursor, String filter, String newdisplayname, boolean index, String newsortkey, String recentnumbers)
	{		
		if(cursor!=null && cursor!=newcursor)
			if(t9search==false)
				cursor.close();
		if(cursor!=newcursor)
			if(contactsitems!=null)
			{
				contactsitems.clear();
				contactsitems=null;
			}

		cursor=newcursor;	
		if(filter!=null)
			filter=filter.toLowerCase();
		this.filter=filter;
		displayname=newdisplayname;
		SetSortKey(newsortkey);
		recentssize=0;
		searchlimit=null;
		if(recentnumbers!=null && !recentnumbers.equals(this.recentnumbers))
		{
			this.recentnumbers=recentnumbers;
			updaterecentnumbers=true;	
		}
		if(cursor==null)//destroying adapter
			contactsindex=null;
		
		numberoptionsitem=null;
		if(index)
		{
			contactsindex = GetContactsIndex(cursor, filter, contactsindex);
			sectionsoffset=0;
			sectionsbegin="";

			if(showindex)
				CreateSections(true);
			else
				if(t9search==false)
					notifyDataSetChanged();
			if(t9search==false)
				SetSelectedText();
		}
		return (contactsindex!=null? contactsindex.size() : totalcount);
	}	

	/**
	 * Opens the number detail screen for number; mContext has to be an Activity, and a missing
	 * target activity is ignored.
	 */
	void Detail(String number) {
		Intent dialogIntent = new Intent(info.mContext, SmartNotifyNumberDetail.class);

		try {
			dialogIntent.putExtra("number", number);
			((Activity)mContext).startActivity(dialogIntent);
		} catch (ActivityNotFoundException e) {
		}		
    }
	
	/**
	 * Attaches the call/SMS swipe listener on Honeycomb and later unless swiping is disabled in
	 * preferences; clear removes any listener instead.
	 */
	void SetCallSMSOnTouch(View view, String number, View parentview, boolean clear)
    {
		 if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB || Prefs.disableswipeforcallsms)
			 return;
		 
    	 if(clear)
    		 view.setOnTouchListener(null);
  	    else	
  	    {
  	    	int swipetype=-1;
  	    	view.setOnTouchListener(new SwipeCallSMSDismissTouchListener(view, parentview, info.viewhandler, swipetype));
  	    }
    }

	/**
	 * Normalises phonenumber and returns the index of the matching selection in sc, or -1; it is a
	 * linear scan.
	 */
	int getPositionInNumbersList(String phonenumber)
	{
		int i=0;
		String s = StaticFunctions.RepairNumber(phonenumber, true, true);
		for (PhoneNumber pn : sc) {
			if(pn.compare(s))
				return i;
			i++;
		}		
		return -1;
	}

	/**
	 * Toggles phonenumber in the selection; returns true only when it was added, and false when it
	 * was removed or is null.
	 */
	boolean SwapChecked(String phonenumber)
	{
		if(phonenumber==null)
			return false;

		int position = getPositionInNumbersList(phonenumber);		
		if(position != -1)			
		{				
			sc.remove(position);			
		}	
		else
		{			
			sc.add(new PhoneNumber(phonenumber));
			return true;
		}
		return false;
	}

	boolean GetChecked(String phonenumber)
	{
		if(getPositionInNumbersList(phonenumber) != -1)
			return true;
		else
			return false;
	}

	/**
	 * True when the compiled search regex finds a match anywhere in text; false without a pattern
	 * or text.
	 */
	boolean CheckMatcher(String text)
	{
		boolean result=false;
		if(text!=null && compiledpattern!=null)
		{
			Matcher m = compiledpattern.matcher(text);
			result=m.find();
		}
		return result;
	}

	/**
	 * Marks the first regex match in text with the theme highlight color; returns null when there
	 * is no pattern, no text or no match.
	 */
	Spannable GetSpannableMatch(String text)
	{		
		Spannable WordtoSpan = null;
		if(text!=null && compiledpattern!=null)
		{
			Matcher m = compiledpattern.matcher(text);
			if(m.find())
			{
				WordtoSpan = new SpannableString(text);
				WordtoSpan.setSpan(new BackgroundColorSpan(hightlightcolor), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);			
			}
		}

		return WordtoSpan;
	}
	
	/**
	 * Builds one of three option rows for number: position 0 adds to contacts, 1 shows call
	 * history, 2 runs a web search. person -3 marks them as non-contacts, and type = -(position+1)
	 * gives -1, -2 and -3, which itemlistener and ImageDownloaderTask switch on.
	 */
	ContactItem getNewContactItem(int position, String number)
	{
		ContactItem ci = new ContactItem();
		ci.person=-3;
		ci.formattednumber=ci.number=StaticFunctions.RepairNumber(number, true, false);
		ci.firstchar="-";
		switch (position) {
		case 0:
			ci.name=Prefs.GetString(mContext,R.string.addtocontacts);
			ci.sortkey="+";
			break;
			
		case 1:
			ci.sortkey="?";
			ci.name=Prefs.GetString(mContext,R.string.callhistory);
			break;
			
		case 2:
			ci.name=Prefs.GetString(mContext,R.string.searchon)+" Google";
			ci.sortkey="G";
			break;

		default:
			break;
		}
		
		ci.type=-(position+1);		
		return ci;		
	}
	
	/**
	 * An empty number only clears numberoptionsitem and leaves otherItems alone. With at most one
	 * listed row that is missing or not a known contact, the three option rows are created once
	 * and kept until ClearOtherItems.
	 */
	public void AddNumberOptions(String number)
	{
		if(number==null || number.length()==0)
		{
			numberoptionsitem=null;
			return;
		}
		
		if(contactsindex!=null && contactsindex.size()<=1)
		{
			ContactItem ci = (ContactItem) getItem(0);
			if(ci==null || ci.person<0)
				if(otherItems==null)
				{
					otherItems = new ArrayList<ContactItem>();
					otherItems.add(getNewContactItem(0, number));
					otherItems.add(getNewContactItem(1, number));
					otherItems.add(getNewContactItem(2, number));
				}
		}
	}
    
    @Override
    public boolean hasStableIds() {
        return false;
    }



	/**
	 * In T9 mode with an empty filter only the recent block is shown; otherwise the count is
	 * indexed rows plus extra rows.
	 */
	@Override
	public int getCount() { 
		displayedcount=0;
		if(t9search && (filter==null || filter.length()==0)) 
		{
			//T9 without filter displays only the recent numbers
			displayedcount=recentssize;
			return displayedcount;
		}
		else
			if(contactsindex==null) 
				return 0;
			else
			{
				displayedcount=contactsindex.size();	
				if(otherItems!=null && otherItems.size()>0)
					displayedcount+=otherItems.size();
				return displayedcount;
			}
	}

	@Override
	public int getPositionForSection(int section)
	{
		// Section indexes past the end are clamped to the last section.
		if(section>sections.length-1)
			section=sections.length-1;
		return alphaIndexer.get(sections[section]);
	}

	/**
	 * Walks sections from last to first and returns the first whose start is not after position,
	 * so it relies on starts rising with section order. Example: A at 3 and B at 10 give B for 12,
	 * A for 5, and 0 for 1.
	 */
	@Override
	public int getSectionForPosition(int position)
	{
		for (int i = sections.length-1; i >= 0; i--)
			if(position>=alphaIndexer.get(sections[i]))
				return i;
		return 0;
	}

	@Override
	public Object[] getSections()
	{
		return sections;
	}

	void ClearOtherItems()
	{
		if(otherItems!=null)
		{
			otherItems.clear();
			otherItems=null;
		}
	}

	/**
	 * When the first row is a known contact and there are no extra rows yet, asks SNFunctions for
	 * that person's further items to append after the list.
	 */
	void AddContactItems()
	{
		ContactItem ci = (ContactItem) getFastItem(0);
		if(ci!=null && ci.person>=0 && otherItems==null)
			otherItems = info.GetContactItemsList(ci.person, ci.number, true, ci.firstchar);
	}


	/**
	 * Positions below the list size map through contactsindex into the cache, and later positions
	 * go to otherItems. Returns null without a list, cursor or cache, or for an out-of-range
	 * position.
	 */
	@Override
	public Object getItem(int position) 
	{ 
		if(contactsindex==null)
			return null;
		else
			if(otherItems!=null && otherItems.size()>0 && position >= contactsindex.size())
				return otherItems.get(position-contactsindex.size());
			else if (cursor!=null && contactsitems!=null)
			{
				if(position>=contactsindex.size())
					return null;
								
				int i = contactsindex.get(position);
				if(i>=contactsitems.size())
					return null;
				else
					return contactsitems.get(i);
			}
			else
				return null;
	}
	
		
	/**
	 * Like getItem, but it returns null for negative positions and expects every listed cache
	 * position to exist; getView uses it to look up neighbours.
	 */
	public Object getFastItem(final int position)
	{
		if(cursor==null || contactsitems==null)
			return null;
		if(contactsindex==null || position<0)
			return null;
		Object o=null;
			
		if(otherItems!=null && otherItems.size()>0 && position >= contactsindex.size())
			o = otherItems.get(position-contactsindex.size());
		else 
			if(position<contactsindex.size())
				o = contactsitems.get(contactsindex.get(position));
		return o;
	}
	

	/**
	 * The id is the row's cache position, so a recent row and its normal row share one id; extra
	 * rows get -1.
	 */
	@Override
	public long getItemId(int position) 
	{
		if( contactsindex==null || position >= contactsindex.size())
			return -1;
		return contactsindex.get(position);
	}

	/**
	 * Loads, off the UI thread, the slower per-row data for one ContactItem: company, last-call
	 * text and color, number flags and the row image. It writes them into the item, and later
	 * getView calls reuse them. Work and result are dropped when the lastcall view's tag no longer
	 * holds the position taken at creation, or the text scale changed, because the recycled view
	 * now shows another row.
	 */
	class ImageDownloaderTask extends AsyncTask<ContactItem, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private final WeakReference<TextView> companyViewReference;
		private final WeakReference<TextView> lastcallViewReference;
		private final WeakReference<TextView> nameViewReference;
		private final String path;
		private ContactItem ci;
		private boolean readimage;
		float scalefactor;

		/**
		 * lastcallView has to carry the position tag already; getView sets it before creating the
		 * task.
		 */
		public ImageDownloaderTask(ImageView imageView, TextView companyView, TextView lastcallView, TextView nameView, boolean readimage) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			companyViewReference = new WeakReference<TextView>(companyView);
			lastcallViewReference = new WeakReference<TextView>(lastcallView);
			nameViewReference = new WeakReference<TextView>(nameView);
			this.path=lastcallView.getTag().toString();// position before rebinding
			this.readimage=readimage;
			this.scalefactor=info.mScaleFactor;
		}

		@Override
		protected Bitmap doInBackground(ContactItem... params) {
			if(lastcallViewReference!=null) {				
				final TextView lastcallView = lastcallViewReference.get();				
				if (lastcallView==null || !lastcallView.getTag().toString().equals(path) || scalefactor!=info.mScaleFactor)
					return null; //view was rebound to another item
			}
			
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			}
			catch(Exception e){}
			
			
			ci=params[0];			
			// Company is looked up for phone rows, or for every row when showindex is set.
			if(ci.mimetype==0 || showindex)
				params[0].company=IncomingCall.GetPersonCompany(mContext, params[0].person, false, false);
			
			// lastcall doubles as a done marker: "" records that there was no call, so the history
			// is not queried again. Option rows (type < 0) skip this.
			if(ci.lastcall==null && ci.type>=0 && (ci.mimetype==0 || showindex))
			{
				final Prefs.CallHistory lastcall = StaticFunctions.GetLastCall(mContext, ci.number, false, false);
				if (lastcall!=null)
				{
					String lastcalltext = StaticFunctions.GetMyTime(mContext, lastcall.time, 13 ,1, null);						
					String lastcallscreen = String.format(Prefs.GetString(mContext,R.string.lastcontact),lastcalltext);
					params[0].lastcall=lastcallscreen+StaticFunctions.GetDurationText(mContext, (int)lastcall.duration);
					params[0].lastcallcolor = info.GetColorOnType(null, 1, lastcall.type, lastcall.duration, -1L);			
				}	
				else
					ci.lastcall="";
			}

			// Flags and color are read once per item; flagsreaded keeps later binds from querying
			// again.
			if(ci.flagsreaded==false)
			{
				Prefs.NumberFlags nf=Prefs.SetGetNumberFlags(ci.number, null, 1, 0);
				if(nf!=null)
				{
					ci.numberflags = nf.flags;
					ci.color = nf.color;
				}
				ci.flagsreaded=true;
			}
			
			Bitmap bitmap=null;
			if(readimage)
			{
				bitmap = info.GetPersonBitmap(params[0].person, true, false, Prefs.roundcontacts, false);
				
				// Without a photo the fallbacks are tried in order. First the icon color is
				// chosen: the number's own color, else a per-person color from the contact id
				// modulo 10, bounded by the array. Option rows use their type's drawable. Outside
				// showindex, email rows use the email icon and rows with a package name use that
				// app's icon. A letter icon from shortname is the last resort.
				if (bitmap==null)
				{
					int iconcolor=-6250336;//0xFFA0A0A0
					// 0x1000000 = number has its own color
					if((ci.numberflags & 0x1000000L)!=0 && ci.color!=0 && Prefs.fullversion)
						iconcolor=ci.color;
					else
					{
						if(params[0].person>0)
						{
							int colornumber = info.GetThemeNumber(2);
							// For example, person 23 gives color index 3.
							colornumber = params[0].person % 10;
							if(colornumber>=SNFunctions.backgroundcolor.length)
								colornumber=0;
							iconcolor = mContext.getResources().getColor(SNFunctions.backgroundcolor[colornumber]);
						}
					}
					String shortname = ci.name;
					int res = -1;
					float wantedsize = 128;				
					if(params[0].person<0)//number option items
					{
						switch(ci.type)
						{							
						case -3:
							shortname="G";
							if(info.darktheme)
								res=R.drawable.googledark;
							else
								res=R.drawable.google;
							break;
						case -2:
							shortname="?";
							res=R.drawable.info; 
							break;
						case -1:
							res=R.drawable.contacticon; 
							shortname="+";
							break;
						default:
							shortname="?";
							break;
						}
						if(res>0)						
							bitmap = StaticFunctions.getRoundedBitmap(BitmapFactory.decodeResource(mContext.getResources(), res),6 ,info.darktheme,Prefs.roundcontacts, true);
					}
										
					// Outside showindex this can replace an option-row bitmap for email rows or
					// for rows with a package name.
					if(showindex==false)
						switch(ci.mimetype)
						{
						case 1://email
							bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.email);
							break;
							
						default:
							if(ci.packagename!=null)
							{
								bitmap = StaticFunctions.drawableToBitmap(StaticFunctions.GetAppIcon(mContext, ci.packagename));
							}
							break;
						}

					if(bitmap==null)
						bitmap=StaticFunctions.GetBitmapFromLetterOrIcon(iconcolor, -1, shortname, null, 0, wantedsize, true, info.darktheme);
				}
			}
			return bitmap;
		}

		@Override // Once the image is processed, associates it to the imageView
		protected void onPostExecute(Bitmap bitmap) {
			// Repeats the staleness check on the UI thread, since the view may have been rebound
			// while the task ran.
			if (imageViewReference != null) {
				if(lastcallViewReference!=null) {
					final TextView lastcallView = lastcallViewReference.get();
					if (lastcallView==null || !lastcallView.getTag().toString().equals(path) || scalefactor!=info.mScaleFactor)
						return; //view was rebound to another item
				}					
				
				if (ci!=null)
				{
					TextView lastcallview = lastcallViewReference.get();
					if(lastcallview!=null)
					{
						info.SetItemText(lastcallview, -1, ci.lastcall, true, 3, View.GONE, -1,null);
						StaticFunctions.SetItemTextColor(lastcallview, -1, ci.lastcallcolor);	
					}					
				}
				TextView nameview = nameViewReference.get();
				if(nameview!=null && ci!=null)
				{					
					// The number's own color tints the name only with its flag set, a non-zero
					// color and the full version.
					if((ci.numberflags & 0x1000000L)!=0 && ci.color!=0 && Prefs.fullversion)
					{
						StaticFunctions.SetItemTextColor(nameview,-1, ci.color);
						StaticFunctions.SetViewVisibility(nameview, -1, View.VISIBLE);
					}
					else
						StaticFunctions.SetItemTextColor(nameview,-1, info.getLightDarkColorFromResource(R.color.textcolor_light, R.color.textcolor_dark));
				}
				
				
				// Company and image are only touched when this task was allowed to read the image.
				// Without a bitmap the image is hidden but keeps its space.
				if(readimage)
				{
					if(ci!=null)
					{						
						TextView companyview = companyViewReference.get();
						if(companyview!=null)
							info.SetItemText(companyview, -1, ci.company, true, 5, View.GONE, -1,null);
					}
					ImageView imageView = imageViewReference.get();
					if (imageView != null) {				
						if (bitmap != null) {					
							imageView.setImageBitmap(bitmap);
							imageView.setVisibility(View.VISIBLE);
							imageView.setTag(ci.person);
						}
						else{				
							imageView.setVisibility(View.INVISIBLE);
						}
					}
				}				
			}
		}
	}
    
    /**
     * Opens the quick contact card for the row whose position getView stored in the Typ view's
     * tag; a view without that tag still consumes the press.
     */
    View.OnLongClickListener itemlonglistener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			View newv = v.findViewById(R.id.Typ);
			if(newv==null || newv.getTag()==null)
                return true;
            int position = (Integer)newv.getTag();
            ContactItem ci = (ContactItem) getItem(position);
            if(ci==null)
            	return false;   
            
            StaticFunctions.showQuickContact(mContext, v, ci.person, 1);
            return true;
		}
    };
    
    /**
     * Rows are not enabled as list items; clicks reach itemlistener through the row's backview
     * instead.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
    
    /**
     * Time of the last accepted click, for the 500 ms guard.
     */
    long lastclick;
    /**
     * Handles a click in order: debounce, then the callback, then option rows by type. After that,
     * showdetail opens details by mimetype, multiselect toggles the number and its checkbox, and
     * otherwise the number and name go back to the calling Activity as NUMBER and NAME before it
     * finishes.
     */
    View.OnClickListener itemlistener = new View.OnClickListener() {
		public void onClick(View v) {
			long time=System.currentTimeMillis();
			// ignore repeated clicks within 500 ms unless selecting multiple items
			if(lastclick > time - 500 && multiselect==false)
				return;
			lastclick = time;
			
            View newv = v.findViewById(R.id.Typ);
            if(newv==null || newv.getTag()==null)
                return;
            int position = (Integer)newv.getTag();
            ContactItem ci = (ContactItem) getItem(position);
            if(ci==null)
            	return;
            
            if(mCallback!=null && mCallback.onTouch(ci))
                return;
            
            if(ci.type<0 && ci.number!=null)
            	switch(ci.type)
            	{
            	case -3: //google
            		info.CheckNumberOnWeb(ci.number, Prefs.GetString(info.mContext, R.string.googlecom));
            		return;            		
            	case -2:
            		StaticFunctions.ShowNumberDetail(info.mContext, ci.number, ci.person);
            		return;
            	case -1:
            		StaticFunctions.AddNumberToContacts(info.mContext, ci.number);
            		return;
            	}
            
				if (showdetail)
				{
					switch(ci.mimetype)
					{
					case 0: //phone number
						Detail(ci.number);
						break;
						
					case 1: //email
						StaticFunctions.SendMail(mContext, ci.number);
						break;
						
					default:
						// Other row kinds open the person's phone details when a phone list comes
						// back, else the quick contact card; unknown persons do nothing.
						if(ci.person>=0)
						{
							String number = StaticFunctions.GetPersonPhones(mContext, ci.person, true);
							if(number!=null)
								Detail(number);
							else
								StaticFunctions.showQuickContact(mContext, v, (int)ci.person, 1);
						}
					}							
				}					
				else
				{					
					if(multiselect)
					{
						boolean checked = SwapChecked(ci.number);
						CheckBox chb = (CheckBox) v.findViewById(R.id.contactchecked);
						if(chb!=null)
							chb.setChecked(checked);
						notifyDataSetChanged();
						SetSelectedText();
					}
					else
					{
						Intent returnIntent = new Intent();
						returnIntent.putExtra("NUMBER",ci.number);
						returnIntent.putExtra("NAME",ci.name);
						((Activity)mContext).setResult(Activity.RESULT_OK,returnIntent);
						((Activity)mContext).finish();
					}
					
				}
		}
    };
	


	/**
	 * Positions below recentssize form the recent block under a "recents" header. Later rows are
	 * grouped by firstchar when no filter is active, with headers, separator lines and top,
	 * middle, bottom or single backgrounds chosen from the neighbours. Rows after the first row of
	 * the same person hide image, star and company.
	 */
	@Override
	@SuppressLint("NewApi")
	public View getView(int position,  View convertView,  ViewGroup parent) 
	{		
		long holderpersonbak=-1;
		final ViewHolder holder;
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		if (convertView == null) {			
			convertView = inflater.inflate(R.layout.item_contact_picker, null);	
			
			if(!showindex)				
				StaticFunctions.SetLayoutPadding(mContext, (View)convertView.findViewById(R.id.itemCompany), 
						0, 0, 0, 0);

			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.itemImage);
			holder.starredView = (ImageView) convertView.findViewById(R.id.starred);

			holder.nameView = (TextView) convertView.findViewById(R.id.Jmeno);
			
			holder.numberView = (TextView) convertView.findViewById(R.id.itemNumber);
			holder.companyView = (TextView) convertView.findViewById(R.id.itemCompany);
			holder.typeView = (TextView) convertView.findViewById(R.id.Typ);
			holder.lineView = convertView.findViewById(R.id.line);
			holder.headerView = (TextView) convertView.findViewById(R.id.header);
			holder.lastcallView = (TextView) convertView.findViewById(R.id.lastcall);
			
			holder.headerView.setTextColor(basecolor);
			holder.headerView.setClickable(false);

			if(!Prefs.boldcontacts)
				StaticFunctions.setTextViewTextStyle(holder.nameView, -1, 0);

			holder.backview = convertView.findViewById(R.id.itemback);
			holder.frameview = convertView.findViewById(R.id.itemframe);
			holder.contactchecked = (CheckBox) convertView.findViewById(R.id.contactchecked);
			holder.person=-1;
			if(multiselect==false)
				holder.contactchecked.setVisibility(View.GONE);
			
			convertView.setTag(holder);
			
			// Listeners are attached once per inflated view and find their row through the tags
			// set on every bind.
			holder.backview.setOnClickListener(itemlistener);
			holder.backview.setOnLongClickListener(itemlonglistener);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		ContactItem ci = (ContactItem) getItem(position);
		
		if(ci==null)
			return convertView;

		holder.position=position;
		boolean readimage=false;
		if(holder.imageView!=null)
		{
			// holder.person remembers the previous person, so the old image stays while the task
			// reloads it for the same person and is blanked otherwise.
			holderpersonbak=holder.person;
			holder.person=ci.person;
			readimage=true;
			holder.lastcallView.setTag(position);
		}

		if(holder.contactchecked!=null && multiselect)
			if(ci.type<0)
				holder.contactchecked.setVisibility(View.GONE);
			else
				holder.contactchecked.setVisibility(View.VISIBLE);
		
		// Option rows (type < 0) never show a checkbox. Outside multiselect, phone rows get the
		// swipe listener, with the number stored as the backview's tag.
		if(multiselect && ci.type>=0)
			holder.contactchecked.setChecked(GetChecked(ci.number));
		else
			if(ci.mimetype==0 && ci.type>=0)
			{
				SetCallSMSOnTouch(holder.backview, null, null, false);					
				holder.backview.setTag(ci.number);
			}
			else
				holder.backview.setOnTouchListener(null);
			
		holder.typeView.setTag(position);
						
		// Section highlighting applies only when several sections exist and a prefix has been
		// chosen; otherwise the search match is highlighted.
		if(sectionsbegin!=null && alphaIndexer!=null && alphaIndexer.size()>1 && sectionsbegin.length()>0 && ci.sortkey!=null && ci.sortkey.toUpperCase().startsWith(sectionsbegin))
		{			
			// highlight the part of the name matching the selected section prefix
			Spannable WordtoSpan;
			int offset=0;
			// offset is where the sortkey starts inside the diacritic-free name; when the span
			// does not fit the name, setSpan throws and the name is shown without highlight.
			if(ci.dianame!=null && ci.dianame.startsWith(sectionsbegin)==false)
				offset=ci.dianame.toUpperCase().indexOf(ci.sortkey.toUpperCase());
			
			if(ci.name==null)
				ci.name=Prefs.GetString(mContext,R.string.unknownumber);
			
			WordtoSpan = new SpannableString(ci.name);
			try {
				WordtoSpan.setSpan(new BackgroundColorSpan(hightlightcolor), offset, sectionsbegin.length()+offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			catch(Exception e){}
			info.SetItemText(holder.nameView, -1, ci.name, true, 3, -1, -1, WordtoSpan);
		}
		else
			info.SetItemText(holder.nameView, -1, ci.name, true, 3, -1, -1, ci.type<0 ? null : GetSpannableMatch(ci.name));

		if(ci.lastcall!=null)
		{										
			info.SetItemText(holder.lastcallView, -1, ci.lastcall, true, 3, View.GONE, -1,null);			
			StaticFunctions.SetItemTextColor(holder.lastcallView, -1, ci.lastcallcolor);		
		}
		
		// Text and image sizes are reapplied only when the scale factor changed since this holder
		// was last sized.
		if (holder.scalefactor != info.mScaleFactor) 
		{					
			StaticFunctions.setTextViewTextSize(holder.nameView,-1, Math.round(info.GetRealTextSize(8)*info.mScaleFactor));
			StaticFunctions.setTextViewTextSize(holder.companyView,-1, Math.round(info.GetRealTextSize(0)*info.mScaleFactor));
			StaticFunctions.setTextViewTextSize(holder.typeView,-1, Math.round(info.GetRealTextSize(0)*info.mScaleFactor));
			StaticFunctions.setTextViewTextSize(holder.numberView,-1, Math.round(info.GetRealTextSize(0)*info.mScaleFactor));
			StaticFunctions.setTextViewTextSize(holder.headerView,-1, Math.round(info.GetRealTextSize(6)*info.mScaleFactor));
			StaticFunctions.setTextViewTextSize(holder.lastcallView,-1, Math.round(info.GetRealTextSize(3)*info.mScaleFactor));
			info.SetContactImageSize(convertView, R.id.starred, Math.round(info.GetRealTextSize(0)*info.mScaleFactor), 1.15F, 14, false);
			info.SetContactImageSize(convertView, R.id.itemImage, Math.round(info.GetRealTextSize(0)*info.mScaleFactor), 4.0F, info.getMaxImageSize(), false);
			holder.scalefactor = info.mScaleFactor;
		}		
		
		ContactItem prevci=null;
		ContactItem nextci=null;
		// Neighbours are first looked up within the normal rows only: prevci after the first
		// normal row, and nextci from the first normal row on. Both stay null inside the recent
		// block.
		if (position>recentssize)
			prevci=(ContactItem) getFastItem(position-1);
		if (position<getCount()-1 && position>=recentssize)
			nextci = (ContactItem) getFastItem(position+1);

		ImageView iv = holder.imageView;
		boolean nullfilter;
		int linevisibility = View.VISIBLE;
		int numbervisibility = View.VISIBLE;

		if(filter==null || filter.length()==0)
			nullfilter=true;
		else
			nullfilter=false;
		
		// The separator line is hidden at the end of the list and, without a filter, before a
		// change of first char or next to unknown numbers.
		if(nextci==null || (ci.firstchar!=null && nextci.firstchar!=null && (!nextci.firstchar.equals(ci.firstchar) || nextci.person==-1 || ci.person==-1) && nullfilter))
			linevisibility=View.GONE;

		if(ci.formattednumber==null)
			ci.formattednumber = StaticFunctions.FormatPhoneNumber(ci.number, false);	
		String numberinfo;
		String numbertypestring;
		if(numbervisibility == View.VISIBLE)
		{			
			numberinfo=ci.formattednumber;
			if(ci.person==-1)
				numberinfo=unknownnumbertext;
			
			// During a search, the text of a matching mimetype 2 or 3 row of the same contact is
			// appended after " | ".
			if(filter!=null && filter.length()>0 && filteredcontactstable!=null)
			{	
				String personnumber = Integer.toString(ci.person);
				if(filteredcontactstable.containsKey(personnumber))
				{
					ContactItem siblings = contactsitems.get(filteredcontactstable.get(personnumber));
					numberinfo += " | "+siblings.number;
				}					
			}
			
			// Outside showindex, email (1) and mimetype 10 rows show their address or number in
			// the type field and leave the number field empty.
			if(showindex || !(ci.mimetype==10 || ci.mimetype==1))
			{
				numbertypestring=StaticFunctions.GetNumberType(mContext, ci.numbertype, ci.mimetype, ci.numbertypestring, true);
			}
			else
			{
				switch(ci.mimetype)	{
				case 1:
					numbertypestring=ci.number;
					break;
				default:
					numbertypestring=ci.formattednumber;
					break;					
				}
				numberinfo="";
			}		
			
			info.SetItemText(holder.numberView, -1, numberinfo, true, 3, -1, -1, ci.type<0 ? null : GetSpannableMatch(numberinfo));
			info.SetItemText(holder.typeView, -1, numbertypestring, true, 3, -1, -1, null);
		}		
		
		// The line indent is the text size capped at the maximum image size, times 4; a following
		// row of the same person indents the line by that plus 16.
		int leftmargin = Math.round(Math.round(info.GetRealTextSize(0)*info.mScaleFactor));
		if(leftmargin>info.getMaxImageSize())
			leftmargin=info.getMaxImageSize();
		leftmargin*=4;
		// indent the separator line below further numbers of the same person
		SetLayoutMargin(mContext, holder.lineView, (nextci!=null && nextci.person==ci.person) ? leftmargin+16 : 4, 0, 4, 0);
		StaticFunctions.SetViewVisibility(convertView.findViewById(R.id.lineview), -1, linevisibility);
		StaticFunctions.SetViewVisibility(holder.numberView, -1, numbervisibility);
		StaticFunctions.SetViewVisibility(holder.typeView, -1, numbervisibility);

		// With a filter, headers are hidden after the first normal row, which reads "contacts",
		// while extra rows read "other options". Without a filter, each change of firstchar shows
		// the letter, and position 0 of the recent block shows "recents". Blank headers for
		// selected unknown numbers at the top get their own label.
		if(prevci!=null && !nullfilter && (contactsindex==null || contactsindex.size()!=1) && (otherItems==null || otherItems.size()<=0)
				&& (recentssize<=0 || (position>=recentssize && position!=recentssize)))
			StaticFunctions.SetViewVisibility(holder.headerView, -1, View.GONE);
		else if(position>=recentssize && (prevci==null || (prevci.firstchar!=null && !prevci.firstchar.equals(ci.firstchar))))
		{
			String header;
			if(position>=contactsindex.size())
				header = Prefs.GetString(info.mContext, R.string.otheroptions);
			else if(!nullfilter)
				header = Prefs.GetString(info.mContext, R.string.contacts);
			else
				header = ci.firstchar;
			
			if(position==0 && showselectedonly && (header.length()==0 || header.equals(" ")))
				header=Prefs.GetString(info.mContext, R.string.unknownnumbers);
			
			info.SetItemText(holder.headerView, -1, header, true, 3, View.GONE, -1, null);
		}
		else if(position==0 && recentssize>0)
			info.SetItemText(holder.headerView, -1, Prefs.GetString(mContext,R.string.recents), true, 3, View.GONE, -1, null);
		else
			StaticFunctions.SetViewVisibility(holder.headerView, -1, View.GONE);

		// For backgrounds the neighbours are looked up again across the recent block's boundary.
		if(position<=recentssize)
		{
			prevci = (ContactItem) getFastItem(position-1);
			if(position<getCount()-1)
				nextci = (ContactItem) getFastItem(position+1);
		}
		
		// The background is top for the first row of a group (first row, first normal row, or a
		// firstchar change without filter), bottom for the last row, single when both hold, and
		// middle otherwise.
		int backgroundresource = info.getLightDarkColor(R.drawable.smartselect_button_light_middle, R.drawable.smartselect_button_dark_middle);
		if (position > 0)
		{
			if(prevci==null || ((prevci.firstchar.equals(ci.firstchar)==false && nullfilter && position>=recentssize) || position==recentssize))
				backgroundresource = info.getLightDarkColor(R.drawable.smartselect_button_light_top, R.drawable.smartselect_button_dark_top);
		}
		else
		{
			backgroundresource = info.getLightDarkColor(R.drawable.smartselect_button_light_top, R.drawable.smartselect_button_dark_top);
		}
		
		if (nextci==null || ((nextci.firstchar.equals(ci.firstchar)==false && nullfilter && position>=recentssize) || (position==recentssize-1 && recentssize>0)))
		{
			backgroundresource = info.getLightDarkColor(R.drawable.smartselect_button_light_bottom, R.drawable.smartselect_button_dark_bottom);
		}
		
		// single item in its group
		if ((nextci==null && prevci==null)
				|| (nextci!=null && prevci==null && ((nextci.firstchar.equals(ci.firstchar)==false && nullfilter && position>=recentssize) || position==recentssize-1))
				|| (nextci==null && prevci!=null && prevci.firstchar.equals(ci.firstchar)==false && ((nullfilter && position>=recentssize+1) || (prevci.person==-1 && position>=recentssize+1)))
				|| (nextci!=null && prevci!=null && ((prevci.firstchar.equals(ci.firstchar)==false && nullfilter && position>=recentssize) || position==recentssize) && nextci.firstchar.equals(ci.firstchar)==false && nullfilter && position>=recentssize))
		{
			backgroundresource = info.getLightDarkColor(R.drawable.smartselect_button_light, R.drawable.smartselect_button_dark);
		}
		
		if(holder.frameview!=null)
			holder.frameview.setBackgroundResource(backgroundresource);

		if(iv!=null)
		{
			int visibility=View.VISIBLE;
			if(holder.imageView!=null)
			{
				if(holderpersonbak!=ci.person)
					holder.imageView.setImageBitmap(null);
				
				// The image is read only for the first row of a person, for recent rows, unknown
				// numbers, option rows and, outside showindex, non-phone rows. Other rows still
				// run the task for the last-call text and name color.
				ImageDownloaderTask task = new ImageDownloaderTask(holder.imageView, holder.companyView, holder.lastcallView, holder.nameView, readimage&&(position<=recentssize||prevci==null||prevci.person!=ci.person||ci.person==-1||prevci.person==-1||(ci.mimetype!=0 && showindex==false)||ci.type<0));
				task.execute(ci);
			}
			
			// The same rows that read an image show the star for starred contacts; any other row
			// is a following row of one person.
			if((ci.mimetype>0 && !showindex) || ci.type<0 || position<=recentssize||prevci==null||prevci.person!=ci.person||prevci.person!=ci.person||ci.person==-1||prevci.person==-1)
			{					
				if(holder.starredView!=null)
					if(ci.starred==1)
					{
						holder.starredView.setVisibility(View.VISIBLE);
						holder.starredView.setImageResource(R.drawable.rating_important_light);
					}
					else
						holder.starredView.setVisibility(View.INVISIBLE);										
			}
			else //following sibling images are hidden
			{
				iv.setVisibility(View.INVISIBLE);
				if(holder.starredView!=null)
					holder.starredView.setVisibility(View.INVISIBLE);	
				visibility=View.GONE;
				StaticFunctions.SetViewVisibility(holder.companyView, -1, visibility);
			}

			if(ci.color!=0 && (ci.numberflags & 0x1000000L)!=0 && Prefs.fullversion)
			{
				visibility=View.VISIBLE;
				StaticFunctions.SetItemTextColor(holder.nameView,-1, ci.color);
			}
			else
				StaticFunctions.SetItemTextColor(holder.nameView,-1, info.getLightDarkColorFromResource(R.color.textcolor_light, R.color.textcolor_dark));

			// Outside showindex, and for non-phone rows, the name is always shown, even on
			// following rows.
			if(!showindex || ci.mimetype>0)
				visibility=View.VISIBLE;
			StaticFunctions.SetViewVisibility(holder.nameView, -1, visibility);
			StaticFunctions.SetViewsVisibility(convertView, new int[]{R.id.Typ}, (ci.person<0 && ci.mimetype==0) ? View.GONE : View.VISIBLE);
		}
		return convertView;
	}

	
	/**
	 * Per-row view references kept as the convertView's tag. scalefactor records the scale last
	 * applied to its text sizes, and person records the contact whose image the view shows.
	 */
	static class ViewHolder {
		CheckBox contactchecked;
		ImageView imageView;
		ImageView starredView;
		TextView nameView;
		TextView numberView;
		TextView companyView;
		TextView typeView;
		TextView lastcallView;
		TextView headerView;
		float scalefactor;
		View frameview;
		View lineView;
		View backview;
		long person;
		int position;
	}

}
