/*
 * setCircle, setSquare and setBorder store the shape options, then ask for a redraw or, for
 * square, a new measure. onMeasure copies the measured width into the height. onDraw clips the
 * image to the circle or rounded rectangle path and then strokes that same path as the border
 * after the clip is lifted.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Contact image that measures square (height = width) unless square is switched off. Its content
 * is clipped to a circle, or to a rectangle with rounded corners, and a border can be drawn round
 * it.
 */
public class SquareImageView extends ImageView {

  /**
   * True clips to a circle, false to the rounded rectangle of cornerRadius.
   */
  public boolean circle;
  public boolean square = true;
  public int borderWidth;
  public int cornerRadius;
  public int borderColor;
  /**
   * Rebuilt on every draw and used for both the clip and the border stroke.
   */
  public final Path clipPath = new Path();
  public final RectF bounds = new RectF();
  public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public SquareImageView(Context context) {
    super(context);
  }

  public SquareImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCircle(boolean circle) {
    this.circle = circle;
    invalidate();
  }

  public void setSquare(boolean square) {
    this.square = square;
    // This changes the size, so it needs a new layout rather than just a redraw.
    requestLayout();
  }

  /**
   * width is the border line in pixels (0 draws none), radius the corner radius of the
   * rectangular shape and color the colour of the border line.
   */
  public void setBorder(int width, int radius, int color) {
    borderWidth = width;
    cornerRadius = radius;
    borderColor = color;
    invalidate();
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (square) {
      // The height spec is ignored: a measured width of 120 px gives 120 x 120.
      int size = getMeasuredWidth();
      setMeasuredDimension(size, size);
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    int w = getWidth();
    int h = getHeight();
    // Before layout there is no size to shape, so the image is drawn unclipped.
    if (w == 0 || h == 0) {
      super.onDraw(canvas);
      return;
    }
    // Half the border width inset keeps the stroke inside the view.
    float inset = borderWidth / 2f;
    // With a 100 x 100 view and a border of 4, the inset is 2, the bounds run from 2 to 98 and the
    // circle has radius 48 at 50,50; the stroke's outer edge then lies at 0.
    bounds.set(inset, inset, w - inset, h - inset);
    clipPath.reset();
    if (circle) {
      clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f - inset, Path.Direction.CW);
    } else {
      // A cornerRadius of 0 gives plain square corners.
      clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
    }
    canvas.save();
    canvas.clipPath(clipPath);
    super.onDraw(canvas);
    // Restored before the border is drawn, so the clip does not cut the stroke.
    canvas.restore();
    if (borderWidth > 0) {
      // The paint is set up on every draw, so setBorder needs no other step.
      borderPaint.setStyle(Paint.Style.STROKE);
      borderPaint.setStrokeWidth(borderWidth);
      borderPaint.setColor(borderColor);
      canvas.drawPath(clipPath, borderPaint);
    }
  }
}
