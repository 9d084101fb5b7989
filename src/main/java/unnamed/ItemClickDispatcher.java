/*
 * List-item click handler shared by four screens, where mode decides which activity the stored
 * Activity is cast to and what a click means. Mode 0 returns the clicked position as an ID result
 * and closes the screen. Mode 1 adds the clicked contact's phone to the SMS recipients and clears
 * the contacts field. Mode 2 opens the per-app settings screen filled from stored extras. Any
 * other mode either runs a phone action or puts the tapped word into the input field. Each branch
 * casts without checking, so the activity passed in must match the mode.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.meltara.smartnotify.AdapterSmartSelect;
import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SmartNotifyNumberSettings;
import com.meltara.smartnotify.SmartNotifyReminder;
import com.meltara.smartnotify.SmartNotifySMS;
import com.meltara.smartnotify.SmartNotifySelectApps;
import com.meltara.smartnotify.SmartNotifySmartSelect;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.NPFog;

public final class ItemClickDispatcher implements AdapterView.OnItemClickListener
{
	public final int mode;
	public final Activity activity;

	public ItemClickDispatcher(Activity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
	{
		switch (mode)
		{
			case 0:
			{
				SmartNotifyReminder reminder = (SmartNotifyReminder) activity;
				// Positions are 0-based; when zeroBasedIds is false the ID is shifted by one, so
				// row 0 gives ID 1.
				reminder.selectedId = pos + (reminder.zeroBasedIds ? 0 : 1);
				Intent data = new Intent();
				if (reminder.selectedId != -1) data.putExtra("ID", reminder.selectedId);
				reminder.setResult(Activity.RESULT_OK, data);
				reminder.finish();
				break;
			}

			case 1:
			{
				SmartNotifySMS sms = (SmartNotifySMS) activity;
				// Each row of this adapter is a map keyed by column name, and only its Phone entry
				// is added.
				HashMap<String, String> map = (HashMap<String, String>) adapterView.getAdapter().getItem(pos);
				if (map != null)
				{
					sms.addRecipients(map.get("Phone"), sms.recipients, false, true);
					sms.recipientAdapter.notifyDataSetChanged();
				}
				// The contacts field is cleared and the recipients saved even when the row had no
				// map.
				ViewUtils.setTextViewContent(sms.controller.rootView, R.id.contacts, "", false, -1, -1, -1.0F, null);
				sms.saveRecipients();
				break;
			}

			case 2:
			{
				SmartNotifySelectApps app = (SmartNotifySelectApps) activity;
				// Clicks on the selected-contact sub-view are ignored here.
				if (view.getId() == R.id.itemContactSelected)
					return;
				app.selectedApp = (AppInfo) adapterView.getItemAtPosition(pos);
				if (app.selectedApp != null)
					try
					{
						Intent intent = new Intent(app.controller.context, SmartNotifyNumberSettings.class);
						// Stored extras for the package may be absent; then only the name,
						// package, type and launch flags are sent.
						ContactExtras extras = AppSettings.accessExtras(app.selectedApp.packageName, null, 1, 2);
						if (extras != null)
						{
							intent.putExtra("FLAGS", extras.flags);
							intent.putExtra("COLOR", extras.color);
						}
						// The app name goes into both NUMBER and NAME, and the package name serves
						// as the ID.
						intent.putExtra("NUMBER", app.selectedApp.name);
						intent.putExtra("NAME", app.selectedApp.name);
						intent.putExtra("ID", app.selectedApp.packageName);
						intent.putExtra("TYPE", 2);
						intent.putExtra("FROMMAIN", true);
						// 65536 is Intent.FLAG_ACTIVITY_NO_ANIMATION.
						intent.addFlags(65536);
						if (extras != null)
						{
							intent.putExtra("SMSTONE", extras.smsTone);
							intent.putExtra("TEXT", extras.text);
							intent.putExtra("CALLSCREENSYMBOL", extras.callScreenSymbol);
						}
						app.startActivityForResult(intent, 1);
						break;
					}
					catch (ActivityNotFoundException e)
					{
						// A missing target activity is swallowed, so the click then does nothing.
						break;
					}
				break;
			}

			default:
			{
				SmartNotifySmartSelect smartSelect = (SmartNotifySmartSelect) activity;
				AdapterSmartSelect adapter = (AdapterSmartSelect) smartSelect.gridView.getAdapter();
				int count = adapter.phonenumberscount;
				ArrayList<String> items = adapter.wordsbuffer;
				// Rows from firstNumberIndex up to firstNumberIndex + numberCount are actions, not text;
				// with firstNumberIndex 3 and numberCount 2, rows 3 and 4 run actions.
				if (count > 0 && pos >= adapter.phonenumberstart && pos < adapter.phonenumberstart + count)
				{
					String string = items.get(pos);
					// A string in that range that fails the phone-number check is ignored rather
					// than inserted.
					if (AppSettings.isPhoneNumber(string))
						AppSettings.callNumber(smartSelect, string, -1);
					return;
				}
				// The first click after creation replaces the whole field with the word and moves
				// the cursor to its end; clearing created makes later clicks insert instead.
				if (smartSelect.created)
				{
					String string = items.get(pos);
					if (string != null)
					{
						EditText editText = smartSelect.findViewById(NPFog.d(R.id.dark_color_panel));
						editText.setText(string);
						editText.setSelection(string.length());
					}
					smartSelect.created = false;
				}
				else
				{
					// Later clicks cache the current input in text and put a space first when
					// addSpace is set and the field is not empty.
					String string = smartSelect.text = smartSelect.getInputText();
					if (smartSelect.addSpace && string.length() > 0)
						smartSelect.insertText(" ");
					smartSelect.insertText(items.get(pos));
				}
			}
		}
	}
}
