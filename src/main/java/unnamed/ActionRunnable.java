/*
 * Runs one deferred action chosen by an integer code, casting the stored target to whatever type
 * that code expects. The codes cover five jobs: sliding out a service overlay, scrolling a
 * ScrollView down, sending an internal broadcast, deleting history entries and then scheduling a
 * controller handler message, and resetting a ScrollableViewPager. Construct it with a target of
 * the right type for the code, or run throws ClassCastException. Case 0 can re-post the same
 * instance to retry later.
 */
package unnamed;

import android.content.Context;
import android.widget.ScrollView;
import android.widget.Toast;

import com.meltara.smartnotify.BackgroundService;
import com.meltara.smartnotify.R;
import com.meltara.smartnotify.ScrollableViewPager;
import com.meltara.smartnotify.SmartNotifyNumberDetail;

public final class ActionRunnable implements Runnable {
    /**
     * Selects the switch branch in run, and with it the type that target must have.
     */
    public final int action;
    public final Object target;

    public ActionRunnable(Object object, int i) {
        this.action=i;
        this.target=object;
    }

    public final void run() {
        switch(this.action){
            case 0:
                ActionReceiver2 actionReceiver2=(ActionReceiver2)this.target;
                BackgroundService backgroundService = ((BackgroundService) actionReceiver2.target);
                try {
                    long j = System.currentTimeMillis();
                    // Cancels any pending overlayListener callback before deciding whether to hide
                    // the overlay now.
                    backgroundService.handler.removeCallbacks(backgroundService.overlayListener);
                    // Acts only once the current time has passed lastToastTime; otherwise this
                    // runnable is retried.
                    if (j - BackgroundService.lastToastTime > 0) {
                        // A zero overlayState means there is no overlay to slide out, so nothing
                        // happens.
                        if (backgroundService.overlayState != 0) {
                            backgroundService.slideOutOverlay();
                            break;
                        }
                    } else {
                        // Re-posts this same runnable, so the check repeats every 3 seconds until
                        // lastToastTime has passed.
                        backgroundService.handler.postDelayed(this, 3000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Scrolling to the view's height pushes past the content; ScrollView clamps scrollTo
            // to its maximum scroll, which leaves it at the bottom.
            case 1:
                ((ScrollView)this.target).scrollTo(0, ((ScrollView)this.target).getHeight());
                break;

            case 2:
                ViewUtils.sendInternalBroadcast((Context) this.target, "SMARTNOTIFY.SAVEMISSEDCALL");
                break;
            case 3:
                // The target is a DialogClickListener, and its main activity holds the controller
                // whose selectedItem is acted on.
                BaseActivity smartNotifySMS = ((DialogClickListener) this.target).main;
                HistoryItem historyItem =smartNotifySMS.controller.selectedItem;
                // With nothing selected, nothing is deleted and no follow-up message is sent.
                if (historyItem != null) {
                    // Slots 1 and 2 delete type-1 entries. Flag 2 narrows this to a single entry
                    // matched by type and label instead of every type-1 entry for the recipient.
                    if (historyItem.simSlot == 1 || historyItem.simSlot == 2) {
                        if (historyItem.hasFlag(2L)) {
                            smartNotifySMS.controller.deleteEntry(historyItem.type, historyItem.label);
                        } else {
                            smartNotifySMS.controller.deleteEntries(1, false, historyItem.recipient, -1);
                        }
                    }
                    // Types 0 and 26, each with both boolean variants, are deleted only when this
                    // app is the default SMS app; otherwise a toast is shown instead. Slot 1
                    // passes both slot checks, so it deletes from both groups.
                    if (AppSettings.isDefaultSmsApp(smartNotifySMS.controller.context)) {
                        if (historyItem.simSlot == 1 || historyItem.simSlot == 0) {
                            smartNotifySMS.controller.deleteEntries(0, false, historyItem.recipient, -1);
                            smartNotifySMS.controller.deleteEntries(0, true, historyItem.recipient, -1);
                            smartNotifySMS.controller.deleteEntries(26, true, historyItem.recipient, -1);
                            smartNotifySMS.controller.deleteEntries(26, false, historyItem.recipient, -1);
                        }
                    } else {
                        Context v = smartNotifySMS.controller.context;
                        Utils.showToast(v, R.string.kitkatsmsdelete, v, Toast.LENGTH_LONG);
                    }
                    // Message 152 is sent 2 seconds later whether or not anything was deleted.
                    smartNotifySMS.controller.handler.sendEmptyMessageDelayed(152, 2000);
                }
                break;
            case 4:
                SmartNotifyNumberDetail smartNotifyNumberDetail = (SmartNotifyNumberDetail) ((ConfirmClickListener) this.target).target;
                // Unlike case 3, type-1 entries for the detail screen's number are always deleted,
                // with no slot check.
                smartNotifyNumberDetail.controller.deleteEntries(1, false, smartNotifyNumberDetail.controller.number, -1);
                if (AppSettings.isDefaultSmsApp(smartNotifyNumberDetail.controller.context)) {
                    smartNotifyNumberDetail.controller.deleteEntries(0, false, smartNotifyNumberDetail.controller.number, -1);
                    smartNotifyNumberDetail.controller.deleteEntries(0, true, smartNotifyNumberDetail.controller.number, -1);
                    smartNotifyNumberDetail.controller.deleteEntries(26, true, smartNotifyNumberDetail.controller.number, -1);
                    smartNotifyNumberDetail.controller.deleteEntries(26, false, smartNotifyNumberDetail.controller.number, -1);
                } else {
                    Context v2 = smartNotifyNumberDetail.controller.context;
                    Utils.showToast(v2, R.string.kitkatsmsdelete, v2, Toast.LENGTH_LONG);
                }
                // Message 159 follows 2 seconds later in every path of this case.
                smartNotifyNumberDetail.controller.handler.sendEmptyMessageDelayed(159, 2000);

                break;

            // Any other code treats the target as a ScrollableViewPager, resetting it to idle and
            // repopulating it.
            default:
                ScrollableViewPager tabPager = (ScrollableViewPager)this.target;
                // The scroll state is set back to 0 before populate runs.
                tabPager.setScrollState(0);
                tabPager.populate();
                break;
        }
    }
}
