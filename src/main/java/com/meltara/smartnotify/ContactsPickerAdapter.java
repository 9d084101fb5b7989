/*
 * Backs a phone-number picker over a contacts cursor. GetContactsIndex reduces the cursor to one
 * list row per repaired number that passes the current filter. CreateSections maps each
 * upper-cased first letter of a display name to the first list index that uses it. getItem and
 * getView read cursor rows through that index, and the SectionIndexer methods use the letter map
 * for fast scrolling. Picked numbers live in sc, which FillNumbers seeds, SwapChecked toggles and
 * GetNumbers joins. ChangeCursor closes the old cursor and rebuilds both index and sections, and
 * contact photos load on an AsyncTask keyed by the image view's tag.
 */
package com.meltara.smartnotify;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.QuickContact;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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
import java.util.Locale;
import java.util.Set;

public class ContactsPickerAdapter extends BaseAdapter implements SectionIndexer {
	/**
	 * Per-row cache stored as the row view's tag; person records which contact the row last
	 * showed, so the photo placeholder is reset only when the contact changes.
	 */
	static class ViewHolder {
		ImageView imageView;
		CheckBox contactchecked;
		long person;
	}

	LayoutInflater inflater;
	final Bitmap nopicture;
	String filter;
	private Cursor cursor; 
	public String[] sections;
	/**
	 * Keys are section letters and values are indexes into contactsindex, not cursor positions.
	 */
	public HashMap<String,Integer> alphaIndexer;
	/**
	 * Maps list position to cursor row; null for a null or empty cursor, which getCount reports as
	 * zero rows.
	 */
	ArrayList<Integer> contactsindex;
	SNFunctions info;
	Context context;
	TextView selectedview;
	/**
	 * Selected numbers, kept in the order they were picked; GetChecked and SwapChecked look them
	 * up by exact string.
	 */
	ArrayList<String> sc;
	boolean showdetail;
	boolean multiselect;
	/**
	 * Subtracted from the selection size when the selected-count text is built.
	 */
	int unknownnumberscount=0;
	/**
	 * Set only in the constructor, so it keeps the unfiltered row count after ChangeCursor narrows
	 * the list.
	 */
	public int totalcount=0;
	
	/**
	 * filter is still null here, so the first row of every distinct number is kept.
	 */
	public ContactsPickerAdapter(Context c, SNFunctions infofunctions, Cursor items) {
		alphaIndexer=new HashMap<String,Integer>();
		info=infofunctions;
		cursor=items;
		context=c;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		nopicture = info.GetUnknowContactBitmap(true,true);
		sc=new ArrayList<String>();
		if (items!=null) {
			contactsindex=GetContactsIndex(cursor);
			CreateSections();
			totalcount=contactsindex.size();
		}
	}
	
	public void SetUnknownNumbersCount(int count) {
		unknownnumberscount=count;
	}
	
	public void SetSelectedView(TextView view) {
		selectedview=view;
		SetSelectedText();
	}
	
	/**
	 * True only if every space-separated word of input occurs in text; for example input "jo sm"
	 * matches "john smith" but not "john brown".
	 */
	boolean ContainsWords(String text, String input) {
		String words[]=input.split(" ");
		int i;
		for (i=0;i<words.length;i++) {
			if (text.contains(words[i])==false) return(false);
		}
		return(true);
	}
	
