/*
 * Backs a grid of recent or starred contacts. In recents mode each entry of rl.contacts is an
 * index into the shared info.pages[1].itemslist. In starred mode getItem builds a new OneItem from
 * rl.contacts and rl.numbers on every call. getView recycles cells through ViewHolder, sets the
 * icons and the name, and starts an ImageDownloaderTask that loads the contact bitmap off the UI
 * thread and, for starred cells, writes the name once contact info is fetched. SetColumnWidth
 * should run before cells are built, because text and icon sizes scale from columnwidth.
 */
package com.meltara.smartnotify;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class AdapterRecents extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	/**
	 * Fade-in animation that onPostExecute applies to each contact image when its bitmap arrives;
	 * it is loaded once, in the constructor.
	 */
	Animation in; 
	/**
	 * Pixel width of one grid column. It stays 0 until SetColumnWidth runs, so any icon sizes
	 * getView computes before that call come out as 0.
	 */
	public int columnwidth;
	int textcolor;
	/**
	 * Text shown in place of the name for cells that are locked outside the full version.
	 */
	String limitedtext;
	int textsize;
	/**
	 * In recents mode contacts holds indexes into itemslist; in starred mode it holds person ids,
	 * and numbers is read with the same position.
	 */
	RecentsList rl;
	boolean starred;
	SNFunctions info;
	/**
	 * Cached length of rl.contacts, refreshed whenever the list changes; getCount recomputes the
	 * length rather than reading this field.
	 */
	public int itemscount;
	/**
	 * Cells per grid row; positions below recentsonrow*2 (16 with the default of 8) stay usable
	 * without the full version.
	 */
	public int recentsonrow = 8;

	public AdapterRecents(Context context, SNFunctions infofunctions, RecentsList rl, boolean starred) {
		info = infofunctions;
		this.mContext=context;
		this.starred = starred;
		this.rl = rl;
		in = AnimationUtils.loadAnimation(context, R.anim.fadeonslow); 

		this.inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(rl != null && rl.contacts != null)
			itemscount = rl.contacts.length;
			else
			itemscount = 0;
		if (info.darktheme) {
			textcolor = Color.parseColor("#D0D0D0");						
		} else {
			textcolor = context.getResources().getColor(SNFunctions.systembarcolorbackgrounds[info.GetThemeNumber(0)]);			
		}
		limitedtext = Prefs.GetString(context,R.string.limited);
	}

	public void SetColumnWidth(int newcolumnwidth){
		int onesp = StaticFunctions.convertSpToPixels(mContext, 1);
		this.columnwidth = newcolumnwidth;	
		// Text size is scaled to the column width and expressed in sp. Example: with onesp 3,
		// columnwidth 300 and GetRealTextSize(7) returning 14, 14*300/3*0.018 = 25.2, which rounds
		// to 25.
		textsize = Math.round(info.GetRealTextSize(7) * columnwidth / onesp * 0.018f);
		// Floor of 7dp converted to sp using integer division; with 21 px for 7dp and onesp 3, the
		// minimum is 7.
		int mintextsize = StaticFunctions.convertDpToPixels(mContext, 7) / onesp;
		if (textsize < mintextsize)
			textsize = mintextsize;
	}
	
	public void ChangeContactsArray(RecentsList rl, boolean starred){
		this.rl = rl;
		this.starred = starred;
		if(rl != null && rl.contacts != null)
			itemscount = rl.contacts.length;
			else
			itemscount = 0;
		// Changing starred also changes getItemViewType, so cells are not recycled across the two
		// modes.
		this.notifyDataSetChanged();
	}

	static class ViewHolder {     
		ImageView contactimageView;
		ImageView imageView;
		TextView nameView;
		long person;
		int duration;
		int calltype; 
		float scalefactor;
		TextView numberView;
	}

	/**
	 * The main view to populate 
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.item_contact_recent, null);

			holder = new ViewHolder();

			holder.imageView = (SquareImageView)v.findViewById(R.id.itemImage);

			holder.nameView = (TextView) v.findViewById(R.id.Jmeno);
			holder.person = -1;
			// Icon sizes are fixed only when a cell is inflated, so a later SetColumnWidth affects
			// only cells inflated after it.
			info.SetContactImageSize(v,R.id.smsstatus,Math.round(info.GetRealTextSize(7) * columnwidth * 0.007f), 1f, 28, false);
			info.SetContactImageSize(v,R.id.starredicon,Math.round(info.GetTextSize() * columnwidth * 0.005f), 1f, 28, false);
			v.setTag(holder);        	
		} else { 
			holder=(ViewHolder)v.getTag();
		}

		// getItem returns null when there are no pages, the index runs past itemslist, or a
		// starred entry has no number; the recycled cell is then returned unchanged.
		OneItem oi = (OneItem)getItem(position);
		if (oi != null) {
			
			if (holder.imageView != null && holder.imageView!= null) {
				// The image view's tag holds the person bound last. If the new person differs, the
				// old bitmap is cleared so the recycled cell does not show the previous contact
				// while the new one loads.
				Integer person = (Integer)holder.imageView.getTag();
				if (person != null)
					if (person != oi.person)
						holder.imageView.setImageBitmap(null);
				// This tag is the key that ImageDownloaderTask compares against before using its
				// result.
				holder.imageView.setTag(oi.person);
				// The item keeps a reference to its cell so onPostExecute can write the name there
				// after fetching contact info.
				if (starred) //Contact list - save view so update name, phone number, etc
					oi.view = v;
				// A new task starts on every bind, even when the same person is bound again.
				new ImageDownloaderTask(holder.imageView).execute(oi);
			}
			
			holder.person = oi.person;
			if (!starred){
				ImageView iv = (ImageView)v.findViewById(R.id.starredicon);
				if (oi.CheckFlag(64L)) {
					iv.setImageResource(R.drawable.rating_important_light);
					iv.setVisibility(View.VISIBLE);
				} else
					iv.setVisibility(View.GONE);
	
				iv = (ImageView)v.findViewById(R.id.appicon);
				if (iv != null) {
					if (oi.CheckFlag(32768L)) {
						iv.setImageResource(R.drawable.greendot);
						iv.setVisibility(View.VISIBLE);
					} else
						iv.setVisibility(View.INVISIBLE);
				}
				iv = (ImageView)v.findViewById(R.id.smsstatus);
				if (iv != null) {
					int imageresource = 0;
					// Type 0 shows the incoming SMS icon, or the outgoing one when flag 1024 is
					// set; type 1 asks the item for its icon; any other type leaves 0, which hides
					// the icon.
					switch (oi.type) {
					case 0: //SMS
						imageresource = R.drawable.incomingsmssmall;
						if (oi.CheckFlag(1024L))
							imageresource = R.drawable.outgoingsmssmall;
						break;
					case 1: //call
						imageresource = oi.GetCallItemImage();
						break;
				}
				if (imageresource != 0) {
					iv.setImageResource(imageresource);
					iv.setVisibility(View.VISIBLE);
				} else
					iv.setVisibility(View.INVISIBLE);
				}
	
	
				// The name is shown in the full version, for the first recentsonrow*2 positions,
				// or in starred mode; otherwise limitedtext is shown. With fullfastcallname the
				// SMS icon is also hidden.
				if (Prefs.fullversion || position < recentsonrow*2 || starred)
					if (Prefs.fullfastcallname) {
						info.SetItemText(v,R.id.Jmeno,oi.name,false, 17, -1,-1,null);
						StaticFunctions.SetViewsVisibility(v, new int[] {R.id.smsstatus}, View.GONE);
					} else
						info.SetItemText(v,R.id.Jmeno,oi.name,true, 3, -1,-1,null);
				else
					info.SetItemText(v,R.id.Jmeno, limitedtext, true, 3, -1,-1,null);
				StaticFunctions.setTextViewTextSize(v,R.id.Jmeno, textsize);
			}
			
			// The position tag is how itemlistener and itemlonglistener find the item again
			// through getItem.
			v.findViewById(R.id.itemback).setTag(position);
			v.findViewById(R.id.itemback).setOnClickListener(itemlistener); 
			// Recents cells use the item's own context menu; starred cells use a long click for
			// quick contact instead.
			if (!starred)
				v.findViewById(R.id.itemback).setOnCreateContextMenuListener(oi.mCorkyOnCreateContextMenuListener); 
			else
				v.findViewById(R.id.itemback).setOnLongClickListener(itemlonglistener);			
		}
		return v;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		if (!starred)
			return 0;
		else
			return 1;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		if(rl != null && rl.contacts != null)
			return rl.contacts.length;
			else
			return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		// The list itself treats no cell as selectable; taps reach the listeners set on itemback.
		return false;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		Object foritems = null;
		if (info.pages != null && info.pages[1] != null)
			if (position < rl.contacts.length && rl.contacts[position] < info.pages[1].itemslist.size() || starred) {
				if (!starred || (rl.numbers != null && rl.numbers[position] != null)) {
					if (starred) {
						// Each starred call creates a distinct OneItem, with type -1 and msgitem
						// pointing to itself.
						OneItem item = new OneItem(info);
						item.person = rl.contacts[position];
						item.number = rl.numbers[position];
						item.type = -1;
						item.msgitem = item;
						foritems = item;
					} else
						if (rl.contacts[position] < info.pages[1].itemslist.size())
							foritems = info.pages[1].itemslist.get((int)rl.contacts[position]);
				}
			}
		return foritems;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	class ImageDownloaderTask extends AsyncTask<OneItem, Void, Bitmap> {
		private String path;
		OneItem oi;
	    private final WeakReference<ImageView> imageViewReference;

	    public ImageDownloaderTask(ImageView imageView) {
	        imageViewReference = new WeakReference<ImageView>(imageView);
	        // path is the person id taken from the tag when the task is created; both stages drop
	        // their work if the view has since been rebound to a different person.
	        path = imageView.getTag().toString();
	    }

	    @Override
	    protected Bitmap doInBackground(OneItem... params) {
			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				if (imageView != null)
					if (imageView.getTag().toString().equals(path)){
						//continue - correct tag
					} else 
				    	return null;
				else
					return null;
			}
			// Kept in a field so onPostExecute can reach the item's name and cell.
			oi = params[0];
						
			// For starred items without flag 16, contact info is fetched on the background thread
			// before the bitmap is built.
			if (starred && !oi.CheckFlag(16L)) {
				info.getContactInfo(oi, true);
				info.UpdateNumberText(oi);				
			}
									
	    	// Starred images get border colour 0; recents images take their border colour from the
	    	// item's type.
	    	int bordercolor = 0;
	    	if (!starred)
	    		bordercolor = oi.GetColorOnType();
	    	
		
			Bitmap bitmap = info.GetPersonBitmap(params[0].person, true, false, false, true, bordercolor, true);
	    	// When there is no photo, a 384 px letter tile is built from the name (or "?" when
	    	// flag 4 is set) and rounded with the same border.
	    	if (bitmap == null) { 
	    		String letters = params[0].name;
	    		int lettercolor = oi.GetContactLetterColor();
	    		if (params[0].CheckFlag(4L))
	    			letters = "?";
	    		Bitmap lettersbitmap = StaticFunctions.GetBitmapFromLetterOrIcon(lettercolor, Color.WHITE, letters ,null,0 ,384, false, info.darktheme);
	    		bitmap = StaticFunctions.getRoundedBitmap(lettersbitmap, 6, info.darktheme, false, true, bordercolor, true);
	    	}		
	    	return bitmap;
	    }

	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        if (imageViewReference != null) {
	            ImageView imageView = imageViewReference.get();
	            if (imageView != null) {
					if (imageView.getTag().toString().equals(path)){
					    if (bitmap != null) { //display bitmap
					    	if (in != null) //there is animation
					    		imageView.setAnimation(in);
					    	
				    		imageView.setImageBitmap(bitmap);
					    }
		            	// This part runs even when bitmap is null. Names longer than 24 characters
		            	// are cut: a 30-character name becomes its first 24 characters plus "...".
		            	if (starred)
		            	{				    		
		            		String name = oi.name;
		            		if (name!= null && name.length() > 24)
		            			name = oi.name.substring(0,24)+"...";
							info.SetItemText(oi.view, R.id.Jmeno, name, false, 17, -1,-1,null); 
							StaticFunctions.setTextViewTextSize(oi.view,R.id.Jmeno, textsize);
							StaticFunctions.SetViewVisibility(oi.view, R.id.smsstatus, View.GONE);
							StaticFunctions.SetViewVisibility(oi.view, R.id.appicon, View.GONE);
							StaticFunctions.SetViewVisibility(oi.view, R.id.starredicon, View.GONE);
		            	}
				    }
	            } 
	        }
	    }
	}

	//show quick contact on long click
	View.OnLongClickListener itemlonglistener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int position = (Integer)v.getTag();
			OneItem oi = (OneItem)getItem(position);
			// Returning false leaves the long click unconsumed when there is no item.
			if (oi == null) return false;
			
			if (starred){
				info.getContactInfo(oi);
				info.UpdateNumberText(oi);
			}
			
			// Quick contact opens only for a known person id, but the click is consumed either
			// way.
			if (oi.person != -1)
				StaticFunctions.showQuickContact(mContext, v, oi.person, 1);
			return true;
		}
	};
	
	
	//onClick listener with defined actions when clicked on contact icon
	View.OnClickListener itemlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			OneItem oi = (OneItem)getItem(position);
			if (oi == null) return;			
			if (starred){
				info.getContactInfo(oi);
				info.UpdateNumberText(oi);
			}
			// The dialog opens in the full version or for the first recentsonrow*2 positions;
			// otherwise a market link to the unlock package is opened. A missing handler is
			// ignored in both cases, so the tap then does nothing.
			if (SNFunctions.IsFullVersion(mContext, false, -1, info.activitytype) || position < recentsonrow*2){ //start dialog
				Intent intent = new Intent(info.mContext, SMSorCallDialog.class);
				intent.putExtra("number", oi.number);
				intent.putExtra("name", oi.name);
				intent.putExtra("numbertext", oi.numbertext);
				intent.putExtra("type", oi.type);
				intent.putExtra("smstext", oi.text);
				// Starred items pass the person id, while recents items pass the SIM id.
				if (starred)
					intent.putExtra("person", oi.person);
				else
					intent.putExtra("simid", oi.simid);
				intent.putExtra("time", oi.time);
				
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				try { info.mContext.startActivity(intent);
				} catch (ActivityNotFoundException e){
				} 
			} else {	
				String myurl = "market://details?id=com.meltara.smartnotifyunlock";
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(myurl));
				try { 
					info.mContext.startActivity(browserIntent);
				} catch (android.content.ActivityNotFoundException anfe){
				}
			}		
		}
	};


}
