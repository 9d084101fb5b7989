/*
 * RelativeLayout that installs its own SwipeTouchListener in the constructor and passes its
 * pressed state on to an outer frame once one is assigned.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import unnamed.SwipeTouchListener;

/**
 * Contact row that is swiped left or right to send a message or call; its touchHandler does the
 * swipe. itemFrame is the frame the row sits in, where the action behind the row is shown, and
 * shows the row's pressed state.
 */
public class SMSCallRelativeLayout extends RelativeLayout {

  public FrameLayout itemFrame;
  public final SwipeTouchListener touchHandler;

  public SMSCallRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchHandler = new SwipeTouchListener(this);
    // Any touch listener set on this row later replaces this one, and swiping stops working.
    setOnTouchListener(touchHandler);
  }

  /**
   * A disabled row is not swiped; it still takes clicks.
   */
  public void setDisabled(boolean disabled) {
    // Only the listener's flag changes; the listener stays attached.
    touchHandler.touchDisabled = disabled;
  }

  @Override
  public void dispatchSetPressed(boolean pressed) {
    super.dispatchSetPressed(pressed);
    // While itemFrame is null, the pressed state stays on this row alone.
    if (itemFrame != null) {
      itemFrame.setPressed(pressed);
    }
  }
}
