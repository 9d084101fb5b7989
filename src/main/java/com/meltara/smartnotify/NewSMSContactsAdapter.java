/*
 * List adapter for a set of chosen contacts: each row shows number, name and number type, a
 * contact picture, and call and remove buttons. Rows are recycled through a ViewHolder; a letter
 * placeholder is shown at once, and an AsyncTask then loads the real photo and sets it only if the
 * row still shows the same person. The remove button deletes from the shared list, refreshes the
 * list and sends message 156 to `info.viewhandler` so the owning screen can react.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public class NewSMSContactsAdapter extends BaseAdapter {

	public List<ContactItem> list;
	SNFunctions info;
	Context mContext;
	final Bitmap nopicture;
	int contactcolor;
	

    public NewSMSContactsAdapter(Context context, SNFunctions _info, List<ContactItem> objects) {
    	info=_info;
    	list=objects;
    	mContext=context;
    	contactcolor=context.getResources().getColor(SNFunctions.topbarcolor[Prefs.maintheme]);
		// Fallback picture, built once, for rows whose person id is negative.
		nopicture=info.GetUnknownContactBitmap(true, false, false);

    }

	/**
	 * Cached row views plus the person id currently drawn, used to skip picture reloads when a row
	 * is rebound to the same contact.
	 */
	static class ViewHolder { //jednotlive prvky aby se nemusely porad hledat
	    ImageView imageView;
	    long person;
	    int position;
	    CheckBox contactchecked;
		ImageButton callbutton;
		ImageButton closebutton;
	}

	@Override
	public int getCount() {
		return (list==null ? 0 : list.size());
	}
	@Override
	public Object getItem(int position) {
		Object retvalue;
		// With no list an Integer 0 is returned instead of a ContactItem.
		if (list==null) retvalue=Integer.valueOf(0); 
		else retvalue=list.get(position);		
		return retvalue;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View myview;
	    ViewHolder holder;
		if (convertView == null) {
	    	LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = vi.inflate(R.layout.item_contact, null);
	        info.SetContactImageSize(convertView, R.id.itemImage, info.GetTextSize(), 4.0f, 15, true);
	        holder = new ViewHolder();
            holder.imageView = (ImageView)convertView.findViewById(R.id.itemImage);
            // -2 makes the first bind load a picture, unless the item's person is also -2.
            holder.person=-2;

            holder.callbutton = (ImageButton) convertView.findViewById(R.id.itemcall);
            holder.closebutton = (ImageButton) convertView.findViewById(R.id.itemclose);
            holder.callbutton.setOnClickListener(itemlistener);
            holder.closebutton.setOnClickListener(itemlistener);

            convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
	    ContactItem item=list.get(position);

		holder.position=position;
		info.SetItemText(convertView, R.id.itemNumber, item.formattednumber,true, 3, -1, 0, null);
		info.SetItemText(convertView, R.id.Jmeno, item.name,true, 3, -1, 2, null);
		info.SetItemText(convertView, R.id.Typ, StaticFunctions.GetNumberType(mContext, item.numbertype, 0, item.numbertypestring)+": ",true, 3, -1, 0, null);

		// Both buttons share one listener, so the row position is stored as the tag; it is
		// rewritten on every bind because recycled rows change position.
		holder.callbutton.setTag(position);
		holder.closebutton.setTag(position);


	    // The picture is rebuilt only when the row's person changes, so scrolling back to the same
	    // contact starts no new task.
	    if (holder.imageView!=null && holder.person!=item.person) {
	        if (item.person>=0) {
        		// Placeholder colour comes from the person id's last digit: person 37 gives index
        		// 7, and if backgroundcolor has 7 or fewer entries index 0 is used.
        		int bkgn=(int)(item.person%10);
        		if (bkgn>=info.backgroundcolor.length) bkgn=0;
        		int color=mContext.getResources().getColor(info.backgroundcolor[bkgn]);
	        	Bitmap contactphoto=StaticFunctions.GetBitmapFromLetterOrIcon(color, Color.WHITE, item.name, null, false, 128.0f,true, info.darktheme);
	    		holder.imageView.setImageBitmap(contactphoto);
	        }
	        else holder.imageView.setImageBitmap(nopicture);
    		holder.person=item.person;
    		// The person id is stored as the image tag; the task saves it at creation and compares
    		// it later, so a photo arriving after the row was reused for someone else is dropped.
    		holder.imageView.setTag(item.person);
    		ImageDownloaderTask downtask= new ImageDownloaderTask(holder.imageView);
    		downtask.execute(item);

	    }

		myview=convertView;

		return myview;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	class ImageDownloaderTask extends AsyncTask<ContactItem, Void, Bitmap> {
	    private final WeakReference<ImageView> imageViewReference;
		private String path;

	    public ImageDownloaderTask(ImageView imageView) {
	        imageViewReference = new WeakReference<ImageView>(imageView);
	        path=imageView.getTag().toString();
	    }

	    @Override
	    protected Bitmap doInBackground(ContactItem... params) {
	    	// Runs off the UI thread; a null result leaves the placeholder in place.
	    	return info.GetPersonBitmap(params[0].person, true, false, Prefs.roundcontacts,false);
	    }

	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        if (imageViewReference != null) {
	            ImageView imageView = imageViewReference.get();
	            if (imageView!=null && imageView.getTag().toString().equals(path) && bitmap!=null) {
	            	imageView.setImageBitmap(bitmap);
	            }
	        }
	    }
	}
	
	View.OnClickListener itemlistener=new View.OnClickListener(){

		@Override
       	public void onClick(View v) {
			int pos;
			ContactItem contactitem;
	        switch (v.getId()) {
	        case R.id.itemcall:
	        	pos=(Integer)v.getTag();
	        	contactitem=(ContactItem)(NewSMSContactsAdapter.this.getItem(pos));
	        	if (contactitem!=null)	StaticFunctions.Call(info.mContext,contactitem.number,info.useritem.simid);
	        	break;
	        case R.id.itemclose:
	        	pos=(Integer)v.getTag();
	        	contactitem=(ContactItem)(NewSMSContactsAdapter.this.getItem(pos));
	        	if (contactitem!=null) {
	        		// Removing shifts later positions down; notifyDataSetChanged rebinds the rows,
	        		// which resets their button tags.
	        		list.remove(pos);
	            	NewSMSContactsAdapter.this.notifyDataSetChanged();
	                info.viewhandler.sendEmptyMessage(156);
	            	}
	        break;
	        	}
	        }
	};
	
}
