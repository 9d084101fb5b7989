/*
 * Frame that watches focus moving among its descendants and, once the window field is set, adds
 * FLAG_DISMISS_KEYGUARD to that window as soon as an EditText gains focus.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Root frame of the popup window. While the popup is shown over the lock screen, window holds its
 * window: once a text field takes the focus to write a message, the keyguard is dismissed, as the
 * popup does when it writes a reply itself.
 */
public class MyFrameLayout extends FrameLayout {

  public Window window;

  public MyFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void requestChildFocus(View child, View focused) {
    super.requestChildFocus(child, focused);
    // The flag is only added, never cleared here, so it stays on the window after focus moves
    // away; a null window turns the behaviour off.
    if (window != null && focused instanceof EditText) {
      window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }
  }
}
