/*
 * Routes text edits to one of three targets chosen by kind. Kind 0 filters a ContactPicker's
 * contacts. Kind 1 stores a HistoryItem's draft and refreshes its character counter. Any other
 * kind rebuilds the app search of a SmartNotifySelectApps adapter. The target is kept as a plain
 * Object and cast inside each case, so kind and target type must match at construction or a
 * ClassCastException follows on the first edit.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.meltara.smartnotify.ContactPicker;
import com.meltara.smartnotify.SmartNotifySelectApps;

import java.util.ArrayList;

public final class FilterTextWatcher implements TextWatcher {
	public final int kind;
	public final Object target;
	
	public FilterTextWatcher(Object obj, int k) {
		kind = k;
		target = obj;
	}
	@Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		final int k = kind; 
		switch(k){
			case 0:
				if ((s.length() > 0 && after == 0) || after <= 0) {
					return;
				}
				s.length();
			break;
			default:
			break;
		}
	}

	@Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
    public final void afterTextChanged(Editable s) {
		final int k = kind; 
		final Object obj = target;
		switch(k){
			case 0:
				if (s != null)
					((ContactPicker) obj).filterContacts(s.toString(), false);
			break;
			case 1:
				HistoryItem item = (HistoryItem) obj;
				if (item.editView != null) {
					final String text = s.toString();
					item.draftText = text;
					// Type 2 items keep the draft only in memory. Otherwise the draft is saved
					// under the recipient, with slot -1 instead of the item's SIM slot when the
					// controller mode is 3.
					if (item.type != 2) {
						AppSettings.saveDraft(item.recipient, text, item.controller.mode == 3 ? -1 : item.simSlot);
					}
					item.updateCharCounter(text);
				}
			break;
			default:
				SmartNotifySelectApps activity = (SmartNotifySelectApps) obj;
				AppListAdapter adapter = activity.adapter;
				String filter = s.toString();
				ArrayList filteredApps = adapter.filteredApps;
				if (adapter.enabled) {
					adapter.searchText = filter;
					adapter.notifyDataSetInvalidated();
					// filteredApps holds indexes into apps, not AppInfo objects, and is emptied
					// first, so an empty filter leaves it empty. Only the name is lowercased
					// before matching: filter "Mail" becomes "mail" and matches the name "Gmail"
					// or the package "com.x.mail".
					filteredApps.clear();
					if (!ViewUtils.isEmpty(filter)) {
						filter = filter.toLowerCase();
						ArrayList apps = adapter.apps;
						int size = apps.size();
						for (int index = 0; index < size; index++) {
							AppInfo appInfo = (AppInfo) apps.get(index);
							if (appInfo.name.toLowerCase().contains(filter) || appInfo.packageName.contains(filter)) {
								filteredApps.add(Integer.valueOf(index));
							}
						}
					}
					adapter.notifyDataSetChanged();
				}
			break;
		}
	}
}