	// builds the list of cursor rows to show: one row per number, matching the filter
	ArrayList<Integer> GetContactsIndex(Cursor cursor) {
		String filterednumber=null;
		if (cursor==null) return(null);
		if (cursor.getCount()==0) return(null);
		HashMap<String,Integer> contactstable=new HashMap<String,Integer>();
		contactsindex=new ArrayList<Integer>();
    	int size=cursor.getCount();
    	cursor.moveToFirst();
    	int i;
		for (i=0;i<size;i++) {
			String number=cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
			// Duplicates are detected on the repaired number, the same form that getItem hands out
			// and sc stores.
			number=StaticFunctions.RepairNumber(number,true,false);
			String name=null;
			String lowername=null;
			// With no filter, name stays null and the test below accepts the row outright.
			if (filter!=null && filter.length()>0) {
				filterednumber=StaticFunctions.RepairNumber(filter,true,false);
				name=cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
				// The name is matched both lower-cased and with RemoveDia applied, so either
				// spelling of the filter words can match.
				lowername=(name!=null ? name : "").toLowerCase();
				name=StaticFunctions.RemoveDia(lowername);
			}
			// A number is recorded only when its row is kept, so a later row with the same number
			// can still appear if an earlier one failed the filter.
			if (!contactstable.containsKey(number)) {
				// For example, filter "ann" keeps a row named "Anna Novak" through the lower-cased
				// name, while a digit filter matches when the repaired number contains the
				// repaired filter.
				if ((name==null) ||
					(ContainsWords(name,filter)) ||
					(ContainsWords(lowername,filter)) ||	
					(filterednumber==null) || (number.contains(filterednumber)))
					{
					contactstable.put(number,i);
					// i equals the cursor position because the loop advances the cursor exactly
					// once per pass.
					contactsindex.add(new Integer(i));
				}
			}
    		cursor.moveToNext();
		}
		return(contactsindex);
	}

