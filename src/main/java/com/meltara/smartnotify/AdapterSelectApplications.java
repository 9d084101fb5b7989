/*
 * Builds the rows of a list of installed applications, each with an icon, name, package name, a
 * flags line and a selection checkbox. getView fills each row from the shared apps list. It loads
 * the icon off the UI thread with an ImageDownloaderTask. That task uses the image view's
 * package-name tag to drop results that arrive after the row has been recycled for another app.
 * Clicking a checkbox toggles selected on the matching OneApp, clears its stored flags through
 * Prefs when it is deselected, and redraws the list. Rows stay disabled until SetLoaded is called.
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

public class AdapterSelectApplications extends BaseAdapter {

	private Context context;
	PackageManager pm;
	/**
	 * Reference to this adapter, used by the click listener to call notifyDataSetChanged.
	 */
	AdapterSelectApplications sla;

	/**
	 * Stays false until SetLoaded, so isEnabled reports every row as not clickable until then.
	 */
	private boolean loaded = false;

	/**
	 * Sets text on the TextView with id resid inside view, or on view itself when resid is 0. Null
	 * or empty text hides the TextView instead of leaving stale text from a recycled row.
	 */
	public static void SetItemText(View view, int resid, String text) {
		if (view == null) {
			return;
		}
		
		TextView tv;
		if (resid != 0) {
			tv = (TextView) view.findViewById(resid);
		} else {
			tv = (TextView) view;
		}

		if (tv == null) {
			return;
		}

		if (text == null || text.length() <= 0) {
			tv.setVisibility(View.GONE);
			return;
		}
		tv.setText(text);
		tv.setVisibility(View.VISIBLE);
	}

	public void SetLoaded() {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Same lookup rule as SetItemText: a resid of 0 means view itself is the CheckBox.
	 */
	public void SetCheckBox(View view, int resid, boolean set) {
		CheckBox v;
		if (resid != 0) {
			v = (CheckBox) view.findViewById(resid);
		} else {
			v = (CheckBox) view;
		}
		if (v != null) {
			v.setChecked(set);
		}
	}

	ArrayList<OneApp> apps;
	private int itemresource;
	LayoutInflater inflater;

	public AdapterSelectApplications(Context context, ArrayList<OneApp> apps, int itemresource) {
		super();
		this.context = context;
		this.apps = apps;
		pm = context.getPackageManager();
		this.itemresource = itemresource;
		sla = this;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// build the row view for one application
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			// if it's not recycled, initialize some attributes
			convertView = inflater.inflate(itemresource, null);

			// create a new "Holder" with subviews
			holder = new ViewHolder();

			// hold onto this
			holder.imageView = (ImageView) convertView.findViewById(R.id.itemImage);
			holder.nameView = (TextView) convertView.findViewById(R.id.itemName);
			holder.packagenameView = (TextView) convertView.findViewById(R.id.packageName);
			holder.flagsView = (TextView) convertView.findViewById(R.id.flags);
			holder.isselectedView = (CheckBox) convertView.findViewById(R.id.isselected);

			// hang onto this holder for future recyclage
			convertView.setTag(holder);
		} else {
			// get holder back...much faster than inflate
			holder = (ViewHolder) convertView.getTag();
		}

		// Get this application
		OneApp app = apps.get(position);
		// The tag must be set before the task is built, because the ImageDownloaderTask
		// constructor reads it as the path it later compares against.
		holder.imageView.setTag(app.packagename);

		// Icon
		ImageView im = holder.imageView;
		if (im != null && app != null) {
			(new ImageDownloaderTask(im)).execute(app);
		}

		// Is selected
		holder.isselectedView.setChecked(app.selected);
		// The position is stored on the checkbox so the shared listener can find which app was
		// clicked.
		holder.isselectedView.setTag(position);
		holder.isselectedView.setOnClickListener(buttonlistener);

		String flags = null;
		// Flags text is only shown when Prefs returns a record for this package; otherwise flags
		// stays null and SetItemText hides the view.
		Prefs.NumberFlags f = Prefs.SetGetNumberFlags(app.packagename, null, 1, 2);
		if (f != null) {
			flags = StaticFunctions.GetFlagsText(context, f, false, f.flags);
		}

		// Flags
		SetItemText(holder.flagsView, 0, flags);

		// Application name
		SetItemText(holder.nameView, 0, app.appname);
		SetItemText(holder.packagenameView, R.id.packageName, app.packagename);

		return convertView;
	}

	class ImageDownloaderTask extends AsyncTask<OneApp, Void, Drawable> {
		private final WeakReference<ImageView> imageViewReference;
		private String path;

		public ImageDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			// Remembers which package this row showed when the load began.
			path = imageView.getTag().toString();
		}

		@Override
		protected Drawable doInBackground(OneApp... args) {
			return StaticFunctions.GetAppIcon(context, args[0].packagename);
		}

		@Override
		protected void onPostExecute(Drawable bitmap) {
			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					// the row may have been recycled for another application meanwhile
					if (imageView.getTag().toString().equals(path)) {
						if (bitmap != null) {
							imageView.setImageDrawable(bitmap);
						} else {
							// A missing icon clears the image, so the previous app's icon is not
							// left on a reused row.
							imageView.setImageBitmap(null);
						}
					}
				}
			}
		}
	}

	View.OnClickListener buttonlistener = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.isselected:
					int position = (Integer) v.getTag();
					OneApp app = apps.get(position);
					// The toggle writes straight into the shared apps list, so the state survives
					// row recycling.
					app.selected = !app.selected;
					if (!app.selected) {
						Prefs.SetGetNumberFlags(app.packagename, null, 5, 2);
					}

					// Redrawing rebuilds every visible row, which refreshes the checkbox and flags
					// text from the updated data.
					sla.notifyDataSetChanged();
					break;
			}
		}
	};

	@Override
	public boolean isEnabled(int position) {
		return loaded;
	}

	@Override
	public int getCount() {
		// getView reads apps by position, so the list must not shrink while the adapter is
		// attached.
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

	static class ViewHolder {
		ImageView imageView;
		CheckBox isselectedView;
		TextView nameView;
		TextView packagenameView;
		TextView flagsView;
	}

}
