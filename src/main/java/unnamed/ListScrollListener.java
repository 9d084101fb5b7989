/*
 * Drives the date header over three list screens. While a list is actively scrolling, each change
 * of its first visible position maps that position to a history item. The item's formatted
 * timestamp is written into the dateheader view, and handler message 230 is pushed back to one
 * second later. onScrollStateChanged sets isScrolling, and on idle resets lastHeaderIndex to -1,
 * so updates happen only during scrolling and the first one afterwards always runs. Per-list state
 * lives in the controller's sections array: the main screen indexes it by list view id, and the
 * other screens use section 0.
 */
package unnamed;

import android.widget.AbsListView;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SmartNotifyMain;
import com.meltara.smartnotify.SmartNotifyNumberDetail;
import com.meltara.smartnotify.SmartNotifySMS;

// mode変数で挙動を変更
// (mode=0):SmartNotifyMain OnScrollListener
// (mode=1):SmartNotifyNumberDetail OnScrollListener
// (mode<>0 or 1): SmartNotifySMS onScrollListener
public final class ListScrollListener implements AbsListView.OnScrollListener {
    /**
     * Picks the switch branch in both callbacks; it must match the activity type of host or the
     * casts fail.
     */
    public final int mode;
    public final BaseActivity host;

    public ListScrollListener(BaseActivity baseActivity, int i) {
        this.mode=i;
        this.host = baseActivity;
    }

