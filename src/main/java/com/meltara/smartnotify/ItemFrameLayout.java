/*
 * Clips the children of a frame to a rounded rectangle whose corners are 28 dp. The corner type
 * picks which corners are rounded, and the path is rebuilt whenever the size or the type changes;
 * drawing skips the clip when clippingDisabled is set.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import unnamed.ViewUtils;

public class ItemFrameLayout extends FrameLayout {

  public int viewWidth, viewHeight;
  public final float cornerRadius;
  public final Path clipPath;
  public int cornerType;
  public boolean clippingDisabled;
  
  public ItemFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    cornerRadius = ViewUtils.dpToPx (context, 28);
    clipPath = new Path();
  }

  public final void rebuildClipPath () {
    
    // Until the view has a non-zero size the path is left untouched.
    if (viewWidth != 0 && viewHeight != 0) {
      final Path path = this.clipPath;
      path.reset();
      RectF oval = new RectF (0, 0, viewWidth, viewHeight);
      float v = cornerRadius;

      switch (cornerType) {

        case 0:
        default:
          // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so
          // types 0 and any unlisted value round all four corners.
          path.addRoundRect (oval, new float[] {
            v, v, v, v, v, v, v, v, 
          } , Path.Direction.CW);
          break;
          
        case 2:
          // Type 2 rounds only the bottom corners, type 3 only the top, and type 4 none.
          path.addRoundRect (oval, new float[] {
            0, 0, 
            0, 0, 
            v, v, 
            v, v, 
          } , Path.Direction.CW);
          break;
          
        case 3:
          path.addRoundRect (oval, new float[] {
            v, v, 
            v, v, 
            0, 0, 
            0, 0, 
          } , Path.Direction.CW);
          break;
          
        case 4:
          path.addRoundRect (oval, new float[] {
            0, 0, 
            0, 0, 
            0, 0, 
            0, 0, 
          } , Path.Direction.CW);
          break;
      }
    }
    
  }

  @Override
  public final void dispatchDraw(Canvas canvas) {
    if (clipPath != null && !clippingDisabled)
      canvas.clipPath (clipPath);

    super.dispatchDraw (canvas);
  }

  @Override
  public final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged (w, h, oldw, oldh);

    viewWidth = w;
    viewHeight = h;

    rebuildClipPath();
  }

  public void setType (final int type) {
    cornerType = type;
    rebuildClipPath();
  }

}
