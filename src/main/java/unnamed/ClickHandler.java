/*
 * Routes the app's clicks through one OnClickListener. The constructor fixes an integer type and a
 * target object. onClick switches on type, casts target to the screen, adapter, context or item
 * that branch expects, and acts on the clicked view's id or tag. Types 0 to 26 each belong to one
 * screen or list, and any other value treats target as a TextActivity. Type 12 hands off to
 * handleItemAction, which runs a long chain of checks on the clicked HistoryItem, its parent and
 * the owning AppController's mode and sections. Some branches drop repeated clicks by storing the
 * last handled time on the target itself.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.meltara.google.android.mms.ContentType;
import com.meltara.smartnotify.CallActivity;
import com.meltara.smartnotify.ContactPicker;
import com.meltara.smartnotify.ContactPickerAdapter;
import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SNNotificationService;
import com.meltara.smartnotify.SMSorCallDialog;
import com.meltara.smartnotify.ScrollableViewPager;
import com.meltara.smartnotify.SmartNotifyAddNumberSettings;
import com.meltara.smartnotify.SmartNotifyDateTimePicker;
import com.meltara.smartnotify.SmartNotifyMain;
import com.meltara.smartnotify.SmartNotifyNote;
import com.meltara.smartnotify.SmartNotifyNumberDetail;
import com.meltara.smartnotify.SmartNotifyNumberList;
import com.meltara.smartnotify.SmartNotifyNumberSettings;
import com.meltara.smartnotify.SmartNotifyPermissions;
import com.meltara.smartnotify.SmartNotifyPopup;
import com.meltara.smartnotify.SmartNotifySMS;
import com.meltara.smartnotify.SmartNotifySelectApps;
import com.meltara.smartnotify.SmartNotifySelectBluetoothDevices;
import com.meltara.smartnotify.SmartNotifySelectCalendars;
import com.meltara.smartnotify.TextActivity;
import com.meltara.smartnotify.dialer.receivers.ActionReceiver;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

import app.util.NPFog;

/**
 * Holds no state beyond its two final fields, so one instance can serve many views as long as they
 * all expect the same target and branch.
 */
final public class ClickHandler implements OnClickListener{
	
	/**
	 * Selects the branch of onClick. It must match the runtime class of target, because each
	 * branch casts target without checking and a mismatch throws ClassCastException.
	 */
	public final int type;
	/**
	 * The screen, adapter, context or item the chosen branch acts on; for type 12 it is the
	 * HistoryItem whose row was clicked.
	 */
	public final Object target;
	
	public ClickHandler(Object target, int type){
		this.type=type;
		this.target=target;
	}

