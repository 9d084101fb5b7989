/*
 * Backs a list of AppInfo rows, each with a checkbox, icon, name, package name and notify-option
 * text. While searchText is non-empty, rows come from filteredApps, which holds Integer indices
 * into apps; otherwise apps is used directly. Rows reuse a ViewHolder kept in the view's tag, and
 * every row shares one click listener.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SmartNotifySelectApps;

import java.util.ArrayList;

import app.util.NPFog;

public final class AppListAdapter extends BaseAdapter {
	public ArrayList apps;
	public ArrayList filteredApps;
	public int itemLayoutId;
	public ClickHandler clickListener;
	public LayoutInflater inflater;
	public boolean enabled;
	
	public SmartNotifySelectApps activity;
	
	public String searchText;
	
	@Override
	public final int getCount() {
		ArrayList myApps = !ViewUtils.isEmpty(searchText) ? filteredApps : apps;
		return myApps.size();
	}
	
	@Override
	public final Object getItem(int position) {
		boolean e = ViewUtils.isEmpty(searchText);
		// Example: with a search active and filteredApps [4, 9], position 1 maps to apps.get(9).
		return (e) ? apps.get(position) : apps.get((Integer) filteredApps.get(position));
	}
	
	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if( convertView == null ) {
			// A new row is inflated only when no recycled view is passed in; reused rows skip the
			// id lookups and take their holder from the tag.
			convertView = inflater.inflate( itemLayoutId, null );
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById( NPFog.d( R.id.setnotificationsaccess ) );
			holder.label = (TextView) convertView.findViewById( NPFog.d( R.id.sharebutton ) );
			holder.packageName = (TextView) convertView.findViewById( R.id.packageName );
			holder.detail = (TextView) convertView.findViewById( NPFog.d( R.id.pendingbutton ) );
			holder.checkBox  = (CheckBox) convertView.findViewById( NPFog.d( R.id.smsView ) );
			convertView.setTag( holder );
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// holder 속성 설정
		AppInfo app = (AppInfo) getItem( position );
		holder.icon.setTag( app.packageName );
		if( holder.icon != null ) {
			IconLoadTask myAsyncTask = new IconLoadTask( this , holder.icon );
			myAsyncTask.execute( app );
		}
		holder.checkBox.setChecked( app.selected );
		// The checkbox tag carries the row position, since the listener is the same object for all
		// rows.
		holder.checkBox.setTag( Integer.valueOf( position ) );
		holder.checkBox.setOnClickListener( clickListener );
		
		String detail = null;
		ContactExtras extra = AppSettings.accessExtras( app.packageName ,
				null ,
				1 ,
				2 );
		// detail stays null when no extras exist for the package, and it is then passed as null to
		// setTextViewOrHide.
		if( extra != null ) detail = ViewUtils.describeNotifyOptions( activity ,
				extra , false , extra.flags );
		
		ViewUtils.setTextViewOrHide( holder.detail , -1 , detail , -1 );
		ViewUtils.setTextViewOrHide( holder.label , -1 , app.name , -1 );
		ViewUtils.setTextViewOrHide( holder.packageName , R.id.packageName , app.packageName , -1 );
		
		return convertView;
	}
	
	@Override
	public final boolean isEnabled(int position) {
		return enabled;
	}
}
