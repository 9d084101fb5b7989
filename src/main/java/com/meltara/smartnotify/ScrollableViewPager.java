/*
 * Wraps ViewPager with a canScroll switch that is checked on every touch. It also exposes three of
 * ViewPager's non-public methods by reflection through callPager.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Method;

/**
 * The main screen's pager: the library ViewPager whose swiping can be switched off (while the
 * dialpad's contact list is open).
 */
public class ScrollableViewPager extends ViewPager {
	private boolean canScroll = true;

	public ScrollableViewPager(Context context) {
		super(context);
	}

	public ScrollableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// With scrolling off, touches are neither intercepted nor consumed, so they go on to the
		// children or parents; setCurrentItem still turns pages from code.
		return canScroll && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return canScroll && super.onTouchEvent(event);
	}

	/**
	 * ViewPager's own package-private steps, for the app classes that R8 merged with ViewPager's
	 * runnables and listeners (end of scroll: setScrollState then populate; adapter change:
	 * refresh).
	 */
	public void setScrollState(int state) {
		callPager("setScrollState", new Class<?>[] {int.class}, state);
	}

	public void populate() {
		callPager("populate", new Class<?>[0]);
	}

	public void refresh() {
		callPager("dataSetChanged", new Class<?>[0]);
	}

	private void callPager(String name, Class<?>[] types, Object... args) {
		try {
			// getDeclaredMethod searches only ViewPager itself, so the name and parameter types
			// must match its declaration exactly; the lookup is repeated on every call.
			Method method = ViewPager.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			method.invoke(this, args);
		} catch (ReflectiveOperationException e) {
			// A missing method, a refused access or an exception thrown inside the method is
			// rethrown unchecked, so a mismatch fails at its first call.
			throw new IllegalStateException(e);
		}
	}
}
