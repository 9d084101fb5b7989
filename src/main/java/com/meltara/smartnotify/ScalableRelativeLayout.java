/*
 * Feeds its touches to a pinch-scale detector whose ScaleListener is built with this view. During
 * a scale gesture, or once a second pointer is involved, it takes the touch stream from its
 * children.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import unnamed.AppController;
import unnamed.ScaleListener;

public class ScalableRelativeLayout extends RelativeLayout {
		
	    public AppController infoFunctions;
	    public final ScaleGestureDetector scaleDetector;
	
		public ScalableRelativeLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this, 2));
		} 
		

		@Override
	    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
	        // An action index above 0 means a later pointer went down or up, such as the second
	        // finger of a pinch.
	        if (!this.scaleDetector.isInProgress() && motionEvent.getActionIndex() <= 0) {
	        	return super.onInterceptTouchEvent(motionEvent);
	        }
	        return true;
	    }
		
	    @Override 
	    public final boolean onTouchEvent(MotionEvent event) {
	    	scaleDetector.onTouchEvent(event);
	 	    return true; //Handled
	    }	
	    
	    public void setInfoFunctions(AppController functions) {
			this.infoFunctions = functions;
		}
}
