/*
 * Routes Android Handler messages to nine different screens and services, so one handler class
 * serves every host that builds it. The constructor overload that is called fixes which host type
 * is stored and sets a matching branch number. handleMessage switches on that number first and
 * only then on msg.what, so the same what code can mean different things for different hosts (for
 * example, 5 adds a row on the list screens but has no case in the call screen). Several branches
 * reschedule themselves with removeMessages followed by sendEmptyMessageDelayed, which keeps at
 * most one copy of that message queued. Much of the work reads or writes static flags in
 * AppSettings, CallAudio and the host classes, so the outcome of a message depends on state set
 * elsewhere.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltara.smartnotify.BackgroundService;
import com.meltara.smartnotify.CallActivity;
import com.meltara.smartnotify.ContactPicker;
import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SNNotificationService;
import com.meltara.smartnotify.SensorService;
import com.meltara.smartnotify.SmartNotifyDateTimePicker;
import com.meltara.smartnotify.SmartNotifyMain;
import com.meltara.smartnotify.SmartNotifyNumberDetail;
import com.meltara.smartnotify.SmartNotifyNumberList;
import com.meltara.smartnotify.SmartNotifyNumberSettings;
import com.meltara.smartnotify.SmartNotifyPopup;
import com.meltara.smartnotify.SmartNotifySMS;
import com.meltara.smartnotify.SmartNotifySelectApps;
import com.meltara.smartnotify.StaticGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import app.util.NPFog;

public final class ScreenMessageHandler extends Handler{
	/**
	 * Branch selector for handleMessage, set once by the constructor: 0 call screen, 1 contact
	 * picker, 2 sensor service, 3 main screen, 4 number detail, 5 number list, 6 popup, 7 SMS
	 * screen, 8 app selection; 8 is served by the default branch.
	 */
	public final int kind;
	/**
	 * Held as ContextWrapper and cast back to the concrete type in each branch; every constructor
	 * pairs its host type with its own kind, so the cast in the matching branch succeeds.
	 */
	public final ContextWrapper host;
	/**
	 * The no-argument Handler constructor binds to the Looper of the calling thread, so each
	 * instance must be built on a thread that has one; the branches touch views, so that is
	 * normally the UI thread.
	 */
	public ScreenMessageHandler(final CallActivity host, final CallActivity owner) {
		super();
		this.kind = 0;
		this.host = host;
		new WeakReference<>(owner);
	}
	public ScreenMessageHandler(final ContactPicker host, final ContactPicker owner) {
		super();
		this.kind = 1;
		this.host = host;
		new WeakReference<>(owner);
	}
	public ScreenMessageHandler(final SensorService host, final SensorService owner) {
		super();
		this.kind = 2;
		this.host = host;
		new WeakReference<>(owner);
	}
	public ScreenMessageHandler(final SmartNotifyMain host, final SmartNotifyMain owner) {
		super();
		this.kind = 3;
		this.host = host;
		new WeakReference<>(owner);
	}
	public ScreenMessageHandler(final SmartNotifyNumberDetail host, final SmartNotifyNumberDetail owner) {
		super();
		this.kind = 4;
		this.host = host;
		new WeakReference<>(owner);
	}
	public ScreenMessageHandler(final SmartNotifyNumberList host, final SmartNotifyNumberList owner) {
		super();
		this.kind = 5;
		this.host = host;
		new WeakReference<>(owner);
	}
	public ScreenMessageHandler(final SmartNotifyPopup host, final SmartNotifyPopup owner) {
		super();
		this.kind = 6;
		this.host = host;
		new WeakReference<>(owner);
	}
	public ScreenMessageHandler(final SmartNotifySMS host, final SmartNotifySMS owner) {
		super();
		this.kind = 7;
		this.host = host;
		new WeakReference<>(owner);
	}
	public ScreenMessageHandler(final SmartNotifySelectApps host, final SmartNotifySelectApps owner) {
		super();
		this.kind = 8;
		this.host = host;
		new WeakReference<>(owner);
	}
	@Override
	public final void handleMessage(Message msg) {
		// Only the outer switch picks the host; each inner switch ignores what codes it has no
		// case for.
		switch (this.kind) {
		case 0: {
		final CallActivity activity = (CallActivity)this.host; 
		super.handleMessage(msg);
		switch(msg.what) {
		// 158 records that the user acted, which stops the delayed 63 queued by 303 from
		// dismissing the screen, and adds the call row to the button panel.
		case 158:
			activity.userAction=true;
			activity.callUi.addCallRow(
					activity.buttonPanel, 
					R.string.call, 
					activity.answerColor, 
					-1);
			break;
		// Speakerphone is switched on only when all four checks pass: AutoSpeaker and
		// keepTtsVolume are on, the call state is 1 and the audio route is 0 or 1.
		case 65:
			if (!AppSettings.AutoSpeaker) break;
			if (!AppSettings.keepTtsVolume) break;
			if (CallActivity.callState != 1) break;				
			if (CallAudio.audioRoute > 1) break;
			CallAudio.setSpeakerphone(true);
			break;
		// 303 shows the contact's numbers above the buttons, then refreshes the call view,
		// scrolls, and arms the auto-dismiss timer.
		case 303:
			// When the panel is already in mode 3 the buttons are not rebuilt, so only the first
			// 303 clears the panel.
			if (activity.layoutMode!=3) {
				activity.buttonPanel.removeAllViews();
				activity.addContactButtons();
			}
			final StaticGridView list=new StaticGridView(activity.callUi.context);
			// The recipient is copied into callUi.number before populateNumbers runs with the
			// current item's slot index.
			activity.callUi.number=activity.callUi.currentItem.recipient;
			if (activity.callUi.populateNumbers(list, -1, activity.callUi.currentItem.slotIndex)) {
				list.setId(R.id.ContactNumbers);
				final ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
				    ViewGroup.LayoutParams.MATCH_PARENT,
				    ViewGroup.LayoutParams.WRAP_CONTENT);
				// Sizes are converted from dp so they scale with screen density: an 8 dp bottom
				// margin and a list capped at 200 dp high.
				params.setMargins(0, 0, 0, ViewUtils.dpToPx(activity.callUi.context, 8));
				list.setLayoutParams(params);
				list.setMaxHeight(ViewUtils.dpToPx(activity.callUi.context, 200));
				list.setBackgroundResource(R.drawable.smartselect_button_transparent_notouch);
				// Mode 3 is only set when populateNumbers produced the list, so a failed bind leaves the
				// panel in its previous mode.
				activity.layoutMode=3;
				// Index 0 places the number list before every button in the panel.
				activity.buttonPanel.addView(list, 0);
			}
			activity.updateCallView();
			final ScrollView scroll=(ScrollView)activity.rootLayout.findViewById(NPFog.d(R.id.dialog_button));
			if (scroll!=null) {
				// The 500 ms delay gives the new list time to be laid out before the runnable acts
				// on the scroll view.
				scroll.postDelayed(new ActionRunnable(scroll,1), 500L);
			}
			// After 3.5 s message 63 arrives; the screen is dismissed then only if no 158 has set
			// userAction in the meantime.
			sendEmptyMessageDelayed(63,3500L);
			break;
		case 63:
			if (!activity.userAction) activity.dismiss();
			break;			
		} break;
		}
		case 1: {
		final ContactPicker picker = (ContactPicker)this.host; 
		super.handleMessage(msg);
		switch(msg.what) {
		// 159 drops the current selection and, when the filter or group changed, reloads it and
		// resets the adapter; there is no break, so it then also runs the 221 reload below.
		case 159:
			ContactPicker.selection=null;
			// The non-short-circuit | evaluates both flags; with booleans the result is the same
			// as ||.
			if (picker.filterChanged | picker.groupChanged) {
				ContactPicker.loadSelection(picker.contactList); 
				picker.refreshView();
				picker.adapter.selectedKeys=ContactPicker.selection;
				picker.adapter.resetNeeded=true;
				picker.adapter.recentCount=0;
			}
		case 221:
	        // While a load is running the reload is postponed by 1.8 s; removing the queued 221
	        // first means repeated requests collapse into one.
	        if (picker.loading) {
	        	removeMessages(221);
	        	sendEmptyMessageDelayed(221, 1800L);
	        } else {
				// LoadTask runs on the shared thread pool, so it can overlap other AsyncTasks
				// instead of waiting in the serial queue.
				new LoadTask(picker, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{Boolean.TRUE});
			}
			break;
		} break;
		}
		case 2: {
		final SensorService service = (SensorService)this.host; 
		super.handleMessage(msg);
		switch(msg.what) {
			case 1:
				// 1 re-evaluates the last stored sensor value with a delay argument of 0.
				service.processSensorValue(service.lastValue, 0L);
				break;
			// 2 restores the ring volume to the configured percentage, but only when not muted and
			// volumeMode is 1.
			case 2:
				if (AppSettings.muted) break;
				if (AppSettings.volumeMode!=1) break;
				// idle is set before the ringer-mode check, so it is true even when the
				// volume is left alone because the ringer is silent or vibrating.
				service.idle=true;
				// Outside normal ringer mode the volume is left untouched.
				if (service.am.getRingerMode()!=AudioManager.RINGER_MODE_NORMAL) break;
				if (AppSettings.volumeRaised) break;
				final float maxVolume=service.am.getStreamMaxVolume(AudioManager.STREAM_RING);
				// The target is a share of the stream maximum, rounded: with ringVolumePercent 50
				// and a maximum of 7, 0.5 × 7 = 3.5 rounds to 4.
				int targetVolume=Math.round(AppSettings.ringVolumePercent/100.0F*maxVolume);
				// volumeRaised is set only when setVolumeIfNeeded reports true, after which later
				// 2 messages stop at the check above; the stored ringer state is applied either
				// way.
				if (AppSettings.setVolumeIfNeeded(service.am, AudioManager.STREAM_RING, targetVolume)) AppSettings.volumeRaised=true; 
				AppSettings.applyRingerState(service.ringerState);
				break;
		} break;
		}
		case 3: {
		final SmartNotifyMain main=(SmartNotifyMain)this.host;
		// resumedState 2 drops the message entirely, before the base handler and the shared
		// ViewUtils handling see it.
		if (main.resumedState==2) return;
		super.handleMessage(msg);
		// Every message also goes to the shared list handling; its return value is ignored here,
		// so the cases below still run after it.
		ViewUtils.handleListMessage(main.instance, main.getBaseContext(), msg, main.controller);
		switch(msg.what) {
		case 3: {
			// 3 rewrites an item's date text; a missing item or an item with no view is skipped.
			final HistoryItem item = (HistoryItem) msg.obj;
			if ((item == null) || (item.itemView == null)) break;
			final String dateString = ViewUtils.formatTimestamp(main.controller.context, item.timestamp, 
					ViewUtils.getDateStyle(item, main.controller), item.type, null);
			String newDate=dateString;
			// An item with flag 2097152 gets a single space instead of a date, which clears the
			// text while still setting it.
			if (item.hasFlag(2097152L)) newDate=" ";
			else if ((item.type==20) &&
						 (main.controller.sections[item.listIndex].kind==4)) {
					final long smsTime= item.timestamp;
				    final Calendar smsDate=Calendar.getInstance();
				    final Calendar today=Calendar.getInstance();
				    smsDate.setTimeInMillis(smsTime);
				    // only today's entries keep their date text
				    if (smsDate.get(Calendar.DAY_OF_YEAR)!=today.get(Calendar.DAY_OF_YEAR)) newDate=" ";
			}
			ViewUtils.setTextViewContent(item.itemView, 
					R.id.itemDate, 
					newDate, 
					true, -1, -1, -1.0F,null); 
			break;
		}
		case 12: {
			  final HistoryItem item = (HistoryItem) msg.obj;
			  ViewUtils.setTextViewContent(item.itemView, 
					  R.id.itemName, item.extra, 
					  item.type != 2, 
					  Gravity.CENTER, 0, -1.0F,null);
			  
			break;
		}
		case 11: {
			final int listId=((HistoryItem) msg.obj).listIndex;
			break;
		}
		case 17: {
			final HistoryItem item = (HistoryItem) msg.obj;
			break;
		}
		// 5 inserts an item's view into section arg2 at position arg1, clamped to the item count:
		// arg1 10 with 4 items inserts at 4, the end.
		case 5: {
			final HistoryItem item=(HistoryItem)msg.obj;
			if ((item.itemView != null)) { 
				if (msg.arg1 > main.controller.sections[msg.arg2].items.size())
				msg.arg1 = main.controller.sections[msg.arg2].items.size();			
				// While the controller is frozen the view is not added, but the context menu is
				// still registered on the container.
				if  (!main.controller.frozen) main.controller.sections[msg.arg2].container.addView(item.itemView, msg.arg1);
				main.registerForContextMenu(main.controller.sections[msg.arg2].container);
			}
			break;
		}
		case 101: {
			// 101 invalidates the adapter of section arg1; sections without an adapter are
			// skipped.
			final BaseAdapter adapter = main.controller.sections[msg.arg1].adapter;
			if (adapter!= null) adapter.notifyDataSetInvalidated();
			break;
		}
		case 10: {
			final View view = (View) msg.obj;
			// 10 removes a view from section arg1 only when that index exists: with 3 sections,
			// arg1 2 passes (3 < 3 is false), arg1 3 stops (3 < 4).
			if ((view == null) || 
					(main.controller.sections.length<msg.arg1+1)) break;
			main.controller.sections[msg.arg1].container.removeView(view);
			break;
		}
		case 14: {
		     final InputMethodManager hide = (InputMethodManager)
		     	main.getSystemService(Context.INPUT_METHOD_SERVICE);
		     // The keyboard is hidden through the focused view's window token; with no focused
		     // view nothing happens.
		     final View focus = main.getCurrentFocus();
		     if (focus != null) hide.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			break;
		}
		case 60:
			// 60 redraws the current page once a minute; the removal before reposting keeps a
			// single timer even if 60 is also sent from elsewhere.
			removeMessages(60);
			main.controller.setPage(main.controller.currentPage);
			sendEmptyMessageDelayed(60, 60000L);
			break;
		case 64:
			main.handleDialIntent();
			break;
		case 140: {
		     final InputMethodManager mgr = (InputMethodManager)
		     	main.getSystemService(Context.INPUT_METHOD_SERVICE);
		     // SHOW_FORCED toggles the soft keyboard open even when the user did not tap a text
		     // field.
		     mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);						
			break;
		}
		case 150:
			// 150, 151 and 153 reload a list only while contactList is null; 153 also needs
			// section 2 to be of kind 4 and then resets the scroll.
			if (main.contactList==null) main.controller.showList(0,true);
			break;
		case 151:
			if (main.contactList==null) main.controller.showList(2,true);
			break;
		case 152:
			// With a contact list present, 152 closes the dialpad and clears the search text
			// instead of reloading list 1.
			if (main.contactList!=null) {
				main.toggleDialpad(true, true, false);
				main.setSearchText("", true);
				break;
			}
			main.controller.showList(1,true);
			break;
		case 153:
			if ((main.contactList==null) && (main.controller.sections[2].kind==4)) {
				main.controller.showList(2,true);
				main.controller.resetScroll();
			}
			break;
		case 154:
			// 154 reloads all three sections in order 0, 1, 2.
			main.controller.showList(0,true);
			main.controller.showList(1,true);
			main.controller.showList(2,true);
			break;
		case 155: {
			final Intent backgroundServiceIntent = new Intent(main.controller.context, BackgroundService.class); 
			// The background service is stopped only when it reports being initialized, and
			// restartOnDestroy is set before the stop request.
			if (BackgroundService.initialized) {
				BackgroundService.restartOnDestroy = true;
				main.stopService(backgroundServiceIntent);
			}
			break;
		}
		case 157:
			ViewUtils.cancelNotifications(main.controller.context);
			break;
		case 70: {
		    // 70 opens the per-number settings with request code 1; FLAGS come from the stored
		    // extras when they exist, otherwise from the item's own state flags.
		    final HistoryItem activeItem = (HistoryItem)msg.obj;
		    if (activeItem == null) break;
		    final Intent intent = new Intent(main.controller.context, SmartNotifyNumberSettings.class);
			try { 
		    	final ContactExtras extras=AppSettings.accessExtras(activeItem.recipient, null, 1, 0);
		    	if (extras!=null) intent.putExtra("FLAGS", extras.flags);
		    		else intent.putExtra("FLAGS",  activeItem.stateFlags);
			    intent.putExtra("NUMBER", activeItem.recipient); 
			    intent.putExtra("NAME", activeItem.extra); 
			    intent.putExtra("ID", activeItem.number);
			    intent.putExtra("FROMMAIN", true);
			    intent.putExtra("COLOR", activeItem.cachedIcon);
			    // Tone, text and symbol are sent only when stored extras exist.
			    if (extras!=null) {
			    	intent.putExtra("SMSTONE", extras.smsTone);
		    		intent.putExtra("TEXT", extras.text);
		    		intent.putExtra("CALLSCREENSYMBOL", extras.callScreenSymbol);
		    	}
			    main.startActivityForResult(intent, 1);
			} catch (final ActivityNotFoundException e) { }
		    break;
		}
		case 80: {
		    final HistoryItem item = (HistoryItem) msg.obj;
		    if (item==null) break;
		    // 80 ignores items with flag 2; an item with a slot index shows the contact card,
		    // otherwise the contacts app is asked to show or create a contact for the number.
		    if (item.hasFlag(2L)) break;
		    if (item.slotIndex!=-1) {
		    	AppSettings.showContactCard(main.getBaseContext(), item.itemView, item.slotIndex);
		    	break;
		    }
		    final Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
		    		Uri.parse("tel:" + Uri.encode(item.recipient)));
		    try {
		    	main.startActivity(intent);
		    } catch (final ActivityNotFoundException e) { }
		    break;
		}
		case 105:
			// 105 calls the number passed as msg.obj, with -1 as the last argument.
			AppSettings.callNumber(main.controller.context, (String) msg.obj, -1);
			break;
		case 106: {
			// 106 opens the system phone-number picker; the choice returns with request code 11.
			final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			try {
				main.startActivityForResult(intent, 11);
			} catch (final ActivityNotFoundException e) { }
			break;
		}
		case 107:
			main.controller.showList(1,true);
			break;
		case 220:
			// 220 loads the call list unless a contact list is shown; while calls or section 1 are
			// still loading it retries every 3 s, with at most one 220 queued.
			if (main.contactList!=null) break;
			if (!main.loadingCalls && !main.controller.sections[1].loading) {
				new LoadTask(main, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				break;
			}
			removeMessages(220);
			sendEmptyMessageDelayed(220, 3000L);
			break;
		case 221:
			// 221 starts a counter refresh unless counters are busy, in which case it retries in
			// 2.3 s; the running task is kept in asyncTask.
			if (main.countersBusy) {
				removeMessages(221);
				sendEmptyMessageDelayed(221, 2300L);
				break;
			}
			main.asyncTask=new RefreshTask(main, main.contactList)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{Boolean.TRUE});
			break;
		case 222:
			main.loadContacts(null, true);
			break;
		case 226:
			main.controller.applyTheme();
			break;
		case 235: {
			// 235 updates the pending-call indicators with arg1 as the count: with 3 the calls
			// button reads the label followed by " (3)", with 0 just the label.
			final int pendingCount=msg.arg1;
			if (main.controller.sections[2].kind==4) {
				final String label = pendingCount>0
						? String.format(ViewUtils.getStringSafe(main.controller.context, R.string.pendingcallstopbar) + " (%d)",
								Integer.valueOf(pendingCount))
						: String.format(ViewUtils.getStringSafe(main.controller.context, R.string.pendingcallstopbar));
				ViewUtils.setTextViewContent(main.controller.rootView, R.id.callsbutton, label, true, -1, 0, -1.0F, null);
			}
			// The count is formatted with a fixed English locale so the digits do not change with
			// the device language; a zero count passes null text.
			final String countText = pendingCount>0 ? String.format(ViewUtils.getEnglishLocale(), "%d", Integer.valueOf(pendingCount)) : null;
			ViewUtils.setTextViewContent(main.controller.rootView, R.id.numofpendings, countText, true, -1, 8, -1.0F, null);
			// The pending button shows the green drawables when the count is above zero and the
			// blue ones otherwise.
			main.controller.setToggleDrawable(main.controller.rootView, R.id.pendingbutton, R.drawable.toolbar_pendingblue,
					R.drawable.toolbar_pendingblue, R.drawable.toolbar_pendinggreen,
					R.drawable.toolbar_pendinggreen, pendingCount > 0);
			break;
		}
		default:
			break;
		}
		break;
		}
		case 4: {
			final SmartNotifyNumberDetail main=(SmartNotifyNumberDetail)this.host;
			// The detail screen uses the same resumedState 2 gate as the main screen.
			if (main.resumedState==2) return;
			super.handleMessage(msg);
			// Unlike the main screen, a message consumed by ViewUtils.handleListMessage ends handling
			// here.
			if (ViewUtils.handleListMessage(main.host, main.getBaseContext(), msg, main.controller)) return; 
			switch(msg.what) {
			// 5 repeats the main screen's clamped insert: the index is capped at the section's
			// item count and the add is skipped while frozen.
			case 5:
				final HistoryItem item = (HistoryItem) msg.obj;
				if ((item.itemView != null)) {
					if (msg.arg1 > main.controller.sections[msg.arg2].items.size())
					msg.arg1 = main.controller.sections[msg.arg2].items.size();			
					if  (!main.controller.frozen) main.controller.sections[msg.arg2].container.addView(item.itemView, msg.arg1);
					main.registerForContextMenu(main.controller.sections[msg.arg2].container);
				}
				break;
			case 14:
			     final InputMethodManager hide = (InputMethodManager)
			     	main.getSystemService(Context.INPUT_METHOD_SERVICE);
			     // Unlike the main screen, the keyboard is hidden through the root view's token,
			     // so no focused view is needed.
			     hide.hideSoftInputFromWindow(main.controller.rootView.getWindowToken(), 0);						
				break;
			case 140:
				final InputMethodManager show = (InputMethodManager)
			     	main.getSystemService(Context.INPUT_METHOD_SERVICE);
			     show.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);						
				break;
			case 302:
				// 302 marks an item as pending; a null item instead sends 161 to the controller's
				// handler when it has a current item.
				final HistoryItem itemToChange = (HistoryItem) msg.obj;
				if (itemToChange == null) {
					if (main.controller.currentItem != null) {
						main.controller.handler.sendEmptyMessage(161);
					} 
				} else {
					// The change happens only when checkFeature allows it; the last argument is
					// true for items of type 28.
					if (AppController.checkFeature(main.controller.context, 
													true, 
													R.string.setaspending, 
													main.controller.mode, 
													itemToChange.type==28)) {
						// The timestamp is reset to now before scheduling; the expiry 31536000000
						// ms is 365 × 86,400,000 ms past the current time.
						itemToChange.timestamp=System.currentTimeMillis();						
						// pending for 365 days
						AppSettings.schedulePending(main.controller.context, 
													null, 
													"PENDING", 
													itemToChange, 
													itemToChange.type, 
													31536000000L + System.currentTimeMillis());
						// The user is told, the settings are saved, and only then is the current
						// page redrawn.
						ViewUtils.notifyMovedToPending(main.controller.context, main.controller.mode);
						AppSettings.saveSettings(main.controller.context);
						if (main.controller.mode==2) main.controller.showList(main.controller.currentPage,true);
						main.controller.showList(main.controller.currentPage,true);
					}
				}				
				break;
			case 186:
				main.showDeleteAllDialog();
				break;
	    	case 71:
			    final HistoryItem targetItem = (HistoryItem)msg.obj;
			    if (targetItem == null) break;
			    // The target item is stored before recognition starts so the result for request
			    // code 12 can be applied to it.
			    main.speechTarget=targetItem;
			    final Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			    // The free-form model suits dictating message text rather than short commands.
			    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			    i.putExtra(RecognizerIntent.EXTRA_PROMPT, ViewUtils.getStringSafe(main.getBaseContext(), R.string.messagetext));
			    try {
			        main.startActivityForResult(i, 12);
			    } catch (final ActivityNotFoundException a) { }
				break;
            // Unlike the main screen's 70, this version also passes PERSON and opens without a
            // transition animation.
            case 70:
			    final HistoryItem activeItem = (HistoryItem)msg.obj;
			    if (activeItem == null) break;
			    final Intent smsIntent = new Intent(main.controller.context, SmartNotifyNumberSettings.class);
				try { 
			    	final ContactExtras extras=AppSettings.accessExtras(activeItem.recipient, null, 1, 0);
			    	if (extras!=null) smsIntent.putExtra("FLAGS", extras.flags);
			    		else smsIntent.putExtra("FLAGS",  activeItem.stateFlags);
				    smsIntent.putExtra("NUMBER", activeItem.recipient); 
				    smsIntent.putExtra("NAME", activeItem.extra); 
				    smsIntent.putExtra("ID", activeItem.number);
				    smsIntent.putExtra("FROMMAIN", true);
				    smsIntent.putExtra("PERSON",activeItem.slotIndex);
				    smsIntent.putExtra("COLOR", activeItem.cachedIcon);
				    smsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				    if (extras!=null) {
				    	smsIntent.putExtra("SMSTONE", extras.smsTone);
			    		smsIntent.putExtra("TEXT", extras.text);
			    		smsIntent.putExtra("CALLSCREENSYMBOL", extras.callScreenSymbol);
			    	}
				    main.startActivityForResult(smsIntent, 1);
				} catch (final ActivityNotFoundException a) { }
			    break;
			}
			break;
		}
		case 5: {
			final SmartNotifyNumberList main=(SmartNotifyNumberList)this.host;
			super.handleMessage(msg);
			switch(msg.what) {
			// 5 on the number list inserts at arg1 with no clamp and no frozen check.
			case 5:
				final HistoryItem text=(HistoryItem)msg.obj;
				if (text.itemView!=null) main.controller.sections[msg.arg2].container.addView(text.itemView, msg.arg1);
				break;
			case 50:
			    // 50 opens number settings keyed by maxLength, which is sent both to the extras
			    // lookup and as TYPE; FLAGS always come from the item here, and DEFAULTSIM is
			    // added when extras exist.
			    final HistoryItem activeItem = (HistoryItem)msg.obj;
			    if (activeItem != null) {
			    final Intent intent = new Intent(main.controller.context, SmartNotifyNumberSettings.class);
				    try { 
				    	final ContactExtras extras=AppSettings.accessExtras(activeItem.recipient, 
	    					null,
	    					1,
	    					activeItem.maxLength);
				    	intent.putExtra("FLAGS", activeItem.stateFlags); 
					    intent.putExtra("NUMBER", activeItem.recipient); 
					    intent.putExtra("NAME", activeItem.extra); 
					    intent.putExtra("ID", activeItem.number); 
					    intent.putExtra("TYPE", activeItem.maxLength);
					    intent.putExtra("COLOR", activeItem.cachedIcon);
					    intent.putExtra("FROMMAIN", true);
					    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					    if (extras!=null) {
					    	intent.putExtra("SMSTONE", extras.smsTone);
					    	intent.putExtra("TEXT", extras.text);
					    	intent.putExtra("DEFAULTSIM", extras.defaultSim);
			    			intent.putExtra("CALLSCREENSYMBOL", extras.callScreenSymbol);
				    	}
					    main.startActivityForResult(intent,1);  
			    } catch (final ActivityNotFoundException a) { } }
			    break;
		    case 10:
		    	final View view = (View) msg.obj;
				if (view == null) break;
				if (main.controller.sections.length<msg.arg1+1) break;
				main.controller.sections[msg.arg1].container.removeView(view);
				break;
			case 11:
				// 11 calls accessExtras with the lookup key and mode 5, then removes the item from
				// its own list with false as the fourth argument.
				final HistoryItem refreshItem=(HistoryItem)msg.obj;	
				AppSettings.accessExtras(refreshItem.lookupKey, null, 5, refreshItem.maxLength);
				main.controller.removeItem(refreshItem.listIndex, refreshItem.type, refreshItem.number, false, refreshItem.simSlot); 
			}
			break;
		}
		case 6: {
			// Popup messages are handled in a separate method.
			handlePopupMessage(msg);
			break;
		}
		case 7: {
			final SmartNotifySMS main=(SmartNotifySMS)this.host;
			if (main.resumedState==2) return;
			super.handleMessage(msg);
			// As on the main screen, list handling runs first and its result does not stop the
			// cases below.
			ViewUtils.handleListMessage(main.selfRef, main.getBaseContext(), msg, main.controller);
			switch (msg.what) {
			case 71:{
				final HistoryItem targetItem = (HistoryItem)msg.obj;
			    if (targetItem == null) break;
			    main.speechTarget=targetItem;
			    final Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			    i.putExtra(RecognizerIntent.EXTRA_PROMPT, ViewUtils.getStringSafe(main.getBaseContext(), R.string.messagetext));
			    try {
			        main.startActivityForResult(i, 12);
			    } catch (final ActivityNotFoundException a) { }
				break;
			}
			case 82:
				// 82 opens the time picker.
				main.launchTimePicker();
				break;
			case 301:
				// pendingScroll is set before the search list is rebuilt from the current numbers
				// text.
				main.pendingScroll=true;
				main.updateSearchList(main.numbersText);
				break;
			case 159:
				// 159 adds recipients from the text field only while there are at most 10, but
				// saves the list in every case.
				if (main.recipients.size()<=10) main.addRecipients(main.numbersText, main.recipients, false, true); 
				main.saveRecipients();
				break;
			case 156:
				// 156 just saves the recipients.
				main.saveRecipients();
				break;
			default:
				break;
			}
			break;
		}
		default: {
			// Reached for kind 8, the app-selection screen.
			final SmartNotifySelectApps main=(SmartNotifySelectApps)this.host;
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				// 2 ends a scan: the adapter is enabled, the progress view hidden and the filter
				// field shown with a text watcher attached.
				main.scanning=false;
				main.adapter.enabled=true;
				ViewUtils.setViewVisibility(main.controller.rootView, R.id.readingapps, View.GONE);				
				final View root=main.controller.rootView;
				final int filterId=NPFog.d(R.id.eight);
				final TextView text=(EditText)root.findViewById(filterId);
				ViewUtils.setViewVisibility(main.controller.rootView, filterId, View.VISIBLE);
						
				text.addTextChangedListener(new FilterTextWatcher(main, 2));
				break;
			case 1:
				// 1 redraws the app list with the current data.
				main.adapter.notifyDataSetChanged();
				break;
			case 3:
				// 3 starts a new scan only when none is running, invalidating the list and showing
				// the progress view first.
				if (main.scanning) break;
				main.adapter.notifyDataSetInvalidated();
				ViewUtils.setViewVisibility(main.controller.rootView, R.id.readingapps, View.VISIBLE);
				new AppScanner(main).start();
				break;
			default:
				break;
			}
			break;
		}
		}
	}

	/**
	 * Messages for the popup screen; like the main screen it ignores everything while resumedState
	 * is 2.
	 */
	private void handlePopupMessage(final Message msg) {
		final SmartNotifyPopup main=(SmartNotifyPopup)this.host;
		if (main.resumedState==2) return;
		super.handleMessage(msg);
		ViewUtils.handleListMessage(main.instance, main.getBaseContext(), msg, main.controller);
		switch (msg.what) {
		case 1: {
			// 1 attaches section arg1's container to its parent; the attached flag stops a second
			// add of the same view.
			final ContactSection holder=main.controller.sections[msg.arg1];
			final LinearLayout container=holder.container;
			if ((container!=null) && (!holder.attached)) {
				holder.parent.addView(container, -2);
				main.controller.sections[msg.arg1].attached=true;
			}
			break;
		}
		case 3: {
			// 3 rewrites the date text with the formatted timestamp and no blanking rules.
			final HistoryItem dateItem = (HistoryItem) msg.obj;
			if (dateItem == null) break;
			final String dateString = ViewUtils.formatTimestamp(main.controller.context, dateItem.timestamp,
					ViewUtils.getDateStyle(dateItem, main.controller), dateItem.type, null);
			ViewUtils.setTextViewContent(dateItem.itemView, R.id.itemDate, dateString, true, -1, 0, -1.0F, null);
			break;
		}
		case 5:
			final HistoryItem item = (HistoryItem) msg.obj;
			// 5 appends at the end, ignoring arg1, only when arg2 names an existing section, then
			// sets up touch handling on the item.
			if ((item.itemView != null) && 
				(msg.arg2 < main.controller.sections.length)) {
				main.controller.sections[msg.arg2].container.addView(item.itemView);
				item.setupTouch();
			}
			break;
		case 60:
			// 60 returns the popup to page 0 every minute, keeping one timer queued.
			main.controller.setPage(0);
			removeMessages(60);
			sendEmptyMessageDelayed(60,60000L);
			break;
		case 63: {
			final ArrayList<?> items = main.controller.sections[0].items;
			// 63 closes the popup only when section 0 has no items, saving settings, updating the
			// pending notification and clearing popupVisible before finishing.
			if ((items == null) || (items.size() == 0)) {
				AppSettings.saveSettings(main.controller.context);
				AppSettings.updatePendingNotification(main.controller.context);
				AppSettings.popupVisible=false;
				main.finish();
			}
			break;
		}
		case 140:
			 final InputMethodManager show = (InputMethodManager)
		     	main.getSystemService(Context.INPUT_METHOD_SERVICE);
		     show.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);						
			break;
		case 152:
			main.wakeScreen();								
			break;
		case 157:
			ViewUtils.cancelNotifications(main.controller.context);
			break;
		case 10: {
			final View view = (View) msg.obj;
			if (view == null) break;
			if (main.controller.sections.length > msg.arg1) main.controller.sections[msg.arg1].container.removeView(view);
			break;
		}
		case 11:
			final HistoryItem itemButton = (HistoryItem) msg.obj;
			if (itemButton == null) break;
			// 11 deletes an item directly when its type is neither 0 nor 26 or when this app is
			// the default SMS app; otherwise it shows a toast and calls sendSms for the item.
			final boolean defaultSms=AppSettings.isDefaultSmsApp(main);
			if (((itemButton.type!=0) && (itemButton.type!=26)) || defaultSms ) itemButton.delete(false, false);
						else {
						Utils.showToast(main.controller.context, R.string.kitkatsmsdelete, main.controller.context, 1); 
						AppSettings.sendSms(main.controller.context, itemButton.recipient, itemButton.groupId, true, true, null, itemButton.simSlot,null);
						}
			// The item is removed from list 0 in both cases; an empty popup then closes, otherwise
			// 81 is sent to disable the buttons.
			main.controller.removeItem(0, itemButton.type, itemButton.number, defaultSms, itemButton.simSlot);				
			main.controller.refreshPage(0);
			if (main.controller.getItemCount()==0) main.closePopup(false);
				else main.controller.handler.sendEmptyMessage(81);
			break;
		case 70: {
			final HistoryItem menuItem = (HistoryItem) msg.obj;
			if (menuItem == null) break;
			// 70 delegates to the popup's own settings screen launcher.
			main.openNumberSettings(menuItem);
			break;
		}
		case 71: {
			final HistoryItem targetItem = (HistoryItem)msg.obj;
		    if (targetItem == null) break;
		    // The popup stores the speech target in selectedItem, where the other screens use
		    // speechTarget.
		    main.selectedItem=targetItem;
		    final Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		    i.putExtra(RecognizerIntent.EXTRA_PROMPT, ViewUtils.getStringSafe(main.getBaseContext(), R.string.messagetext));
		    try {
		        main.startActivityForResult(i, 12);
		    } catch (final ActivityNotFoundException a) { }
			break;
		}
		case 105: {
			final String number = (String) msg.obj;
			final Intent intent = new Intent(main.controller.context, SmartNotifyNumberDetail.class);
			// 105 opens the detail screen for the number string with request code 11.
			intent.putExtra("number", number);
			try {
				main.startActivityForResult(intent, 11);
			} catch (final ActivityNotFoundException a) { }
			break;
		}
		case 106:
			// 106 re-evaluates the last proximity reading with a delay argument of 0.
			main.handleProximityChange(main.lastProximity, 0L);
			break;
		case 165:
			// 165 stops speech that is playing, once TTS is ready.
			if (!main.ttsReady) break;
			if ((main.speech!=null) && (main.speech.isSpeaking())) main.speech.stop();
			break;
		case 13:
			// 13 closes the popup with true.
			main.closePopup(true);
			break;
		case 14: {
			final InputMethodManager hide = (InputMethodManager)
		     	main.getSystemService(Context.INPUT_METHOD_SERVICE);
			final View focus = main.getCurrentFocus();
		     if (focus != null) hide.hideSoftInputFromWindow(focus.getWindowToken(), 0);						
			break;
		}
		case 15:
			// 15 registers motion sensors; it does nothing unless at least one of the five sensor
			// features is on.
			if ((!AppSettings.wakeOnUncover)&&(!AppSettings.shakeAction) && 
					(!AppSettings.flipAction)&&(!AppSettings.proximityLock) &&	(!AppSettings.proximityPocket)) break;
			// The sensor manager and sensors are looked up once; each sensor is fetched only if a
			// feature that needs it is on, so the other stays null.
			if (main.sensorManager==null) {
				main.sensorManager = (SensorManager)main.getSystemService(Context.SENSOR_SERVICE); 
				if (main.sensorManager==null) break;
				if (AppSettings.wakeOnUncover|(AppSettings.proximityLock)|AppSettings.proximityPocket) main.proximitySensor=main.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if (AppSettings.shakeAction|(AppSettings.flipAction)) main.accelerometer=main.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}
			// Tracking starts only when neither listener is registered yet, so repeated 15
			// messages start it at most once per registration.
			if ((AppSettings.trackSensors) && 
				((!main.proximityRegistered) && (!main.accelRegistered))) AppSettings.startSensorTracking(main);
			// The stored proximity is reset to -1 so the next reading is taken as new.
			main.lastProximity=-1.0F;
			// The registered flags keep the listener from being added twice for the same sensor.
			if ((main.proximitySensor!=null) && (!main.proximityRegistered)) {
				main.proximitySensor.getMaximumRange();
			    main.sensorManager.registerListener(main, 
									main.proximitySensor, 
									SensorManager.SENSOR_DELAY_NORMAL);
			    main.proximityRegistered=true;
			}
			if ((main.accelerometer!=null) && (!main.accelRegistered)) {
				main.sensorManager.registerListener(main,
						main.accelerometer, 
						SensorManager.SENSOR_DELAY_NORMAL);
				main.accelRegistered=true;
			}
			break;
		case 162:
		case 166: {
			// 166 speaks only items that were not spoken yet
			final boolean onlyUnspoken;
			// 166 skips itself once when skipSpeech is set, and also when speaking is limited to a
			// shown popup that is not shown or a call is active.
			if (msg.what==166) {
				if (main.skipSpeech) {
					main.skipSpeech=false;
					break;
				}
			    if ((AppSettings.speakOnlyActive && (!AppSettings.popupShown)) ||
				    (AppSettings.getCallState(main.controller.context)!=0)) break;
			    onlyUnspoken=true;
			} else onlyUnspoken=false;
			// Without a ready TTS engine the user is asked to enable it and nothing is spoken.
			if (!main.ttsReady) {
				 Utils.showToast(main.controller.context, R.string.enabletts, main.controller.context, 1);
				 break;
			}
			if ((main.controller.sections[0].items!=null) && 
					(main.ttsReady) &&
					(main.speech!=null)) {
				// For 162 a second press while speaking stops the speech instead of queuing more;
				// 166 never stops it.
				if (main.speech.isSpeaking() && (msg.what!=166)) {
					main.speech.stop();
					break;
				}
				String newSpeech="";
				// One text is built from all items in section 0, each turned into sentences ending
				// in ". " according to its type.
				for (int i=0;i<main.controller.sections[0].items.size();i++) {
					final HistoryItem speakItem =(HistoryItem)main.controller.sections[0].items.get(i);
					if (onlyUnspoken && (speakItem.hasFlag(256L))) continue;
					switch (speakItem.type) {
					case 0:
						// Types 0 and 26 are spoken as a new message from extra with its body; 26
						// adds bigText after it.
						if ((speakItem.extra == null) || (speakItem.body == null)) break;
						newSpeech=Utils.newStringBuilder(newSpeech).append(
								ViewUtils.getStringSafe(main.controller.context, R.string.notifynewmessage)).
								append(" ").append(speakItem.extra).append(". ").append(speakItem.body).append(". ").toString();
						break;
					case 1: 
					case 28:
						if ((speakItem.extra==null) || (speakItem.statusText==null)) break;
						newSpeech=Utils.newStringBuilder(newSpeech).append(speakItem.extra).append(". ").
								append(speakItem.statusText).append(". ").toString();
						break;
					case 26: 
						if ((speakItem.extra==null) || (speakItem.body==null))  break;
						newSpeech=Utils.newStringBuilder(newSpeech).append( 
								ViewUtils.getStringSafe(main.controller.context, R.string.notifynewmessage)).
								append(" ").append(speakItem.extra).append(". ").
								append(speakItem.body).
								append(". ").
								append(speakItem.bigText).
								append(". ").toString();
						break;
					case 2:
						// Type 2 is spoken through the app entry found from the item's number;
						// with speakAppNameOnly only the app name is read, and an item with no
						// entry adds nothing.
						final AppInfo entry=SNNotificationService.findAppEntry(
								ViewUtils.extractPart(speakItem.number));
						if (entry!=null) {
							if (AppSettings.speakAppNameOnly) { 
								newSpeech=Utils.newStringBuilder(newSpeech).
								append(entry.name).append(". ").toString();
								break;
							}
							newSpeech=Utils.newStringBuilder(newSpeech).append(entry.name).append(". ").append(speakItem.extra).
								append(". ").append(speakItem.bigText).append(". ").toString();
						}									
						break;
					case 20: 
						// Type 20 needs extra, recipient and statusText, and adds bigText only
						// when present.
						if ((speakItem.extra==null) || (speakItem.statusText==null) || (speakItem.recipient==null))  break;
						newSpeech=Utils.newStringBuilder(newSpeech).append(speakItem.extra).append(". ").append(speakItem.recipient).append(". ").append(speakItem.statusText).append(". ").toString();
						if (speakItem.bigText!=null) newSpeech=Utils.newStringBuilder(newSpeech).append(speakItem.bigText).append(". ").toString();
						break;
					default:
						break;
					}
					// Every visited item gets flag 256, including items whose type or missing
					// fields added no text, so a later 166 skips them too.
					speakItem.setFlag(256L, true);
				}
				if (newSpeech.length()>0) {
					// Unless TTS volume is kept, the music stream is muted; its volume is saved
					// only once, while currentState is still -1, so repeated calls keep the first
					// value.
					if (!AppSettings.keepTtsVolume) {
						// mute the music stream and remember its volume
						final AudioManager audio=(AudioManager)main.getSystemService(Context.AUDIO_SERVICE);
						// With keepTtsVolume off, the music volume is saved in currentState if not
						// already saved and the stream is then set to 0.
						if (main.currentState==-1)	main.currentState=audio.getStreamVolume(AudioManager.STREAM_MUSIC);
						audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					}
					final Handler ttsHandler=new Handler();
					// The runnable is posted 1 s later on a new handler bound to this thread's
					// Looper.
					ttsHandler.postDelayed(new DispatchRunnable(main, ttsHandler, 3), 1000L);
					// QUEUE_ADD puts this text after any speech already playing; a non-zero result
					// from speak is an error, and the enable-TTS toast is shown.
					if (0!=main.speech.speak(newSpeech, TextToSpeech.QUEUE_ADD, null)) {
						Utils.showToast(main.controller.context, R.string.enabletts, main.controller.context, 1);
						break;
					}
				}
			}
			break;
		}
		case 80: {
			// The popup's 80 has no flag-2 check and puts the number into the tel: URI without
			// encoding.
			final HistoryItem contactItem = (HistoryItem) msg.obj;
			if (contactItem == null) break;
			if (contactItem.slotIndex != -1) {
				AppSettings.showContactCard(main.controller.context, contactItem.itemView, contactItem.slotIndex);
				break;
			}
			final Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
					Uri.parse("tel:" + contactItem.recipient));
			try {
				main.startActivity(intent);
			} catch (final ActivityNotFoundException a) { }
			break;
		}
		case 81:
			// 81 disables the controller's buttons.
			main.controller.enableButtons(false);
			break;
		case 82: {
			// 82 copies the controller's selected item into the popup and stops when there is
			// none.
			if ((main.selectedItem = main.controller.selectedItem) == null) break;
			if (true) {
				// The date-time picker starts with the item's sentDelay and returns with request
				// code 13.
				final Intent intent = new Intent(main.controller.context, SmartNotifyDateTimePicker.class);
				try {
					intent.putExtra("TIME", main.selectedItem.sentDelay);
					main.startActivityForResult(intent, 13);
				} catch (final ActivityNotFoundException a) { }
				break;
			}
			final String timerText = ViewUtils.getStringSafe(main.controller.context, R.string.smstimer) + "\n"
					+ ViewUtils.getStringSafe(main.controller.context, R.string.infullonly);
			Toast.makeText(main.controller.context, timerText, Toast.LENGTH_LONG).show();
			break;
		}
		case 83:
			// 83 shows the reminder notification with -1 and 0 as arguments.
			ViewUtils.showReminderNotification(main.controller.context, -1, 0L);
			break;
		default:
			break;
			}
	}

}