	/**
	 * Each letter is bound to the first list index in cursor order. The letters are then sorted
	 * with a primary-strength collator for the default locale, so case and accent differences do
	 * not change their order.
	 */
	void CreateSections() {
		if (alphaIndexer==null)
			alphaIndexer=new HashMap<String,Integer>();
		else
			alphaIndexer.clear();
		if (contactsindex==null) return;
		int x;
		int size=contactsindex.size();
		// An empty index leaves no sections at all.
		if (size<=0) {
			sections=null;
			return;
		}
		for (x=0;x<size;x++) {
		    int position=contactsindex.get(x);
			cursor.moveToPosition(position);
			String s=cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
			// Rows with a null or empty display name start no section.
			if ((s!=null) && (s.length()>0)) {
				String ch=s.substring(0,1);
				ch=ch.toUpperCase();
				if (!alphaIndexer.containsKey(ch))
						alphaIndexer.put(ch, x);
			}
		}
	      Set<String> sectionLetters = alphaIndexer.keySet();
	      ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);					    
	      Collator usCollator = Collator.getInstance(Locale.getDefault());
	      usCollator.setStrength(Collator.PRIMARY);
	      Collections.sort(sectionList,usCollator);
	      sections = new String[sectionList.size()];
	      sectionList.toArray(sections);
	}
	

	
	/**
	 * Uses the same ";" separator that FillNumbers splits on; for example a selection of "123" and
	 * "456" gives "123;456".
	 */
	public String GetNumbers() {
		String numbers="";
		int i;
		for (i=0;i<sc.size();i++) {
			if (numbers.length()>0) numbers+=";";
			numbers+=sc.get(i);
		}
		return(numbers);
	}
	
	public void SetOptions(boolean multiselectvalue, boolean showdetailvalue) {
		multiselect=multiselectvalue;
		showdetail=showdetailvalue;
	}
	
	/**
	 * Appends without checking for duplicates, so FillNumbers must run before the user toggles
	 * anything or numbers can be listed twice.
	 */
	public void FillNumbers(String numbers) {
		if (numbers!=null && numbers.length()>0) {
			String separatednumbers[]=numbers.split(";");
			int i;
			for (i=0;i<separatednumbers.length;i++) {
				sc.add(separatednumbers[i]);
			}
		}
		SetSelectedText();
	}
	
	private void SetSelectedText() {
		if (multiselect) {
			if (selectedview!=null) {
				// For example, 5 selected numbers with 2 unknown ones out of 40 rows formats as 3
				// and 40.
				String selected=String.format(Prefs.GetString(context,R.string.selected),sc.size()-unknownnumberscount,totalcount);
				selectedview.setText(selected);
			}
		}
	}
	
	/**
	 * The list is invalidated before the old cursor is closed, so it stops reading from it. The
	 * filter is lower-cased to match the lower-cased names compared in GetContactsIndex.
	 */
	public void ChangeCursor(Cursor newcursor, String newfilter) {
		notifyDataSetInvalidated();
		if (cursor!=null) cursor.close();
		cursor=newcursor;
		if (newfilter!=null)
			filter=newfilter.toLowerCase();
		else
			filter=null;
		contactsindex=GetContactsIndex(cursor);
		CreateSections();
		notifyDataSetChanged();
	}

    /**
     * The list position comes from the itemback tag that getView sets. Rows with person -1 skip
     * the quick-contact card but still consume the long press.
     */
    OnLongClickListener itemlonglistener=new OnLongClickListener() {
   	  @Override
   	  public boolean onLongClick(View sourceview) {
        int position = (Integer)sourceview.getTag();
        ContactItem ci=(ContactItem)getItem(position);
        if (ci==null) return(false);
        if (ci.person!=-1) {
	        QuickContact.showQuickContact(context, sourceview, ContentUris.withAppendedId(Contacts.CONTENT_URI, ci.person), QuickContact.MODE_SMALL, null);
        }
        return(true);
   	  }
     };
     
    /**
     * A tap does one of three things: with showdetail set it opens the detail screen for the
     * number, in multiselect mode it toggles the number, and otherwise it returns the number to
     * the caller.
     */
    OnClickListener itemlistener=new OnClickListener() {
    	@Override
   	  public void onClick(View sourceview) {
          int position = (Integer)sourceview.getTag();
          
          ContactItem ci=(ContactItem)getItem(position);
          if (ci!=null) {
        	  if (showdetail==true) {
                  Intent intent = new Intent(info.maincontext,SmartNotifyDetail.class);
                  try {
	                  intent.putExtra("number", ci.number);
	                  ((Activity)context).startActivity(intent);
                  } catch (ActivityNotFoundException e) {
                	  ;
                  }
        	  } else {
        		  if (multiselect==true) {
        		        SwapChecked(ci.number);
          		        // The check box is looked up inside the tapped view and resynced from sc,
          		        // so the box always matches the stored selection.
          		        CheckBox chb=(CheckBox)sourceview.findViewById(R.id.contactchecked);
          		        if (chb!=null)
          		        	chb.setChecked(GetChecked(ci.number));
          		        SetSelectedText();
        		  } else {
              		// Single-select result: the number goes back under the "NUMBER" extra and the
              		// picker activity closes.
              		Intent returnIntent = new Intent();
              		returnIntent.putExtra("NUMBER",ci.number);
              		((Activity)context).setResult(Activity.RESULT_OK,returnIntent);
              		((Activity)context).finish();        			  
        		  }
        	  }
          }
   	  }
     };
     
     
     

	
    /**
     * On API level 11 and above, the swipe listener gets the number as its token; one dismiss
     * direction places a call and the other opens an SMS.
     */
    void SetCallSMSOnTouch(View view, String number,  View parentview) {
		if (Build.VERSION.SDK_INT>=11) {
			view.findViewById(R.id.itemback).setOnTouchListener(new SwipeCallSMSDismissTouchListener(view.findViewById(R.id.itemback), number,
	                new SwipeCallSMSDismissTouchListener.OnDismissCallback() {
	                    public void onDismiss(View view, Object token) {
	                    	StaticFunctions.Call(context, (String)token, -1);
	                    }
	                },
	                new SwipeCallSMSDismissTouchListener.OnDismissCallback() {
	                    public void onDismiss(View view, Object token) {
	                    	SNFunctions.SMS(context, (String)token, -1,true, true);
	                    }
	                },
	                parentview));
		}
    }
	
	/**
	 * Removes only the first matching entry, so a number that FillNumbers added twice needs two
	 * toggles to clear.
	 */
	void SwapChecked(String number) {
		int ind=sc.indexOf(number);
		if (ind!=-1) {
			sc.remove(ind);
		} else {
			sc.add(number);
		}
	}

	boolean GetChecked(String number) {
		if (sc.indexOf(number)!=-1) return(true);
		return(false);
	}
	
	public int getCount() {
		if (contactsindex!=null)
			return(contactsindex.size());
		else
			return(0);
	}
	
	/**
	 * Builds a fresh ContactItem on every call by moving the shared cursor, so callers must not
	 * rely on the cursor's position afterwards. An index past the end gives null, and a missing
	 * name becomes "?" with " " as its first character.
	 */
	public Object getItem(int position) {
		ContactItem ci=null;
		if (cursor!=null && contactsindex!=null && position<contactsindex.size()) {
			ci=new ContactItem();
		    int toff=contactsindex.get(position).intValue();
		    cursor.moveToPosition(toff);
			String id = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
			ci.person=(int)Long.parseLong(id);
			ci.name=cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
			ci.number=cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
			ci.number=StaticFunctions.RepairNumber(ci.number,true,false);
			ci.numbertype=cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
    		if (ci.name!=null && ci.name.length()>0)
    			ci.firstchar=ci.name.substring(0,1).toUpperCase();
    		else {
    			ci.firstchar=" ";
    			ci.name="?";
    		}
		}
		return(ci);
	}

	public long getItemId(int position) {
		int i;
		if (position+1>=contactsindex.size())
		    i=contactsindex.get(position).intValue();
		else
			i=position;
		cursor.moveToPosition(i);
		String id = cursor.getString(cursor.getColumnIndex(Phone._ID));
		return(Long.parseLong(id));
	}

	/**
	 * path holds the image view's tag, a contact id, at the moment the task is created.
	 * onPostExecute applies the bitmap only if the tag still holds that id, so a row recycled for
	 * another contact keeps its new image.
	 */
	class ImageDownloaderTask extends AsyncTask<ContactItem, Void, Bitmap> {
	    private final WeakReference imageViewReference;
	    private String path;

	    public ImageDownloaderTask(ImageView imageView) {
	        imageViewReference = new WeakReference(imageView);
	        path = imageView.getTag().toString(); 
	    }

	    @Override
	    protected Bitmap doInBackground(ContactItem... params) {
	        Bitmap bitmap = null;
	        // Runs off the UI thread; a null result falls back to the nopicture bitmap.
	        bitmap= info.GetPersonBitmap(params[0].person,true,false,Prefs.roundcontacts,false);
	        return bitmap; 
	    }

	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        if (imageViewReference != null) {
	            ImageView imageView = (ImageView) imageViewReference.get();
	            if (imageView != null) {
	                if (imageView.getTag().toString().equals(path))
	                {
	                    if (bitmap != null)
	                        imageView.setImageBitmap(bitmap);
	                    else
	                    	imageView.setImageBitmap(nopicture);
	                 }
	            }
	        }
	    }
	} 
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemback;
	    ViewHolder holder;
	    View v = null;
	    if (convertView == null) { // if it's not recycled, initialize some attributes
	        v=inflater.inflate(R.layout.item_contact_picker,null);
	        holder = new ViewHolder();
	        holder.imageView=(ImageView)v.findViewById(R.id.itemImage); 
	        holder.contactchecked=(CheckBox)v.findViewById(R.id.contactchecked);
	        holder.person=-1;
	        if (multiselect==false)
	        	holder.contactchecked.setVisibility(View.GONE);
    		v.setTag(holder);
	    } else {
            v = (View) convertView;
            holder=(ViewHolder)v.getTag();
	    }
	    ContactItem ci=(ContactItem)getItem(position);
	    // Resetting to the placeholder only when the contact changes keeps an already loaded photo
	    // in place when the same row is bound again.
	    if (holder.person!=ci.person) {
	        holder.imageView.setImageBitmap(nopicture);
	    	holder.person=ci.person;

	    }
	    // Read by ImageDownloaderTask to detect recycling.
	    holder.imageView.setTag(ci.person);
		if (multiselect==true) {
	        holder.contactchecked.setChecked(GetChecked(ci.number));
		} else {
			// Swipe-to-call and swipe-to-SMS are attached only in single-select mode.
			SetCallSMSOnTouch(v,ci.number, null);
		}
		
       	info.SetItemText(v,R.id.itemNumber, ci.number, true, 3, -1, -1, null);
        info.SetItemText(v,R.id.Jmeno, ci.name, true, 3, -1, -1, null);
        info.SetItemText(v,R.id.Typ,SNFunctions.GetNumberType(context, ci.numbertype)+": ", true, 3, -1, -1, null);
		
		itemback=v.findViewById(R.id.itemback);
		// The position tag is what both click listeners read back.
		itemback.setTag(position);
		itemback.setOnClickListener(itemlistener);
		itemback.setOnLongClickListener(itemlonglistener);

		// nacist predesly a dalsi
		ContactItem ci1=null,ci2=null;
		if (position>0) ci1=(ContactItem)getItem(position-1);
		if (position<this.getCount()-1) ci2=(ContactItem)getItem(position+1);
		ImageView iv = holder.imageView;
    	int margin=0;
        // When the next row belongs to the same contact, the line background is padded 65 on the
        // left.
        if (ci2!=null && ci2.person==ci.person) margin=65;
		info.SetLayoutPadding(v.findViewById(R.id.lineback),margin,0,0,0);
		// The divider is shown only when the next row has the same first letter.
		if (ci2!=null && ci2.firstchar.equals(ci.firstchar)) SNFunctions.SetViewVisibility(v,R.id.line,View.VISIBLE); else SNFunctions.SetViewVisibility(v,R.id.line,View.GONE);
		// A letter header appears only on the first row of each letter run.
		if (ci1!=null && ci1.firstchar.equals(ci.firstchar)) 
			SNFunctions.SetViewVisibility(v,R.id.header,View.GONE);
		else
			info.SetItemText(v, R.id.header, ci.firstchar, true, 3, View.GONE, -1, null);  
		   
	    if (iv != null) {
        	// Further numbers of the same contact hide the photo and the name. INVISIBLE keeps the
        	// photo's space, so the text stays aligned.
        	if (ci1!=null && ci1.person==ci.person) {
        		iv.setVisibility(View.INVISIBLE);
        		SNFunctions.SetViewVisibility(v,R.id.Jmeno,View.GONE);
	        } else {
	        	if (holder.imageView!=null) {
				    // Every bind of a first-of-contact row starts a new load; stale results are
				    // dropped by the tag check.
				    ImageDownloaderTask task = new ImageDownloaderTask(holder.imageView);
				    task.execute(ci);
	        	}

		        iv.setVisibility(View.VISIBLE);
	        	SNFunctions.SetViewVisibility(v,R.id.Jmeno,View.VISIBLE);
	        }
	    }	    
	    return v;
	}
	

	@Override
	public int getPositionForSection(int section) {
		// A section index past the end is clamped to the last section.
		if (section>sections.length-1) section=sections.length-1;
		return(alphaIndexer.get(sections[section]));
	}

	@Override
	public int getSectionForPosition(int position) {
		int i;
		// Scans from the last section backwards and returns the first one that starts at or before
		// position; for example, with A starting at 0 and B at 4, position 5 returns 1.
		for (i=sections.length-1;i>=0;i--) {
			int section=alphaIndexer.get(sections[i]);
			if (position>=section) return(i);
		}
		return(0);
	}

	@Override
	public Object[] getSections() {
		return(sections);
	}

	public boolean hasStableIds() {
		return(false);
	}

	public boolean isEnabled(int position) {
		return(true);
	}



}
