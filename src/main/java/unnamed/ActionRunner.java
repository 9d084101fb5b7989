/*
 * Runs one of two actions on a HistoryItem, chosen by kind. Kind 0 clears the item's notification.
 * Kind 1 either moves the item to the pending list or sends a numbered quick reply, and then
 * clears it. Any other kind refreshes the controller's visible list. After a successful clear,
 * message 13 goes to the controller's handler when one is set.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import com.meltara.smartnotify.R;

public final class ActionRunner {
	public final int kind;
	public final HistoryItem owner;
	
	public ActionRunner(int kind, HistoryItem owner) {
		this.kind = kind;
		this.owner = owner;
	}
	
	public final void run(final int selectedIndex, boolean isLastFmModeTask) {
		HistoryItem owner = this.owner;
		switch (kind) {
			default:
				owner.controller.updateVisibleList(false);
				break;
			case 0:
				final boolean mDelete = owner.clearNotification();
				if (mDelete) {
					Handler mHandler = owner.controller.handler;
					if (mHandler != null) {
						mHandler.sendEmptyMessage(13);
					}
				}
				break;
			case 1:
				final Context context = owner.context;
				final AppController host = owner.controller;
				pendingCheck: {
					// Pending is tried when no reply is selected or isLastFmModeTask is set. Types
					// 0, 1, 26, 28, and 2 with a slotIndex other than -2 qualify, and leaving by
					// break pendingCheck skips the reply step even when a reply was selected.
					if (selectedIndex <= 0 || isLastFmModeTask) {
						int type = owner.type;
						final boolean autoReplay = type == 1
													|| type == 0
													|| type == 28	|| type == 26
													|| type == 2 && owner.slotIndex != -2;
						if (autoReplay) {
							String action;
							// Type 2 is stored as type -2 with an action string built from
							// notificationKey; the other qualifying types store a null action.
							if (type == 2 && owner.slotIndex != -2) {
								action = "X|0|0|0|0|0|" + owner.notificationKey + "|0";
								type = -2;
							} else {
								action = null;
							}
							
							boolean pendingAdded = type == -2 || type == 26 || type == 28 || type == 0 || type == 1;
							if (pendingAdded
									&& AppController.checkFeature(host.context, true, R.string.setaspending, host.mode, true)) {
								// The long literal keeps the product out of int range: 365 days is
								// 31,536,000,000 ms.
								AppSettings.schedulePending(owner.context, action, "PENDING", owner, type,
										System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000);
								ViewUtils.notifyMovedToPending(context, host.mode);
								AppSettings.updatePendingNotification(context);
							}
							break pendingCheck;
						}
					}
					
					if (selectedIndex > 0 && selectedIndex <= 10) {
						// selectedIndex is 1-based, so 3 reads QuickReplies[2].
						final int reply = AppSettings.QuickReplies[selectedIndex-1];
						host.sendReply(reply, owner.recipient, false);
					}
				}
				
				if (owner.clearNotification()) {
					Handler mHandler = host.handler;
					if (mHandler != null) {
						mHandler.sendEmptyMessage(13);
					}
				}
				break;
		}
	}
}
