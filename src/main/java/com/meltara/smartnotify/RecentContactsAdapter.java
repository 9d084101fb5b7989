/*
 * Shows a list of recent contacts in which each entry is an index into the item list of the second
 * page held by the shared SNFunctions object. getView binds each row's name and tags its tap area
 * with the row position, so the shared click listeners can map a tap back to an item through
 * getItem. Contact photos load off the UI thread in ImageDownloaderTask. The task writes its
 * result only if the row's image view still carries the person id it started with.
 * ChangeContactsArray swaps in a new index array and refreshes the list.
 */
package com.meltara.smartnotify;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class RecentContactsAdapter extends BaseAdapter
{
	final Bitmap nopicture;
	/**
	 * Indexes into info.pages[1].itemslist, not contact ids. A null array gives an empty list.
	 */
	private int[] contacts;
	LayoutInflater inflater;
	Context context;
	SNFunctions info;
	public int itemscount;
	
	static class ViewHolder {
		ImageView imageView;
		TextView nameView;
		TextView itemNumber;
		CheckBox contactchecked;
		/**
		 * Person id last bound to this row, or -1 before the first bind. It is used to clear the
		 * old photo only when the row now shows a different person.
		 */
		long person;
	}

	public RecentContactsAdapter(Context context, SNFunctions info, int[] contacts)
	{
		this.info = info;
		this.contacts = contacts;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		nopicture = info.GetUnknowContactBitmap(false, true);
	  	if (contacts != null) itemscount = contacts.length;
	  		else itemscount = 0;
	}
	
	public void ChangeContactsArray(int[] array)
	{
		contacts = array;
	  	if (contacts != null) itemscount = contacts.length;
	  		else itemscount = 0;
	  	this.notifyDataSetChanged();
	}
	
	View.OnLongClickListener itemlonglistener = new View.OnLongClickListener() {
	  	@Override
	  	public boolean onLongClick(View v)
	  	{
	  		// The tag is the row position that getView set when it last bound this row to an item.
	  		int i = (Integer)v.getTag();
	  		SNFunctions.OneItem oi = (SNFunctions.OneItem) getItem(i);
	  		if (oi == null) return false;
	  		// A long press does the reverse of a tap: with quick-call-info off it opens SMS, and
	  		// with it on it calls the number.
	  		if (!Prefs.quickcallinfo) SNFunctions.SMS(context, oi.number, -1, false, true);
	  			else StaticFunctions.Call(context, oi.number, -1);
	  		return true;
	  	}
	};

	View.OnClickListener itemlistener = new View.OnClickListener() {
	  	@Override
	  	public void onClick(View v)
	  	{
	  		int i = (Integer)v.getTag();
	  		SNFunctions.OneItem oi = (SNFunctions.OneItem) getItem(i);
	  		if (oi == null) return;
	  		// With quick-call-info on, a tap opens the contact's quick card and does nothing for
	  		// entries without a contact (person -1). With it off, a tap calls the number.
	  		if (Prefs.quickcallinfo)
	  		{
	  			if (oi.person != -1) ContactsContract.QuickContact.showQuickContact(context, v, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, oi.person), ContactsContract.QuickContact.MODE_SMALL, null);
	  		} else StaticFunctions.Call(context, oi.number, -1);
	  	}
	 };

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
	    if (convertView == null)
	    {
	        convertView = inflater.inflate(R.layout.item_contact_recent, null);
	        holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.itemImage);
		  	holder.nameView = (TextView) convertView.findViewById(R.id.Jmeno);
		  	holder.itemNumber = (TextView) convertView.findViewById(R.id.itemNumber);
		  	holder.contactchecked = (CheckBox) convertView.findViewById(R.id.contactchecked);
	        holder.person = -1;
	        convertView.setTag(holder);
	    } else holder = (ViewHolder) convertView.getTag();
	
	    SNFunctions.OneItem oi = (SNFunctions.OneItem) getItem(position);
	    if (oi != null)
	    {
		    // The photo is cleared only when the person changes. Rebinding a row to the same
		    // person keeps the current photo visible while the task reloads it.
		    if (holder.person != oi.person)
		    {
		    holder.imageView.setImageBitmap(null);
		    holder.person = oi.person;
		    }
		    // This tag is the key that the download task compares against in onPostExecute.
		    holder.imageView.setTag(oi.person);
			info.SetItemText(convertView, R.id.Jmeno, oi.name, true, Gravity.CENTER, -1, -1, null);
			convertView.findViewById(R.id.itemback).setTag(position);
			convertView.findViewById(R.id.itemback).setOnClickListener(itemlistener);
			convertView.findViewById(R.id.itemback).setOnLongClickListener(itemlonglistener);
		  	ImageView iv = (ImageView)holder.imageView;
		  	if (iv != null)
		  	{
			  	// A task starts on every bind. The tag check in onPostExecute drops results meant
			  	// for rows that were reused in the meantime.
			  	if (holder.imageView != null) new ImageDownloaderTask(holder.imageView).execute(oi);
			  	iv.setVisibility(View.VISIBLE);
		  	}
	    }
	    return convertView;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public int getCount()
	{
		return contacts == null?0:contacts.length;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns null when the stored index lies past the current item list, for example after
		// that list shrank. getView and both listeners treat null as nothing to show or do.
		return position < contacts.length && contacts[position] < info.pages[1].itemslist.size()?info.pages[1].itemslist.get(contacts[position]):null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	/*************************************************************************************************************************
	Image Downloader
	*************************************************************************************************************************/
	class ImageDownloaderTask extends AsyncTask<SNFunctions.OneItem, Void, Bitmap>
	{
	private String path;
	private String name;
	SNFunctions.OneItem oi;
	/**
	 * Weak, so a pending download does not keep a discarded row's view alive.
	 */
	private final WeakReference imageViewReference;
	
	public ImageDownloaderTask(ImageView imageView)
	{
	imageViewReference = new WeakReference(imageView);
	// Captures the person id tag set just before, as text, for the comparison after loading.
	path = imageView.getTag().toString();
	}
	
	@Override
	protected Bitmap doInBackground(SNFunctions.OneItem... params)
	{
	name = params[0].name;
	oi = params[0];
	return info.GetPersonBitmap(params[0].person, false, false, false, false);
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
	if (imageViewReference != null) {
	ImageView imageView = (ImageView) imageViewReference.get();
	// Applies the result only if the view still exists and still shows the same person. Otherwise
	// the row was recycled for another entry.
	if (imageView != null && imageView.getTag().toString().equals(path)) {
	if (bitmap != null) imageView.setImageBitmap(bitmap); else
		{
			// With no photo, draws a letter image from the contact name on a light or dark grey
			// background that matches the theme.
			int bgcolor = Color.rgb(200, 200, 200);
			if (info.darktheme) bgcolor = Color.rgb(70, 70, 70); 
			imageView.setImageBitmap(SNFunctions.GetBitmapFromLetterOrIcon(bgcolor, name, null, false, 128, false));
		}
	}
	}
	}
	}
}
