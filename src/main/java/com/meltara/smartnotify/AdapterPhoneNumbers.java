/*
 * Shows a contact's phone numbers and other entries as list rows, each with a row area plus call
 * and message buttons, and turns taps and long presses into actions. getView inflates or reuses a
 * row, writes the row's position into each button's tag and sets icons, texts and visibility from
 * the entry's type. The two shared listeners read that tag back and look up the entry, so they
 * depend on getView having tagged the row first. Type 0 entries get call and SMS actions, type 1
 * entries get mail actions, and type 5 entries get package intents.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class AdapterPhoneNumbers extends BaseAdapter {
	Context mContext;	
	/**
	 * Backing entries, which the caller may replace; a null list is shown as zero rows.
	 */
	public List<ContactItem> list;
	SNFunctions info;
	int contactcolor;	
	 
    public AdapterPhoneNumbers(Context context, SNFunctions tinfo, List<ContactItem> in_values) {
		info=tinfo;
		list=in_values;
		mContext=context;
		// Looks up a colour resource using the theme number that info returns for index 0.
		contactcolor=context.getResources().getColor(SNFunctions.dialercolors[info.GetThemeNumber(0)]);
    }

    public boolean hasStableIds() {
    return false;
    }

    public int getCount() {
    return (list==null?0:list.size());
    }

    public boolean isEnabled(int position) {
    return true;
    }

    public Object getItem(int index) {
    return (list==null?0:list.get(index));
    }

    public long getItemId(int position) {
    return position;
    }
    
    /**
     * One listener shared by every row; which button fired is read from the view id and which
     * entry from the view's tag.
     */
    View.OnClickListener itemlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // The tag is the position set in getView; the cast fails if a view was never tagged.
            int position = (Integer)v.getTag();
            final ContactItem ci=(ContactItem)getItem(position);
            if (ci==null) return;
            switch (v.getId()) {
            case R.id.itemback:
            	// Tapping the row area opens number detail, mail or a package intent depending on
            	// type; other type values do nothing.
            	switch (ci.type) {
    			case 0:
    				StaticFunctions.ShowNumberDetail(mContext,ci.number,ci.person);
    				break;
    			case 1:
    				StaticFunctions.SendMail(mContext,ci.number);
    				break;
    			case 5:
    				StaticFunctions.SendPackageIntent(mContext,ci.id,ci.packagename,ci.mimetypestr);
    				break;
            	}
            	break;
            // Calls with the SIM id held in info's user item, whatever the entry type.
            case R.id.itemcall:
            	StaticFunctions.Call(mContext,ci.number,info.useritem.simid);
            	break;
            case R.id.itemsms:
            	switch (ci.type) {
            	case 0:
	            	// Same SMS call as the long press except for the fifth argument, true here and
	            	// false there.
	            	StaticFunctions.SMS(mContext, ci.number, -1, true, true, null, info.useritem.simid);
	            	break;
    			case 1:
    				StaticFunctions.SendMail(mContext,ci.number);
    				break;
    			case 5:
    				StaticFunctions.SendPackageIntent(mContext,ci.id,ci.packagename,ci.mimetypestr);
    				break;
            	}
            	break;
            }
		}
    };

    /**
     * Returning true marks the long press as consumed; false, for the row area or a missing entry,
     * lets normal handling go on.
     */
    View.OnLongClickListener itemlonglistener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
            int position = (Integer)v.getTag();
            final ContactItem ci=(ContactItem)getItem(position);
            if (ci==null) return false;
            switch (v.getId()) {
            case R.id.itemcall:
        		// A long press on call opens the dial pad with the number instead of calling it.
        		StaticFunctions.DialPad(mContext, ci.number);
            	return true;
            case R.id.itemsms:
            	switch (ci.type) {
            	case 0:
	            	StaticFunctions.SMS(mContext, ci.number, -1, true, false, null, info.useritem.simid);
	            	break;
            	case 1:
            		StaticFunctions.StartMailClient(mContext);
            		break;
            	case 5:
    				StaticFunctions.StartActivity(mContext, ci.packagename);
            		break;        		
            	}
            	return true;
            }
            return false;
		}		
    };

    
	/**
	 * Listeners are attached only when a row is first inflated, since recycled rows keep theirs;
	 * tags are rewritten on every call because a recycled row may now show a different position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
       if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = vi.inflate(R.layout.item_contact_number, null);
            int ids[] = {R.id.itemback,R.id.itemcall,R.id.itemsms };
            StaticFunctions.SetButtonsListeners(convertView, ids, itemlistener, null);
            int ids2[] = {R.id.itemcall,R.id.itemsms };
            StaticFunctions.SetButtonsListeners(convertView, ids2, null, itemlonglistener);
       }
       final ContactItem ci=list.get(position);
       int visibility=View.VISIBLE;
       convertView.findViewById(R.id.itemback).setTag(position);
       convertView.findViewById(R.id.itemcall).setTag(position);
       convertView.findViewById(R.id.itemsms).setTag(position);
       // Entries other than type 0 show the mail icon on the message button and hide the call
       // button with its separator.
       if (ci.type!=0) {
    	   info.SetButtonImage(convertView, R.id.itemsms, R.drawable.mailicon, R.drawable.mailicon, R.drawable.mailicon, R.drawable.mailicon, false);
    	   visibility=View.GONE;
       } else {
    	   info.SetButtonImage(convertView, R.id.itemsms, R.drawable.smsicon_small_bw, R.drawable.smsicon_small_bw, R.drawable.smsicon_small_bw, R.drawable.smsicon_small_bw, false);    	   
       }
       info.SetItemText(convertView, R.id.itemNumber, ci.formattednumber, true, 3, -1, 2, null);
       info.SetItemText(convertView, R.id.itemNumberType, StaticFunctions.GetNumberType(mContext, ci.numbertype,ci.type,ci.numbertypestring), true, 3, -1, 1, null);
       // Type 5 entries with a package keep the call button hidden, use a different style for the
       // number text and use the app's icon when one is found.
       if (ci.type==5&&ci.packagename!=null) {
    	   visibility=View.GONE;
    	   info.SetItemText(convertView, R.id.itemNumber, ci.formattednumber, true, 3, -1, 3, null);
    	   Drawable icon=StaticFunctions.GetAppIcon(mContext, ci.packagename);
    	   if (icon!=null) {
	    	   ImageView v=(ImageView)convertView.findViewById(R.id.itemsms);
	    	   if (v!=null) {
	    		   v.setImageDrawable(icon);
	    	   }
    	   }
       }
       StaticFunctions.SetViewVisibility(convertView, R.id.itemcall, visibility);
       StaticFunctions.SetViewVisibility(convertView, R.id.linecall, visibility);
       // The divider is hidden only on the last row, for example position 4 of 5 rows.
       StaticFunctions.SetViewVisibility(convertView, R.id.line, position==list.size()-1?View.GONE:View.VISIBLE);
       return convertView;
	}
}
