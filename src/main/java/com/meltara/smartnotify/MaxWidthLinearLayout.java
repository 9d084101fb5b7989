/*
 * LinearLayout that reads android:maxWidth once in its constructor and clamps the width it is
 * offered whenever it is measured.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Vertical layout of the call screen that grows no wider than android:maxWidth from its layout
 * file, so on a wide screen its content stays a column in the middle.
 */
public class MaxWidthLinearLayout extends LinearLayout {

  public final int maxWidth;

  public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // With no attributes, or no maxWidth among them, the cap stays 0 and measuring is left as it
    // is.
    int value = 0;
    if (attrs != null) {
      android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxWidth });
      value = a.getDimensionPixelSize(0, 0);
      a.recycle();
    }
    maxWidth = value;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    // The mode is kept and only the size is capped: an EXACTLY spec of 1200 px with maxWidth 600
    // becomes EXACTLY 600, while a spec of 500 px passes through.
    if (maxWidth > 0 && width > maxWidth) {
      widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
