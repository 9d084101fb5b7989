/*
 * Every measure pass replaces the height spec with an AT_MOST spec of maxHeight, or of a huge size
 * when maxHeight is 0, so GridView sizes itself to its content up to that limit.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid that lays out all its rows at full height instead of scrolling, so it can sit inside a
 * list or a scroll view. With a maximum height the grid stops growing there and scrolls its rows.
 */
public class StaticGridView extends GridView {

  /**
   * 0 or less means no limit.
   */
  public int maxHeight;

  public StaticGridView(Context context) {
    super(context);
  }

  public StaticGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
    requestLayout();
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // An AT_MOST spec with the largest size makes GridView measure every row.
    int height = maxHeight > 0 ? maxHeight : Integer.MAX_VALUE >> 2;
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
  }
}
