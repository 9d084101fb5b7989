/*
 * One long-click listener class serving many screens. The kind value picks which branch runs and
 * what type the target is cast to, so a target of the wrong type fails with a ClassCastException
 * on the first long press. Each branch reads the pressed view's id or tag to choose an action,
 * such as dialing, sending an SMS, showing a menu, toggling per-contact settings or loading
 * fast-call numbers, and hands the work to AppSettings, ViewUtils or the target's controller. The
 * boolean result tells the platform whether the press was consumed, and several branches return
 * false even after acting.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.meltara.smartnotify.ContactPickerAdapter;
import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SMSorCallDialog;
import com.meltara.smartnotify.SmartNotifyMain;
import com.meltara.smartnotify.SmartNotifyNumberDetail;
import com.meltara.smartnotify.SmartNotifyPopup;

import java.util.ArrayList;

import app.util.NPFog;

public final class LongClickHandler implements View.OnLongClickListener {
	public final int kind;
	public final Object target;

	/**
	 * Values 0 to 8 each have their own branch in onLongClick; any other value treats the target
	 * as a SmartNotifyPopup.
	 */
	public LongClickHandler(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final boolean onLongClick(View view) {
		switch (kind) {
		case 0: {
			// Kind 0 reads the item position from the tag of a child view found by id, not from
			// the pressed view itself.
			ContactPickerAdapter adapter0 = (ContactPickerAdapter) target;
			View view0 = view.findViewById(NPFog.d(R.id.six));
			// A missing child or tag still consumes the press, while a missing adapter item
			// returns false.
			if (view0 == null || view0.getTag() == null) return true;
			NotifyItem item = ((NotifyItem) adapter0.getItem((Integer) view0.getTag()));
			if (item == null) return false;
			Context context0 = adapter0.context;
			AppSettings.showMenuAt(context0, view, item.colorValue);
			return true;
		}
		case 1:
			// Kinds 1 and 2 save the image attachment whose path is the pressed view's String tag;
			// kind 2 reaches the adapter through the SlideLoadTask's adapter field.
			ViewUtils.saveImageAttachment(((ItemListAdapter) target).controller.context, (String) view.getTag());
			return true;
		case 2:
			ViewUtils.saveImageAttachment(((ItemListAdapter) ((SlideLoadTask) target).adapter).controller.context, (String) view.getTag());
			return true;
		case 3: {
			// In kind 3 the pressed view's tag holds the adapter position as an Integer.
			int selected = (Integer) view.getTag();
			ContactPickerAdapter adapter = (ContactPickerAdapter) target;
			Context context = adapter.pickerHost.context;
			NotifyItem n = (NotifyItem) adapter.getItem(selected);
			if (n == null) return false;
			int viewId = view.getId();
			if (viewId == R.id.itemcall) {
				ViewUtils.openDialer(context, n.key, false);
			} else {
				// Any view other than the call and SMS buttons leaves the press unconsumed.
				if (viewId != R.id.itemsms) return false;
				// What the SMS button does depends on the item's retries value. A value of 0 sends
				// an SMS using the current item's SIM slot, 1 opens the email app, and 5 launches
				// the app whose package name is stored in category. Any other value does nothing
				// but still consumes the press.
				int colorNr = n.retries;
				if (colorNr != 0) {
					if (colorNr != 1) {
						if (colorNr == 5) {
							String category = n.category;
							if (category != null) {
								// getLaunchIntentForPackage returns null when the package has no
								// launcher activity, and then nothing is started.
								Intent intent = context.getPackageManager().getLaunchIntentForPackage(category);
								if (intent != null) {
									try {
										context.startActivity(intent);
									} catch (Exception ignored) {}
								}
							}
						}
					} else {
						Intent intent = new Intent("android.intent.action.MAIN");
						intent.addCategory("android.intent.category.APP_EMAIL");
						try {
							context.startActivity(intent);
						} catch (Exception ignored) {}
					}
				} else {
					AppController adapterHost = adapter.pickerHost;
					HistoryItem currentItem = adapterHost.currentItem;
					AppSettings.sendSms(context, n.key, -1, true, false, null, currentItem.simSlot, null);
				}
			}
			return true;
		}
		case 4: {
			int selected = (Integer) view.getTag();
			// Kind 4: in compact mode the contact is resolved and the item refreshed before the
			// menu is shown.
			ContactsAdapter parent = (ContactsAdapter) target;
			AppController controller = parent.host;
			HistoryItem historyItem = (HistoryItem) parent.getItem(selected);
			if (historyItem != null) {
				if (parent.compact) {
					controller.resolveContact(historyItem, false, false);
					controller.updateItem(historyItem);
				}
				Context context1 = parent.context;
				selected = historyItem.slotIndex;
				// A slot index of -1 shows no menu, but the press is still consumed.
				if (selected != -1) {
					AppSettings.showMenuAt(context1, view, selected);
				}
				return true;
			}
			return false;
		}
		case 5: {
			// Kind 5 applies its actions to the item's parent, and returns false unless both the
			// view and the parent exist.
			HistoryItem historyItem = (HistoryItem) target;
			AppController controller = historyItem.controller;
			HistoryItem parentItem = historyItem.parent;
			Context context = controller.context;
			if (view == null || parentItem == null) {
				return false;
			}
			int viewId = view.getId();
			int mode = controller.mode;
			// Breaking out of this labelled block skips the trailing SMS-send check and returns
			// true. A plain break from the switch falls into that check, which returns false for
			// every view except the SMS send button. So the background, picture, contact info,
			// event and reminder branches act but leave the press unconsumed.
			handled: {
				// In mode 4 only the item background opens the parent item; any other view in mode
				// 4 goes to the SMS-send check.
				if (mode == 4 && viewId == R.id.itemBackground) {
					controller.showItem(context, parentItem, true);
				} else {
					// Modes 1 and 2 dispatch on the view id, and all other modes go straight to
					// the SMS-send check.
					if (mode == 1 || mode == 2) {
						switch (viewId) {
						case 998:
						case R.id.itemBackground:
						case R.id.itemPicture:
							if (mode != 1 && mode != 2 && mode != 0) {
								parentItem.itemView.setOnCreateContextMenuListener(parentItem.actionListener);
								parentItem.itemView.showContextMenu();
								parentItem.itemView.setOnCreateContextMenuListener(null);
								parentItem.itemView.cancelLongPress();
							}
							break;
						case R.id.SMSsendbutton:
							controller.selectedItem = parentItem;
							// In modes 1 and 2 the send button always posts message 82, while in
							// other modes the trailing check posts it only when the draft is
							// empty.
							controller.handler.sendEmptyMessage(82);
							break handled;
						case R.id.SMStext:
							return false;
						case R.id.contactinfo:
						case R.id.contactoptions: {
							String recipient = parentItem.recipient;
							Intent intent = new Intent(context, SmartNotifyNumberDetail.class);
							intent.putExtra("number", recipient);
							try {
								context.startActivity(intent);
							} catch (ActivityNotFoundException ignored) {}
							break;
						}
						case R.id.itemcall:
							ViewUtils.openDialer(context, parentItem.recipient, false);
							break handled;
						case R.id.itemdelete: {
							// Items of type 26 are excluded from the auto-delete toggle and leave
							// the press unconsumed.
							if (parentItem.type == 26) {
								break;
							}
							// toggle auto delete for this entry
							int action = parentItem.hasStateFlag(1L) ? 3 : 2;
							// accessExtras gets action 3 when state flag 1 is already set and
							// action 2 when it is not, with extras carrying only that flag.
							ContactExtras extras = new ContactExtras();
							extras.flags = 1L;
							AppSettings.accessExtras(parentItem.lookupKey, extras, action, parentItem.maxLength);
							// The toast text is chosen before stateFlags changes, so an item whose
							// flag was set shows the auto-delete-off text.
							Toast.makeText(context,
									parentItem.hasStateFlag(1L) ? R.string.autodeleteofftext : R.string.autodeleteontext,
									Toast.LENGTH_LONG).show();
							// Only the 1L bit of stateFlags is flipped: flags 5 (binary 101)
							// become 4, and flags 4 become 5.
							boolean autoDelete = parentItem.hasStateFlag(1L);
							long flags = parentItem.stateFlags;
							if (autoDelete) {
								parentItem.stateFlags = ~1L & flags;
							} else {
								parentItem.stateFlags = 1L | flags;
							}
							AppSettings.saveSettings(context);
							parentItem.updateViews(false);
							break handled;
						}
						case R.id.itemevent:
							AppSettings.showEvent(context, parentItem.parent);
							break;
						case R.id.itemmenu:
							break handled;
						case R.id.itemreminder:
							controller.selectedItem = parentItem;
							if (AppController.checkFeature(context, true, R.string.noticein, mode, true)) {
								controller.handler.sendEmptyMessage(302);
							}
							break;
						case R.id.itemsms:
							AppSettings.sendSms(controller.context, parentItem.recipient, -1, true, false, null, parentItem.simSlot, null);
							break handled;
						default:
							break;
						}
					}
					if (viewId != R.id.SMSsendbutton) {
						return false;
					}
					controller.selectedItem = parentItem;
					// Outside modes 1 and 2, message 82 is posted only when takeDraftText(false)
					// returns an empty string; the press is consumed either way.
					if (parentItem.takeDraftText(false).length() <= 0) {
						controller.handler.sendEmptyMessage(82);
					}
				}
			}
			return true;
		}
		case 6: {
			// Kind 6 always consumes the press. The call button calls with no number and SIM -1,
			// the detail button shows the menu for the current item's slot unless that slot is -1,
			// and the SMS button messages the current recipient.
			SMSorCallDialog main = (SMSorCallDialog) target;
			int selected = view.getId();
			if (selected != R.id.callbutton) {
				if (selected != R.id.detailbutton) {
					if (selected == R.id.smsbutton) {
						AppController controller = main.controller;
						AppSettings.sendSms(controller.context, controller.currentItem.recipient, -1, true, false, null, -1, null);
					}
				} else {
					AppController controller = main.controller;
					selected = controller.currentItem.slotIndex;
					if (selected != -1) {
						AppSettings.showMenuAt(controller.context, view, selected);
					}
				}
			} else {
				Context targetContext = main.controller.context;
				AppSettings.callNumber(targetContext, null, -1);
			}
			return true;
		}
		case 7: {
			// Kind 7 serves the dialpad screen and always consumes the press.
			SmartNotifyMain strange = (SmartNotifyMain) target;
			switch (view.getId()) {
			case R.id.btncall: {
				Context context2 = strange.controller.context;
				String dialedNumber = strange.dialedNumber;
				boolean csSkLocale = ViewUtils.csSkLocale;
				ArrayList<ApplicationInfo> dialers = new ArrayList<>();
				Intent dialIntent = new Intent();
				dialIntent.setAction("android.intent.action.DIAL");
				// Collects every activity that answers a DIAL intent, except those in this app's
				// own package, and then opens the first one found.
				for (ResolveInfo resolveInfo : context2.getPackageManager().queryIntentActivities(dialIntent, 0)) {
					ActivityInfo activityInfo = resolveInfo.activityInfo;
					// skip this app's own dialer
					if (!activityInfo.applicationInfo.packageName.equals("com.meltara.smartnotify")) {
						dialers.add(activityInfo.applicationInfo);
					}
				}
				if (dialers.size() > 0) {
					ApplicationInfo applicationInfo = dialers.get(0);
					Intent intent = new Intent();
					intent.setPackage(applicationInfo.packageName);
					intent.setAction("android.intent.action.DIAL");
					// The number is attached only when it is non-empty and is URI-encoded, so "12
					// 34" becomes tel:12%2034.
					if (dialedNumber != null && dialedNumber.length() > 0) {
						intent.setData(Uri.parse("tel:" + Uri.encode(dialedNumber)));
					}
					try {
						context2.startActivity(intent);
					} catch (Exception ignored) {}
				}
				break;
			}
			case R.id.btndel:
				strange.deleteDialedDigit(true);
				break;
			case R.id.btninfo:
				break;
			case R.id.btnsms:
				// With nothing dialed the SMS composer opens. Otherwise the case falls through and
				// sends an SMS to the dialed number.
				if (ViewUtils.isEmpty(strange.dialedNumber)) {
					AppSettings.openSmsComposer(strange.controller.context);
					break;
				}
			case R.id.newsmsbutton:
				AppSettings.sendSms(strange.controller.context, strange.dialedNumber, -1, true, false, null, -1, null);
				break;
			case R.id.callbutton: {
				String sDialed = AppSettings.normalizeNumber(strange.dialedNumber, true, false, true);
				ViewUtils.openDialer(strange.controller.context, sDialed, false);
				break;
			}
			case R.id.carmodebutton:
			case R.id.contextmenu:
				strange.showCarModeDialog(strange.controller.context);
				break;
			case R.id.dialer_number: {
				ClipboardManager kmb = (ClipboardManager) strange.controller.context.getSystemService(Context.CLIPBOARD_SERVICE);
				String clipboardText = null;
				CharSequence text = null;
				if (kmb != null) {
					ClipDescription cld = kmb.getPrimaryClipDescription();
					// Only a plain-text or HTML primary clip is read, and its text replaces the
					// dialed number only if isValidNumber accepts it.
					if (cld != null && (cld.hasMimeType("text/plain") || cld.hasMimeType("text/html"))) {
						text = kmb.getPrimaryClip().getItemAt(0).getText();
					}
				}
				if (text != null) {
					clipboardText = text.toString();
				}
				if (AppSettings.isValidNumber(clipboardText)) {
					strange.dialedNumber = AppSettings.normalizeNumber(clipboardText, true, false, true);
					strange.restoreDialpadText(true);
				}
				break;
			}
			case R.id.newcallbutton:
				AppSettings.callNumber(strange.controller.context, null, -1);
				break;
			case R.id.pound:
				// Flips the noCyrillic flag and rebuilds the dialpad keys with the new value.
				strange.noCyrillic = !strange.noCyrillic;
				strange.setupDialpadKeys(strange.dialpadView, true);
				break;
			case R.id.searchbutton:
				AppSettings.openSmsComposer(strange.controller.context);
				break;
			case R.id.zero:
				// A long press on zero appends a plus sign to the number.
				strange.appendDigit("+");
				break;
			default: {
				int selected = view.getId();
				int[] data = strange.dialpadKeyIds;
				int fastCallSlot = -1;
				int index = 0;
				// The fast-call slot is the pressed key's index in dialpadKeyIds, or -1 when the
				// id is not there. It is stored even when no fast call follows.
				for (int keyId : data) {
					if (keyId == selected) {
						fastCallSlot = index;
						break;
					}
					index++;
				}
				strange.fastCallSlot = fastCallSlot;
				// Only indexes 1 to 9 trigger a fast call, so the key at index 0 does nothing
				// more.
				if (fastCallSlot > 0 && fastCallSlot <= 9) {
					String fastNumber = null;
					String data2 = AppSettings.quickCallNumbers;
					if (data2 != null) {
						// quickCallNumbers is split on '|', and slot n reads entry n-1. For
						// "111|222", slot 2 gives "222" and slot 3 gives nothing. split drops
						// trailing empty entries, so "111|" has only one entry.
						String[] data3 = data2.split("[|]");
						if (data3.length >= fastCallSlot) {
							fastNumber = data3[fastCallSlot - 1];
						}
					}
					String normaliz2 = AppSettings.normalizeNumber(strange.dialedNumber, true, false, true);
					// A missing or empty stored number opens the contact picker for this slot. A
					// number equal to the normalized dialed number opens the fast-call dialog
					// instead.
					if (fastNumber != null && fastNumber.length() > 0) {
						if (!fastNumber.equals(normaliz2)) {
							AppController controller1 = strange.controller;
							// When checkFeature passes, the stored number is loaded into the
							// dialpad and the SIM icon is updated for it; otherwise the fast-call
							// dialog is shown.
							if (AppController.checkFeature(controller1.context, true, R.string.fastcalltitle, controller1.mode, true)) {
								strange.dialedNumber = fastNumber;
								strange.restoreDialpadText(true);
								strange.updateSimIcon(strange.dialedNumber);
								break;
							}
							strange.showFastCallDialog(strange.fastCallSlot);
							break;
						}
						strange.showFastCallDialog(strange.fastCallSlot);
						break;
					}
					strange.pickFastCallContact();
				}
				break;
			}
			}
			return true;
		}
		case 8: {
			// Kind 8: the profile section copies the number to the clipboard and leaves the press
			// unconsumed, as do unknown views. Only the SIM button consumes it.
			SmartNotifyNumberDetail numberDetail = (SmartNotifyNumberDetail) target;
			int viewId = view.getId();
			if (viewId != R.id.ProfileInfoSection) {
				if (viewId == R.id.call_sim) {
					int selected;
					int slotIndex = 0;
					boolean isCall = true;
					if (isCall) {
						ContactExtras data4 = AppSettings.accessExtras(numberDetail.controller.number, null, 1, 0);
						if (data4 == null) {
							data4 = new ContactExtras();
						}
						int entryField = data4.defaultSim;
						AppController controller2 = numberDetail.controller;
						int currentSlot = controller2.currentItem.simSlot;
						// Toggles the preferred SIM. If the stored default already equals the
						// current slot it is cleared to -1; otherwise it becomes the current slot.
						data4.defaultSim = entryField == currentSlot ? -1 : currentSlot;
						AppSettings.accessExtras(controller2.number, data4, 4, 0);
						if (data4.defaultSim == -1) {
							selected = R.string.preferredsimnone;
						} else {
							selected = R.string.preferredsimnr;
						}
						AppSettings.refreshSimIcon(numberDetail.controller.context, null);
						// The toast shows the slot one-based, so a default of 1 displays 2. A
						// cleared default gives 0, shown with the no-preference text.
						slotIndex = 1 + data4.defaultSim;
						AppController controller3 = numberDetail.controller;
						// The current item's simSlot is saved before resetSimSlot(-1) and written
						// back to the current item afterwards.
						int entryField1 = controller3.currentItem.simSlot;
						controller3.resetSimSlot(-1);
						numberDetail.controller.currentItem.simSlot = entryField1;
					} else {
						selected = R.string.preferredsimnofull;
					}
					Context context3 = numberDetail.controller.context;
					String toastText = ViewUtils.getStringSafe(context3, selected);
					Toast.makeText(context3, String.format(toastText, Integer.valueOf(slotIndex)), Toast.LENGTH_LONG).show();
					return true;
				}
			} else {
				AppController controller3 = numberDetail.controller;
				ViewUtils.copyToClipboard(controller3.context, controller3.number);
			}
			return false;
		}
		default: {
			// Any other kind treats the target as a SmartNotifyPopup. Both closing the popup and
			// opening the car-mode preferences still return false.
			SmartNotifyPopup popup0 = (SmartNotifyPopup) target;
			switch (view.getId()) {
			case R.id.closenewswindow:
				popup0.closePopup(true);
				break;
			case R.id.carmodebutton:
				AppSettings.openPreferences(popup0.controller.context, R.xml.carmodeprefs, false);
				break;
			}
			return false;
		}
		}
	}
}