    /**
     * Per AbsListView, i is the first visible position and i3 the total item count; i2, the
     * visible count, is unused.
     */
    public final void onScroll(AbsListView absListView, int i, int i2, int i3) {
        switch (this.mode) {
            case 0:
                BaseActivity RELATIVE_LAYOUT2 = (SmartNotifyMain) this.host;
                int id = absListView.getId();
                HistoryItem historyItem;
                // Requires active scrolling and a non-empty item list. Skips the update when the
                // first position equals the last one handled, so a header is set at most once per
                // position.
                if (RELATIVE_LAYOUT2.controller.sections[id].isScrolling && RELATIVE_LAYOUT2.controller.sections[id].items != null && RELATIVE_LAYOUT2.controller.sections[id].items.size() != 0 && RELATIVE_LAYOUT2.controller.sections[id].lastHeaderIndex != i) {
                    // Stores the raw position before it is adjusted, so the next comparison uses
                    // the same scale.
                    RELATIVE_LAYOUT2.controller.sections[id].lastHeaderIndex = i;
                    // Steps back one: position 5 reads item 4, while position 0 stays 0.
                    if (i > 0) {
                        i--;
                    }
                    // Bounds guard, so a position past the item list leaves the header as it was.
                    if (i <= RELATIVE_LAYOUT2.controller.sections[id].items.size() - 1) {
                        historyItem = (HistoryItem) RELATIVE_LAYOUT2.controller.sections[id].items.get(i);
                        // Passes -1 as the type, whereas the other two modes pass the item's own
                        // type.
                        String t = ViewUtils.formatTimestamp(RELATIVE_LAYOUT2.controller.context, historyItem.timestamp, 5, -1, null);
                        ViewUtils.setTextViewContent(RELATIVE_LAYOUT2.controller.rootView, R.id.dateheader, t, true, -1, 0, RELATIVE_LAYOUT2.controller.getTextSize(1), null);
                        // Removing and re-sending delays message 230 until one second after the
                        // most recent header change.
                        RELATIVE_LAYOUT2.controller.handler.removeMessages(230);
                        RELATIVE_LAYOUT2.controller.handler.sendEmptyMessageDelayed(230, 1000);
                    }
                }
                break;
            case 1:
                BaseActivity relativeLayout = (SmartNotifyNumberDetail) this.host;
                ContactSection contactSection = relativeLayout.controller.sections[0];
                HistoryItem historyItem2;
                if (contactSection.isScrolling && relativeLayout.controller.sections[0].items != null && relativeLayout.controller.sections[0].items.size() != 0) {
                    ItemListAdapter baseAdapter = relativeLayout.controller.sections[0].adapter;
                    ContactSection contactSection2 = relativeLayout.controller.sections[0];
                    // Also requires an adapter, because the item is read through it rather than
                    // from the list directly.
                    if (contactSection2.lastHeaderIndex != i && baseAdapter != null) {
                        relativeLayout.controller.sections[0].lastHeaderIndex = i;
                        // Steps back two from position 2 upward (for example 5 → 3), one at
                        // position 1, and none at 0.
                        if (i > 1) {
                            i -= 2;
                        } else if (i > 0) {
                            i--;
                        }
                        if (i <= relativeLayout.controller.sections[0].items.size() - 1) {
                            // The index is bounded by the items list size rather than the
                            // adapter's count.
                            historyItem2 = (HistoryItem) baseAdapter.getItem(i);
                            String t2 = ViewUtils.formatTimestamp(relativeLayout.controller.context, historyItem2.timestamp, 5, historyItem2.type, null);
                            ViewUtils.setTextViewContent(relativeLayout.controller.rootView, R.id.dateheader, t2, true, -1, 0, relativeLayout.controller.getTextSize(1), null);
                            relativeLayout.controller.handler.removeMessages(230);
                            relativeLayout.controller.handler.sendEmptyMessageDelayed(230, 1000);
                        }
                    }
                }
                break;
            default:
                // Counts from the end: with 50 items and first position 10 this gives 40. After
                // the decrement below, item 39 is read, and lastHeaderIndex stores this derived
                // value, not the raw position.
                i = i3 - i;
                BaseActivity HistoryItemAdapter2 = (SmartNotifySMS) this.host;
                boolean booleanValue = HistoryItemAdapter2.controller.sections[0].isScrolling;
                HistoryItem historyItem3;
                if (booleanValue && HistoryItemAdapter2.controller.sections[0].items != null && HistoryItemAdapter2.controller.sections[0].items.size() != 0) {
                    if (HistoryItemAdapter2.controller.sections[0].lastHeaderIndex != i) {
                        HistoryItemAdapter2.controller.sections[0].lastHeaderIndex = i;
                        if (i > 0) {
                            i--;
                        }
                        if (i <= HistoryItemAdapter2.controller.sections[0].items.size() - 1) {
                            historyItem3 = (HistoryItem) HistoryItemAdapter2.controller.sections[0].items.get(i);
                            String t3 = ViewUtils.formatTimestamp(HistoryItemAdapter2.controller.context, historyItem3.timestamp, 5, historyItem3.type, null);
                            ViewUtils.setTextViewContent(HistoryItemAdapter2.controller.rootView, R.id.dateheader, t3, true, -1, 0, HistoryItemAdapter2.controller.getTextSize(1), null);
                            HistoryItemAdapter2.controller.handler.removeMessages(230);
                            HistoryItemAdapter2.controller.handler.sendEmptyMessageDelayed(230, 1000);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Here i is the scroll state, and 0 is AbsListView.SCROLL_STATE_IDLE.
     */
    public final void onScrollStateChanged(AbsListView absListView, int i) {
        switch (this.mode) {
            case 0:
                BaseActivity RELATIVE_LAYOUT = (SmartNotifyMain) this.host;
                AppController appController = RELATIVE_LAYOUT.controller;
                // Any non-idle state, touch scroll or fling, turns on header updates for that
                // list.
                if (i != 0) {
                    appController.sections[absListView.getId()].isScrolling = true;
                } else {
                    // -1 matches no position, so the next scroll after idle always refreshes the
                    // header.
                    appController.sections[absListView.getId()].lastHeaderIndex = -1;
                    RELATIVE_LAYOUT.controller.sections[absListView.getId()].isScrolling = false;

                }
                break;

            case 1:
                SmartNotifyNumberDetail smartNotifyNumberDetail = (SmartNotifyNumberDetail) this.host;
                appController = smartNotifyNumberDetail.controller;
                if (i != 0) {
                    appController.sections[0].isScrolling = true;
                } else {
                    ContactSection contactSection = appController.sections[0];
                    contactSection.lastHeaderIndex = -1;
                    contactSection.isScrolling = false;
                }
                break;
            default:
                AppController scrollController = ((SmartNotifySMS) this.host).controller;
                if (i != 0) {
                    scrollController.sections[0].isScrolling = true;
                } else {
                    ContactSection contactSection2 = scrollController.sections[0];
                    contactSection2.lastHeaderIndex = -1;
                    contactSection2.isScrolling = false;
                }
                break;
        }
    }
}
