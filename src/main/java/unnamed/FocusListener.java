/*
 * Focus listener shared by two owners, chosen by kind. For a HistoryItem it shows or hides the
 * soft keyboard as focus changes and records the result on its controller. For a
 * SmartNotifySmartSelect popup it clears the popup's created flag.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.meltara.smartnotify.SmartNotifySmartSelect;

public final class FocusListener implements View.OnFocusChangeListener {
	public final int kind;
	public final Object owner;

	public FocusListener(Object owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void onFocusChange(View view, boolean hasFocus) {
		switch (kind) {
		case 0:
			HistoryItem item = (HistoryItem) owner;
			AppController controller = item.controller;
			// Items of view type 3 are ignored, and both the keyboard and the keyboardShown flag
			// stay untouched.
			if (item.viewType != 3) {
				Context context = item.context;
				if (hasFocus) {
					((InputMethodManager) context.getSystemService("input_method")).toggleSoftInput(2, 0);
					controller.keyboardShown = true;
				} else {
					((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(item.editView.getWindowToken(), 0);
					controller.keyboardShown = false;
				}
			}
			break;
		default:
			SmartNotifySmartSelect popup = (SmartNotifySmartSelect) owner;
			// This runs on every focus change, whether focus was gained or lost.
			popup.created = false;
			break;
		}
	}
}
