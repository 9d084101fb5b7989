/*
 * Handles long presses for a ContactPicker in two ways chosen by kind: kind 0 opens the device's
 * email app, and any other kind flips the global enabled setting, saves it and refreshes the
 * picker.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.meltara.smartnotify.ContactPicker;
import com.meltara.smartnotify.R;

public final class ContactPickerLongClickListener implements View.OnLongClickListener {
	public final int kind;
	public final ContactPicker picker;

	public ContactPickerLongClickListener(ContactPicker picker, int kind) {
		this.kind = kind;
		this.picker = picker;
	}

	@Override
	public boolean onLongClick(View view) {
		int kind = this.kind;
		ContactPicker picker2 = picker;
		switch (kind) {
		case 0:
			int viewId = view.getId();
			// For any other view the method returns false, so the long press is left for the
			// platform to handle.
			if (viewId != R.id.contactmail) return false;
			Context ctx = picker2.controller.context;
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.APP_EMAIL");
			try {
				// A failed launch, such as when no email app is installed, is swallowed, and the
				// press still counts as handled.
				ctx.startActivity(intent);
			} catch (Exception ignored) {}
			break;
		default:
			AppSettings.enabled = !AppSettings.enabled;
			AppSettings.saveSettings(picker2.controller.context);
			picker2.refresh();
			break;
		}
		return true;
	}
}
