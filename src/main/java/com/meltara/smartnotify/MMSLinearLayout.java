/*
 * Fixes a row's size once it is first laid out, so later measures reuse it. The measured height
 * goes into the HistoryItem's simId and the width into measuredWidth.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import unnamed.HistoryItem;

public class MMSLinearLayout extends LinearLayout {

  public HistoryItem sizeHolder;
  public boolean sizePending;
  
  public MMSLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public final void onLayout(boolean changed, int l, int t, int r, int b) {
    // Sizes are captured once, at the first layout after sizePending is set.
    if (sizeHolder != null && sizePending) {
      
      sizeHolder.simId = getMeasuredHeight();
      sizeHolder.measuredWidth = getMeasuredWidth();
      sizePending = false;
    }
    
    super.onLayout (changed, l, t, r, b);
  }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // A stored height above 0 forces both dimensions to EXACTLY the saved values; zero leaves
    // normal measuring.
    if (sizeHolder != null && sizeHolder.simId > 0) {

      heightMeasureSpec = View.MeasureSpec.makeMeasureSpec (sizeHolder.simId, View.MeasureSpec.EXACTLY);
      widthMeasureSpec = View.MeasureSpec.makeMeasureSpec (sizeHolder.measuredWidth, View.MeasureSpec.EXACTLY);
    }

    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
  }
}
