/*
 * Feeds one page of SNFunctions' message and call lists into a list view, reading
 * info.pages[page].itemslist directly. While that page's update flag is set, the adapter reports
 * zero rows and getView hands back a shared placeholder view. Each entry is bound as an SMS (type
 * 0) or a call (type 1). Contact details are filled in while inforeaded is false, taken from
 * useritem when activitytype is 2. CheckLine then compares neighbouring items' day numbers to
 * decide whether the divider and the date header are shown.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.meltara.smartnotify.SNFunctions.OneItem;

public class ItemsAdapter extends BaseAdapter {
	int page;
	SNFunctions info;
	Context mContext;
	/**
	 * Shared placeholder returned for every position while the page is updating.
	 */
	final View nullView;
	
	
	final Bitmap nopicture;

	public ItemsAdapter(Context context,int pagenumber,SNFunctions infofunctions) {
		page=pagenumber;
		info=infofunctions;
	    nullView =  info.inflater.inflate(R.layout.item_smartselect, null);
	    nopicture = info.GetUnknowContactBitmap(true,false);
		mContext=context;
	}

	/**
	 * For example, with day numbers 5, 5, 6, position 1 hides its divider because the next item's
	 * day differs, and shows no date because the previous item is on the same day. Position 0
	 * always shows a date.
	 */
	void CheckLine(OneItem oi, int position) {
		OneItem ni;
		// opravit linku, pokud ma nebo nema byt
		int lineshow=View.VISIBLE;
		int dateshow=View.GONE;
		if (position<info.pages[page].itemslist.size()-1) {
			ni=info.pages[page].itemslist.get(position+1);
			if (ni!=null && ni.daynumber!=oi.daynumber) {
				lineshow=View.GONE;
			}
		}
		if (position>0) {
			ni=info.pages[page].itemslist.get(position-1);
			if (ni!=null && ni.daynumber!=oi.daynumber) {
				dateshow=View.VISIBLE;
			}
		} else
			dateshow=View.VISIBLE;
		SNFunctions.SetViewVisibility(oi.view,R.id.line, lineshow);
		if (dateshow!=View.GONE) {
			int gravity=Gravity.RIGHT;
			// The date is centred when activitytype is 2 and right-aligned otherwise.
			if (info.activitytype==2) gravity=Gravity.CENTER;
			info.SetItemText(oi.view, R.id.Date, StaticFunctions.GetMyTime(mContext,oi.time,5,oi.type), true, gravity, View.VISIBLE, 1, null);
		}
		oi.view.findViewById(R.id.DateLayout).setVisibility(dateshow);		
	}
	

    public View getView(int position, View convertView, ViewGroup parent) {
		View v;
    	if (info.pages[page].update) {
    		return(nullView);
    	}
		// Records the highest position requested so far on this page.
		if (position>info.pages[page].maxitems) info.pages[page].maxitems=position;
		View vv=convertView;
    	if (position<info.pages[page].itemslist.size()) {
    		OneItem oi=info.pages[page].itemslist.get(position);
    		// Null entries get a freshly inflated placeholder; getItemViewType marks them as
    		// ignored, so they are never offered for recycling.
    		if (oi==null) return(info.inflater.inflate(R.layout.item_smartselect, null));
    	    if (vv==null) {
    	    	// A new view's layout depends on the activity type, and on the page type when page
    	    	// is 2. A date row is inserted at index 0 so CheckLine can find its Date views.
    	    	int resid=R.layout.item_sms;
    	    	if (info.activitytype==2) resid=R.layout.item_sms_detail;
    	    	if (info.pages[page].type==4 && page==2) resid=R.layout.item_sms_pending;
    	    	vv = info.inflater.inflate(resid, null);
    	    	
    	    	info.HideButtonsBar(vv);

    	    	v=info.inflater.inflate(R.layout.item_date, null);
    	    	LinearLayout layout=((LinearLayout)vv);
    	    	layout.addView(v,0);

    	    }
    	    
    		switch (oi.type) {
    		case 0:
    			if (oi.inforeaded==false) {
		    		if (info.activitytype!=2) {
				    	info.GetContactInfo(oi);
				    	info.UpdateNumberText(oi);
		    		} else {
		    			oi.name=info.useritem.name;
		    		}
    			}
    			info.UpdateSMSItemView(oi,true,page,vv);
    			
    			break;
    		case 1:
    			if (oi.inforeaded==false) {
		    		if (info.activitytype!=2) {
				    	info.GetContactInfo(oi);
				    	info.UpdateNumberText(oi);
		    		} else {
		    			oi.name=info.useritem.name;
		    		}
    			}
    			info.UpdateCallItemView(oi,true,page,vv);
    			break;
    		}
    		// CheckLine sets visibility on oi.view, not on vv.
    		CheckLine(oi,position);
    	    // The item is stored as the view's tag.
    	    if (vv!=null) vv.setTag(oi);
    	}
	    return vv;
	}

    @Override
    public int getViewTypeCount() {
        return 10;
    }

    @Override
    public int getItemViewType(int position) {
    	if (position<info.pages[page].itemslist.size() && info.pages[page].itemslist.get(position)==null) return(IGNORE_ITEM_VIEW_TYPE);
    	// The page type doubles as the view type, so it must stay below the 10 returned by
    	// getViewTypeCount.
    	return(info.pages[page].type);
    }
	
	
	@Override
	public boolean hasStableIds() {
		return(false);
	}

	@Override
	public boolean isEnabled(int position) {
		return(false);
	}

	@Override
	public int getCount() {
    	if (info.pages[page].update==true) return(0);
    	if (info.pages[page].itemslist==null) return(0);
		return(info.pages[page].itemslist.size());
	}

	@Override
	public Object getItem(int position) {
		if (position+1>info.pages[page].itemslist.size()) return(0);
		return(info.pages[page].itemslist.get(position));
	}

	@Override
	public long getItemId(int position) {
		return(position);
	}

}
