/*
 * Lists the recipients of a draft SMS, one row per ContactItem in items, each with call, remove
 * and SIM-switch buttons. getView recycles rows through ViewHolder and draws a coloured letter
 * tile at once. An ImageDownloaderTask then replaces the tile with the contact photo if one loads
 * and the row still shows the same person. Removing a recipient or switching its SIM edits items,
 * rebuilds info.useritem.number from the list, saves the draft through Prefs, and redraws. items
 * is the caller's list reference, so removals made here are visible to the caller too.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class AdapterSMSContacts extends BaseAdapter {

	Context mContext;
	
    /**
     * Shown for rows whose person id is negative; it is built once, in the constructor.
     */
    final Bitmap nopicture;
	/**
	 * textcolor is the name colour used when an item has no custom colour of its own.
	 */
	int contactcolor, textcolor;
	/**
	 * Hides only the call button; the remove and SIM buttons stay visible.
	 */
	boolean mHideButtons;
	public List<ContactItem> items;
	SNFunctions info;



    public AdapterSMSContacts(Context SNContext,SNFunctions infofunc, List<ContactItem> items) {
    	info = infofunc;
    	this.items = items;
        this.mContext = SNContext;
        contactcolor = SNContext.getResources().getColor(SNFunctions.topbarcolor[info.GetThemeNumber(0)]);
        nopicture = info.GetUnknownContactBitmap(true, false, false);
        textcolor = info.getLightDarkColorFromResource(R.color.textcolor_light, R.color.textcolor_dark);
    }

    public void setHideButtons(boolean newhidebuttons){
    	mHideButtons = newhidebuttons;
    }
    
    static class ViewHolder {     
		ImageButton callbutton, closebutton, simidbutton; 
		ImageView imageView;
		CheckBox contactchecked;		
		int position;
		/**
		 * Person whose image the row shows; it starts at -2, so the first bind draws unless
		 * ci.person is also -2.
		 */
		long person;
    }

    
    /*--------------------------------------------------
     * Get main view
     *--------------------------------------------------
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	ViewHolder holder;
        
    	View listItemView = convertView;
        if (listItemView == null) { 	
        	LayoutInflater inf = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       	   listItemView = inf.inflate(R.layout.item_contact, null);

           // Image size is set once per inflated row, not on every rebind.
           info.SetContactImageSize(listItemView,R.id.itemImage,info.GetTextSize(),4f,info.getMaxImageSize(),true); 
           
          	holder = new ViewHolder();

           	holder.imageView = (ImageView)listItemView.findViewById(R.id.itemImage);
       	   	holder.person = -2;
        	holder.callbutton = (ImageButton)listItemView.findViewById(R.id.itemcall);
        	holder.closebutton = (ImageButton)listItemView.findViewById(R.id.itemclose);
        	holder.simidbutton = (ImageButton)listItemView.findViewById(R.id.itemsimid);

        	
        	// One listener serves all three buttons; it tells them apart by view id and finds the
        	// row through the position tag.
        	holder.callbutton.setOnClickListener(itemlistener);
        	holder.closebutton.setOnClickListener(itemlistener);
        	holder.simidbutton.setOnClickListener(itemlistener);

        	// Without dual SIM support, the SIM button and its divider stay hidden for the
        	// lifetime of the row.
        	if (!Prefs.dualsimsupport)  
        			StaticFunctions.SetViewsVisibility(listItemView,new int[]{R.id.itemsimid, R.id.line2}, View.GONE);

        	listItemView.setTag(holder);        	
        } else 
     		holder=(ViewHolder)listItemView.getTag();
        
        //set Data to views in holder view
        
        ContactItem ci = items.get(position);
        holder.position = position;
        
        
		int buttonsvis = View.VISIBLE;
		if (mHideButtons)
			buttonsvis = View.GONE;
		
		StaticFunctions.SetViewsVisibility(listItemView,new int[]{R.id.itemcall}, buttonsvis);
        
		String itemnumber= ci.formattednumber;
        String itemtype = StaticFunctions.GetNumberType(mContext, ci.numbertype, 0, ci.numbertypestring) + ": ";
        // A negative person id means there is no contact, so the number is blanked and the type
        // label is replaced by the unknown-number string.
        if (ci.person < 0){
        	itemnumber = "";
        	itemtype = Prefs.GetString(mContext, R.string.unknownumber);
        }
        
        info.SetItemText(listItemView, R.id.Jmeno, ci.name, true, 3, -1, 5, null);
        info.SetItemText(listItemView, R.id.Typ, itemtype, true, 3, -1, 3, null);
        info.SetItemText(listItemView, R.id.itemNumber, itemnumber,true, 3, -1, 3, null);
        // A custom colour is used only when flag 0x1000000 is set and this is the full version;
        // the same rule picks the letter tile colour below.
        if ((ci.numberflags & 0x1000000L) != 0 && Prefs.fullversion)
        	info.SetItemColor(listItemView, R.id.Jmeno, ci.color);
        else
        	info.SetItemColor(listItemView, R.id.Jmeno, textcolor);
        StaticFunctions.setSimImage(null, holder.simidbutton, ci.simid, true);
        
        holder.callbutton.setTag(position);
        holder.closebutton.setTag(position);  
        
        holder.simidbutton.setTag(position);
        
       	//contact image/letters
       	if (holder.imageView == null || holder.person == ci.person)
       		return listItemView;
       	
   		if (ci.person>= 0){
   			int color;
   			//own contact color
   			if ((ci.numberflags & 0x1000000L) != 0 && Prefs.fullversion) {
      			color = ci.color;    				
   			} else {
   				// The palette is chosen by the last digit of the person id, so person 1234 uses
   				// index 4; index 0 is used if the palette is shorter.
   				int colorsnumber = (int)(ci.person%10);
   				if (colorsnumber >= SNFunctions.backgroundcolor.length) //problem!
   					colorsnumber = 0;
   				color = mContext.getResources().getColor(SNFunctions.backgroundcolor[colorsnumber]);
   			}
   			// The letter tile is shown at once, so the row is not blank while the photo loads.
   			holder.imageView.setImageBitmap(StaticFunctions.GetBitmapFromLetterOrIcon(color, -1, ci.name,null,0,128,true, info.darktheme));
   		} else
   			holder.imageView.setImageBitmap(nopicture);
   		holder.person = ci.person;		
		// The task compares this tag with its own path before applying the photo.
		holder.imageView.setTag(ci.person);
	    new ImageDownloaderTask(holder.imageView).execute(ci);
		
        return listItemView;    
    }

    // gives a contact bitmap image of given person
    class ImageDownloaderTask extends AsyncTask<ContactItem, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private String path; 

        public ImageDownloaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            path = imageView.getTag().toString();
         }

        @Override
        protected Bitmap doInBackground(ContactItem... params) {
        
        	// A null result leaves the letter tile or nopicture in place.
        	return info.GetPersonBitmap(params[0].person, true, false, Prefs.roundcontacts, false);
        }
 

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null && imageView.getTag().toString().equals(path) && bitmap != null) 
                		imageView.setImageBitmap(bitmap); 
            } 
        }    
    }
    // gets the id of the SIM
    int getSim(int position){
    	// getItem returns Integer 0 for out-of-range positions, so the instanceof test filters
    	// that out and SIM 0 is returned.
    	ContactItem ci = getItem(position) instanceof ContactItem ? (ContactItem)getItem(position) : null;
    	if (ci != null)
    		return ci.simid;
    	else
    		return 0;
    }
    
    
    /*--------------------------------------------------
     * Listener for clicking on phone buttons
     *--------------------------------------------------
     */
    View.OnClickListener itemlistener = new View.OnClickListener() {
        public void onClick(View v) {
        	Integer pos = (Integer)v.getTag();
			if (pos != null) {
				int position = pos;
				ContactItem ci = getItem(position) instanceof ContactItem ? (ContactItem)getItem(position) : null;
				if (ci != null) {
	            	switch (v.getId()) {
	            	case R.id.itemcall:
							StaticFunctions.Call(info.mContext, ci.number,ci.simid);
	            		break;	            		
	            	case R.id.itemclose:
	            	{
						// The draft saved under the current number string is removed first,
						// because that string is replaced once the row is gone. The number string
						// is then rebuilt from the remaining items and saved again.
						Prefs.RemoveConceptSMS(info.mContext, info.useritem.number);
						items.remove(position);
						info.useritem.number = info.getContactsFromList(items, true);
						Prefs.SaveConceptSMS(info.mContext, info.useritem.number, info.useritem.replytext, -1);
						AdapterSMSContacts.this.notifyDataSetChanged();
						// Posts message 156 to viewhandler after the list has changed.
						info.viewhandler.sendEmptyMessage(156);
						break;
					}
	            	case R.id.itemsimid: 
					{
						// Toggles the SIM of this item in place; the number string is then rebuilt
						// from items and the draft saved again.
						ci.simid = StaticFunctions.switchSim(ci.simid);				    
						info.useritem.number = info.getContactsFromList(items, true);
						Prefs.SaveConceptSMS(info.mContext, info.useritem.number, info.useritem.replytext, -1);
						AdapterSMSContacts.this.notifyDataSetChanged();
						break;
	            	}
	            	}
            	}
       		}

        }
    };

    /* (non-Javadoc)
	 * @see android.widget.Adapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return (items == null ? 0 : items.size());
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		if (items != null && position < items.size())
			return items.get(position);
		// Returns Integer 0 rather than null when the position is out of range.
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id is just the position; removals shift positions, which fits hasStableIds returning
		// false.
		return position;
	}

}
