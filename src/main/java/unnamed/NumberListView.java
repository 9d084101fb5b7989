/*
 * onTouchEvent drives the pull: a move at the top grows the header's visible height and returns
 * early, keeping the event from the ListView, while a release may call onRefresh and then hands
 * the collapse to the Scroller. computeScroll replays that Scroller frame by frame until the
 * header is back at zero height. lastY keeps the previous raw Y between events, and -1 means no
 * gesture is tracked. The header exists only when noHeader was false, so every path that touches
 * it checks for null first.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SmartNotifyMain;
import com.meltara.smartnotify.SmartNotifyNumberDetail;
import com.meltara.smartnotify.SmartNotifySMS;

/**
 * List of history items that can be pulled down at its top. Its first row is a ListHeaderView that
 * grows with the pull; released beyond the ready height, the list calls its listener's onRefresh.
 * The list also hides the soft keyboard of its screen when a finger starts to scroll it, gives the
 * view above it (topView) a shadow while it is scrolled away from the top, and, stacked from the
 * bottom (fromBottom), keeps its last row in view when it gets smaller.
 */
public final class NumberListView extends ListView {

    public final AppController controller;
    public final ListHeaderView header;
    public final Scroller scroller;
    public final int readyHeight;
    public SelectionListener listener;
    public boolean pullEnabled = true;
    /** Lets the header stretch under a pull even when pulling does not refresh. */
    public boolean headerVisible;
    public boolean fromBottom;
    public boolean isFirstPage;
    public SmartNotifyMain mainActivity;
    public SmartNotifyNumberDetail host;
    public SmartNotifySMS owner;
    public View topView;
    public float lastY = -1;
    /**
     * Reset on each ACTION_DOWN so the keyboard is hidden once per gesture, on its first move.
     */
    public boolean touchMoved;

    /**
     * noHeader leaves the pull header out.
     */
    public NumberListView(Context context, AppController controller, boolean noHeader) {
        super(context);
        this.controller = controller;
        scroller = new Scroller(context);
        readyHeight = ViewUtils.dpToPx(context, 60);
        // Without a header, setPullRefreshEnable can never turn pulling back on.
        if (noHeader) {
            header = null;
            pullEnabled = false;
            return;
        }
        header = new ListHeaderView(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.contentView = new LinearLayout(context);
        header.contentView.setGravity(Gravity.CENTER);
        header.hintText = new TextView(context);
        header.hintText.setText(R.string.searchcontact);
        header.contentView.addView(header.hintText);
        header.addView(header.contentView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Added as a non-selectable header, so it is always list position 0.
        addHeaderView(header, null, false);
    }

    public final void setPullRefreshEnable(boolean enable) {
        pullEnabled = enable && header != null;
        if (header != null) {
            header.hintText.setVisibility(pullEnabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public final void setXListViewListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // A move can arrive with lastY at -1 after a reset; seeding it here gives that first move
        // a delta of 0.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                touchMoved = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (!touchMoved) {
                    touchMoved = true;
                    hideKeyboard();
                }
                // The header follows the finger only while row 0 is on screen and the header is
                // already open or the finger moves down; a move up on a closed header falls
                // through to normal scrolling.
                if (canPull() && getFirstVisiblePosition() == 0
                        && (header.getVisiableHeight() > 0 || deltaY > 0)) {
                    // The header grows at a little over half the finger's speed.
                    header.setVisiableHeight(header.getVisiableHeight() + Math.round(deltaY / 1.8f));
                    if (pullEnabled) {
                        // Example: with nothing open, a 90 px downward move adds round(90 / 1.8) =
                        // 50 px; the state becomes 1 only once the visible height passes
                        // readyHeight.
                        header.setState(header.getVisiableHeight() > readyHeight ? 1 : 0);
                    }
                    // Pinning row 0 keeps the list still while the header grows, and returning
                    // true skips ListView's own handling of this move.
                    setSelection(0);
                    return true;
                }
                break;
            }
            default:
                lastY = -1;
                if (header != null && header.getVisiableHeight() > 0) {
                    // A stretch that headerVisible allows while pulling is disabled collapses
                    // without refreshing.
                    if (pullEnabled && header.getVisiableHeight() > readyHeight && listener != null) {
                        listener.onRefresh();
                    }
                    header.setState(0);
                    int height = header.getVisiableHeight();
                    // Runs from the current height down to 0 over 400 ms; computeScroll applies
                    // each step.
                    scroller.startScroll(0, height, 0, -height, 400);
                    invalidate();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    public final boolean canPull() {
        return header != null && !fromBottom && (pullEnabled || headerVisible);
    }

    public final void hideKeyboard() {
        // The first page uses mainActivity; otherwise host is preferred to owner.
        BaseActivity activity = isFirstPage ? mainActivity : host != null ? host : owner;
        if (activity != null) {
            ViewUtils.hideKeyboard(activity);
        }
    }

    @Override
    public final void computeScroll() {
        if (header != null && scroller.computeScrollOffset()) {
            header.setVisiableHeight(scroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (topView != null) {
            // canScrollVertically(-1) is true while the list is not at its top, which gives 4 dp
            // of elevation; at the top it is 0.
            topView.setElevation(canScrollVertically(-1) ? ViewUtils.dpToPx(getContext(), 4) : 0);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (fromBottom && h < oldh && getCount() > 0) {
            setSelection(getCount() - 1);
        }
    }
}
