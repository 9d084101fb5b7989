/*
 * Feeds a list of Prefs.TextItem entries into a list view, one row per item. getView reuses a
 * recycled row or inflates item_textitem, then writes the item's id and text into the row through
 * info.SetItemText. The id is shown as the matching app's name when SNNotificationService finds a
 * package number for it.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class TextAdapter extends BaseAdapter {
	SNFunctions info;


	public List<Prefs.TextItem> list;
	Context context;
	int page;
	
	
	public TextAdapter(Context context, SNFunctions infofunctions, List<Prefs.TextItem> items) {
		info = infofunctions;
		list = items;	
		this.context = context;
	}


	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows instead of throwing.
		return list == null ? 0 : list.size();		
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public Object getItem(int position) {
		return (list == null) ? 0 : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they change when the list changes.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View cv = convertView;

		
	   
		if (convertView == null) {
			// Inflate only when there is no recycled row to reuse.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cv = inflater.inflate(R.layout.item_textitem, null);
		}

		
    	
    	
    	Prefs.TextItem ci = (Prefs.TextItem)list.get(position);

    	String normalname = ci.id;
    	int packagenumber = SNNotificationService.GetPackageNumber(SNNotificationService.ParsePackageName(ci.id));
    	// -1 means no app matched, so the raw id is shown.
    	if(packagenumber!=-1) {
	    	OneApp oa = Prefs.mAppsList.get(packagenumber);
	    	normalname = oa.appname;    	
    	}  

    	info.SetItemText(cv, R.id.id, normalname, true, 3, -1, -1, null);
    	info.SetItemText(cv, R.id.text, ci.text, true, 3, -1, -1, null);    	
    	
	    
    	return cv;
	}
	
}
