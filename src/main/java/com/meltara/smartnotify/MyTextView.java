package com.meltara.smartnotify;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

// TextView that only keeps a touch press while the touch lands on a link
public class MyTextView extends TextView {
	Context mycontext;
	boolean islink;
	float lastx=0,lasty=0;
	
	public MyTextView(Context context) {
		super(context);
		mycontext=context;
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mycontext=context;
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mycontext=context;
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		if (selStart>-1) 
			islink=true;
		else
			islink=false;
	  super.onSelectionChanged(selStart, selEnd);
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	  boolean result = false;
	  
	  switch(event.getAction()) {
	    // Move events are never passed on, so dragging never changes the selection.
	    case MotionEvent.ACTION_MOVE: 
	    	return(false);    	    
	    default:
		    result = super.onTouchEvent(event);
	  }

	  // outside a link, end the press at once and leave the event unconsumed
	  if (islink==false && event.getAction()==MotionEvent.ACTION_DOWN) {
		  // The copied event, sent as ACTION_UP, closes the press the DOWN began.
		  MotionEvent mecancel=MotionEvent.obtain(event);
		  mecancel.setAction(MotionEvent.ACTION_UP);
		  super.onTouchEvent(mecancel);
		  return(false);
	  }
	  return result;
	}
	
}
