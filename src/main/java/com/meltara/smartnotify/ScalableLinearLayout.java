/*
 * A LinearLayout that turns two-finger pinches into a text scale factor for the first page of the
 * attached SNFunctions and has it refresh the item text. Multi-touch events are taken from the
 * children and fed to a ScaleGestureDetector, while single-finger input still reaches the
 * children.
 */
package com.meltara.smartnotify;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class ScalableLinearLayout extends LinearLayout
{
  private ScaleGestureDetector mScaleDetector;
  private SNFunctions info;

  public ScalableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr,int defStyleRes) 
  {
      super(context, attrs, defStyleAttr,defStyleRes);
      Init(context);
  }
  
  public ScalableLinearLayout(Context context, AttributeSet attrs, int defStyle) 
  {
      super(context, attrs, defStyle);
      Init(context);
  }
  
  public ScalableLinearLayout(Context context, AttributeSet attrs) 
  {
      super(context, attrs);
      Init(context);
  }
  
  public ScalableLinearLayout(Context context) 
  {
      super(context);
      Init(context);
  }
  
  public void SetInfoFunctions(SNFunctions infofunctions)
  {
     info=infofunctions;   
  }
  
  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener 
  {
     @Override
     public boolean onScaleBegin(ScaleGestureDetector scaleDetector) 
     {
        return true; 
     }
	
    @SuppressLint("NewApi")
	@Override
    public boolean onScale(ScaleGestureDetector detector) 
    {   
    	// Pinches do nothing until SetInfoFunctions has supplied the SNFunctions and the SMS text
    	// size is positive, which also keeps the divisions below off zero.
    	if(info != null && Prefs.smssize > 0)
    	{
          float lastfactor=info.pages[0].mScaleFactor;
          info.pages[0].mScaleFactor *= detector.getScaleFactor();
	         
	      info.pages[0].mScaleFactor = Math.max(0.5f, Math.min(info.pages[0].mScaleFactor, 5.0f));
	         
	      // keep the resulting text size between 7 and 35
          if(info.GetSMSTextSize() > 0)
          {
            // Example: with Prefs.smssize 14, a factor of 3 (size 42) becomes 35/14 = 2.5, and 0.4
            // is first raised to 0.5 (size 7).
            if(info.pages[0].mScaleFactor * Prefs.smssize < 7)
	           info.pages[0].mScaleFactor=7.0f / Prefs.smssize;
	        if(info.pages[0].mScaleFactor * Prefs.smssize > 35)
	           info.pages[0].mScaleFactor=35.0f / Prefs.smssize;
          }
    			 
	      if(lastfactor != info.pages[info.selectedpage].mScaleFactor)
	         info.UpdateItemsText(0);
    	}
	     
	    return true;
    }
  }
	
  void Init(Context context)
  {
    mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());	
  }
	 
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev)
  {  	
     // Takes over the gesture once scaling is running or a second pointer goes down or up, so
     // pinches over child views still reach onTouchEvent.
     return mScaleDetector.isInProgress() || ev.getActionIndex() > 0 || super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) 
  {
     mScaleDetector.onTouchEvent(ev);
     return true;  // tell the system that we handled the event and no further processing is required 
  }
}
