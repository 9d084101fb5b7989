/*
 * Square image button whose side follows its measured width, clamped between a minimum and a
 * maximum size (60 and 90 dp by default).
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import unnamed.ViewUtils;

public class CallButton extends ImageView {
	public int minSize, maxSize;
	/**
	 * Size of one dp in pixels.
	 */
	public final int dpUnit;
	public CallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		dpUnit = ViewUtils.dpToPx(context, 1);
		minSize = dpUnit * 60;
		maxSize = dpUnit * 90;
	}
	public final void setSizeLimits(int minSize, int maxSize) {
		// Sizes arrive in dp, and -1 keeps the current limit. Padding is 2/15 of the minimum, so
		// 60 dp at density 3 gives 180 px and 24 px of padding.
		this.minSize = (minSize != -1 ? minSize * dpUnit : this.minSize);
		this.maxSize = (maxSize != -1 ? maxSize * dpUnit : this.maxSize);
		int paddingSize = Math.round(this.minSize * 0.13333334f);
		setPadding(paddingSize, paddingSize
				, paddingSize, paddingSize);
	}
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Change size if needed
		int size = getMeasuredWidth();
		if (size <  minSize) size = minSize;
		if (size > maxSize) size = maxSize;
		setMeasuredDimension(size, size);
	}
	public void setTransparent(boolean transparent) {
		setAlpha(transparent ? 0.75f : 1f);
	}
}
