/*
 * Hosts a contact picker list that catches exceptions thrown during drawing, layout and touch
 * dispatch, consumes secondary-finger events, and passes touches to a pinch-scale detector. When a
 * finger starts dragging the list, a compact adapter that has a letter prefix set drops the
 * prefix, rebuilds its sections and pushes the new labels and positions into its alphabet
 * selector. Move events can also hide the keyboard once per gesture and collapse the main screen's
 * dialpad while that dialpad sits at its top position.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import unnamed.AppController;
import unnamed.AppSettings;
import unnamed.MainRef;
import unnamed.MenuListener;
import unnamed.ScaleListener;
import unnamed.ViewUtils;

public class ContactPickerListView extends ListView implements AbsListView.OnScrollListener {

    public AppController infoFunctions;
    public ContactPicker picker;
    public boolean selecting;

    public ScaleGestureDetector scaleDetector;

    public MenuListener touchCallback;
    public TextView indicator;
    public boolean touchCallbackEnabled, touchMoved;
    public boolean topRunEnabled;

    public ContactPickerListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnScrollListener(this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this, 0));
    }

    public ContactPickerListView(Context context) {
        super(context);
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException e) {
            Log.e("luna", "Ignore list view error ->" + e.toString());
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {

        // A non-zero action index marks a second finger going down or up; such events are reported
        // as handled and never reach the list.
        if (ev.getActionIndex() > 0)
            return true;

        boolean result = true;
        try {
            result = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            // A failing dispatch still reports the event as consumed, so the gesture stays with
            // this view.
            return true;
        }
        return result;
    }

    @Override
    public final void layoutChildren() {

        try {
            super.layoutChildren();
        } catch (Exception e) {
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {

        // While a pinch is in progress, or for secondary-finger events, the list intercepts so its
        // rows get no touches.
        if (scaleDetector.isInProgress() || ev.getActionIndex() > 0) {
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
            final int totalItemCount) {
    }

    @Override
    public final void onScrollStateChanged(final AbsListView view, final int scrollState) {

        // Only the start of a finger drag resets the prefix; flings and idle states are ignored.
        if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {

            selecting = false; // receives finger again, clear selecting flag
            ContactPickerAdapter adapter = null;
            ListAdapter la = getAdapter();
            if (la instanceof ContactPickerAdapter)
                adapter = (ContactPickerAdapter) la;

            // The rebuild runs only when a prefix is set and dirty is false; dirty is raised
            // afterwards, so later drag starts skip it until something else clears the flag.
            if (adapter != null && adapter.prefixLength > 0 && !adapter.dirty) {
                if (adapter.compact) {

                    adapter.prefixLength = 0;
                    adapter.letterPrefix = "";
                    adapter.dirty = false;
                    adapter.rebuildSections(false);
                    adapter.dirty = true;

                    AlphaSelector sel = adapter.alphaSelector;
                    if (sel != null) {
                        // The selector takes the rebuilt labels and positions and is left with no
                        // letter highlighted.
                        sel.setLetters(adapter.sectionLabels);
                        sel.letterPositions = adapter.sectionPositions;
                        sel.invalidate();
                        sel.selectedIndex = -1;

                        invalidateViews();
                    }
                }
            }
        }
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent ev) {

        int action = ev.getAction();

        // touchMoved limits keyboard hiding to the first move of a gesture; any non-move action
        // clears it again below.
        if (topRunEnabled) {
            if (picker != null) {
                if (touchMoved == false && action == MotionEvent.ACTION_MOVE) {
                    ViewUtils.hideKeyboard(picker);
                    touchMoved = true;
                }
            }
        }

        scaleDetector.onTouchEvent(ev);

        if (action != MotionEvent.ACTION_MOVE)
            touchMoved = false;

        if (touchCallbackEnabled) {

            // A press in the rightmost tenth of the width is refused, e.g. x above 900 on a 1000
            // px wide list.
            if (action == MotionEvent.ACTION_DOWN && ev.getX() > getWidth() * 0.9)
                return false;

            if (touchCallback != null && action == MotionEvent.ACTION_MOVE) {
                // The callback is cast to MainRef to reach the main screen, so it must be of that
                // type.
                SmartNotifyMain m = ((MainRef) touchCallback).main;
                if (AppSettings.keepDialpad == false) {
                    DialpadView dv = m.dialpadView;
                    // The dialpad collapses only at its top (position 0 or at or above minY), with
                    // contacts listed and the dialpad shown.
                    if ((dv.position == 0 || dv.position <= dv.minY)) {
                        if (m.contactAdapter.getCount() > 0 && m.dialpadShown) {
                            m.toggleDialpad(true, false, false);
                        }
                    }
                }
            }
        }

        return super.onTouchEvent(ev);
    }

    public void setInfoFunctions(final AppController info) {
        infoFunctions = info;
    }

    public void setOnTouchCallback(final MenuListener scrollChangeCallback) {
        touchCallback = scrollChangeCallback;
    }

    @Override
    public void setSelection(final int position) {
        // The flag marks a scroll started by code; a finger drag clears it in
        // onScrollStateChanged.
        selecting = true;
        super.setSelection(position);
    }

    public void setTopRunEnable(final boolean state) {
        // intentionally a no-op
    }
}
