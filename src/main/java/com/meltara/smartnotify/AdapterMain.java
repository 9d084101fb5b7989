/*
 * Builds the row views for one page of items held by the shared SNFunctions instance, reading that
 * page's itemslist, scale factor and updateinprogress flag through info.pages[page]. getView
 * inflates or reuses a row and keeps its views in a ViewHolder. It passes the item to one of
 * info's update methods by item type, then styles the name and resizes the icons. CheckLine then
 * groups neighbouring rows by daynumber, and background tasks fill in the contact picture and MMS
 * parts. Each task records the row's tag when it starts and drops its result if the tag has
 * changed, because the row was recycled in the meantime.
 */
package com.meltara.smartnotify;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AdapterMain extends BaseAdapter implements WrapperListAdapter {

	/**
	 * Index into info.pages; every item lookup, count and view type goes through this page.
	 */
	int page;
	/**
	 * Placeholder row returned while the page is updating or when a position has no item.
	 */
	final View nullView;
	/**
	 * Fallback image that ImageDownloaderTask shows when it ends with a null bitmap.
	 */
	final Bitmap nopicture;
	/**
	 * When true, getItem reads the list from the end, so position 0 shows the last element.
	 */
	public boolean reversedorder=false;
	SNFunctions info;
	ContentResolver contentresolver;
	Context mContext;
	Animation in;
	/**
	 * Colour of the date header text, taken from the dialer colour of the current theme.
	 */
	int basecolor;
	
	/**
	 * Stays null unless activitytype is 2 on Jelly Bean or later; View.setBackground is only
	 * available from that API level.
	 */
	Drawable datebackground;
	
	public AdapterMain(Context context,int listpage,SNFunctions instance) {
		
		page=listpage;
		info=instance;
		
		nullView=info.inflater.inflate(R.layout.item_smartselect, null);

	    nopicture = info.GetUnknownContactBitmap(true,false,true);

	    contentresolver = context.getContentResolver();
	    
	    mContext=context;

	    // Both colours are resolved by indexing static resource tables with theme numbers read
	    // from info.
	    basecolor = context.getResources().getColor(SNFunctions.dialercolors[info.GetThemeNumber(2)]);

	    int datecolor =  context.getResources().getColor(SNFunctions.popupitemscolorbackgrounds[info.GetThemeNumber(0)]);
	    datebackground=null;
	    if (info.activitytype==2 &&  android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
	    {
	    	datebackground=info.getBackgroundDrawable(R.drawable.sent_bubble_light,datecolor);
	    }
	}

	/**
	 * Chooses the row background (single, top, middle or bottom) and whether the separator line
	 * and date header show, by comparing daynumber with the previous and next items. Example with
	 * daynumbers [5,5,4]: row 0 gets top and a date header; row 1 gets bottom with no line, since
	 * its next differs; row 2 gets a header and then, with no matching neighbour, the single
	 * background.
	 */
	void CheckLine(OneItem oi,int position)
	{
	    int background=info.getLightDarkColor(R.drawable.smartselect_button_light_middle, R.drawable.smartselect_button_dark_middle);
    	// lineshow starts at 0, the value of View.VISIBLE, so the line shows unless this row ends
    	// its day group.
    	int lineshow=0;

    	int dateshow=View.GONE;

    	OneItem pi=null;
    	OneItem ni=null;
    	
    	if (lineshow==0)
		{
	    	// Neighbours come from getItem, so the grouping follows reversedorder as well.
	    	if (position<info.pages[page].itemslist.size()-1)
	    	{
	    		ni=(OneItem) getItem((int)position+1);
	    		if (ni!=null)
	    		{
	    			if (ni.daynumber!=oi.daynumber)
	    			{
	    				lineshow=View.GONE;
	    		    	background=info.getLightDarkColor(R.drawable.smartselect_button_light_bottom, R.drawable.smartselect_button_dark_bottom);
	    			}
	    		}
	    	}
	    	else
	    	{
	    		background=info.getLightDarkColor(R.drawable.smartselect_button_light_bottom, R.drawable.smartselect_button_dark_bottom);
	    		lineshow=View.GONE;
	    	}
		}

    	StaticFunctions.SetViewVisibility(oi.view,R.id.line,lineshow);
    	
		// Checked after the next-item test, so a row that starts a group gets the top background
		// even if the next item also differs.
		if (position>0)
		{
			pi=(OneItem) getItem((int)position-1);
			if (pi!=null)
			{
				if (pi.daynumber!=oi.daynumber)
				{
		    		dateshow=View.VISIBLE;
		    		background=info.getLightDarkColor(R.drawable.smartselect_button_light_top, R.drawable.smartselect_button_dark_top);
				}
			}
		}
		else
		{
    		dateshow=View.VISIBLE;
    		background=info.getLightDarkColor(R.drawable.smartselect_button_light_top, R.drawable.smartselect_button_dark_top);
		}

		if (dateshow!=View.GONE)
		{
			// Date header text is right-aligned by default and centred for activity types 2 and 3.
			int centerhorizontal=Gravity.RIGHT;

			switch (info.activitytype)
			{
				case 2:
					{
						centerhorizontal=Gravity.CENTER;
					}
					break;
				case 3:
					{
						centerhorizontal=Gravity.CENTER;
					}
					break;
			}

			String datestr;
			
			// daynumber -1 groups items that have no date; page 1 labels that group with a
			// different string.
			if (oi.daynumber==-1)
			{
				datestr=Prefs.GetString(info.mContext, R.string.pendings);
				if (oi.page==1)
					datestr=Prefs.GetString(info.mContext, R.string.alwaysontoptext);
			}
			else
			{
				datestr=StaticFunctions.GetMyTime(mContext, oi.time,5,2,null);
			}
			
			info.SetItemText(oi.view, R.id.Date,datestr, true,centerhorizontal,0,0,null);
			info.SetItemColor(oi.view, R.id.Date,basecolor);
			
			// Header text size follows the base text size multiplied by this page's scale factor.
			StaticFunctions.setTextViewTextSize(oi.view, R.id.Date, Math.round(info.GetRealTextSize(2)*info.pages[page].mScaleFactor));
		}
		StaticFunctions.SetViewVisibility(oi.view,R.id.DateLayout,dateshow);

    	// Covers every case where no neighbour shares this row's day, including a one-item list,
    	// so the row gets the stand-alone background.
    	if ((ni==null && pi==null) ||
			(ni!=null && pi==null && ni.daynumber!=oi.daynumber) ||
	    	(ni==null && pi!=null && pi.daynumber!=oi.daynumber) ||
			(ni!=null && pi!=null && pi.daynumber!=oi.daynumber && ni.daynumber!=oi.daynumber))
    		background=info.getLightDarkColor(R.drawable.smartselect_button_light, R.drawable.smartselect_button_dark);

		// The background drawable is applied only for activity types 0 and 1; other types keep the
		// layout's own frame.
		if (info.activitytype==1 || info.activitytype==0)
		{
			View back = oi.view.findViewById(R.id.itemframe);
			if (back!=null)
				back.setBackgroundResource(background);
		}
	}
	
	/**
	 * NewApi is suppressed for the View.setBackground call used when a date header is added.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v=null;
		
		int closevisibility=View.VISIBLE;
		
		// While the page list is being rebuilt, rows get the placeholder instead of touching the
		// list.
		if (!info.pages[page].updateinprogress)
		{
			// Records the highest position the list has asked for on this page.
			if (position>info.pages[page].maxitems)
				info.pages[page].maxitems=position;
			
			// A position past the list end returns convertView unchanged, which may be null.
			if (position<info.pages[page].itemslist.size())
			{
				OneItem oi=(OneItem) getItem(position);
				
				if (oi!=null)
				{
					v=convertView;
					
					AdapterRecents.ViewHolder holder;

					// A new row's layout depends only on page-level values, and getItemViewType
					// returns the page type, so recycled rows always match.
					if (v == null) {

						int resid=R.layout.item_sms;

						if (info.activitytype==2 || info.activitytype==3)
							resid=R.layout.item_sms_detail;

						if (info.pages[page].type==4 && page==2)
						{
							resid=R.layout.item_sms_pending;
						}

						v = info.inflater.inflate(resid, null);
						
						holder = new AdapterRecents.ViewHolder();
						
						int imagerec=R.id.itemImage;
						
						if (info.activitytype==3)
						{
							imagerec=R.id.itemContactImage;
						}
						
						holder.imageView = (ImageView) v.findViewById(imagerec);
						holder.nameView = (TextView) v.findViewById(R.id.itemName);
						holder.numberView = (TextView) v.findViewById(R.id.itemNumber);
						// Values no real item uses, so the first bind of a new row always starts a
						// picture load.
						holder.person = -2;
						holder.calltype=-2;
						holder.duration=-1;
						
						v.setTag(holder);
						
						info.HideButtonsBar(v);
						
						// Every activity type except 1 puts a date header at index 0 of the row;
						// this needs the inflated row root to be a LinearLayout.
						if (info.activitytype!=1)
						{
							resid=R.layout.item_date;
							if (info.activitytype!=0)
								resid=R.layout.item_date_detail;
							if (info.activitytype==3)
								resid=R.layout.item_date_newsms;
							
							View dateheader = info.inflater.inflate(resid, null);
							
							LinearLayout ll=(LinearLayout)v;

							View dateview;
							
							dateview=dateheader.findViewById(R.id.DateBackground);
							if (dateview!=null)
							{
								if (datebackground!=null)
									dateview.setBackground(datebackground);
							}

							ll.addView(dateheader,0);
						}
					}
					else
					{
						holder = (AdapterRecents.ViewHolder)v.getTag();
					}
					
					// Types 0 and 26 share the same binding; 26 also starts the MMS loading
					// further down.
					switch (oi.type)
					{
					    case 0:
  						case 26:
					    {
					    	// Contact or call details are looked up only while flag 16 is clear;
					    	// for activitytype 2, SMS rows take the name from info.useritem
					    	// instead of a contact lookup.
					    	if (!oi.CheckFlag(16L))
					    	{
					    		oi.SetFlag(8192L);
					    		if (info.activitytype!=2)
					    		{
					    			info.getContactInfo(oi, true);
					    			info.UpdateNumberText(oi);
					    		}
					    		else
					    		{
					    			oi.name=info.useritem.name;
					    		}
					    	}
							info.UpdateSMSItemView(oi,true,page,v);
				    	}
				    	break;
				    case 1:
				    {
				    	if (!oi.CheckFlag(16L))
				    	{
				    		oi.SetFlag(8192L);
				    		oi.getCallInfo();

				    		// Call rows in activity types 2 and 3 also take their name from
				    		// info.useritem.
				    		if (info.activitytype==2 || info.activitytype==3)
				    		{
				    			oi.name=info.useritem.name;
				    		}
				    		else
				    		{
				    			info.getContactInfo(oi, true);
				    			info.UpdateNumberText(oi);
				    		}
				    	}
    					info.UpdateCallItemView(oi,true,page,v);
				    }
				    break;
				    case 20:
				    {
	    				// Type 20 rows hide the select button; type 25 shows it again, since a
	    				// recycled row may carry either state.
	    				closevisibility=View.GONE;
	   					info.UpdateTextItemView(oi,true,page,v);
				    }
				    break;
				    case 25:
				    {
			    		closevisibility=View.VISIBLE;
	   					info.UpdateTextItemView(oi,true,page,v);
				    }
				    break;
				    
					}
					
					{
						// A custom bold name colour is used only when the item has a colour, bit
						// 0x1000000 of numberflags is set and the full version is active. The else
						// branch resets colour and style, because a recycled row may still show
						// the previous item's styling.
						if (oi.color!=0 && (oi.numberflags & 0x1000000L)!=0 && Prefs.fullversion)
						{
    						StaticFunctions.SetItemTextColor(oi.view,R.id.Jmeno,oi.color);
    						StaticFunctions.setTextViewTextStyle(oi.view, R.id.Jmeno, Typeface.BOLD);
						}
						else
						{
    						StaticFunctions.SetItemTextColor(oi.view,R.id.Jmeno,info.getLightDarkColorFromResource(R.color.textcolor_light,R.color.textcolor_dark));
    						StaticFunctions.setTextViewTextStyle(oi.view, R.id.Jmeno, Typeface.NORMAL);
						}
					}

					// Icon sizes are recomputed only when the holder's stored scale differs from
					// the selected page's scale, which avoids relayout on every bind.
					if (holder.scalefactor!=info.pages[info.selectedpage].mScaleFactor)
					{
						info.SetContactImageSize(v, R.id.itemImage, Math.round(info.GetRealTextSize(0)*info.pages[info.selectedpage].mScaleFactor),4, info.getMaxImageSize(),false);
						info.SetContactImageSize(v, R.id.smsstatus, Math.round(info.GetRealTextSize(0)*info.pages[info.selectedpage].mScaleFactor),1.15f,14,false);
						info.SetContactImageSize(v, R.id.appicon, Math.round(info.GetRealTextSize(0)*info.pages[info.selectedpage].mScaleFactor),1.15f,14,false);
						info.SetContactImageSize(v, R.id.simidimage, Math.round(info.GetRealTextSize(0)*info.pages[info.selectedpage].mScaleFactor),1.15f,14,false);

						// Cleared so the MMS area height is worked out again at the new scale.
						oi.mmsareaheight=0;
						
						holder.scalefactor=info.pages[info.selectedpage].mScaleFactor;
					}
					
					StaticFunctions.SetViewVisibility(v,R.id.selectbutton,closevisibility);

    				CheckLine(oi,position);
									
					// Picture loading runs for activity types 0, 1 and 3, and never for type 25
					// rows.
					if (info.activitytype==0 || info.activitytype==1 || info.activitytype==3)
					{
						if (oi.type!=25)
						{
							if (holder!=null && holder.imageView!=null)
							{
								if (info.activitytype==3)
								{
									if (holder.imageView!=null)
									{
										if (info.displaycontactname)
											holder.imageView.setVisibility(View.VISIBLE);
										else
											holder.imageView.setVisibility(View.GONE);
									}
								}
								
								// reload the picture when the contact or the call details changed
								if (holder.person!=oi.person || (!oi.CheckFlag(524288L)) && ((holder.calltype!=oi.calltype) || (holder.duration!=oi.duration)) && info.displaycontactname)
								{
									// The old bitmap is cleared only when the person changed, so a
									// refresh for the same contact keeps showing the current
									// picture.
									if (holder.person!=oi.person)
										holder.imageView.setImageBitmap(null);
									// The row position becomes the tag that the task compares
									// against to spot a recycled view.
									holder.imageView.setTag(position);
									holder.person=oi.person;
									holder.calltype=oi.calltype;
									holder.duration=oi.duration;
									new ImageDownloaderTask(holder.imageView).execute(oi);
								}
							}
						}
					}
					
					MMSLinearLayout ll=(MMSLinearLayout) v.findViewById(R.id.itempicturearea);
					if (ll!=null)
					{
						// The MMS area stays invisible until this item's parts are loaded; ll.oi
						// lets onPostExecute check that the area still belongs to the same item.
						if (oi.type==26)
						{
							ll.setTag(position);
							
							if (ll.oi!=oi)
								ll.setVisibility(View.INVISIBLE);
							else
								ll.setVisibility(View.VISIBLE);
							
							ll.oi=oi;
							new MMSDownloaderTask(ll,v).execute(oi);
						}
						else
						{
							ll.setVisibility(View.GONE);
							// Tag -1 never equals a position, so a pending task for this area will
							// drop its result.
							ll.setTag(-1);
						}
					}
				}
				else
				{
					v=nullView;
				}
			}
			else
			{
				v=convertView;
			}
		}
		else
		{
			v=nullView;
		}

	    return v;
	}
	
	 /**
	  * Loads a contact picture, or a letter image when there is none, and the company name for one
	  * row. Both the start of doInBackground and onPostExecute drop the work if the view is gone,
	  * its tag changed, or info.mScaleFactor changed (unless info.dialerstart is set).
	  */
	 class ImageDownloaderTask extends AsyncTask<OneItem, Void, Bitmap> {
		 
         private final WeakReference<ImageView> imageViewReference;
         float scalefactor;
 		 OneItem oi;
 		 private String path;
         View view;

         public ImageDownloaderTask(ImageView imageView) {
             imageViewReference = new WeakReference<ImageView>(imageView);
             path=imageView.getTag().toString();
             scalefactor=info.mScaleFactor;
         }

         @Override
         protected Bitmap doInBackground(OneItem... params) {

        	 if (imageViewReference!=null)
        	 {
                 final ImageView imageView = imageViewReference.get();
                 if (imageView == null || !imageView.getTag().toString().equals(path) || (scalefactor!=info.mScaleFactor && !info.dialerstart))
                 	return null;
        	 }
     		// A positive nice value runs the loading thread at lower priority than the UI.
     		android.os.Process.setThreadPriority(9);
         	
			// oi stays null if the task returned early above, and onPostExecute then returns at
			// its own check.
			oi=params[0];

         	Bitmap image=info.GetPersonBitmap(oi.person, true, false, Prefs.roundcontacts,false,oi.GetColorOnType(),false);

         	// With no stored photo, the image is drawn from the item's name and colour, or from
         	// "?" when flag 4 is set.
         	if (image==null)
 			{
 				String gtext=params[0].name;
 				if (oi.CheckFlag(4L))
 				{
 					gtext="?";
 				}
 				
 				int color=params[0].GetContactLetterColor();

 				image=StaticFunctions.GetBitmapFromLetterOrIcon(color,Color.WHITE, gtext,null,0,0.7f,true,info.GetThemeNumber(0)==6,oi.GetColorOnType());
 			}
         	else
         	{
         		// Flag 524288 marks that a real photo was found, so getView skips reloads caused
         		// only by call type or duration.
         		oi.SetFlag(524288L);
         	}
         	
         	// The company name is looked up once per item; flag 1048576 marks it as loaded.
         	if (!oi.CheckFlag(1048576L))
        	{
         		oi.company=IncomingCall.GetPersonCompany(mContext, oi.person, false, true);
        		oi.SetFlag(1048576L);
        	}
         	
         	return image;
         }

         @Override
         protected void onPostExecute(Bitmap bitmap) {

        	 if (imageViewReference!=null)
        	 {
                 final ImageView imageView = imageViewReference.get();
                 if (imageView == null || !imageView.getTag().toString().equals(path) || (scalefactor!=info.mScaleFactor && !info.dialerstart))
                 	return;
                 	
                 if (bitmap!=null)
                 {
                 	imageView.setImageBitmap(bitmap);
                 }
                 else
                 {
                 	// A null result shows the shared unknown-contact bitmap.
                 	imageView.setImageBitmap(nopicture);
                 }
        	 }
        	 
        	 if (oi!=null)
        	 {
     			// Runs only after the checks above pass, and sizes the company text with this
     			// page's scale factor.
     			info.SetItemText(oi.view, R.id.itemCompany, oi.company,true,Gravity.LEFT,View.GONE,0,null);
     			
     			StaticFunctions.setTextViewTextSize(oi.view, R.id.itemCompany, Math.round(info.GetRealTextSize(0)*info.pages[page].mScaleFactor));
        	 }
         }
     }
	 
	/**
	 * Loads the MMS text and parts for a row whose picture area is tagged with its position, and
	 * shows them only if that area still belongs to the same item.
	 */
	@SuppressLint("NewApi")
	 class MMSDownloaderTask extends AsyncTask<OneItem, Void, ArrayList<MMSPart>> {
		 
         private final WeakReference<MMSLinearLayout> llReference;
 		 String path;
 		 OneItem oi;

         public MMSDownloaderTask(MMSLinearLayout ll,View item1) {
             llReference = new WeakReference<MMSLinearLayout>(ll);
             path=ll.getTag().toString();
         }

         @Override
         protected ArrayList<MMSPart> doInBackground(OneItem... params) {
 			oi=params[0];
 			
			ArrayList<MMSPart> ret;
			ret=null;

            final MMSLinearLayout ll = llReference.get();
            
            if (ll!=null)
            {
		    	if (ll.getTag().toString().equals(path))
		    	{
			    	// The text is fetched once: first MMS text, then body text, and "" if both are
			    	// null, so later binds skip the query.
			    	if (oi.bigtext==null)
			    	{
			    		oi.bigtext=MmsSupport.getFirstMmsText(contentresolver,oi.id);
			    		
				    	if (oi.bigtext==null)
				    	{
				    		oi.bigtext=MmsSupport.GetBodyText(contentresolver, oi.id);
				    	}
				    	
				    	if (oi.bigtext==null)
				    		oi.bigtext="";
			    	}
			    	
			    	// Parts are read again on every bind, even when the text is already cached.
			    	ret=MmsSupport.GetMMSPartsArray(contentresolver, oi.id);
		    	}
            }
            
	    	return ret;
         }

         @Override
         protected void onPostExecute(ArrayList<MMSPart> mmsparts) {

            final MMSLinearLayout ll = llReference.get();
            
            if (ll!=null)
            {
		    	if (ll.getTag().toString().equals(path))
		    	{
			    	// Checking ll.oi as well as the tag rejects results for another item bound at
			    	// the same position.
			    	if (ll!=null && ll.oi==oi)
			    	{
				    	// Pictures from an earlier bind are removed before the parts are added
				    	// again.
				    	ll.removeAllViews();

				    	info.SetItemText(
								oi.view,
								R.id.itemBigText,
								oi.bigtext,
								false,
								Gravity.TOP | Gravity.LEFT,
								View.GONE,
								-1,
								StaticFunctions.getSmiledText(mContext, oi.bigtext, info.GetLineHeight(oi.view, R.id.itemBigText)));
					  	  	// Only one line is shown when the onelinesms preference is on,
					  	  	// activitytype is 0 and this is page 0; otherwise the limit is 255
					  	  	// lines.
					  	  	StaticFunctions.SetItemTextMaxLines(oi.view, R.id.itemBigText, (Prefs.onelinesms && info.activitytype==0 && page==0)?1:255);
			
						if (mmsparts!=null && mmsparts.size()>0)
						{
							for (MMSPart onepart:mmsparts)
							{
							    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
								// Only parts of type 1 get a view; other part types are skipped.
								switch (onepart.type)
								{
									case 1:
									{
										ImageView picture = new ImageView(mContext);
										picture.setLayoutParams(params);
										int margin=0;
										if (info.activitytype==0 || info.activitytype==1)
										{
											// Activity types 0 and 1 use a 16 dp side margin
											// (converted to pixels below); the vertical margins
											// stay at 4.
											margin=16;
										}
										margin=StaticFunctions.convertDpToPixels(info.mContext, margin);
										StaticFunctions.SetLayoutMargin(mContext, picture, margin, 4, margin, 4);
										picture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
										picture.setAdjustViewBounds(true);
										picture.setImageBitmap(onepart.image);
										// The part id stored as the tag is what the click handler
										// opens and the long-click handler saves.
										picture.setTag(onepart.partId);
										
										picture.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												StaticFunctions.ShowPictureInExternalApp(info.mContext, (String)v.getTag());
											}
										});
										
										picture.setOnLongClickListener(new View.OnLongClickListener() {
											
											@Override
											public boolean onLongClick(View v) {
												StaticFunctions.SaveMMSPicture(info.mContext, (String)v.getTag());
												return true;
											}
										});
										
										ll.addView(picture);
									}
									break;
								}
							}
							ll.setVisibility(View.VISIBLE);
							// setsize is set in both branches so the layout measures the area
							// again.
							ll.setsize=true;
							ll.requestLayout();
						}
						else
						{
							ll.setVisibility(View.GONE);
							ll.setsize=true;
						}
			    	}
		    	}
            }
         }
	 }
	
	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, which change when the list changes.
		return false;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return info.pages[page].itemslist==null?0:info.pages[page].itemslist.size();
	}

	@Override
	public boolean isEnabled(int position) {
		// No row is enabled, so the list gives no item click or selection; pictures handle their
		// own clicks.
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row on a page shares the page type, so it must stay below the 10 returned by
		// getViewTypeCount.
		return info.pages[page].type;
	}

	@Override
	public int getViewTypeCount() {
		return 10;
	}

	@Override
	public Object getItem(int position) {
		
		// Example: with 5 items, position 0 maps to index 4 and position 4 maps to index 0.
		if (reversedorder)
			position=info.pages[page].itemslist.size()-position-1;
		
		// Positions at or past the list end give null, which getView and CheckLine test for.
		return position>=info.pages[page].itemslist.size()?null:info.pages[page].itemslist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		// Returns itself, so list code that asks for the wrapped adapter receives this one.
		return this;
	}
}
