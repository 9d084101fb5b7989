/*
 * TextView that refuses touches: dispatchTouchEvent returns false without dispatching, so the view
 * itself never consumes any touch event.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class NoTouchableTextView extends TextView {

	public NoTouchableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	  
	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		  
		return false;
	}
}
