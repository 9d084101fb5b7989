/*
 * Adapter that shows a list of installed apps, each row with an icon, app name, package name, flag
 * text and a selection checkbox. Rows are reused through a ViewHolder stored in the view's tag,
 * and each bind starts a background task that loads the icon and applies it only if the row still
 * shows the same package. Checkbox clicks flip the app's selected flag and redraw the list. Rows
 * stay disabled until SetLoaded is called.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SelectApplicationsAdapter extends BaseAdapter
{
	
	private Context context;
	private int itemresource;
	ArrayList<OneApp> apps;
	PackageManager pm;
	SelectApplicationsAdapter selfAdapter;
	/**
	 * Returned by isEnabled, so every row counts as disabled until SetLoaded sets this to true;
	 * nothing here sets it back to false.
	 */
	private boolean loaded;

	public SelectApplicationsAdapter(Context context, ArrayList<OneApp> apps, int itemresource)
	{
		this.context = context;
		this.apps = apps;
		pm = context.getPackageManager();
		this.itemresource = itemresource;
		selfAdapter = this;
		inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}
	
	static class ViewHolder 
	{
		ImageView imageView;
		TextView nameView;
		TextView packagenameView;
		TextView flagsView;
		CheckBox isselectedView;
	}	
		
    /**
     * With id 0 the view itself is used as the TextView; otherwise the TextView is looked up by
     * id. A null or empty string hides the view with GONE, so the row collapses that line instead
     * of showing a blank one.
     */
    public static void SetItemText(View view, int id, String s)
    {
    	if(view != null)
    	{
    		TextView nv;
    		if(id!=0)
    		{
        		nv = (TextView) view.findViewById(id);
    		}
    		else
    		{
    			nv = (TextView)view;
    		}
    		if(nv!=null)
    		{
    			if(s != null && s.length()>0)
    			{
    				nv.setText(s);
    				nv.setVisibility(View.VISIBLE);
    			}
    			else
    			{
    				nv.setVisibility(View.GONE);	
    			}
    		}
    	}
    }
    
    public void SetCheckBox(View view, int id, boolean value)
    {
		CheckBox cb;
		if(id!=0)
		{
    	    cb = (CheckBox) view.findViewById(R.id.isselected);
		}
		else
		{
			cb = (CheckBox)view;
		}
		if(cb!=null)
		{
			cb.setChecked(value);
		}
    }
    
	public void SetLoaded()
	{
		loaded = true;
		
	}
	
	View.OnClickListener buttonlistener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
				case R.id.isselected:
					// getView stores the row position in this tag on every bind, so a recycled
					// checkbox always points at the app it currently shows.
					int pos = (Integer) v.getTag();
					OneApp a = apps.get(pos);
					a.selected = !a.selected;
					if(!a.selected)
					{
						// Runs only when the app becomes deselected. Selecting an app just flips
						// the flag.
						Prefs.SetGetNumberFlags(a.packagename, null, 5, 2);
					}
					// Redraws the rows so the checkbox and flag text show the new state.
					notifyDataSetChanged();
					break;
			}
		}
	};

   LayoutInflater inflater;

	public View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder holder;
		// A recycled view already holds its ViewHolder in its tag, which saves repeated
		// findViewById calls.
		if (view == null) 
		{
			view = inflater.inflate(itemresource, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.itemImage);
			holder.nameView = (TextView) view.findViewById(R.id.itemName);
			holder.packagenameView = (TextView) view.findViewById(R.id.packageName);
			holder.flagsView = (TextView) view.findViewById(R.id.flags);
			holder.isselectedView = (CheckBox) view.findViewById(R.id.isselected);
			view.setTag(holder);
		}
		else 
		{
			holder = (ViewHolder) view.getTag();
		}

		OneApp app = apps.get(position);
		// The package name tag records which app this ImageView now shows. The icon task compares
		// against it before setting the icon.
		holder.imageView.setTag(app.packagename);
		if(holder.imageView != null)
		{
			new ImageDownloaderTask(holder.imageView).execute(app);
		}
		holder.isselectedView.setChecked(app.selected);
		holder.isselectedView.setTag(position);
		holder.isselectedView.setOnClickListener(buttonlistener);;
		
		Prefs.NumberFlags nf = Prefs.SetGetNumberFlags(app.packagename, null, 1, 2);
		// When Prefs returns null, flags stays null and SetItemText hides the flags view.
		String flags = nf!=null ? StaticFunctions.GetFlagsText(context, nf, false, nf.flags): null;
		
		SetItemText(holder.flagsView, 0, flags);
		SetItemText(holder.nameView, 0, app.appname);
		SetItemText(holder.packagenameView, R.id.packageName, app.packagename);

		return view;
	}


	public int getCount()
	{
		return apps.size();
	}

	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public boolean isEnabled(int position)
	{
		return loaded;
	}

	class ImageDownloaderTask extends AsyncTask<OneApp, Void, Drawable>
	{
		/**
		 * A weak reference lets a pending task avoid keeping a discarded row view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public ImageDownloaderTask(ImageView imageView)
		{
			imageViewReference = new WeakReference<ImageView>(imageView);
			// Captures the tag when the task starts. If the row is reused for another package
			// before the icon arrives, the tags differ and the old icon is dropped.
			path = imageView.getTag().toString();
		}

		private String path;

		@Override
		protected Drawable doInBackground(OneApp... params)
		{
			return StaticFunctions.GetAppIcon(context, params[0].packagename);
		}

		@Override
		protected void onPostExecute(Drawable drawable)
		{
			if (imageViewReference != null)
			{
				ImageView imageView = imageViewReference.get();
				if (imageView != null && imageView.getTag().toString().equals(path))
				{
					if (drawable != null)
					{
						imageView.setImageDrawable(drawable);
					}
					else
					{
						// Clears the image so a reused view does not keep the previous app's icon.
						imageView.setImageBitmap(null);
					}
				}
			}
		}
	}
	
	public boolean isLoaded()
	{
		return loaded;
	}
}
