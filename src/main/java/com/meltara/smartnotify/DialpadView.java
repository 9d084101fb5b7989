/*
 * Makes a portrait-only panel that the finger drags vertically between minY and maxY, moving the
 * view itself with setY. Both bounds are computed on the first dispatched event. A release faster
 * than 1000 px/s hands off to a DialpadFlinger, whose Scroller animates toward minY for upward
 * flings and maxY otherwise. Once a drag passes twice the system touch slop, events are turned
 * into cancels before children see them, so buttons under the finger do not fire.
 */
package com.meltara.smartnotify;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import app.util.NPFog;

import unnamed.DialpadFlinger;
import unnamed.ViewUtils;

public class DialpadView extends RelativeLayout {
  
  public final Context context;
  public final boolean landscape;
  /**
   * density is the pixel count of one dp; touchSlop is twice the system slop.
   */
  public final int density, touchSlop, maxFlingVelocity;
  public float touchStartY, velocityY;
  public float dragOffset = 0.0f;
  /**
   * -1 in minY means the bounds have not been measured yet.
   */
  public int position, minY = -1, maxY = -1;
  public int viewHeight;
  public boolean flinging;
  /**
   * 0 means pressed but not dragging, 2 dragging, 1 released.
   */
  public int dragState = 0;
  
  public VelocityTracker velocityTracker;
  public DialpadFlinger flinger;
  
  public DialpadView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    density = ViewUtils.dpToPx (context, 1);
    landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    ViewConfiguration configuration = ViewConfiguration.get(this.context);
    touchSlop = configuration.getScaledTouchSlop() * 2;
    maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
  }

  public int getRepairedSize () {
    return getHeight();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public float getRepairedY () {
    return getY();
  }

  // feed the velocity tracker with raw screen coordinates
  public final void trackVelocity(MotionEvent event) {
    if (velocityTracker != null) {
      float x = event.getX();
      float y = event.getY();
      // Raw screen coordinates are fed because the view moves with the finger, which would distort
      // local ones; the event is restored afterwards for the children.
      event.setLocation (event.getRawX(), event.getRawY());
      velocityTracker.addMovement (event);
      event.setLocation (x, y);
    }
  }

  @Override
  public final boolean dispatchTouchEvent(MotionEvent event) {

    if (this.landscape == false) {

      if (minY == -1) { // get minY
        minY = Math.round (getY());
        viewHeight = getRepairedSize();

        // get min/max
        int text2h = 0;
        View tv = findViewById (NPFog.d (R.id.text2));
        if (tv != null)
          text2h = tv.getHeight();

        int height = viewHeight, y = minY;
        // Without a measured text2, maxY is 90 % of height plus minY, e.g. 800 and 200 give 900;
        // otherwise 800 - 120 + 200 = 880 for a 120 px text2.
        if (text2h == 0) {
          height = Math.round (0.9f * (height + y));
          y = 0;
        }
        maxY = (height - text2h) + y;
      }

      float rawY = event.getRawY();
      switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN: {
          // The offset keeps the panel at the same distance from the finger, since rawY +
          // dragOffset is the new Y.
          dragOffset = getRepairedY() - rawY;
          dragState = 0;
          if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
          else
            velocityTracker.clear();
          // A new press stops any running fling.
          if (flinger != null && !flinger.scroller.isFinished()) {
            flinger.view.flinging = false;
            if (!flinger.scroller.isFinished())
              flinger.scroller.forceFinished (true);
          }
          touchStartY = rawY;
          trackVelocity(event);
          break;
        }

        case MotionEvent.ACTION_MOVE: {

          // Dragging starts only past the slop; after that every move follows the finger.
          if (Math.abs(rawY - touchStartY) > touchSlop || dragState == 2) {
            if (dragState == 0) {
              // The slop is removed once in the direction of travel so the panel does not jump,
              // e.g. slop 32 and a 40 px move down shift it 8 px.
              dragOffset -= touchSlop * (rawY - touchStartY < 1? -1 : 1);
            }
            setPosition (rawY + dragOffset);
            invalidate();
            dragState = 2;
          }
          trackVelocity(event);
          break;
        }

        case MotionEvent.ACTION_UP: {

          if (velocityTracker != null) {
            trackVelocity(event);
            // Velocity is in pixels per second, capped at the system maximum fling speed.
            velocityTracker.computeCurrentVelocity (1000, maxFlingVelocity);
            velocityY = velocityTracker.getYVelocity();
            velocityTracker.recycle();
            velocityTracker = null;

            if (dragState == 2 && velocityY * velocityY > 1000 * 1000) {

              if (flinger != null) {
                flinger.view.flinging = false;
                if (!flinger.scroller.isFinished())
                  flinger.scroller.forceFinished (true);
              } else {
                flinger = new DialpadFlinger (this);
              }

              DialpadFlinger f = flinger;
              int velocityY = Math.round (this.velocityY);
              Scroller scroller = f.scroller;
              DialpadView view = f.view;
              int start = Math.round (view.position);

              int y = view.maxY;
              if (velocityY < 0)
                y = view.minY;

              int r = Math.round (view.maxY);
              // The fling is bounded by minY and maxY, then its end is forced to the chosen edge.
              scroller.fling (0, start, 0, velocityY * 2, 0, 0, view.minY, r);
              scroller.setFinalY (y);

              // Extra time is distance over the larger of 500 dp/s and the speed, e.g. 600 px at
              // 2000 px/s with density 3 gives 300 ms.
              int duration = (int) (1000 * ((float)Math.abs(y - start) / Math.max(500 * view.density, Math.abs(velocityY))));
              scroller.extendDuration (duration);

              if (view.position == view.minY)
                view.setPosition (0f);

              f.lastY = start;
              view.flinging = true;
              flinger.run();
            }
          }
          dragState = 1;
          break;
        }
      }
    }

    // Children see a cancel, ending their press while the panel is being dragged.
    if (dragState == 2)
      event.setAction (MotionEvent.ACTION_CANCEL); // stop motion of children also

    return super.dispatchTouchEvent (event);
  }

  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void setPosition (float y) {

    // Y is clamped into [minY, maxY] before moving; position keeps the rounded result.
    if (y > maxY)
      y = maxY;
    if (y < minY)
      y = minY;

    setY (y);

    position = Math.round (y);
  }
}
