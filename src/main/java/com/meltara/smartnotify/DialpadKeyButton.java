/*
 * Frame-based dialpad key that reports itself to accessibility services as a Button, so screen
 * readers announce a pressable control rather than a layout.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * One key of the dialpad: a frame holding the digit, its letters and an optional quick call
 * photo. The whole key is clicked and long-clicked, and accessibility services see it as one
 * button labelled with its content description.
 */
public class DialpadKeyButton extends FrameLayout {

  public DialpadKeyButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Set after the super constructor has applied the XML attributes, so every key is clickable
    // and long-clickable whatever its layout says.
    setClickable(true);
    setLongClickable(true);
  }

  @Override
  public CharSequence getAccessibilityClassName() {
    // Both hooks report Button, so the class name matches wherever an accessibility service reads
    // it.
    return Button.class.getName();
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    info.setClassName(Button.class.getName());
  }
}
