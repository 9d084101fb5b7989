/*
 * Header layout that watches touches for a horizontal swipe and turns the attached pager by one
 * page. onInterceptTouchEvent records the down point and takes over the gesture once horizontal
 * motion passes the threshold and exceeds vertical motion. onTouchEvent then decides at ACTION_UP
 * whether the pager moves. downX, downY and swiping are shared between the two methods.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * Main-screen page header above the page pager (hidden with the top bar while the dialpad is
 * opened from a dial start). A horizontal swipe on it turns the pager one page in the swipe
 * direction.
 */
public class SlidingRelativeLayout extends RelativeLayout {

  public ScrollableViewPager pager;
  public final int touchSlop;
  public float downX, downY;
  public boolean swiping;

  public SlidingRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Doubled so taps and small drags still reach the children: at a slop of 8 px a swipe needs
    // more than 16 px.
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Without a pager, touches pass straight to the children.
    if (pager == null) {
      return false;
    }
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = ev.getX();
        downY = ev.getY();
        swiping = true;
        return false;
      case MotionEvent.ACTION_MOVE:
        if (swiping) {
          float dx = ev.getX() - downX;
          float dy = ev.getY() - downY;
          // Returning true makes the following events of the gesture go to onTouchEvent: dx 40 and
          // dy 10 with a threshold of 16 take the gesture, while dx 40 and dy 50 do not.
          return Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy);
        }
        return false;
      default:
        // Up, cancel and pointer events end the tracking.
        swiping = false;
        return false;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Without a tracked gesture the layout falls back to normal handling.
    if (pager == null || !swiping) {
      return super.onTouchEvent(ev);
    }
    int action = ev.getActionMasked();
    if (action == MotionEvent.ACTION_UP) {
      float dx = ev.getX() - downX;
      float dy = ev.getY() - downY;
      // A swipe to the left shows the next page, one to the right the previous one.
      int page = pager.getCurrentItem() + (dx < 0 ? 1 : -1);
      // The release test repeats the intercept test, and the page must lie within the adapter's
      // range, so a right swipe on the first page does nothing.
      if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
          && pager.getAdapter() != null && page >= 0 && page < pager.getAdapter().getCount()) {
        pager.setCurrentItem(page);
      }
      swiping = false;
    } else if (action == MotionEvent.ACTION_CANCEL) {
      swiping = false;
    }
    // Every event is consumed while tracking so that the rest of the gesture keeps arriving here.
    return true;
  }
}
