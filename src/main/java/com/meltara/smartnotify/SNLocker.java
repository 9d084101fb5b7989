/*
 * A full-screen lock view that draws a circled padlock icon at a rest point (half the width, 80%
 * of the height) and lets the user drag it away to unlock. onMeasure stores the view size and
 * resets the icon to rest, onTouchEvent tracks the drag as fractions of that size, and onDraw
 * picks the icon, circle colour and backdrop from the drag state and distance. Releasing far
 * enough calls Unlock, which hides the view and frees the activity's orientation; Lock reverses
 * both, using the activity given to SetActivity.
 */
package com.meltara.smartnotify;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import unnamed.ViewUtils;

class SNLocker extends View 
{
	Bitmap firstbitmap;
	Bitmap unlockbitmap;
	Bitmap lockbitmap;
	GradientDrawable gd;
	Rect screenrect;
	
	int locksizex;
	int locksizey;
	
	int lockcolor;
	int unlockcolor;
	
	private final Paint paint;
	
	boolean isdragged;
	public boolean locked = true;
	
	/**
	 * Static, so every instance shares the last measured size; both are zero until onMeasure runs.
	 */
	static int screenwidth;
	static int screenheight;
	
	/**
	 * Position as fractions of the view size rather than pixels, so it survives a change of size.
	 */
	float posx = 0;
	float posy = 0;
	
	final float lockpositionx = 0.5f;
	final float lockpositiony = 0.8f;
	
	Activity activity;
	
	public SNLocker(final Context context, final AttributeSet attrs) 
	{
		super(context, attrs);

		paint = new Paint();
		paint.setColor(Color.rgb(255, 255, 255));
		paint.setAntiAlias(true);
		paint.setStrokeWidth(4.0f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap( Paint.Cap.ROUND);	
		paint.setAlpha(240);		

		lockcolor = Color.rgb(255, 200, 200);
		unlockcolor = Color.rgb(200, 255, 200);
		
		firstbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.device_access_secure);
		unlockbitmap = ViewUtils.tintBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.device_access_not_secure), unlockcolor);
		lockbitmap = ViewUtils.tintBitmap(firstbitmap, lockcolor);
		
		// If either tinted bitmap is null, the icon sizes stay zero.
		if(lockbitmap!=null&&unlockbitmap!=null)
		{
			int[] colors = {Color.parseColor("#00000000"),Color.parseColor("#40000000")};
			gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		
			locksizex = lockbitmap.getWidth();
			locksizey = lockbitmap.getHeight();		
		}
		
	}
	
	float GetDistance()
	{
		// Distance in fractional units mixing both axes, e.g. dragging from (0.5, 0.8) to (0.5,
		// 0.5) gives 0.3, beyond the 0.25 unlock threshold.
		return (float)Math.sqrt((posx-lockpositionx)*(posx-lockpositionx)+(posy-lockpositiony)*(posy-lockpositiony));
	}
	
	@Override  
    public boolean onTouchEvent(MotionEvent event) 
    {
		if(event.getAction()==MotionEvent.ACTION_MOVE&&isdragged)
		{
			posx = event.getX()/screenwidth;
			posy = event.getY()/screenheight;
		   invalidate();
		}
		
		if(event.getAction()==MotionEvent.ACTION_UP&&isdragged)
		{
		   isdragged = false;
		   // The icon returns to rest even after unlocking, so it is in place when Lock shows the
		   // view again.
		   if(GetDistance()>0.25f)
			   Unlock();
		   posx = lockpositionx;
		   posy = lockpositiony;
		   invalidate();
		}
		
		if(event.getAction()==MotionEvent.ACTION_DOWN) 
		{
		   int myx = Math.round(event.getX());
		   int myy = Math.round(event.getY());
		   
		   int x = Math.round(posx*screenwidth);   
		   int y = Math.round(posy*screenheight);   
		   
		   // The hit box reaches 1.2 icon sizes each side of the centre, e.g. a 100 px icon gives
		   // a 240 px square to grab.
		   int getsizex = Math.round(locksizex*1.2f);
		   int getsizey = Math.round(locksizey*1.2f);
		   
		   Rect rect = new Rect(x-getsizex,y-getsizey,x+getsizex,y+getsizey);
		   
		   if(rect.contains(myx, myy))
		   {		   
			   isdragged = true;
			   invalidate();
		   }
		   
		   invalidate();
		}
		
        return true;
    }
	
	public void SetActivity(final Activity activity)
	{
		this.activity = activity;
	}
	
	public void Unlock()
	{
		setVisibility(View.GONE);
		locked = false;
		if(activity!=null)
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);    
	}
	
	public void Lock()
	{
		setVisibility(View.VISIBLE);
		locked = true;
		if(activity!=null)
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}
	  
	
	@Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) 
	{ 
		screenwidth = MeasureSpec.getSize(widthMeasureSpec);
		screenheight= MeasureSpec.getSize(heightMeasureSpec);
		
		// Every measure pass snaps the icon back to rest, cancelling any drag offset.
		posx = lockpositionx;
		posy = lockpositiony;

		screenrect = new Rect(0,0,screenwidth,screenheight);
		
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
    protected void onDraw(final Canvas canvas) 
	{   
		super.onDraw(canvas);
		
		float radius = locksizex;
		
		Bitmap bmp = firstbitmap;
		
		final float dst = GetDistance();
		
		int color2 = Color.argb(45, 0, 0, 0);
		int circlecolor = Color.rgb(255, 255, 255);
		
		if(isdragged)
		{
			circlecolor = lockcolor;
			bmp = lockbitmap;
			radius = radius*1.1f;
		}
		
		// Same threshold as the release test, so the unlock icon shows exactly when letting go
		// would unlock; the dark backdrop is drawn only below it.
		if(dst>0.25f)
		{
			circlecolor = unlockcolor;
			bmp = unlockbitmap;			
		}
		else
		{
			gd.setBounds(screenrect);
			gd.draw(canvas);  
			
		}
		
		paint.setColor(circlecolor);
		canvas.drawCircle(posx*screenwidth, posy*screenheight, radius, paint);
		
		if(bmp!=null)
			canvas.drawBitmap(bmp, posx*screenwidth-locksizex/2,posy*screenheight-locksizey/2, paint);
	}
}
