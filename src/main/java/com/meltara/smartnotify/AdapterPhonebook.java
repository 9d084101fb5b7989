/*
 * Feeds a contact-picker list by querying the contacts provider for phone numbers that match typed
 * text and loading the matches into the map list shared with SimpleAdapter. The filter builds a
 * fresh list in FilterNames, then publishResults empties the shared list in place and refills it,
 * so the adapter sees the new rows without a new list. Each row is a map with the keys "Name",
 * "Type" and "Phone". After each filter run, onenumber and the top-bar add button are updated from
 * how many rows matched.
 */
package com.meltara.smartnotify;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterPhonebook extends SimpleAdapter implements Filterable{
	Context maincontext;
	/**
	 * Phone of the only row after filtering, or null when there are zero or several rows.
	 */
	public String onenumber;
	/**
	 * The same list object given to the superclass, so changing it changes what the adapter shows.
	 */
	ArrayList<HashMap<String,String>> mPeopleList;
	private final String SORTORDER = " COLLATE LOCALIZED ASC";
	String sortkey,displayname;
	SNFunctions info;
	
	public  AdapterPhonebook(Context context,ArrayList<HashMap<String,String>> data, int resource, String[] from, int[] to,SNFunctions in_info) {
		super(context, data, resource, from, to);		
		info=in_info;		
    	maincontext=context;
    	mPeopleList=data;
    	
		//Nombre de la clave, usar nombres alternatios o no			
		if (Prefs.altsort&&Build.VERSION.SDK_INT>=11) {
			sortkey=ContactsContract.Contacts.SORT_KEY_ALTERNATIVE;
			displayname=ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE;			
		} else {
			sortkey=ContactsContract.Contacts.DISPLAY_NAME;
			displayname=ContactsContract.Contacts.DISPLAY_NAME;
		}    	
    }
	
    /**
     * A new filter object is returned on each call.
     */
    public Filter getFilter(){
        filtrodoble fil = new filtrodoble();

        return fil;
    }

    //True if str contains all words of input
    boolean ContainsWords(String str,String input)
    {
    	// Splits on single spaces, so repeated spaces make empty words, which every string
    	// contains; for example "john smith" contains all of "jo sm".
    	String words[]=input.split(" ");
    	boolean ret=true;
    	int i=0;
    	while ((i<words.length)&&ret) {
    		ret=str.contains(words[i]);
    		i++;
    	}
    	return(ret);
    }
    
    void FilterNames(CharSequence constraint,ArrayList<HashMap<String,String>> TMPmPeopleList)
    {
	    // Null or empty text adds nothing, so the published list becomes empty.
	    if ((constraint != null) && (constraint.length() > 0))
	    {
	    	ContentResolver cr=maincontext.getContentResolver();
	    	Cursor phones = null;        	
	    	// Restricts rows to phone data and appends an extra clause that Prefs builds from the
	    	// typed text.
	    	String filter=ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE+"' "+Prefs.GetIDs(false,constraint.toString(),cr);
	    	try {
	    		phones = cr.query(ContactsContract.Data.CONTENT_URI, null, filter, null, sortkey+SORTORDER); 
	    		// A null cursor or a failed query leaves the list empty.
	    		if (phones==null) return;	
	    	} catch (Exception e) {
	    		return;
	    	}	    	
	        int i=0;
	        // Keyed by repaired number so the same number from several rows is listed once; only
	        // the keys are read.
	        HashMap<String,Integer> contactstable=new HashMap<String,Integer>();
	        String compare_constraint=constraint.toString().toLowerCase();

	        //We have numbers
	        if (phones.getCount()>0) {
		        while (phones.moveToNext())
		        {
		        	String number = StaticFunctions.RepairNumber(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)),true,false);
		        	String compare_name=null;
		        	String orig_name=null;
		        	String filterednumber=null;
		        	String displayedname=null;
		        	//Check to show only number or only filtered name
		        	if ( (compare_constraint != null) && (compare_constraint.length() > 0))
		        	{
		        		// The typed text is repaired the same way as each row's number so the two
		        		// can be compared with contains.
		        		filterednumber=StaticFunctions.RepairNumber(compare_constraint,true,false);
		        		compare_name = phones.getString(phones.getColumnIndex(displayname));
		                orig_name=compare_name.toLowerCase();
		        		//Elimina los acentos
				        compare_name=StaticFunctions.RemoveDia(orig_name);
		        	}				
		        	//Show if not duplicated and has text on the name or number contains filter
		        	if (!contactstable.containsKey(number)&&
		        		((compare_name == null)||ContainsWords(compare_name,compare_constraint)||ContainsWords(orig_name,compare_constraint)||(filterednumber==null)||number.contains(filterednumber)))
		        	{
		        		displayedname=phones.getString(phones.getColumnIndex(displayname));
		        		int numbertype = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				        String numbertypestring = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
				        
				        HashMap<String, String> NamePhoneType = new HashMap<String, String>();
				        NamePhoneType.put("Name",displayedname);
				        NamePhoneType.put("Type",StaticFunctions.GetNumberType(maincontext,numbertype,0,numbertypestring)+":");			        
				        NamePhoneType.put("Phone",StaticFunctions.FormatPhoneNumber(number,false));
				        contactstable.put(number, i);
				        TMPmPeopleList.add(NamePhoneType);				        
		        	}		        	
		        	// Counts every cursor row, matched or not; the count is stored only as a map
		        	// value.
		        	i++;
		        }
	        }
	        
	        //Look for only numbers in filter and put at beginning of list
			if (StaticFunctions.IsPhoneNumber(compare_constraint)&&(!contactstable.containsKey(compare_constraint)))
			{
			    HashMap<String, String> NamePhoneType = new HashMap<String, String>();
				 NamePhoneType.put("Name",Prefs.GetString(maincontext,R.string.addrecipient));
				 NamePhoneType.put("Type",Prefs.GetString(maincontext,R.string.unknownumber)+":");
				 NamePhoneType.put("Phone",compare_constraint);		
				 contactstable.put(compare_constraint, i);			        
				 // Inserted at index 0 so it comes before every contact match.
				 TMPmPeopleList.add(0,NamePhoneType);
			}
	
	        phones.close();
	    }    	
    }

    
    /**
     * performFiltering runs on the Filter's worker thread and only builds a private list;
     * publishResults runs on the UI thread and is the only place that changes the shared list.
     */
    public class filtrodoble extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults Result = new FilterResults();
            ArrayList<HashMap<String,String>> TMPmPeopleList= new ArrayList<HashMap<String,String>>();
           
            FilterNames(constraint,TMPmPeopleList);
            
            Result.values = TMPmPeopleList;
            Result.count = TMPmPeopleList.size();
            return Result;
        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	if (results==null||results.values==null||mPeopleList==null) return;
        	// The list is cleared and refilled rather than replaced, because the superclass holds
        	// this list object.
        	mPeopleList.clear();
            mPeopleList.addAll((ArrayList<HashMap<String,String>>) results.values);
            
        	//one number for add contact
			if (mPeopleList!=null&&mPeopleList.size()==1)
			{
				HashMap<String,String> item=(HashMap<String,String>)getItem(0);
    			onenumber=item.get("Phone");
			} else {
				onenumber=null;
			}   					                    
        	
            if (constraint!=null) {
            	String filter=constraint.toString();
            	if (filter==null) return;
            	// The add-contact images are requested only when there is text and either exactly
            	// one match or the text looks like a phone number.
            	info.SetButtonImageTopBar(info.mainlayout,
    					R.id.addsearchbutton,			    					
    					R.drawable.baseline_person_black_24dp,
    					R.drawable.baseline_person_white_24dp,
    					R.drawable.ic_person_add_black_24dp,
    					R.drawable.ic_person_add_white_24dp,
    					filter.length()>0&&(onenumber!=null||StaticFunctions.IsPhoneNumber(filter)));
            } else {
            	// A null constraint passes -1 for the add-contact images and false as the last
            	// argument.
            	info.SetButtonImageTopBar(info.mainlayout,
    					R.id.addsearchbutton,			    					
    					R.drawable.baseline_person_black_24dp,
    					R.drawable.baseline_person_white_24dp,
    					-1,
    					-1,
    					false);
            }
						        	
            // Tells the list view to redraw from the refilled shared list.
            notifyDataSetChanged();
        }
    }

}
