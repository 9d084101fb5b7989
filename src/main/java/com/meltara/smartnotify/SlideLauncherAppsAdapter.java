/*
 * Binds a list of installed apps to rows built from a layout the caller chooses, showing each
 * app's icon, name, package name and selected state. Rows stay disabled until SetLoaded is called.
 * getItem returns null, so callers work with the apps list directly.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.AppInfo;
import unnamed.ViewUtils;

public class SlideLauncherAppsAdapter extends BaseAdapter {
	ArrayList<AppInfo> apps;
	private Context context;
	PackageManager pm;
	private int itemresource;
	/**
	 * False until SetLoaded, and read by isEnabled for every row.
	 */
	private boolean loaded;
	SlideLauncherAppsAdapter sla;
	
	public SlideLauncherAppsAdapter(Context context, ArrayList<AppInfo> apps, int itemresource) {
		this.context = context;
		this.apps = apps;
        pm = context.getPackageManager();
        this.itemresource = itemresource;
		sla = this;
	}
	
	public void SetLoaded()
	{
		loaded = true;
	}

	public static void SetItemText(View view, int id, String text)
	{
		if (view != null)
		{
			TextView tv = (TextView) view.findViewById(id);
			// Keeps the view's existing text when the new text is null or empty, so a recycled row
			// can show an earlier app's text.
			if (tv != null) if (text != null && text.length() > 0)
			{
				tv.setText(text);
			}
		}
	}
	
	public void SetCheckBox(View view, int id, boolean createit)
	{
		CheckBox v = (CheckBox) view.findViewById(R.id.isselected);
		if (v != null) v.setChecked(createit);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 View v = convertView;

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(itemresource, null);
		}
		
		AppInfo oapp = apps.get(position);
		ImageView im = (ImageView) v.findViewById(R.id.itemImage);
    	Drawable d = ViewUtils.getAppIcon(context, oapp.packageName);
		// Falls back to the app's own icon resource when the package icon cannot be loaded.
		if (d == null) d = context.getResources().getDrawable( R.drawable.icon );
		if (im != null) im.setImageDrawable(d);
		
		SetCheckBox(v, R.id.isselected, oapp.selected);
		SetItemText(v, R.id.itemName, oapp.name);
		SetItemText(v, R.id.packageName, oapp.packageName);

		return v;
	}

	  @Override
	  public int getCount() {
	    // Reads the shared list on each call, so callers that change it must call
	    // notifyDataSetChanged.
	    return apps.size();
	  }

	  @Override
	  public Object getItem(int position) {
	    return null;
	  }

	  @Override
	  public long getItemId(int position) {
	    return position;
	  }

	  @Override
	public boolean isEnabled (int position)
	{
		  return loaded; 
	}
}
