/*
 * Builds context menus. With kind 0 it fills the menu for one HistoryItem from its type, viewType,
 * listIndex, deliveryStatus and flags. With any other kind it adds the overflow entries for a
 * SmartNotifyMain activity. Item ids name the action, and the same id is reused across branches
 * for the same action, such as 17 for delete, 13 for copy or select text, and 70 for the number
 * list. Both branches can write controller.selectedItem, so the chosen item is known once an entry
 * is picked.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SNNotificationService;
import com.meltara.smartnotify.SmartNotifyMain;

import java.util.ArrayList;

public final class NotifyContextMenuListener implements View.OnCreateContextMenuListener {
	public final Object target;
	public final int kind;
	
	
	public NotifyContextMenuListener(Object obj, int k) {
		kind = k;
		target = obj;
	}
	
	
	@Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		final int k = kind;
		final Object obj = target;
		switch (k) {
		case 0:
			HistoryItem item = (HistoryItem) obj;
			AppController controller = item.controller;
			
			int viewType = item.viewType;
			// Sets the controller's selected item before any menu is built, because the section
			// lookup on the next lines reads its listIndex.
			controller.selectedItem = item.parent;
			int type = item.type;
			ContactSection section = controller.sections[controller.selectedItem.listIndex];
			// A hidden section gets no menu at all, although selectedItem has already been changed
			// by then.
			if (section.hidden) return;
			// context menu
			String appName = null;
			if (type == 2) {
				// For type 2 the app name comes from the second part of item.number, looked up
				// among the known app entries. A failed lookup leaves the header without a title.
				String notifyKey = NotificationAccessibilityService.getSecondPart(item.number);
				AppInfo info = SNNotificationService.findAppEntry(notifyKey);
				if (info != null) {
					appName = info.name;
				}
			}
			if (type == 25) return;//no menu
			if (viewType != 2 && !ViewUtils.isEmpty(appName)) {
				menu.setHeaderTitle(appName);
			}
			
			// Flag 2 gates most entries below. Call and write message also need a viewType outside
			// 0 to 3.
			if (!item.hasFlag(2L) && 
				viewType != 1 && 
				viewType != 2 &&
				viewType != 3 &&
				viewType != 0
			) {
				//call functions
				menu.add(1, 3, 0, R.string.call);
				menu.add(1, 4, 0, R.string.writemessage);
			}
			//number list
			boolean numberList = viewType == 1 || controller.callsId == null || viewType == 2 || viewType == 3;
			if (numberList && !item.hasFlag(2L) && (viewType != 0 || item.listIndex == 1)) {
				if (type != 20 && (type != 26 && type != 0 && type != 1 || viewType != 2 && viewType != 3))
					menu.add(2, 70, 0, R.string.numberlist);
			}
			
			int deliveryStatus = item.deliveryStatus;
			// Statuses -10 through -13 skip every per-type entry in this block.
			if (!(deliveryStatus == -12 || 
				  deliveryStatus == -13 || 
				  deliveryStatus == -11 || 
				  deliveryStatus == -10
			)) {
				if (type != 0) {
					if (type == 1) {
						if (!(deliveryStatus == 11 || deliveryStatus == -10 ||
							  deliveryStatus == -13)
						){
							menu.add(1, 17, 0, R.string.delete);
						}
					} else if (type != 26) {
						if (type == 28 && !item.hasFlag(2L)) {
							menu.add(0, 13, 0, R.string.copynumber);
						}
					} else {
						menu.add(1, 17, 0, R.string.delete);
					}
				} else {
					
					// A type 0 item offers resend only with bit 0x40 set and flag 1024. Status -1
					// has every bit set, so it passes the bit test, and with a positive sentDelay
					// it is labelled send now instead.
					if ((deliveryStatus & 0x40) != 0) {
						if (item.hasFlag(1024L) && viewType != 1)
							menu.add(1, 80, 0, item.deliveryStatus == -1 && item.sentDelay > 0 ? R.string.sendnow : R.string.smssendagain);
					}
					menu.add(1, 17, 0, R.string.delete);
				}
			}

			//activity removal
			int deleteLabel;
			// Delete-all is used only for viewType 0 lists 0 and 2. Every other case gets delete
			// activity.
			if (viewType == 0) {
				if (item.listIndex == 0 || item.listIndex == 2) {
					deleteLabel = R.string.deleteall;
				} else {
					deleteLabel = R.string.deleteactivity;
				}
			} else {
				deleteLabel = R.string.deleteactivity;
			}
			
			// The delete entry (id 186) appears for type 28 in viewType 2, or for viewType 0 list
			// 1, list 0 when unknown numbers are skipped, or list 2 when spam is skipped and that
			// section has kind 0.
			boolean removable = false;
			if (!item.hasFlag(2L)) {
				if (viewType == 2 && type == 28) {
					removable = true;
				} else if (viewType == 0) {
					if (item.listIndex == 1) {
						removable = true;
					} else if (item.listIndex == 0 && AppSettings.skipUnknown) {
						removable = true;
					} else if (item.listIndex == 2 && AppSettings.skipSpam) {
						if (controller.sections[item.listIndex].kind == 0) {
							removable = true;
						}
					}
				}
			}
			// A non-removable, plain type 0 item with status 0 gets select text in place of the
			// delete entry.
			if (removable) {
				menu.add(1, 186, 0, deleteLabel);
			} else if (item.deliveryStatus == 0 && item.type == 0) {
				menu.add(0, 13, 0, R.string.selecttext);
			}
			if (item.type == 0) {
				menu.add(0, 29, 0, R.string.forwardsms);
			}
			
			// A note is offered for types 28, 0 and 1. Type 28 always qualifies, and types 0 and 1
			// qualify in a kind-4 section, in viewType 1, or with status -13.
			if (!item.hasFlag(2L) && 
				(type == 28 || type == 0 || type == 1) && 
				((controller.sections[item.listIndex].kind == 4) || 
				 viewType == 1 || type == 28 || item.deliveryStatus == -13)
			) {
				menu.add(0, 75, 0, R.string.note);
			}
			if (!item.hasFlag(2L)) {
				//menu when number is unknown
				if (item.hasFlag(4L)) {
					menu.add(0, 5, 0, R.string.addtocontacts);
					menu.add(0, 74, 0, ViewUtils.getStringSafe(item.context, R.string.searchon) + " Google");
				} else {
					// Contact detail is withheld when slotIndex is negative, for type 2 at slot 0,
					// for type 20, for types 0, 1 and 26 in viewTypes 2 and 3, and for viewType 0
					// outside list 1.
					if (!((type == 2 && item.slotIndex <= 0) || 
						   type == 20 || item.slotIndex <= -1 || 
						  ((type == 26 || type == 0 || type == 1) && 
						   (viewType == 2 || viewType == 3)) || 
						 (viewType == 0 && item.listIndex != 1)
					)) {
						menu.add(1, 6, 0, R.string.contactdetail);
						
						if (viewType != 0) {
							if (item.listIndex != 1 && viewType != 1)
								menu.add(1, 15, 0, R.string.editcontact);
						}
					}
				}
			}
			if (!item.hasFlag(2L)) {
				if (type == 1 || type == 0 || type == 28 || viewType == 2 || viewType == 3) {

					if (viewType != 2 && viewType != 3) {
						if (viewType == 0) {
							if (viewType == 0 && item.listIndex == 0) {
								menu.add(1, 20, 0, R.string.callhistory);
							}
						} else {
							menu.add(1, 20, 0, R.string.callhistory);
						}
					}
					// reminder holds for viewTypes 0 to 3, then is cleared for type 28 in viewType
					// 2.
					boolean reminder = viewType == 1 || viewType == 2 || viewType == 3 || viewType == 0;
					if (type == 28 && viewType == 2) reminder = false;
					if (reminder && !item.hasFlag(2L) && item.deliveryStatus != -10) {
						if (item.deliveryStatus != -12) {
							menu.add(1, 300, 0, R.string.reminder);
						}
						boolean addPendingItem = type == 1 || type == 0 || viewType != 1;
						if (addPendingItem && item.deliveryStatus != -13 && item.deliveryStatus != -12 && item.deliveryStatus != -11) {
							// Type 28 uses id 303 for set as pending, and other types use 302.
							if (type == 28) {
								menu.add(1, 303, 0, R.string.setaspending);
							} else {
								menu.add(1, 302, 0, R.string.setaspending);
							}
						}
					}
					if (viewType != 0) {
						if (type != 26 && type != 1 && type != 0 || viewType != 2 && viewType != 3)
							menu.add(1, 26, 0, R.string.sendcontact);
					}
					if (item.slotIndex >= 0 && !item.hasFlag(2L) && viewType == 2 && type == 28)
						menu.add(1, 185, 0, R.string.shortcut);
					if (type != 1 || viewType != 2) {
						menu.add(1, 19, 0, R.string.addtocalendar);
						menu.add(1, 25, 0, R.string.shareto);
					}
				}
			}
			// These entries do not depend on flag 2 and are added after all the others.
			if (type == 2 && item.slotIndex == -2 || type == 20) {
				menu.add(0, 13, 0, R.string.selecttext);
				menu.add(1, 19, 0, R.string.addtocalendar);
				menu.add(1, 25, 0, R.string.shareto);
			}
		break;
		default:
			SmartNotifyMain activity = (SmartNotifyMain) obj;
			// Entries are added only to an empty menu, so a menu that already has items is left
			// unchanged.
			if (menu.size() == 0) {
				AppController controller2 = activity.controller;
				// Page 1 or mode 1 counts as the main view and skips the selection entries.
				boolean main = controller2.currentPage == 1 || controller2.mode == 1;
				int active = controller2.currentPage;
				if (!main) {
					ContactSection section2 = controller2.sections[active];
					if (section2.kind != 4) {
						// In selection mode only the three selection actions are shown, and the
						// method returns before the common entries.
						if (section2.selectionMode) {
							menu.add(2, 51, 0, R.string.deleteselected);
							menu.add(2, 56, 0, R.string.invertselection);
							menu.add(2, 55, 0, R.string.cancelselection);
							return;
						}
						// Page 0 never offers select to delete.
						if (active != 0) {
							menu.add(2, 52, 0, R.string.selecttodelete);
						}
					}
				}
				AppController controller3 = activity.controller;
				// On page 2 with a callsId, the first entry of section 2 becomes the selected item
				// for the number list, contact detail and calendar entries.
				if (controller3.currentPage == 2 && controller3.callsId != null) {
					ArrayList items = controller3.sections[2].items;
					if (items != null && !items.isEmpty()) {
						// Uses the first entry of section 2 when the list has one.
						HistoryItem item2 = (HistoryItem) items.get(0);
						if (item2 != null) {
							activity.controller.selectedItem = item2;
							// A missing extra falls back to the recipient.
							if (item2.extra == null)
								item2.extra = item2.recipient;
							if (!item2.hasFlag(2L)) {
								menu.add(2, 70, 0, R.string.numberlist);
								menu.add(2, 6, 0, R.string.contactdetail);
								menu.add(1, 19, 0, R.string.addtocalendar);
							}
						}
					}
				}
				//swap labels according to car mode status
				menu.add(2, 167, 0, AppSettings.carMode ? R.string.carmodeoff : R.string.carmodeon);
				// These common entries appear whenever the menu was empty and selection mode did
				// not return early.
				menu.add(2, 16, 0, R.string.settings);
				menu.add(2, 66, 0, R.string.permissionssettings);
				menu.add(2, 64, 0, R.string.appearance);
				menu.add(2, 69, 0, R.string.dialer);
				menu.add(2, 67, 0, R.string.popupwindow);
				menu.add(2, 60, 0, R.string.numberlistall);

				menu.add(2, 61, 0, R.string.otherservices);
				menu.add(2, 65, 0, R.string.widgetsetting);
			}
		return;
		}
	}
}
