package com.meltara.smartnotify;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Text view that never scrolls by itself and ends a press at once unless text is selected.
 */
public class TextViewWithLink extends TextView {

	public TextViewWithLink(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void scrollTo(int x, int y) {
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public final void onSelectionChanged(int selStart, int selEnd) {
		// A negative start means no selection.
		hasSelection = selStart > -1;
		super.onSelectionChanged(selStart, selEnd);
	}

	public boolean hasSelection;

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// Moves are not passed on, so dragging never scrolls or extends the selection.
		if (event.getAction() != MotionEvent.ACTION_MOVE) {
			result = super.onTouchEvent(event);
		}

		// Without a selection, a press is finished right away
		if (!hasSelection && event.getAction() == MotionEvent.ACTION_DOWN) {
			// create a fake up event and let the text view deal with
			// the ACTION_DOWN
			MotionEvent upEvent = MotionEvent.obtain(event);
			// The copied down event is turned into an up so the press completes immediately;
			// returning false lets a parent view handle the gesture.
			upEvent.setAction(MotionEvent.ACTION_UP);
			super.onTouchEvent(upEvent);
			return false;
		}

		return result;
	}
}