	@Override
	public final void onClick(View v) {
		switch(type){
		case 0: {
			// Type 0 is the app selection list. The checkbox carries its list position as an
			// Integer tag. Flipping selected and then notifying the adapter redraws the row. Only
			// the change from selected to unselected calls accessExtras with codes 5 and 2 for
			// that package.
			final AppListAdapter appListAdapter=(AppListAdapter)target;
			if (v.getId()==R.id.isselected) {
				final AppInfo appInfo=(AppInfo) appListAdapter.getItem((Integer)v.getTag());
				boolean appSelected= appInfo.selected;
				appInfo.selected=! appSelected;
				if (appSelected) AppSettings.accessExtras(appInfo.packageName, null, 5, 2);
				appListAdapter.notifyDataSetChanged();
			}
			break;
		}
		case 1: {
			final long currentTime=System.currentTimeMillis();
			final ContactPickerAdapter pickerAdapter=(ContactPickerAdapter)target;
			final AppController pickerController=pickerAdapter.pickerHost;
			final Activity activity=pickerAdapter.context;
			// A click within 500 ms of the last handled one is dropped, except in multi-select
			// mode where fast toggling is allowed. Example: last handled at 10000, a click at
			// 10400 tests 10000 <= 9900, which is false, so it is ignored; a click at 10600 passes
			// and becomes the new lastUpdateTime.
			if (pickerAdapter.lastUpdateTime<=currentTime-500 || pickerAdapter.multiSelect){
				pickerAdapter.lastUpdateTime=currentTime;
				// The row position comes from the tag of a child view, not from v itself, so a row
				// whose child has no tag does nothing.
				final View tagView=v.findViewById(NPFog.d(R.id.six));
				if (tagView!=null && tagView.getTag()!=null){
					final NotifyItem item=(NotifyItem) pickerAdapter.getItem((Integer)tagView.getTag());
					if (item!=null){
						// With an itemCallback the picker is embedded in the main screen. Every
						// path in this block closes the list and acts on the main dialer instead
						// of returning a result.
						final MainRef callback=pickerAdapter.itemCallback;
						if (callback!=null){
							final SmartNotifyMain main=callback.main;
							// A negative retries value marks an action entry rather than a
							// contact. -4 composes an SMS to key, -3 runs a web search for it, -2
							// opens the contact and -1 shows or creates one. Each closes the list
							// and returns; any other negative value falls through to the slot
							// handling.
							final int callbackEntryType=item.retries;
							if (callbackEntryType<0 && item.key!=null){
								final String key=item.key;
								if (callbackEntryType==-4){
									AppSettings.sendSms(main.controller.context, key, -1, true, true, null, main.defaultSimIndex, null);
									pickerAdapter.closeList();
									return;
								}
								if (callbackEntryType==-3){
									final Context searchContext=main.controller.context;
									AppSettings.searchWeb(searchContext, key, ViewUtils.getStringSafe(searchContext, R.string.googlecom));
									pickerAdapter.closeList();
									return;
								}
								if (callbackEntryType==-2){
									AppSettings.openContact(main.controller.context, key, item.colorValue);
									pickerAdapter.closeList();
									return;
								}
								if (callbackEntryType==-1){
									ViewUtils.showOrCreateContact(main.controller.context, key);
									pickerAdapter.closeList();
									return;
								}
							}
							// slot chooses what a plain entry does here. 1 opens notification
							// settings for key and 10 opens a channel's settings, each only after
							// the feature check passes. Any other value copies key into the
							// dialpad.
							final int callbackActionType=item.slot;
							if (callbackActionType==1){
								if (AppController.checkFeature(main.controller.context, true, R.string.otherphonenumbers, 0, true)) AppSettings.openNotificationSettings(main.controller.context, item.key);
								pickerAdapter.closeList();
								return;
							}
							if (callbackActionType==10){
								if (AppController.checkFeature(main.controller.context, true, R.string.otherphonenumbers, 0, true)) AppSettings.openChannelSettings(main.controller.context, item.lastUpdate, item.category, item.channelId);
							}
							else{
								// Opens the dialpad first if it is hidden. If it is already shown
								// and the normalized dialed number already equals key, nothing
								// changes and the list just closes.
								if (!main.dialpadShown) main.toggleDialpad(false, false, false);
								else if (main.dialedNumber!=null && AppSettings.normalizeNumber(main.dialedNumber, true, false, true).equals(item.key)){
									pickerAdapter.closeList();
									return;
								}
								if (main.numberEditText!=null && item.key!=null){
									main.numberEditText.setText(item.key);
									// Moves the cursor to the end before updateDialedNumber(true)
									// refreshes everything derived from the text.
									main.numberEditText.setSelection(main.numberEditText.getText().length());
									main.updateDialedNumber(true);
								}
							}
							pickerAdapter.closeList();
							return;
						}
						// Stand-alone picker: the same negative entry codes apply, but the SMS
						// uses the item's own simSlot and the list stays open.
						final int entryType=item.retries;
						if (entryType<0 && item.key!=null){
							final String key=item.key;
							if (entryType==-4){
								AppSettings.sendSms(pickerController.context, key, -1, true, true, null, item.simSlot, null);
								return;
							}
							if (entryType==-3){
								final Context searchContext=pickerController.context;
								AppSettings.searchWeb(searchContext, key, ViewUtils.getStringSafe(searchContext, R.string.googlecom));
								return;
							}
							if (entryType==-2){
								AppSettings.openContact(pickerController.context, key, item.colorValue);
								return;
							}
							if (entryType==-1){
								ViewUtils.showOrCreateContact(pickerController.context, key);
								return;
							}
						}
						// Picker modes are checked in order. Number-pick mode opens details,
						// multi-select toggles membership, and otherwise the chosen number and
						// name go back to the caller with RESULT_OK and the activity finishes.
						if (pickerAdapter.numberPickMode){
							final int actionType=item.slot;
							// slot 0 closes the list and opens the number detail for key, and 1
							// opens its notification settings. Any other slot with a non-negative
							// colorValue uses colorValue as a contact id. It opens the detail of
							// that contact's phone number, or a menu at the row when no number is
							// found.
							if (actionType==0){
								pickerAdapter.closeList();
								pickerAdapter.openNumberDetail(item.key);
							}
							else if (actionType==1){
								AppSettings.openNotificationSettings(activity, item.key);
							}
							else if (item.colorValue>=0){
								pickerAdapter.closeList();
								final String contactNumber=ViewUtils.getContactPhones(activity, item.colorValue, true);
								if (contactNumber!=null) pickerAdapter.openNumberDetail(contactNumber);
								else AppSettings.showMenuAt(activity, v, item.colorValue);
							}
						}
						else if (pickerAdapter.multiSelect){
							// Selection is kept as NormalizedKey entries found with
							// indexOfSelected, so a second click on the same key removes it.
							// checked stays false when key is null, which clears the row's
							// checkbox.
							boolean checked=false;
							final String key=item.key;
							if (key!=null){
								final int idx=pickerAdapter.indexOfSelected(key);
								final ArrayList<NormalizedKey> selectedItems=pickerAdapter.selectedItems;
								if (idx!=-1) selectedItems.remove(idx);
								else{
									selectedItems.add(new NormalizedKey(key));
									checked=true;
								}
							}
							final CheckBox check=(CheckBox) v.findViewById(NPFog.d(R.id.selected));
							if (check!=null) check.setChecked(checked);
							// The copy hint is refreshed after every toggle so its text follows
							// the selection size.
							pickerAdapter.updateCopyHint();
						}
						else{
							final Intent resultIntent=new Intent();
							resultIntent.putExtra("NUMBER", item.key);
							resultIntent.putExtra("NAME", item.title);
							activity.setResult(Activity.RESULT_OK, resultIntent);
							activity.finish();
						}
					}
				}
			}
			break;
		}
		case 2:
			// Type 2: the image view's tag holds the attachment reference passed to
			// openImageAttachment.
			ViewUtils.openImageAttachment(((ItemListAdapter)target).controller.context, (String)v.getTag());
			break;
		case 3:
			// Same as case 2, but the adapter is reached through the slide load task.
			ViewUtils.openImageAttachment(((ItemListAdapter)((SlideLoadTask)target).adapter).controller.context, (String)v.getTag());
			break;
		case 4: {
			// Type 4: the tag holds the row position. The background and SMS buttons act on
			// retries: 0 opens the contact or composes an SMS, 1 opens notification settings, 5
			// opens channel settings, and other values do nothing. The call button dials key with
			// the controller's current SIM slot whatever retries is.
			final int position1=(Integer) v.getTag();
			final ContactPickerAdapter adapterContext1=(ContactPickerAdapter)target;
			final AppController controller1=adapterContext1.pickerHost;
			final Context appContext=controller1.context;
			final NotifyItem relatedItem=(NotifyItem)adapterContext1.getItem(position1);
			if (relatedItem!=null){
				switch(v.getId()){
					case R.id.itemBackground:
						switch(relatedItem.retries){
						case 0:
							AppSettings.openContact(appContext, relatedItem.key, relatedItem.colorValue);
							break;
						case 1:
							AppSettings.openNotificationSettings(appContext, relatedItem.key);
							break;
						case 5:
							AppSettings.openChannelSettings(appContext, relatedItem.lastUpdate, relatedItem.category, relatedItem.channelId);
							break;
						}
						break;
					case R.id.itemsms:
						switch(relatedItem.retries){
						case 0:
							AppSettings.sendSms(appContext,relatedItem.key,-1,true,true,null, controller1.currentItem.simSlot,null);
							break;
						case 1:
							AppSettings.openNotificationSettings(appContext, relatedItem.key);
							break;
						case 5:
							AppSettings.openChannelSettings(appContext, relatedItem.lastUpdate, relatedItem.category, relatedItem.channelId);
							break;
						}
						break;
					case R.id.itemcall:
						AppSettings.callNumber(appContext,relatedItem.key, controller1.currentItem.simSlot);
						break;
				}
			}
			break;
		}
		case 5: {
			final int position=(Integer) v.getTag();
			final ContactsAdapter contactsAdapter=(ContactsAdapter)target;
			final AppController controller=contactsAdapter.host;
			final HistoryItem item=(HistoryItem)contactsAdapter.getItem(position);
			if (item!=null){
				// In compact mode the contact is resolved and the item refreshed before the dialog
				// is built, because the dialog then receives the person id from slotIndex instead
				// of a number and SIM.
				if (contactsAdapter.compact){
					controller.resolveContact(item, false, false);
					controller.updateItem(item);
				}
				// When the feature check fails, only rows before itemsPerRow*2 are usable.
				// Example: with itemsPerRow 4, positions 0 to 7 open the dialog and position 8 or
				// more opens the unlock package's store page instead.
				if (!AppController.checkFeature(contactsAdapter.context, false, -1, controller.mode, true) && position>=contactsAdapter.itemsPerRow*2){
					final Intent marketIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.meltara.smartnotifyunlock"));
					try{controller.context.startActivity(marketIntent);}catch(final ActivityNotFoundException ex){}
				}
				else{
					// SMSorCallDialog gets all of its data through extras, and NO_ANIMATION
					// suppresses the launch animation.
					final Intent dialogIntent=new Intent(controller.context, SMSorCallDialog.class);
					dialogIntent.putExtra("name", item.extra);
					dialogIntent.putExtra("numbertext", item.secondaryLine);
					dialogIntent.putExtra("type", item.type);
					dialogIntent.putExtra("smstext", item.body);
					if (contactsAdapter.compact){
						dialogIntent.putExtra("person", item.slotIndex);
						dialogIntent.putExtra("showdefaultnumber", true);
					}
					else{
						dialogIntent.putExtra("number", item.recipient);
						dialogIntent.putExtra("simid", item.simSlot);
					}
					dialogIntent.putExtra("time", item.timestamp);
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					try{controller.context.startActivity(dialogIntent);}catch(final ActivityNotFoundException ex){}
				}
			}
			break;
		}
		case 6: {
			// Type 6: recipient chips in the SMS composer. contacts is the list the adapter shows,
			// so changing it and rejoining it keeps currentItem.recipient and the saved draft in
			// step with the display.
			final SmsContactAdapter smsContactAdapter=(SmsContactAdapter)target;
			final List numbers=smsContactAdapter.contacts;
			final AppController controller=smsContactAdapter.settings;
			// The tag is null-checked here, unlike most branches, so views without a position tag
			// are ignored.
			final Integer tag=(Integer)v.getTag();
			if (tag!=null){
				final int position=tag;
				final NotifyItem item=(NotifyItem)smsContactAdapter.getItem(position);
				if (item!=null){
					switch(v.getId()){
					case R.id.itemClickableBackground:
						AppSettings.openContact(controller.context, item.key, item.colorValue);
						break;
					case R.id.itemcall:
						AppSettings.callNumber(controller.context, item.key, item.state);
						break;
					case R.id.itemclose: {
						// Unstars the old joined recipient string before the entry is removed. The
						// remaining entries are then rejoined, the draft is saved under the new
						// string, and handler message 156 is posted.
						AppSettings.unstar(controller.currentItem.recipient);
						numbers.remove(position);
						controller.currentItem.recipient=AppController.joinNumbers(numbers, true);
						final HistoryItem focused=controller.currentItem;
						AppSettings.saveDraft(focused.recipient, focused.draftText, -1);
						smsContactAdapter.notifyDataSetChanged();
						controller.handler.sendEmptyMessage(156);
						break;
					}
					case R.id.itemsimid: {
						// Flips the entry's SIM flag in state. The recipient string is rebuilt
						// with joinNumbers(…, true) and saved with the draft, so the change is
						// stored along with it.
						item.state=ViewUtils.invertBoolFlag(item.state);
						controller.currentItem.recipient=AppController.joinNumbers(numbers, true);
						final HistoryItem focused=controller.currentItem;
						AppSettings.saveDraft(focused.recipient, focused.draftText, -1);
						smsContactAdapter.notifyDataSetChanged();
						break;
					}
					}
				}
			}
			break;
		}
		case 7: {
			// Type 7: modal check list. A click on the row background is forwarded with
			// performClick to its inner view. The item at the tag position is flipped with ^= only
			// when the clicked view's id equals id1.
			final ModalListAdapter modalListAdapter=(ModalListAdapter)target;
			int id1;
			if (v.getId()==R.id.itemBack) {
				id1=NPFog.d(R.id.smsView);
				View smsCheckBoxView=v.findViewById(id1);
				smsCheckBoxView.performClick();
			}
			else id1=R.id.isselected;
			if (v.getId()==id1){
				int idx=(Integer) v.getTag();
				((CheckItem) modalListAdapter.items.get(idx)).checked^=true;
				modalListAdapter.notifyDataSetChanged();
			}
			break;
		}
		case 8: { //call notification
			// Type 8: buttons on the ongoing call notification. Answer and end are broadcast to
			// ActionReceiver as extras. Answering and tapping the body also bring CallActivity
			// forward, and NEW_TASK lets a non-activity context start it.
			final Context context2 = (Context)target;
			switch(v.getId()){
			case R.id.answerbutton: {
				final Intent actionIntent = new Intent(context2, ActionReceiver.class);
				actionIntent.putExtra("pickUpCall", "YES");
				context2.sendBroadcast(actionIntent);
				final Intent resumeIntent = new Intent(context2, CallActivity.class);
				resumeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				context2.startActivity(resumeIntent);
				break;
			}
			case R.id.endbutton: {
				final Intent actionIntent = new Intent(context2, ActionReceiver.class);
				actionIntent.putExtra("endCall", "YES");
				context2.sendBroadcast(actionIntent);
				break;
			}
			case R.id.main: {
				final Intent resumeIntent = new Intent(context2, CallActivity.class);
				resumeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				context2.startActivity(resumeIntent);
				break;
			}
			}
			break;
		}
		case 9: { //call screen
			final int buttonId=v.getId();
			// Type 9: buttons on the call screen. Range checks for dialpad keys, quick replies and
			// conference rows run first, then the switch on the button id.
			final CallActivity callActivity = ((CallActivity)target);
			
			// Dialpad keys use string resource ids as view ids, so getString(buttonId) gives the
			// key's character. The tone plays on the current call and DtmfStopTask stops it 250 ms
			// later on a new Timer. The digit is appended to the shown number even when no call is
			// found.
			if (CallActivity.indexOf(CallActivity.dialpadNumbers, buttonId) >= 0) {
				final char c = callActivity.callUi.context.getString(buttonId).charAt(0);
				final Call dtmfCall = CallRegistry.findCall(CallActivity.currentCallIndex);
				if (dtmfCall != null) {
					dtmfCall.playDtmfTone(c);
				    new Timer().schedule(new DtmfStopTask(dtmfCall), 250);
				}
				callActivity.dialpadNumber=callActivity.dialpadNumber+c;
				ViewUtils.setTextViewOrHide(callActivity.rootLayout, R.id.call_dialpadNumber, callActivity.dialpadNumber, -1);
			}
			// Looked up once and shared by the checks and the switch below. It is null when the
			// current index no longer matches a registered call.
			final Call call = CallRegistry.findCall(CallActivity.currentCallIndex);
			// quick reply buttons carry ids from 1000 on
			if (buttonId >=1000 && buttonId < 1100 && buttonId != R.string.accept && v.getTag()!=null && call!=null){
				call.reject(true, (String)v.getTag());
			}
			// conference entries carry ids from 10000 on
			if (buttonId >=10000 && buttonId < 10100 && v.getTag()!=null && v.getTag() instanceof Call){
				// A conference row whose Call is no longer registered only rebuilds the list;
				// otherwise the screen switches to that call.
				final CallEntry newItem=CallRegistry.findCallInfoByCall((Call) v.getTag());
				if (newItem==null) {
					callActivity.updateConferenceList(callActivity.callUi.context);
					return;
				}
				CallActivity.launchForCall(callActivity.callUi.context, newItem.telecomCall);
			}
			// This labeled block has three exits. return ends the click. A plain break, used by
			// mute, leaves only the switch and runs the mute toggle below. break simToggle skips
			// the mute code and goes to the SIM toggle after the block.
			simToggle: {
				switch (buttonId){
					case R.id.call_image:
					case R.id.call_name:
						// The contact opens only in callState 2, and the click ends either way.
						if (CallActivity.callState==2) {
							AppSettings.openContact(callActivity.callUi.context, callActivity.callUi.currentItem.recipient, -1);
						}
						return;
					case R.id.call_sim:
						break simToggle;
					case R.string.accept: {
						// A non-zero Integer tag makes the accept button disconnect the call and
						// set keepOpen. A null or zero tag answers audio-only.
						final Integer extra=(Integer) v.getTag();
						if (call!=null ){
							if (extra!=null && extra!=0) {
								call.disconnect();
								CallActivity.keepOpen=true;
								return;
							}
							call.answer(VideoProfile.STATE_AUDIO_ONLY);
						}
						return;
					}
					case R.string.addcall:
						// mergeMode 1 opens the dialer to add a call. Otherwise, with more than
						// one registered call, the current call is joined with its conferenceable
						// calls, or merged when it only offers the merge capability.
						if (callActivity.mergeMode==1){
							ViewUtils.openDialer(callActivity.callUi.context, null, true);
							return;
						}
						if (CallRegistry.calls.size()>1 && call!=null){
							final Context addCallContext = callActivity.callUi.context;
							final CallEntry newCallItem = CallRegistry.findCallInfoByCall(call);
							if (newCallItem!=null) {
								// Conferenceable calls are joined one by one and all marked
								// inConference. The screen then switches to whichever registered
								// call is a conference (its host), which may be null.
								final List<Call> conferenceableCalls = call.getConferenceableCalls();
								if (!conferenceableCalls.isEmpty()) {
									for (final Call call2 : conferenceableCalls) {
										call.conference(call2);
										CallRegistry.findCallInfoByCall(call2).inConference = true;
									}
									newCallItem.inConference = true;
									Call primaryCall=null;
									final ArrayList activeCalls=CallRegistry.calls;
									for (int i=0;i<activeCalls.size();i++){
										final CallEntry c2=(CallEntry) activeCalls.get(i);
										if (c2.isConference) {
											primaryCall=c2.telecomCall;
											break;
										}
									}
								    CallActivity.launchForCall(addCallContext, primaryCall);
								} 
								else if (call.getDetails().can(Call.Details.CAPABILITY_MERGE_CONFERENCE)) {
									call.mergeConference();
									newCallItem.inConference = true;
								}
							}
							// The call view is refreshed even when no conference was formed.
							callActivity.updateCallView();
						}
						return;
					case R.string.addtocontacts:
						ViewUtils.showOrCreateContact(callActivity.callUi.context, callActivity.callUi.currentItem.recipient);
						return;
					case R.string.call: {
						if (!callActivity.userAction && callActivity.layoutMode==3) return;
						final Context c1=callActivity.callUi.context;
						final HistoryItem currentItem=callActivity.callUi.currentItem;
						AppSettings.callNumber(c1, currentItem.recipient, currentItem.simSlot);
						return;
					}
					case R.string.decline:
					case R.string.end:
						if (call!=null ){
							call.disconnect();
							CallActivity.keepOpen=true;
						}
						return;
					case R.string.detailhistory:
						AppSettings.openContact(callActivity.callUi.context, callActivity.callUi.currentItem.recipient, -1);
						callActivity.dismiss();
						return;
					case R.string.handsfree:
						// Chooses between Bluetooth and earpiece from the last known route. Any
						// route other than Bluetooth, speaker included, switches to Bluetooth.
						CallAudio.callService.setAudioRoute(CallActivity.audioRoute != CallAudioState.ROUTE_BLUETOOTH ? CallAudioState.ROUTE_BLUETOOTH : CallAudioState.ROUTE_EARPIECE);
						return;
					case R.string.holdcall:
						if (call!=null) {
							final int calStat=call.getState();
							if( calStat == Call.STATE_HOLDING){
								call.unhold();
							}
							else if( calStat == Call.STATE_ACTIVE){
								call.hold();
							}
						}
						return;
					case R.string.keypad:
						callActivity.toggleDialpad(false);
						return;
					case R.string.message:
						// The first click builds the canned-reply buttons into the group view and
						// shows it. A later click, with groupShown already true, clears the group
						// and falls through into newmessage to open the SMS composer. groupShown
						// is set before the call lookup, so the next click goes to the composer
						// even if this lookup fails.
						if (!callActivity.groupShown){
							callActivity.groupShown=true;
							final Call messageCall = CallRegistry.findCall(CallActivity.currentCallIndex);
							if (messageCall==null) return;
							final ViewGroup g = (LinearLayout) callActivity.rootLayout.findViewById(NPFog.d(R.id.deletebutton));
							g.removeAllViews();
			            	final List<String> quickTextReplies=messageCall.getCannedTextResponses();
			            	if (quickTextReplies!=null && quickTextReplies.size()!=0) {
			            		ViewUtils.setViewVisibility(g, -1, View.VISIBLE);
				            	int qcButtonId=0;
				            	for (final String reply : quickTextReplies){
				        			final View buttonReplyView = callActivity.callUi.inflater.inflate(NPFog.d(R.layout.btn_call_delete), null);
				        			final View item=(TextView) buttonReplyView.findViewById(NPFog.d(R.id.delete));
				        			item.setOnClickListener(callActivity.clickListener);
				        			// Ids 1000 + index send these buttons to the quick-reply check
				        			// above, which rejects the call with the tag text. For that,
				        			// callActivity.clickListener must be a type 9 handler on this
				        			// CallActivity.
				        			item.setId(qcButtonId+1000);
				        			item.setBackgroundResource(R.drawable.background_button_transparent);
				        			item.setTag(reply);
				        			ViewUtils.setTextViewOrHide(item, -1, reply, -1);
				        			g.addView(buttonReplyView);
				            		qcButtonId++;
				            	}
				            	callActivity.updateCallState(CallActivity.callState, false);
				            	return;
			            	}
			            	// With no canned replies the group is cleared instead of shown.
			            	callActivity.clearButtonGroup();
			            	return;
						}
						callActivity.clearButtonGroup();
					case R.string.newmessage: {
						final Context context = callActivity.callUi.context;
						final HistoryItem messageItem = callActivity.callUi.currentItem;
						AppSettings.sendSms(context, messageItem.recipient, -1, true, true, null, messageItem.simSlot, null);
						return;
					}
					case R.string.mute:
						break;
					case R.string.setaspending: {
						final AppController callUi=callActivity.callUi;
						// With the feature available, the current item is stamped with the present
						// time and scheduled as pending with a deadline 31536000000 ms (365 days)
						// ahead. If the check fails, control breaks to the SIM toggle check.
						if (AppController.checkFeature(callUi.context, true, R.string.setaspending, callUi.mode, true)) {
							final HistoryItem pendingItem=callActivity.callUi.currentItem;
							if (pendingItem==null) return;
							pendingItem.timestamp=System.currentTimeMillis();
							AppSettings.schedulePending(callActivity.callUi.context, null, "PENDING", callActivity.callUi.currentItem, 28, System.currentTimeMillis()+31536000000L);
							ViewUtils.notifyMovedToPending(callActivity.callUi.context, callActivity.callUi.mode);
							AppSettings.updatePendingNotification(callActivity.callUi.context);
							return;
						}
						break simToggle;
					}
					case R.string.speaker:
						// The speaker turns on unless the last known route is already the speaker.
						CallAudio.setSpeakerphone(CallActivity.audioRoute!=CallAudioState.ROUTE_SPEAKER);
						return;
					default:
						return;
				}
				// Reached only from the mute case. The new state is the inverse of the static
				// muted flag, and the flag flips even when no InCallService is bound.
				final boolean isMuted=!CallActivity.muted;
				final InCallService callService=CallAudio.callService;
				if (callService!=null) callService.setMuted(isMuted);
				CallActivity.muted^=true;
				return;
			}
			// Reached from call_sim and from a failed setaspending check. The SIM can only be
			// switched in callState 7.
			if (CallActivity.callState==7) {
				final HistoryItem simItem=callActivity.callUi.currentItem;
				simItem.simSlot=ViewUtils.invertBoolFlag(simItem.simSlot);
				ViewUtils.updateSimIcon(callActivity, null, callActivity.callUi.currentItem.simSlot, false, callActivity.callUi.darkTheme);
			}
			break;
		}
		case 10: {
			// Type 10: the contact picker's toolbar.
			final ContactPicker contactPicker=(ContactPicker)target;
			switch (v.getId()){
			case R.id.ProfileBack:
				// If the picker is already finishing there is no break, so control continues into
				// selectbutton and returns the joined selection.
				if (!contactPicker.finishing){
					contactPicker.finish();
					break;
				}
			case R.id.selectbutton: {
				final Intent intent=new Intent();
				intent.putExtra("NUMBER", contactPicker.adapter.joinSelectedNumbers());
				contactPicker.setResult(Activity.RESULT_OK,intent);
				contactPicker.finish();
				break;
			}
			case R.id.addcontact:
				try{contactPicker.startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));}catch(final ActivityNotFoundException e){
					try{contactPicker.startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));}catch(final ActivityNotFoundException ex){}
				}
				break;
			case R.id.altsort:
				// altSort is global and saved, so the sort order persists; filterList(…, true)
				// reapplies the current filter under it.
				AppSettings.altSort=!AppSettings.altSort;
				contactPicker.filterList(contactPicker.filter, true);
				AppSettings.saveSettings(contactPicker.controller.context);
				break;
			case R.id.cancelselection: {
				// Clears the multi-selection, updates the hint and redraws the visible rows so
				// their checkboxes clear.
				final ContactPickerAdapter adapter=contactPicker.adapter;
				if (adapter!=null) if (adapter.selectedItems!=null) {
					adapter.selectedItems.clear();
					adapter.updateCopyHint();
				}
				if (contactPicker.listView!=null) contactPicker.listView.invalidateViews();
				break;
			}
			case R.id.contactmail: {
				// Flips contactMail, saves, refilters and recolors the button to the selected
				// color while it is on.
				contactPicker.contactMail=!contactPicker.contactMail;
				AppSettings.saveSettings(contactPicker.controller.context);
				contactPicker.filterList(contactPicker.filter, true);
				final AppController pickerController=contactPicker.controller;
				final int defaultColor=pickerController.defaultColor;
				pickerController.highlightButton(pickerController.rootView, R.id.contactmail, defaultColor, contactPicker.contactMail?pickerController.selectedColor:defaultColor);
				break;
			}
			case R.id.deletetext:
				contactPicker.searchInput.setText("");
				contactPicker.refreshSearch();
				break;
			case R.id.invertbutton: {
				final ContactPickerAdapter adapter=contactPicker.adapter;
				if (adapter!=null) {
					// Invert walks the filtered list by position. Rows before frequentCount are
					// skipped unless their colorValue is -1. Each key already in selectedItems is
					// removed and each other key is added.
					final ArrayList filtered=adapter.filtered;
					if (filtered!=null && filtered.size()!=0) {
						for(int i=0;i<adapter.filtered.size();i++){
							final NotifyItem notifyItem=(NotifyItem) adapter.getItem(i);
							if (notifyItem!=null && (i>=adapter.frequentCount || notifyItem.colorValue==-1)){
								final String key= notifyItem.key;
								if (key !=null){
									int idx=adapter.indexOfSelected(key);
									final ArrayList<NormalizedKey> selectedItems=adapter.selectedItems;
									if (idx!=-1){
										selectedItems.remove(idx);
									}
									else{
										selectedItems.add(new NormalizedKey(key));
									}
								}
							}
							adapter.updateCopyHint();
						}
					}
				}
				if (contactPicker.listView!=null) contactPicker.listView.invalidateViews();
				break;
			}
			case R.id.starredcontacts: {
				AppSettings.starredOnly=!AppSettings.starredOnly;
				AppSettings.saveSettings(contactPicker.controller.context);
				final AppController pickerController=contactPicker.controller;
				pickerController.setToggleDrawable(pickerController.rootView, R.id.starredcontacts, R.drawable.star, R.drawable.star, R.drawable.star_filled, R.drawable.star_filled, AppSettings.starredOnly);
				contactPicker.filterList(contactPicker.filter, true);
				break;
			}
			case R.id.swapselection:
				// Showing selected entries only also sets the adapter's showUnknownNumbers to the
				// same value before filterList(…, false) refilters.
				contactPicker.showSelectedOnly=!contactPicker.showSelectedOnly;
				Utils.showToast(contactPicker.controller.context, contactPicker.showSelectedOnly?R.string.showselectedonly:R.string.showall, contactPicker.controller.context, Toast.LENGTH_SHORT);
				if (contactPicker.adapter!=null) contactPicker.adapter.showUnknownNumbers=contactPicker.showSelectedOnly;
				contactPicker.filterList(contactPicker.filter, false);
				break;
			}
			break;
		}
		case 11: {
			final ProgressSliderView progressSlider = ((ProgressSliderView)target);
			switch (v.getId()){
			// Ids 10001 and 10002 are the step buttons. The checks keep progress between 0 and
			// getMax().
			case 10001:
				if (progressSlider.seekBar.getProgress()>0) progressSlider.seekBar.incrementProgressBy(-1);
				break;
			case 10002:
				if (progressSlider.seekBar.getProgress()<progressSlider.seekBar.getMax()) progressSlider.seekBar.incrementProgressBy(1);
				break;
			}
			break;
		}
		case 12: //list click
			handleItemAction(v);
			break;
		case 13: {
			final SMSorCallDialog smsorCallDialog=(SMSorCallDialog)target;
			switch (v.getId()){
			case R.id.call_sim:
				// invertBoolFlag switches the dialog's SIM slot and the icon is redrawn to match.
				// The other buttons act on the dialog's number and then finish it.
				smsorCallDialog.controller.currentItem.simSlot=ViewUtils.invertBoolFlag(smsorCallDialog.controller.currentItem.simSlot);
				ViewUtils.updateSimIcon(smsorCallDialog, null, smsorCallDialog.controller.currentItem.simSlot, false, smsorCallDialog.controller.darkTheme);
				break;
			case R.id.callbutton:
				AppSettings.callNumber(smsorCallDialog.controller.context, smsorCallDialog.phoneNumber, smsorCallDialog.controller.currentItem.simSlot);
				smsorCallDialog.finish();
				break;
			case R.id.detailbutton:
				// Details opens the contact only when the dialog is not in QR mode, but the dialog
				// finishes either way.
				if (!smsorCallDialog.showQr) AppSettings.openContact(smsorCallDialog.controller.context, smsorCallDialog.phoneNumber, smsorCallDialog.controller.currentItem.slotIndex);
				smsorCallDialog.finish();
				break;
			case R.id.smsbutton:
				AppSettings.sendSms(smsorCallDialog.controller.context, smsorCallDialog.phoneNumber,-1, true, true,null, smsorCallDialog.controller.currentItem.simSlot, null);
				smsorCallDialog.finish();
				break;
			}
			break;
		}
		case 14: {
			final SmartNotifyAddNumberSettings smartNotifyAddNumberSettings=(SmartNotifyAddNumberSettings)target;
			switch(v.getId()){
			case R.id.okbutton:
				// Spinner positions 0 and 1 take the key from the text field. Position 2 or more
				// picks an app from AppSettings.apps at position − 2, stores its package name and
				// collapses type to 2. Example: position 4 picks apps.get(2) and saves type 2.
				smartNotifyAddNumberSettings.noteSettings.type=((Spinner) smartNotifyAddNumberSettings.controller.rootView.findViewById(R.id.texttype)).getSelectedItemPosition();
				if (smartNotifyAddNumberSettings.noteSettings.type>=2){
					final AppInfo selectedApp=(AppInfo) AppSettings.apps.get(smartNotifyAddNumberSettings.noteSettings.type-2);
					smartNotifyAddNumberSettings.controller.currentItem.recipient=selectedApp.packageName;
					smartNotifyAddNumberSettings.noteSettings.type=2;
				}
				else smartNotifyAddNumberSettings.controller.currentItem.recipient=((EditText) smartNotifyAddNumberSettings.controller.rootView.findViewById(R.id.inserttext)).getText().toString();
				smartNotifyAddNumberSettings.noteSettings.key=smartNotifyAddNumberSettings.controller.currentItem.recipient;
				// Settings are stored only for a non-empty key. The activity finishes either way,
				// with RESULT_OK set only after a save.
				if (smartNotifyAddNumberSettings.noteSettings.key!=null && smartNotifyAddNumberSettings.noteSettings.key.length() >0){
					boolean isListFull=false;
					if (!isListFull) {
						AppSettings.accessExtras(smartNotifyAddNumberSettings.noteSettings.key, smartNotifyAddNumberSettings.noteSettings, 4, smartNotifyAddNumberSettings.noteSettings.type);
						AppSettings.saveSettings(smartNotifyAddNumberSettings);
						smartNotifyAddNumberSettings.setResult(Activity.RESULT_OK, new Intent());
					}
					else Toast.makeText(smartNotifyAddNumberSettings.getBaseContext(), R.string.numberlistlimited, Toast.LENGTH_LONG).show();
				}
				smartNotifyAddNumberSettings.finish();
				break;
			case R.id.Back:
				smartNotifyAddNumberSettings.finish();
				break;
			case R.id.searchbutton: {
				final Intent contactIntent=new Intent(smartNotifyAddNumberSettings.controller.context,ContactPicker.class);
				try{
					contactIntent.putExtra("SHOWDETAIL", false);
					// Request code 10 marks a contact pick and 1 an options edit for this
					// activity's result handling.
					smartNotifyAddNumberSettings.startActivityForResult(contactIntent, 10);
				}
				catch(final ActivityNotFoundException ex){}
				break;
			}
			case R.id.optionsbutton: {
				final Intent editIntent=new Intent(smartNotifyAddNumberSettings.controller.context,SmartNotifyNumberSettings.class);
				try{
					// The options screen receives the unsaved field and spinner contents, so edits
					// in progress carry over.
					editIntent.putExtra("FLAGS", smartNotifyAddNumberSettings.controller.currentItem.stateFlags);
					editIntent.putExtra("NUMBER", ((EditText) smartNotifyAddNumberSettings.controller.rootView.findViewById(R.id.inserttext)).getText().toString());
					editIntent.putExtra("TEXT", smartNotifyAddNumberSettings.noteSettings.text);
					editIntent.putExtra("SMSTONE", smartNotifyAddNumberSettings.noteSettings.smsTone);
					editIntent.putExtra("TYPE", ((Spinner) smartNotifyAddNumberSettings.controller.rootView.findViewById(R.id.texttype)).getSelectedItemPosition());
					editIntent.putExtra("FROMMAIN", true);
					editIntent.putExtra("COLOR", smartNotifyAddNumberSettings.noteSettings.color);
					editIntent.putExtra("CALLSCREENSYMBOL", smartNotifyAddNumberSettings.noteSettings.callScreenSymbol);
					smartNotifyAddNumberSettings.startActivityForResult(editIntent, 1);
				}
				catch(final ActivityNotFoundException ex){}
				break;
			}
			}
			break;
		}
		case 15: {
			final SmartNotifyDateTimePicker smartNotifyDateTimePicker=(SmartNotifyDateTimePicker)target;
			final int vId=v.getId();
			// Delete returns TIME as int 0. OK builds the time from the pickers; DatePicker months
			// are 0-based like GregorianCalendar's, so getMonth() is passed through unchanged.
			if (vId==R.id.deletebutton) {
				final Intent resultIntent=new Intent();
				resultIntent.putExtra("TIME", 0);
				smartNotifyDateTimePicker.setResult(Activity.RESULT_OK, resultIntent);
				smartNotifyDateTimePicker.finish();
			}
			else if (vId==R.id.okbutton) {
				final GregorianCalendar cal = new GregorianCalendar(smartNotifyDateTimePicker.datePicker.getYear(), smartNotifyDateTimePicker.datePicker.getMonth(), smartNotifyDateTimePicker.datePicker.getDayOfMonth(), smartNotifyDateTimePicker.timePicker.getCurrentHour(), smartNotifyDateTimePicker.timePicker.getCurrentMinute());
				final long timeMillis=cal.getTimeInMillis();
				final Intent resultIntent=new Intent();
				resultIntent.putExtra("TIME", timeMillis);
				final View rootView=smartNotifyDateTimePicker.controller.rootView;
				TextView textView;
				final String time;
				// TEXT is the text of a view inside the root, or null when the root or the view is
				// missing.
				if (rootView!=null && (textView=(TextView) rootView.findViewById(NPFog.d(R.id.dialpad_key_letters_under)))!=null) time=textView.getText().toString();
				else time=null;
				resultIntent.putExtra("TEXT", time);
				smartNotifyDateTimePicker.setResult(Activity.RESULT_OK, resultIntent);
				smartNotifyDateTimePicker.finish();
			}
			smartNotifyDateTimePicker.finish();
			break;
		}
		case 16: {
			final SmartNotifyMain smartNotifyMain=(SmartNotifyMain)target;
			// Any click on the main screen cancels a running asyncTask before it is handled.
			if (smartNotifyMain.asyncTask!=null) smartNotifyMain.asyncTask.cancel(true);
			switch (v.getId()){
			case R.id.activitybutton: {
				final AppController controller=smartNotifyMain.controller;
				// Tapping the quick-call tab while page 1 is already shown scrolls its list to the
				// top. The pager is set to page 1 in both cases.
				if (controller.currentPage==1) {
					final AdapterView quickCallList=controller.sections[1].listView;
					if (quickCallList!=null) quickCallList.setSelection(0);
				}
				smartNotifyMain.controller.pager.setCurrentItem(1, true);
				break;
			}
			case R.id.btncall:
				// With digits entered the call goes out on defaultSimIndex and
				// deleteDialedDigit(true) clears the entry. With none the dialpad is toggled.
				if (smartNotifyMain.dialedNumber!=null && smartNotifyMain.dialedNumber.length()!=0){
					AppSettings.callNumber(smartNotifyMain.controller.context, smartNotifyMain.dialedNumber, smartNotifyMain.defaultSimIndex);
					smartNotifyMain.deleteDialedDigit(true);
				}
				else{
					smartNotifyMain.toggleDialpad(true, true, true);
				}
				break;
			case R.id.btndel:
				smartNotifyMain.deleteDialedDigit(false);
				break;
			case R.id.btninfo: {
				// The list is shown when the dialpad is hidden, or when the adapter exists and
				// either has no cached matches or nothing is dialed.
				final boolean showList=(smartNotifyMain.contactAdapter!=null && (smartNotifyMain.contactAdapter.cachedCount==0 || smartNotifyMain.dialedNumber.length()==0)) || !smartNotifyMain.dialpadShown;
				smartNotifyMain.toggleDialpad(true, showList, true);
				break;
			}
			case R.id.btnsms:
				// getDialState picks the button's role. 0 opens the contact picker, 1 opens the
				// contact for the dialed number, and 2 offers to show or create a contact for it.
				final int dState=smartNotifyMain.getDialState();
				switch (dState){
					case 0: {
						final Context context1 = smartNotifyMain.controller.context;
						final Intent choosePersonIntent = new Intent(context1,ContactPicker.class);
						try{
							choosePersonIntent.putExtra("SHOWDETAIL", true);
							context1.startActivity(choosePersonIntent);
						}
						catch(final ActivityNotFoundException ex){}
						break;
					}
					case 1:
						AppSettings.openContact(smartNotifyMain.controller.context, smartNotifyMain.dialedNumber, -1);
						break;
					case 2: {
						final Intent contactIntent=new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:"+Uri.encode(smartNotifyMain.dialedNumber)));
						try{smartNotifyMain.startActivity(contactIntent);}catch(final Exception ex){}
						break;
					}
				}
				break;
			case R.id.call_sim:
				smartNotifyMain.defaultSimIndex=ViewUtils.invertBoolFlag(smartNotifyMain.defaultSimIndex);
				ViewUtils.updateSimIcon(smartNotifyMain, smartNotifyMain.simIcon, smartNotifyMain.defaultSimIndex, false, smartNotifyMain.controller.darkTheme);
				break;
			case R.id.callsbutton: {
				final AppController controller=smartNotifyMain.controller;
				// On page 2, a tap with kind 0 shows pending calls. With any other kind it resets
				// kind to 0, marks the section dirty, updates the tab buttons and refreshes. From
				// other pages it only switches to page 2.
				if (controller.currentPage==2){
					if (controller.sections[2].kind==0) {
						smartNotifyMain.showPendingCalls();
						break;
					}
					controller.sections[2].kind=0;
					controller.sections[2].dirty=true;
					smartNotifyMain.updateTabButtons(2);
					smartNotifyMain.controller.refreshPage(2, true);
				}
				else{
					controller.pager.setCurrentItem(2, true);
				}
				break;
			}
			case R.id.carmodebutton:
				smartNotifyMain.showCarModeDialog(smartNotifyMain.controller.context);
				break;
			case R.id.closebutton:
				smartNotifyMain.finish();
				break;
			case R.id.contactsbutton:
				AppSettings.openContacts(smartNotifyMain.controller.context);
				break;
			case R.id.contextmenu: {
				final View menuView=smartNotifyMain.controller.rootView.findViewById(NPFog.d(R.id.contextmenu));
				if (menuView!=null) menuView.showContextMenu();
				break;
			}
			case R.id.dialpad_close_button:
				smartNotifyMain.toggleDialpad(true, true, true);
				break;
			case R.id.newcallbutton:
			case R.id.dialpad_showkeypad: {
				// The list is shown with the keypad when the adapter has no cached entries, or
				// when the dialpad is open with nothing dialed. If toggleDialpad returns false, a
				// call with no number opens the system dialer.
				final boolean showListDialpad=(smartNotifyMain.contactAdapter!=null && smartNotifyMain.contactAdapter.cachedCount==0) || ((smartNotifyMain.dialedNumber==null || smartNotifyMain.dialedNumber.length()==0) && smartNotifyMain.dialpadShown);
				if (!smartNotifyMain.toggleDialpad(smartNotifyMain.dialpadShown, showListDialpad, true))
					AppSettings.callNumber(smartNotifyMain.controller.context, null,-1);
				break;
			}
			// Each key appends its own character to the dialed number.
			case R.id.one:
				smartNotifyMain.appendDigit("1");
				break;
			case R.id.two:
				smartNotifyMain.appendDigit("2");
				break;
			case R.id.three:
				smartNotifyMain.appendDigit("3");
				break;
			case R.id.four:
				smartNotifyMain.appendDigit("4");
				break;
			case R.id.five:
				smartNotifyMain.appendDigit("5");
				break;
			case R.id.six:
				smartNotifyMain.appendDigit("6");
				break;
			case R.id.seven:
				smartNotifyMain.appendDigit("7");
				break;
			case R.id.eight:
				smartNotifyMain.appendDigit("8");
				break;
			case R.id.nine:
				smartNotifyMain.appendDigit("9");
				break;
			case R.id.star:
				smartNotifyMain.appendDigit("*");
				break;
			case R.id.zero:
				smartNotifyMain.appendDigit("0");
				break;
			case R.id.pound:
				smartNotifyMain.appendDigit("#");
				break;
			case R.id.messagesbutton: {
				final AppController controller=smartNotifyMain.controller;
				// Re-tapping the messages tab on page 0 resets a non-zero section kind to 0 and
				// refreshes the page and headers. Otherwise the pager goes to page 0.
				if (controller.currentPage==0 && controller.sections[0].kind!=0) {
					controller.sections[0].kind=0;
					controller.sections[0].dirty=true;
					controller.refreshPage(0, true);
					smartNotifyMain.controller.refreshHeaders();
				}
				else{
					controller.pager.setCurrentItem(0, true);
				}
				break;
			}
			case R.id.newsmsbutton:
				AppSettings.sendSms(smartNotifyMain.controller.context, null, -1, true, true, null, -1, null);
				break;
			case R.id.pendingbutton: {
				if (smartNotifyMain.contactList!=null) smartNotifyMain.toggleDialpad(true, true, true);
				final AppController controller=smartNotifyMain.controller;
				// A tap while page 2 already shows kind 4 leaves that view: kind goes back to 0,
				// the section is marked dirty and the pager moves to page 1. Otherwise pending
				// calls are shown, after the dialpad is closed if a contact list exists.
				boolean isCompleted=controller.currentPage==2 && controller.sections[2].kind==4;
				if (!isCompleted){
					smartNotifyMain.showPendingCalls();
				}
				else{
					controller.sections[2].kind=0;
					controller.sections[2].dirty=true;
					controller.pager.setCurrentItem(1);
				}
				break;
			}
			case R.id.recentsheader:
				// The header switch needs the feature check. When it passes, showStarred flips,
				// the header updates, message 220 is posted and settings are saved; when it fails,
				// a toast names the full-version feature.
				if (AppController.checkFeature(smartNotifyMain.controller.context, false, -1, smartNotifyMain.controller.mode, true)){
					AppSettings.showStarred=!AppSettings.showStarred;
					smartNotifyMain.updateQuickCallHeader();
					smartNotifyMain.controller.handler.sendEmptyMessage(220);
					AppSettings.saveSettings(smartNotifyMain.controller.context);
				}
				else Toast.makeText(smartNotifyMain.controller.context, ViewUtils.getStringSafe(smartNotifyMain.controller.context, R.string.starred)+"\n"+ViewUtils.getStringSafe(smartNotifyMain.controller.context, R.string.onlyinfullversion), Toast.LENGTH_LONG).show();
				break;
			case R.id.searchbutton: {
				final Intent contactIntent=new Intent(smartNotifyMain.controller.context,ContactPicker.class);
				try{
					contactIntent.putExtra("SHOWDETAIL", true);
					smartNotifyMain.startActivity(contactIntent);
				}
				catch(final ActivityNotFoundException ex){}
				break;
			}
			case R.id.smsbutton: {
				final Intent smsIntent=new Intent(Intent.ACTION_MAIN); 
				smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The mms-sms MIME type asks the system for a messaging app's main screen.
				smsIntent.setType("vnd.android-dir/mms-sms");
				try{smartNotifyMain.startActivity(smsIntent);}catch(final ActivityNotFoundException ex){}
				break;
			}
			case R.id.unlock:
				ViewUtils.openMarketPage(smartNotifyMain.controller.context);
				break;
			}
			break;
		}
		case 17: {
			final SmartNotifyNote smartNotifyNote=(SmartNotifyNote)target;
			if (v.getId()==R.id.delete) smartNotifyNote.noteEditor.setText("");
			break;
		}
		case 18: {
			final SmartNotifyNumberDetail smartNotifyNumberDetail=(SmartNotifyNumberDetail)target;
			switch(v.getId()){
			case R.id.ProfileBack:
				smartNotifyNumberDetail.finish();
				break;
			case R.id.ProfileInfo: {
				// When a draft for this number has a non-empty label, the draft's number is used
				// as the SMS target instead of controller.number.
				final ContactInfo sendItem = AppSettings.getDraft(smartNotifyNumberDetail.controller.number, false);
				final String to=sendItem!=null && sendItem.label!=null && sendItem.label.length()>0 ? sendItem.number : smartNotifyNumberDetail.controller.number;
				AppSettings.sendSms(smartNotifyNumberDetail.controller.context, to, -1, false, false, null, smartNotifyNumberDetail.controller.currentItem.simSlot, null);
				break;
			}
			case R.id.buttonblocknumber:
				// toggleFlag flips the given bits on this number's settings; the pinned option
				// below also needs the feature check.
				smartNotifyNumberDetail.toggleFlag(48L);
				break;
			case R.id.call_sim:
				smartNotifyNumberDetail.controller.currentItem.simSlot=ViewUtils.invertBoolFlag(smartNotifyNumberDetail.controller.currentItem.simSlot);
				ViewUtils.updateSimIcon(smartNotifyNumberDetail, null, smartNotifyNumberDetail.controller.currentItem.simSlot, false,smartNotifyNumberDetail.controller.darkTheme);
				break;
			case R.id.closebutton: {
				final Intent broadcastIntent=new Intent();
				// The exit broadcast reaches other receivers before this screen finishes.
				broadcastIntent.setAction("SMARTNOTIFY.EXIT");
				smartNotifyNumberDetail.controller.context.sendBroadcast(broadcastIntent);
				smartNotifyNumberDetail.finish();
				break;
			}
			case R.id.contactsbutton:
				AppSettings.openContacts(smartNotifyNumberDetail.controller.context);
				break;
			case R.id.contextmenu: {
				final View v1=smartNotifyNumberDetail.controller.rootView.findViewById(NPFog.d(R.id.contextmenu));
				if (v1!=null) v1.showContextMenu();
				break;
			}
			case R.id.itemcall:
				AppSettings.callNumber(smartNotifyNumberDetail.controller.context, smartNotifyNumberDetail.controller.number, smartNotifyNumberDetail.controller.currentItem.simSlot);
				break;
			case R.id.newcallbutton:
				AppSettings.callNumber(smartNotifyNumberDetail.controller.context, null, -1);
				break;
			case R.id.newsmsbutton:
				AppSettings.sendSms(smartNotifyNumberDetail.controller.context, null, -1, true, false, null, smartNotifyNumberDetail.controller.currentItem.simSlot, null);
				break;
			case R.id.pinned:
				if (AppController.checkFeature(smartNotifyNumberDetail.controller.context, true, R.string.alwaysontop, 2, false)) smartNotifyNumberDetail.toggleFlag(4194304L);
				break;
			case R.id.qrcode: {
				// Reuses the SMS-or-call dialog in QR mode with the item's display name and
				// summary.
				final Intent qrCodeIntent=new Intent(smartNotifyNumberDetail.controller.context, SMSorCallDialog.class);
				qrCodeIntent.putExtra("name", smartNotifyNumberDetail.controller.currentItem.extra);
				qrCodeIntent.putExtra("number", smartNotifyNumberDetail.controller.currentItem.summary);
				qrCodeIntent.putExtra("showqrcode", true);
				smartNotifyNumberDetail.controller.context.startActivity(qrCodeIntent);
				break;
			}
			case R.id.searchbutton: {
				final Intent contactIntent=new Intent(smartNotifyNumberDetail.controller.context,ContactPicker.class);
				try{
					contactIntent.putExtra("SHOWDETAIL", false);
					smartNotifyNumberDetail.startActivityForResult(contactIntent, 10);
				}
				catch(final ActivityNotFoundException ex){}
				break;
			}
			case R.id.smsbutton:
				AppSettings.sendSms(smartNotifyNumberDetail.controller.context, smartNotifyNumberDetail.controller.number, -1, true, true, null, smartNotifyNumberDetail.controller.currentItem.simSlot, null);
				break;
			case R.id.unlock:
				ViewUtils.openMarketPage(smartNotifyNumberDetail.controller.context);
				break;
			}
			break;
		}
		case 19: {
			final SmartNotifyNumberList smartNotifyNumberList=(SmartNotifyNumberList)target;
			switch(v.getId()){
			case R.id.ProfileBack:
				smartNotifyNumberList.finish();
				break;
			case R.id.addbutton: {
				final Intent addIntent=new Intent(smartNotifyNumberList, SmartNotifyAddNumberSettings.class);
				try{
					addIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					smartNotifyNumberList.startActivityForResult(addIntent, 2);
				}
				catch(final ActivityNotFoundException ex){}
				break;
			}
			case R.id.blockednumbersbutton:
				// Toggles the blocked view: tab 0 is cleared, the filter mask is set to a fixed
				// value or cleared, and the tab is reloaded.
				smartNotifyNumberList.showBlocked^=true;
				smartNotifyNumberList.controller.clearTab(0, true);
				smartNotifyNumberList.controller.setFilterFlags(smartNotifyNumberList.showBlocked ? 134217776L : 0L);
				smartNotifyNumberList.controller.reloadTab(0, 0, null);
				break;
			case R.id.okbutton:
				AppSettings.saveSettings(smartNotifyNumberList);
				smartNotifyNumberList.finish();
				break;
			}
			break;
		}
		case 20: {
			final SmartNotifyNumberSettings smartNotifyNumberSettings=(SmartNotifyNumberSettings)target;
			if (v.getId()==R.id.okbutton) {
				// Builds the flag word bit by bit. vb doubles each step, so entry i controls bit
				// 1<<i. Only entries whose optionTypes value is 0, 1, 2, 4, 8, 16 or 32 read their
				// checkbox; all others leave their bit clear. Example: checked entries at i=0 and
				// i=3 give 1 | 8 = 9. optionTypes and flagViews must each hold at least 29
				// entries.
				long numberFlags=0;
				long vb=1;
				final int[] flagValues=SmartNotifyNumberSettings.optionTypes;
				for (int i=0;i<29;i++){
					final int value=flagValues[i];
					if (value==0 ||
						value==1 ||
						value==2 ||
						value==4 ||
						value==8 ||
						value==16 ||
						value==32
					)
					{
						final View view=smartNotifyNumberSettings.flagViews[i];
						if (view!=null){
							final CheckBox check=(CheckBox)view.findViewById(NPFog.d(R.id.itemContactSelected));
							if (check!=null){
								boolean selected=check.isChecked();
								if (selected) numberFlags|=vb;
							}
						}
					}
					vb=vb<<1;
				}
				// For a linked contact, bit 0x80000 decides the ringtone. When it is unchecked
				// ringtoneUri is cleared, and the value is written to the contact's
				// custom_ringtone, with update errors ignored.
				if (smartNotifyNumberSettings.contactId!=-1){
					if ((numberFlags & 0x80000L) == 0) smartNotifyNumberSettings.ringtoneUri = null;
					final ContentValues values = new ContentValues(1);
					values.put("custom_ringtone", smartNotifyNumberSettings.ringtoneUri);
					try{
						smartNotifyNumberSettings.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, "_id= ?", new String[]{String.valueOf(smartNotifyNumberSettings.contactId)});
					}
					catch(final Exception ex){}
				}
				// The ringtone bit is removed so it is never part of the returned FLAGS.
				numberFlags&=~0x80000L;
				final Intent resultIntent=new Intent();
				resultIntent.putExtra("FLAGS", numberFlags);
				resultIntent.putExtra("ID", smartNotifyNumberSettings.entryId);
				resultIntent.putExtra("NUMBER", smartNotifyNumberSettings.number);
				resultIntent.putExtra("SMSTONE", smartNotifyNumberSettings.smsTone);
				resultIntent.putExtra("TYPE", smartNotifyNumberSettings.type);
				resultIntent.putExtra("COLOR", smartNotifyNumberSettings.color);
				// DEFAULTSIM comes from the stored extras read with mode 1, or -1 when the number
				// has none.
				final ContactExtras existingEntry=AppSettings.accessExtras(smartNotifyNumberSettings.number, null, 1, 0);
				resultIntent.putExtra("DEFAULTSIM", existingEntry != null ? existingEntry.defaultSim:-1);
				resultIntent.putExtra("CALLSCREENSYMBOL", smartNotifyNumberSettings.callScreenSymbol);
				final String text=smartNotifyNumberSettings.text;
				// TEXT is omitted when null, so the caller finds no extra at all.
				if (text!=null) resultIntent.putExtra("TEXT", text);
				smartNotifyNumberSettings.setResult(Activity.RESULT_OK, resultIntent);
				smartNotifyNumberSettings.finish();
			}
			break;
		}
		case 21: {
			final SmartNotifyPermissions smartNotifyPermissions=(SmartNotifyPermissions)target;
			switch(v.getId()){
			case R.id.apperance:
				smartNotifyPermissions.themeChanged=true;
				AppSettings.openPreferences(smartNotifyPermissions.controller.context, R.xml.themeprefs, false);
			 	break;
			case R.id.buyfull:
				smartNotifyPermissions.openUrl("market://details?id=com.meltara.smartnotifyunlock");
				break;
			case R.id.checkAlarms: {
				final Context context = smartNotifyPermissions.controller.context;
				final Intent appInfoIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				appInfoIntent.setData(Uri.parse("package:" + context.getPackageName()));
				appInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try { context.startActivity(appInfoIntent);} catch (final ActivityNotFoundException e){}
				break;
			}
	        case R.id.disablebatteryoptimisation: {
	            final Context context = smartNotifyPermissions.controller.context;
	            final Intent settingsIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
	            settingsIntent.setData(Uri.fromParts("package", context.getPackageName(), null))
	                    .addCategory(Intent.CATEGORY_DEFAULT)
	                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
	                    .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	            try{context.startActivity(settingsIntent);}
	            catch(final Exception ex){}
				break;
	        }
			case R.id.enablesilentmode: {
				final Intent doNotDisturbIntent=new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
				try{smartNotifyPermissions.startActivityForResult(doNotDisturbIntent, 0);}catch(final Exception ex){}
				break;
			}
			case R.id.lighttheme:
				// Switches between theme indices 6 and 10. themeAltIndex becomes 10 when the new
				// index is 6 and 0 when it is 10. The label is updated, settings are saved,
				// RESULT_OK is set and the activity is recreated to apply the theme.
				AppSettings.themeIndex=AppSettings.themeIndex==6?10:6;
				AppSettings.themeAltIndex=AppSettings.themeIndex==6?10:0;
				AppSettings.saveSettings(smartNotifyPermissions.controller.context);
				smartNotifyPermissions.themeChanged=true;
				ViewUtils.setTextViewOrHide(smartNotifyPermissions.controller.rootView, R.id.lighttheme, ViewUtils.getStringSafe(smartNotifyPermissions.controller.context, AppSettings.themeIndex==6?R.string.darklook:R.string.lighttheme), -1);
				smartNotifyPermissions.setResultCode(Activity.RESULT_OK);
				smartNotifyPermissions.recreate();
				break;
			case R.id.overlaysettings: {
				final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + smartNotifyPermissions.getPackageName()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				smartNotifyPermissions.overlayRequested=true;
				try {smartNotifyPermissions.startActivity(intent);}
				catch(final ActivityNotFoundException e){}
				break;
			}
			case R.id.privacypolicy:
				smartNotifyPermissions.openUrl("http://www.app-privacy.example/download/sn-privacy.htm");
				break;
			case R.id.selectapps: {
				final Intent selectAppsIntent=new Intent(smartNotifyPermissions, SmartNotifySelectApps.class);
				AppSettings.putSelectedApps(selectAppsIntent, AppSettings.apps,false);
				AppSettings.putSelectionExtras(selectAppsIntent);
				try{smartNotifyPermissions.startActivityForResult(selectAppsIntent, 3);} catch (final ActivityNotFoundException ex){}
				break;
			}
			case R.id.setasdefaultphoneapp: {
				Intent callSettingsIntent;
				final Context controlledContext = smartNotifyPermissions.controller.context;
		        // Before Android Q the default dialer is requested with TelecomManager's action
		        // and the package name. From Q on, RoleHelper builds a role request, and the
		        // intent stays null without a RoleManager. If starting the request throws, the app
		        // details page is opened instead. Both use request code 2.
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
		            callSettingsIntent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
		            callSettingsIntent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, "com.meltara.smartnotify");
		        }
		        else{
		            final RoleManager roleManager=RoleHelper.getRoleManager(controlledContext.getSystemService(Context.ROLE_SERVICE));
		            if (roleManager!=null) callSettingsIntent=RoleHelper.createDialerIntent(roleManager);
		            else callSettingsIntent=null;
		        }
				try {
					smartNotifyPermissions.startActivityForResult(callSettingsIntent, 2);
				} catch (final Exception ex){
					try{ smartNotifyPermissions.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", smartNotifyPermissions.getPackageName(), null)), 2);
					} catch (final Exception e){}
				}
				break;
			}
			case R.id.setasdefaultsmsapp: {
				final Intent defaultSmsIntent=AppSettings.defaultSmsIntent(smartNotifyPermissions.controller.context);
				// defaultSmsIntent may return null, and then nothing is started.
				if (defaultSmsIntent==null) break;
				try {smartNotifyPermissions.startActivityForResult(defaultSmsIntent, 2);} catch (final Exception ex){}
				break;
			}
			case R.id.setmainpermissions:
				// Asks for the screen's listed runtime permissions with request code 2.
				smartNotifyPermissions.requestPermissions(smartNotifyPermissions.permissions, 2);
				break;
			case R.id.setnotificationsaccess: {
				Intent notificationsAccessIntent=new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
				try{smartNotifyPermissions.startActivity(notificationsAccessIntent);}catch(final Exception ex){}
				break;
			}
			case R.id.startusing:
				smartNotifyPermissions.setResultCode(Activity.RESULT_OK);
				smartNotifyPermissions.finish();
				break;
			default:
				final Integer pageIdx=(Integer)v.getTag();
			}
			break;
		}
		case 22: {
			final SmartNotifyPopup smartNotifyPopup=(SmartNotifyPopup)target;
			switch(v.getId()){
			case R.id.carmodebutton: {
				final AlertDialog.Builder builder = new AlertDialog.Builder(smartNotifyPopup.controller.context);
				// The icon and question show the opposite of the current carMode, and both answers
				// go to the popup's keyListener.
				builder.setIcon(AppSettings.carMode?R.drawable.carmodeoff:R.drawable.carmodeon);
				builder.setTitle(R.string.app_name)
					.setMessage(ViewUtils.getStringSafe(smartNotifyPopup.controller.context,AppSettings.carMode?R.string.carmodeoff:R.string.carmodeon)+"?")
					.setPositiveButton(android.R.string.yes, smartNotifyPopup.keyListener)
					.setNegativeButton(android.R.string.no, smartNotifyPopup.keyListener)
					.setCancelable(true)
					.show();
				break;
			}
			case R.id.closenewswindow:
				// While longPressHint is set, a tap only shows the long-press hint. Otherwise taps
				// within 1000 ms of the last refresh, or during a refresh, are ignored. Then
				// popupOpen is cleared and message 13 is posted if a handler exists.
				if (AppSettings.longPressHint){
					Utils.showToast(smartNotifyPopup.controller.context, R.string.closewithlongpressdesc, smartNotifyPopup.controller.context, Toast.LENGTH_LONG);
					break;
				}
				if(System.currentTimeMillis() - smartNotifyPopup.lastRefreshTime<1000 || smartNotifyPopup.inRefresh) break;
				AppSettings.popupOpen = false;
				final Handler popupHandler=smartNotifyPopup.controller.handler;
				if (popupHandler!=null) popupHandler.sendEmptyMessage(13);
				break;
			case R.id.contextmenu:
				v.showContextMenu();
				break;
			case R.id.odlozit:
				// Snoozes for the configured snoozeTime and then closes the popup.
				smartNotifyPopup.controller.snooze(AppSettings.snoozeTime, null, true);
				smartNotifyPopup.closePopup(true);
				break;
			case R.id.topBar: {
				final Intent mainIntent=new Intent(smartNotifyPopup.controller.context, SmartNotifyMain.class);
				mainIntent.setAction(Intent.ACTION_MAIN);
				// NEW_TASK lets the popup's controller context start the main screen.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {smartNotifyPopup.controller.context.startActivity(mainIntent);} catch (ActivityNotFoundException e) {}
				break;
			}
			case R.id.unlocktext:
				ViewUtils.openMarketPage(smartNotifyPopup.controller.context);
				break;
			}
			break;
		}
		case 23: {
			final SmartNotifySMS smartNotifySMS=(SmartNotifySMS)target;
			switch(v.getId()){
			case R.id.addsearchbutton:
			case android.R.id.empty:
			case R.id.addcontactlayout:
			case R.id.middlelayout: {
				// The typed text decides what happens. Text shorter than 2 characters, or text
				// that is not a valid number when no suggestion is pending, opens the multi-select
				// picker seeded with the current recipients. Otherwise the typed text is used when
				// it is valid or empty, and the adapter's pendingNumber when it is not. Example:
				// "5" opens the picker.
				final String key=((AutoCompleteTextView)smartNotifySMS.findViewById(NPFog.d(R.id.number))).getText().toString();
				if ((key!=null && key.length()<2) || smartNotifySMS.contactAdapter.pendingNumber==null && !AppSettings.isValidNumber(key)){
					final Intent contactIntent=new Intent(smartNotifySMS.controller.context,ContactPicker.class);
					try{
						contactIntent.putExtra("MULTISELECT", true);
						contactIntent.putExtra("NUMBER", AppController.joinNumbers(smartNotifySMS.recipients,false));
						contactIntent.putExtra("UNKNOWNCOUNT", SmartNotifySMS.countUnknownNumbers(smartNotifySMS.recipients));
						contactIntent.putExtra("SHOWRECENTS", true);
						contactIntent.putExtra("SHOWDETAIL", false);
						contactIntent.putExtra("DISPLAYUNKNOWN", true);
						smartNotifySMS.startActivityForResult(contactIntent, 10);
					}
					catch(final ActivityNotFoundException ex){}
				}
				else{
					final String selected=smartNotifySMS.contactAdapter.pendingNumber==null || key==null || key.length()==0 || AppSettings.isValidNumber(key)?key:smartNotifySMS.contactAdapter.pendingNumber;
					if (selected!=null && selected.length()>0){
						// Only a valid number is added, after which the recipients are saved. The
						// entry field is cleared either way.
						if (AppSettings.isValidNumber(selected)) {
							smartNotifySMS.addRecipients(selected, smartNotifySMS.recipients, false, true);
							smartNotifySMS.recipientAdapter.notifyDataSetChanged();
							smartNotifySMS.saveRecipients();
						}
					}
					ViewUtils.setTextViewContent(smartNotifySMS.controller.rootView, R.id.contacts, "", false,-1,-1,-1.0F,null);
				}
				break;
			}
			case R.id.ProfileBack:
				smartNotifySMS.finish();
				break;
			case R.id.discardbutton:
				smartNotifySMS.controller.showMessage(R.string.deleteselected);
				break;
			case R.id.insertcontact: {
				final Intent contactInsertIntent=new Intent(smartNotifySMS.controller.context,ContactPicker.class);
				try{
					contactInsertIntent.putExtra("SHOWDETAIL", false);
					contactInsertIntent.putExtra("SHOWRECENTS", true);
					smartNotifySMS.startActivityForResult(contactInsertIntent, 13);
				}
				catch(final ActivityNotFoundException ex){}
				break;
			}
			case R.id.pendingsms:
				smartNotifySMS.launchTimePicker();
				break;
			case R.id.selectbutton: {
				// The select button toggles selection mode on the current page. Leaving the mode
				// applies the selection; entering it refreshes page 0. The hint toast appears only
				// when the mode ends up on.
				final ContactSection selectedSection=smartNotifySMS.controller.sections[smartNotifySMS.controller.currentPage];
				if (selectedSection.selectionMode){
					smartNotifySMS.controller.applySelection(smartNotifySMS.controller.currentPage, true, false);
					smartNotifySMS.controller.sections[smartNotifySMS.controller.currentPage].selectionMode=false;
				}
				else{
					selectedSection.selectionMode=true;
					smartNotifySMS.controller.refreshPage(0, true);
				}
				smartNotifySMS.refreshButtons();
				if (smartNotifySMS.controller.sections[smartNotifySMS.controller.currentPage].selectionMode) Utils.showToast(smartNotifySMS.controller.context, R.string.selectitemstodelete, smartNotifySMS.controller.context, Toast.LENGTH_SHORT);
				break;
			}
			case R.id.showsearch:
				smartNotifySMS.searchVisible=!smartNotifySMS.searchVisible;
				smartNotifySMS.refreshButtons();
				break;
			case R.id.swapButton:
				// Applies page 0's selection with the other flag pair, and only while that page is
				// in selection mode.
				if (smartNotifySMS.controller.sections[0].selectionMode){
					smartNotifySMS.controller.applySelection(0, false, true);
				}
				break;
			}
			break;
		}
		case 24: {
			final SmartNotifySelectApps smartNotifySelectApps=(SmartNotifySelectApps)target;
		    switch(v.getId()){
		    case R.id.setnotificationsaccess:
		    	Intent notificationsAccessIntent=new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
		    	try{smartNotifySelectApps.startActivity(notificationsAccessIntent);}catch(final Exception ex){}
		    	break;
		    case R.id.okbutton:
		    case R.id.ProfileBack:
		    	// OK and Back both save the app selection.
		    	smartNotifySelectApps.save();
				break;
		    }
			break;
		}
		case 25: {
			final SmartNotifySelectBluetoothDevices smartNotifySelectBluetoothDevices=(SmartNotifySelectBluetoothDevices)target;
			if (v.getId()==R.id.okbutton) {
				final Intent resultIntent=new Intent();
				final ArrayList<String> bluetoothDevices=new ArrayList<String>();
				final ArrayList<CheckItem> devList=smartNotifySelectBluetoothDevices.adapter.items;
				// Returns the values of the checked devices, in list order, under VALUES.
				for (final CheckItem item:devList){
					if (item.checked) {
						bluetoothDevices.add(item.value);
					}
				}
				resultIntent.putExtra("VALUES", bluetoothDevices);
				smartNotifySelectBluetoothDevices.setResult(Activity.RESULT_OK, resultIntent);
				smartNotifySelectBluetoothDevices.finish();
			}
			break;
		}
		case 26: {
			final SmartNotifySelectCalendars smartNotifySelectCalendars=(SmartNotifySelectCalendars)target;
			if (v.getId()==R.id.okbutton) {
				final Intent resultIntent=new Intent();
				final ArrayList<String> calendars=new ArrayList<String>();
				final ArrayList<CheckItem> calList=smartNotifySelectCalendars.calendars;
				// Returns the values of the checked calendars, in list order, under VALUES.
				for (final CheckItem item:calList){
					if (item.checked) {
						calendars.add(item.value);
					}
				}
				resultIntent.putExtra("VALUES", calendars);
				smartNotifySelectCalendars.setResult(Activity.RESULT_OK, resultIntent);
				smartNotifySelectCalendars.finish();
			}
			break;
		}
		default:
			// Any other type treats target as a TextActivity whose Back button finishes it.
			if (v.getId()==R.id.Back) ((TextActivity)target).finish();
		}
	}
	/**
	 * Handles clicks on a history or notification row. target is the row's HistoryItem, and its
	 * rowId stores the time of the last click; the data item acted on is its parent. Each handled
	 * case leaves the labeled if with break done, and the click time is recorded after it.
	 */
	private final void handleItemAction(View v){
		final long currentTime=System.currentTimeMillis();
		final HistoryItem clickedHistoryItem=(HistoryItem)target;
		done:
		if (clickedHistoryItem.rowId<currentTime-500){
			final AppController controller=clickedHistoryItem.controller;
			final HistoryItem clickedItem=clickedHistoryItem.parent;
			final Context context=controller.context;
			if (v==null || clickedItem==null) break done;
			final int id=v.getId();
			// notification action buttons carry ids from 1000 on
			if (id>=1000 && id<=1100 && clickedItem.attachments!=null && clickedItem.attachments.length>id-1000){
				final int actionIndex=id-1000;
				final Notification.Action action=(Notification.Action) clickedItem.attachments[actionIndex];
				boolean updateNotifications=true;
				if (action.actionIntent != null)  {
					final RemoteInput[] remoteInputs=action.getRemoteInputs();
					// An action with a RemoteInput opens the reply box labelled by its first input
					// and keeps the notification. An action without one fires at once.
					boolean sendAction=remoteInputs==null || remoteInputs[0]==null;
					if (!sendAction) {
						controller.prepareReply(clickedItem,true);
						clickedItem.action=action;
						clickedItem.showReplyBox(remoteInputs[0].getLabel(),true);
					}
					if (sendAction){
						final String secondPart=ViewUtils.extractPart(clickedItem.number);
						// Items of type 2 with a notification id and a package part are sent through the
						// notification listener broadcast by index and key. Others fire the
						// PendingIntent directly.
						if (secondPart!=null && clickedItem.type==2 && clickedItem.simSlot!=-1){
							final Intent actionBroadcastIntent=new Intent("com.meltara.smartnotify.NOTIFICATION_LISTENER");
							actionBroadcastIntent.putExtra("command","sendcontentintent");
							actionBroadcastIntent.putExtra("package",secondPart);
							actionBroadcastIntent.putExtra("ACTION",actionIndex);	
							if (clickedItem.notificationKey!=null) actionBroadcastIntent.putExtra("KEY", clickedItem.notificationKey);
							context.sendBroadcast(actionBroadcastIntent);
						}
						else  ViewUtils.sendPendingIntent(action.actionIntent);
					}
					// When a reply box opened the notification stays. Otherwise it is cleared and
					// message 13 asks the controller to update.
					updateNotifications=sendAction;
				}
				if (updateNotifications && clickedItem.clearNotification()){
					if (controller.handler!=null) controller.handler.sendEmptyMessage(13);
				}
				break done;
			}
			// A background click on an item with flag 262144 opens the unlock package's store page
			// instead.
			if (id==R.id.itemBackground && clickedItem.hasFlag(262144L)){
	        	final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.meltara.smartnotifyunlock"));
				try{ context.startActivity(i); }catch(ActivityNotFoundException e){}
				break done;
        	}
			// Type 20 items hold an event reference in number. The cursor row gives the event id
			// and instance times for the calendar view, and the cursor is closed after the start
			// attempt.
			if (clickedItem.type==20){
				if (clickedItem.number!=null){
					final Cursor cur = AppSettings.queryEvent(context, clickedItem.number);
					if (cur != null) {
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, ViewUtils.getLongColumn(cur, "event_id")));
						intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, ViewUtils.getLongColumn(cur, "begin"));
						intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, ViewUtils.getLongColumn(cur, "end"));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(intent);
						} catch (final Exception e1) {}
						cur.close();
					}
				}
				break done;
			}
			// Type 26 with mmsMessageType 130 in mode 2 or 3, outside selection mode, opens the
			// MMS using its ct_l content location from the inbox row whose id is number.
			if (clickedItem.type==26 && clickedItem.mmsMessageType==130){
				final int mmsTabMode=controller.mode;
				if ((mmsTabMode==2 || mmsTabMode==3) && !controller.sections[controller.currentPage].selectionMode){
					final Uri uri = Uri.withAppendedPath(Telephony.Mms.Inbox.CONTENT_URI, clickedItem.number);
					final Cursor cur = controller.resolver.query(uri, null, null, null, null);
					if (cur==null) break done;
					cur.moveToFirst();
					final String mmsContentLocation = ViewUtils.getStringColumn(cur, "ct_l");
					AppSettings.openMmsMessage(controller.context, mmsContentLocation, uri, ViewUtils.getLongColumn(cur, "date"), clickedItem.number, clickedItem.recipient, clickedItem.simSlot);
					cur.close();
					break done;
				}
			}
			// In mode 1, background, id 998 and picture clicks first expand a collapsed body: flag
			// 2048 is swapped for 4194304 and the full body is shown.
			if (controller.mode==1){
				if (id==R.id.itemBackground || id==998 || id==R.id.itemPicture){
					if (clickedItem.hasFlag(2048L)){
						clickedItem.setFlag(2048L, false);
						clickedItem.setFlag(4194304L, true);
						ViewUtils.setTextViewContent(clickedItem.itemView, R.id.itemDesc, clickedItem.body, false, 51, 0, -1.0F, null);
						break done;
					}
					// Otherwise message 165 is posted. Type 2 notifications are then opened: the
					// app entry cancels the notification by key and its PendingIntent is sent. If
					// the item is cleared, message 13 follows; otherwise the visible list updates.
					controller.handler.sendEmptyMessage(165);
					if (clickedItem.type==2 && !clickedItem.hasFlag(2048L)){
						if (clickedItem.type==26){
							final boolean hasNumber=AppSettings.isPhoneNumber(clickedItem.recipient);
							final Context smsContext=controller.context;
							if (!hasNumber){
								final Intent smsIntent=new Intent(Intent.ACTION_MAIN);
								smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								smsIntent.setType("vnd.android-dir/mms-sms");
								try{smsContext.startActivity(smsIntent);}catch(final ActivityNotFoundException e){}
								break done;
							}
							AppSettings.sendSms(smsContext, clickedItem.recipient, -1, true, false, null, clickedItem.simSlot, null);
							break done;
						}
						final AppInfo requestedEntry=SNNotificationService.findAppEntry(ViewUtils.extractPart(clickedItem.number));
						if (requestedEntry!=null) requestedEntry.cancel(clickedItem.notificationKey);
						final PendingIntent pendingIntent=clickedItem.pendingIntent;
						if (pendingIntent != null) {
							try{
								ViewUtils.sendPendingIntent(pendingIntent);
								if (clickedItem.clearNotification() && controller.handler!=null) controller.handler.sendEmptyMessage(13);
								else controller.updateVisibleList(false);
							}catch(final Exception e){}
							break done;
						}
						// Without a PendingIntent, the app named by the package part of number is
						// launched when it has a launch intent.
						if (clickedItem.maxLength!=2 && clickedItem.type!=2) break done;
						final String secondPart=NotificationAccessibilityService.getSecondPart(clickedItem.number);
						if (secondPart==null) break done;
						final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(secondPart);
						if (launchIntent==null) break done;
						try{context.startActivity(launchIntent);}catch(Exception e){}
						break done;
					}
					// For MMS picture clicks, the first image part among parts whose mid equals
					// number is opened. When none is found, null is passed.
					if (clickedItem.type==26 && id==R.id.itemPicture){
						final ContentResolver cr = controller.resolver;
						String mmsId=null;
						final String where = "mid="+clickedItem.number;
						final Cursor cur = cr.query(Uri.parse("content://mms/part"), null, where, null, null);
						if (cur.moveToFirst()) {
							do {
								final String partId = ViewUtils.getStringColumn(cur, "_id");
								if (ContentType.isImageType(ViewUtils.getStringColumn(cur, "ct"))) {
									mmsId = partId;
									break;
								}
							} while (cur.moveToNext());	
						}
						cur.close();
						ViewUtils.openImageAttachment(context,mmsId);
					}
					else if (clickedItem.type!=2) controller.prepareReply(clickedItem,false);
				}
				// The avatar opens the contact unless flag 32 is set.
				if (id==R.id.itemImage && !clickedItem.hasFlag(32L)){
					AppSettings.openContact(context, clickedItem.recipient, clickedItem.slotIndex);
				}
			}
			final int tabMode=controller.mode;
			// Modes 1 and 2 share these per-button actions. In mode 1 handling ends after this
			// switch, while mode 2 goes on to the generic checks below.
			if (tabMode==1 || tabMode==2){
				switch(id){
				case R.id.ProfileDesc:
					clickedItem.postMessage(70);
					break;
				case R.id.ProfileHeader:
				case R.id.ProfilePic:
				case R.id.contactinfo:
					if (clickedItem.editView!=null && tabMode==1) {
						final TextView et=(EditText) clickedItem.editView.findViewById(R.id.SMStext);
						if (et!=null) et.setText("");
						break;
					}
					clickedItem.postMessage(80);
					break;
				case R.id.SMSsendbutton:
					// For a type 2 notification with no secondaryLine and a number not starting
					// with "MMS_", the send button replies through the notification's RemoteInput
					// when an edit view and an action exist. Every other case calls sendReply.
					if (clickedItem.type==2 && clickedItem.secondaryLine==null && !clickedItem.number.startsWith("MMS_")) {
						if (clickedItem.editView!=null && (clickedItem.attachments!=null || clickedItem.action!=null)){
							final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(clickedItem.editView.getWindowToken(), 0);
							controller.keyboardShown=false;
							final EditText text=(EditText)clickedItem.editView.findViewById(R.id.SMStext);
							if (text!=null){
								// Empty text warns only when emptyReplyWarning is set. Otherwise
								// the stored action, or else each attachment in turn, is tried.
								// For the first one with a PendingIntent and RemoteInputs, each
								// input gets an intent holding draftText under its result key, and
								// that intent is sent. The reply box is then removed and the loop
								// stops.
								if (text.getText().toString().length()==0) {
									if (AppSettings.emptyReplyWarning) clickedItem.postMessage(71);
								}
								else{
									int actionCount=1;
									if (clickedItem.attachments!=null) actionCount=clickedItem.attachments.length;
									Notification.Action action=null;
									for (int i=0;i<actionCount;i++) {
										if (clickedItem.action != null) action = clickedItem.action;
										else if (clickedItem.attachments != null) action = (Notification.Action) clickedItem.attachments[i];
										if (action != null) {
											final PendingIntent actionIntent=action.actionIntent;
											if (actionIntent != null) {
												final RemoteInput[] remoteInputs = action.getRemoteInputs();
												if (remoteInputs != null && remoteInputs.length > 0) {
													for (final RemoteInput remoteInput : remoteInputs) {
														// The text sent is draftText, not the field's
														// content; the field is only checked for emptiness.
														final String message = clickedItem.draftText;
														final Bundle extras = new Bundle();
														extras.putString(remoteInput.getResultKey(), message);
														final Intent localIntent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														RemoteInput.addResultsToIntent(remoteInputs, localIntent, extras);
														try {
															actionIntent.send(context, 0, localIntent);
														} catch (final PendingIntent.CanceledException e) {}
													}
													final LinearLayout parentLayout=(LinearLayout) clickedItem.itemView.findViewById(NPFog.d(R.id.time)); 
													parentLayout.removeView(clickedItem.editView);
													clickedItem.draftText="";
													clickedItem.editView=null;
													clickedItem.action=null;
													break;
												}
											}
										}
									}
								}
							}
						}
						break done;
					}
					clickedItem.sendReply(null);
					break done;
				case R.id.contactoptions:
					// contactoptions clears an open reply box. Otherwise it posts message 70 when
					// the item has a contact slot, or offers to show or create a contact.
					if (clickedItem.editView!=null) {
						final TextView et=(EditText) clickedItem.editView.findViewById(R.id.SMStext);
						if (et!=null) et.setText("");
						break;
					}
					if (clickedItem.slotIndex!=-1) {
						clickedItem.postMessage(70);
						break;
					}
					ViewUtils.showOrCreateContact(context, clickedItem.recipient);
					break;
				case R.id.itemcall:
					AppSettings.callNumber(context,clickedItem.recipient, clickedItem.simSlot);
					// The parent is remembered as selectedItem after dialing.
					controller.selectedItem=clickedItem.parent;
					break;
				case R.id.itemdelete:
					controller.deleteItem(context, clickedItem,AppSettings.deleteMode);
					break;
				case R.id.itemevent:
					// With the SIM picker on in mode 1, this button switches the reply's SIM and
					// redraws its icon. Otherwise it opens the parent item.
					if (AppSettings.simPickerEnabled && tabMode==1){
						clickedItem.simSlot=ViewUtils.invertBoolFlag(clickedItem.simSlot);
						ViewUtils.updateSimIcon(null, (ImageView)clickedItem.itemView.findViewById(NPFog.d(R.id.toastview)), clickedItem.simSlot,true, controller.darkTheme);
						break;
					}
					AppSettings.openParentItem(context, clickedItem.parent);
					break;
				case R.id.itemmenu:
					try{clickedItem.itemView.findViewById(id).showContextMenu();}catch(Exception e){}
					break;
				case R.id.itemreminder:
					if (AppController.checkFeature(context, true, R.string.noticein, tabMode, true)) AppController.showReminderDialog(context, clickedItem);
					break;
				case R.id.itemsms:
					// In mode 1 a reply box opens in the row; in mode 2 the SMS composer opens.
					if (tabMode!=2){
						clickedItem.showReplyBox(null,true);
						break;
					}
					AppSettings.sendSms(controller.context,clickedItem.recipient,-1, true, true, null, clickedItem.simSlot,null);
					break;
				}
				if (controller.mode==1){
					break done;
				}
			}
			if (id==R.id.SMSsendbutton){
				clickedItem.sendReply(null);
				break done;
			}
			if (id==R.id.contextmenu){
				clickedItem.itemView.showContextMenu();
			}
			else if (id==R.id.selectbutton){
				// Select button. Starred items of type 25 are unstarred. Items with deliveryStatus
				// -10 to -13 ask to be marked complete, and others are completed by type.
				// recalculate then refreshes page 2, the headers and the pending notification, and
				// moves to page 1 once page 2 is empty.
				boolean recalculate=false;
				final int selectType=clickedItem.type;
				if (selectType==25){
					final ContactInfo record=AppController.findContactByNumber(clickedItem.number);
					if (record!=null){
						AppSettings.unstar(record.number);
						controller.refreshPage(2,true);
						controller.refreshPage(1,true);
					}
					recalculate=true;
				}
				else{
					int status=clickedItem.deliveryStatus;
					if (status==-10 || status==-11 || status==-12 || status==-13){
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
				        builder.setIcon(R.drawable.icon);
						String s=ViewUtils.getStringSafe(context, R.string.setascomplete);
						builder.setTitle(R.string.app_name).setMessage(s)
						   .setPositiveButton(android.R.string.yes, new ConfirmDialogListener(controller,clickedItem,1))
				           .setNegativeButton(android.R.string.no, null)
				           .setCancelable(true)
				           .show();
					}
					else{
						// Items that are not SMS or MMS: without flag 2, the recipient's SMS
						// timestamp is updated and saved; with it, the item is removed from lists
						// 2 and 1.
						if (selectType!=0 && selectType!=26){
							if (!clickedItem.hasFlag(2L)) {
								AppSettings.updateSmsTimestamp(clickedItem.recipient, clickedItem.timestamp);
								AppSettings.saveSettings(context);
							}
							else{
								controller.removeItem(2, clickedItem.type, clickedItem.number,true,clickedItem.simSlot);
								controller.removeItem(1, clickedItem.type, clickedItem.number,true,clickedItem.simSlot);
							}
						}
						else{
							// Without the default SMS role the status is forced to 0, so the
							// unread branch shows a toast and opens the composer. Status 64
							// resends the stored message when number is set. Status -1 asks to
							// delete, but only in a kind 4 section.
							if (!AppSettings.isDefaultSmsApp(context)) status=0;
							if (status!=-1){
								if (status!=64){
									if (AppSettings.isDefaultSmsApp(context)) clickedItem.markRead(false, true);
									else{
										Utils.showToast(context, R.string.kitkatsmsreaded, context, Toast.LENGTH_LONG);
										AppSettings.sendSms(controller.context, clickedItem.recipient, -1, true, false, null, clickedItem.simSlot, null);
									}
								}
								else{
									if (clickedItem.number!=null && clickedItem.number.length()>0){
										AppSettings.sendSms(controller.context, clickedItem.extra, clickedItem.recipient, clickedItem.body, clickedItem.number, 0L, clickedItem.simSlot, false);
									}
								}
							}
							else if (controller.sections[controller.currentPage].kind==4){
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
						        builder.setIcon(R.drawable.icon);
								String s=ViewUtils.getStringSafe(context, R.string.reallydelete);
								builder.setTitle(R.string.app_name).setMessage(s)
								.setPositiveButton(android.R.string.yes, new ConfirmDialogListener(controller,clickedItem,0))
						        .setNegativeButton(android.R.string.no, null)
						        .setCancelable(true)
						        .show();
							}
						}
						recalculate=true;
					}
				}
				if (recalculate){
					controller.refreshPage(2,true);
					controller.refreshHeaders();
					AppSettings.updatePendingNotification(context);
					if (controller.sections[2].items.size()==0) {
						final ScrollableViewPager pager=controller.pager;
						if (pager!=null) pager.setCurrentItem(1);
					}
				}
				break done;
			}
			// A type 4 background click in list 2 while a number is open posts message 80, then
			// the checks continue.
			if (clickedItem.listIndex==2 && controller.number!=null && clickedItem.type==4 && id==R.id.itemBackground) clickedItem.postMessage(80);
			final int listIndex=clickedItem.listIndex;
			final ContactSection section=controller.sections[listIndex];
			// In selection mode, SMS, MMS and type 1 rows toggle flag 4096 and the row's selected
			// look. SMS and MMS rows need the default SMS role, or the click is dropped.
			if (section.selectionMode){
				final int sectionType=clickedItem.type;
				if (sectionType==0 || sectionType==26 || sectionType==1){
					if (!AppSettings.isDefaultSmsApp(context) && (clickedItem.type==0 || clickedItem.type==26)) break done;
					clickedItem.setFlag(4096L, !clickedItem.hasFlag(4096L));
					clickedItem.updateViews(false);
					clickedItem.itemView.setSelected(clickedItem.hasFlag(4096L));
					break done;
				}
			}
			final int itemType=clickedItem.type;
			// Remaining rows act by type: 2 calls the recipient if set, 6 opens the dialer, 7
			// opens conversations, 18 posts message 50 and 25 composes an SMS to the stored
			// contact.
			if (itemType==2){
				if (clickedItem.recipient==null || clickedItem.recipient.length()==0) break done;
				AppSettings.callNumber(context, clickedItem.recipient, clickedItem.simSlot);
				break done;
			}
			if (itemType==6){
				ViewUtils.openDialer(context, null, false);
				break done;
			}
			if (itemType==7){
				ViewUtils.openConversation(context, -1);
				break done;
			}
			if (itemType==18){
				clickedItem.postMessage(50);
				break done;
			}
			if (itemType==25){
				final ContactInfo cc=AppController.findContactByNumber(clickedItem.number);
				if (cc!=null) AppSettings.sendSms(controller.context,cc.number,-1, false, false, cc.label, -1, null);
				break done;
			}
			// Types 1 and 28 in list 1 outside mode 1 open the number unless flag 2 is set.
			// Otherwise the parent becomes selectedItem and gets an unknown-number label when its
			// slotIndex is 0. Without flag 2 the number then opens, or in mode 2 the row copies
			// the current item's fields and opens a context menu, except for type 28.
			if (itemType==1 || itemType==28){
				if (listIndex==1 && controller.mode!=1){
					if (clickedItem.hasFlag(2L)) break done;
					controller.selectedItem=clickedItem.parent;
					controller.openNumber(clickedItem.recipient);
					break done;
				}
				controller.selectedItem=clickedItem.parent;
				if (controller.selectedItem.slotIndex==0) {
					clickedItem.extra= ViewUtils.getStringSafe(context, R.string.unknownumber); 
				}
				if (!clickedItem.hasFlag(2L)){
					if (clickedItem.parent.listIndex==2 && controller.mode!=2)
						controller.openNumber(clickedItem.recipient);
					else if (controller.mode==2){
						final View itemView=clickedItem.itemView;
						if (itemView!=null){
							final HistoryItem focused=controller.currentItem;
							if (focused!=null && clickedItem.type!=28){
								clickedItem.extra=focused.extra;
								clickedItem.recipient=focused.recipient;
								clickedItem.summary=focused.summary;
								clickedItem.secondaryLine=focused.secondaryLine;
								itemView.findViewById(NPFog.d(R.id.starredcontacts)).showContextMenu();
							}
						}
					}
				}
				break done;
			}
			if (itemType!=0 && itemType!=26) break done;
			// SMS and MMS entries
			final int tabModeNow=controller.mode;
			// Outside modes 1 to 3, or in a kind 4 section, an unflagged item opens the composer
			// when mode is not 3 and it sits in list 0 or in list 2 with deliveryStatus above -10.
			// Other unflagged items open the number view.
			if ((tabModeNow!=1 && tabModeNow!=2 && tabModeNow!=3) || section.kind==4){
				if (!clickedItem.hasFlag(2L)){
					controller.selectedItem=clickedItem.parent;
					final int index=clickedItem.listIndex;
					if (index!=1 && controller.mode!=3){
						if (index!=2){
							AppSettings.sendSms(controller.context,clickedItem.recipient,-1, true, true, null, clickedItem.simSlot,clickedItem);
							break done;
						}
						if ((clickedItem.type==0 || clickedItem.type==26) && clickedItem.deliveryStatus>-10){
							AppSettings.sendSms(controller.context,clickedItem.recipient,-1, true, true, null, clickedItem.simSlot,clickedItem);
							break done;
						}
					}
					controller.openNumber(clickedItem.recipient);
				}
			}
			else{
				// In mode 1, list 0 clears flag 8 and opens the conversation for the thread held
				// in state. Without the default SMS role it stops there.
				if (listIndex==0 && tabModeNow!=2 && tabModeNow!=3){
					clickedItem.setFlag(8L, false);
					ViewUtils.openConversation(context, clickedItem.state);
					if (!AppSettings.isDefaultSmsApp(context)) break done;
				}
				else{
					// Mode 3 copies the body into the compose box with the cursor at the end. As
					// default SMS app, a future-timed item is removed, and if it is more than
					// reminderSeconds ahead its time and text move into the current item and
					// message 301 is posted.
					if (tabModeNow==3){
						ViewUtils.setTextViewContent(controller.currentItem.editView, R.id.SMStext, clickedItem.body, false, -1, -1, -1.0F, null);
						final EditText et=(EditText)controller.currentItem.editView.findViewById(NPFog.d(R.id.view_tree_lifecycle_owner));
						if (et!=null && et.length()>0) et.setSelection(et.length());
						final long currentTime1=System.currentTimeMillis();
						if (AppSettings.isDefaultSmsApp(context)){
							final long timestamp=clickedItem.timestamp;
							if (timestamp>currentTime1){
								if ((timestamp-currentTime1)>(AppSettings.reminderSeconds*1000L)) {
									controller.currentItem.sentDelay=timestamp;
									controller.handler.sendEmptyMessage(301);
									controller.currentItem.setSmsText(clickedItem.body);
								}
								controller.removeItem(clickedItem.listIndex, clickedItem.type, clickedItem.number, true,clickedItem.simSlot);
							}
						}
						break done;
					}
					// Otherwise a future item in mode 2 opens the composer, and anything else
					// toggles flag 8. As default SMS app, markRead then stores flag 8 as the read
					// state.
					if (clickedItem.timestamp>System.currentTimeMillis() && controller.mode==2) AppSettings.sendSms(controller.context,clickedItem.recipient,-1, true, true, null, clickedItem.simSlot,clickedItem);
					else clickedItem.setFlag(8L, !clickedItem.hasFlag(8L));
				}
				if (AppSettings.isDefaultSmsApp(context)){
					clickedItem.markRead(clickedItem.hasFlag(8L),true);
				}
			}
		}
		// The click time is stored on every call, whether the click was handled or ignored.
		clickedHistoryItem.rowId=currentTime;
	}
}
