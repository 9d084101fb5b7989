/*
 * A Chronometer that draws its text twice, first as a stroke in an outline color and then as a
 * fill in the text color, and shrinks the text size until it fits the view. XML attributes set the
 * outline size and color and can switch auto-sizing off. Size and text changes set needsResize,
 * and onLayout then calls resize. resize starts from the base size, capped by maxTextSize if one
 * is set, and steps down toward minTextSize until a StaticLayout of the text fits. If ellipsis is
 * on, it can also trim the last line and add "...".
 */
package com.meltara.smartnotify;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;

import unnamed.OnResizeListener;
import unnamed.StyleableIds;

@SuppressLint("NewApi")
public class OutlineChronometer extends Chronometer
{
	/**
	 * Set by onSizeChanged and onTextChanged and cleared by resize; onLayout refits only when the
	 * layout changed or this is true.
	 */
	public boolean needsResize = false;
	public float baseTextSize;
	public float originalTextSize;
	/**
	 * Zero means no cap, so resize starts from originalTextSize; onTextChanged sets it to
	 * baseTextSize.
	 */
	public float maxTextSize = 0;
	/**
	 * Lower bound, in pixels, that resize never goes below.
	 */
	public float minTextSize = 20;
	public float lineSpacingMultiplier = 1.0f;
	public float lineSpacingExtra = 0.0f;
	public boolean addEllipsis = false;
	/**
	 * Stroke width in pixels; zero or less skips the outline pass in onDraw.
	 */
	public int outlineSize;
	public int outlineColor;
	/**
	 * Fill color restored for the fill pass, since onDraw and onMeasure switch the view's color to
	 * outlineColor.
	 */
	public int textColor;
	public boolean autoSizeDisabled;

	public OutlineChronometer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setAttributes(attrs);
		// getTextSize returns pixels, so both start as the XML size in px.
		baseTextSize = originalTextSize = getTextSize();
		if (outlineSize == 0)
		{
			// disable suggestions and keep the soft input hidden on focus
			setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			setShowSoftInputOnFocus(false);
		}
	}

	/**
	 * Resets the outline to none and takes the current color as the fill before reading
	 * attributes; indices are positions in StyleableIds.attrIdsExtended.
	 */
	private void setAttributes(AttributeSet attrs)
	{
		outlineSize = 0;
		outlineColor = 0;
		textColor = getCurrentTextColor();

		if (attrs != null)
		{
			TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableIds.attrIdsExtended);
			// textOutlineSize
			if (ta.hasValue(6))
			{
				// getDimension converts to pixels; the cast truncates the fraction.
				outlineSize = (int) ta.getDimension(6, 0);
			}
			// autoSizeDisabled
			if (ta.hasValue(4))
			{
				autoSizeDisabled = ta.getBoolean(4, false);
			}
			// textOutlineColor
			if (ta.hasValue(5))
			{
				outlineColor = ta.getColor(5, 0);
			}
			// shadowRadius, shadowDx, shadowDy, shadowColor are read but not applied
			if (ta.hasValue(3) || ta.hasValue(1) || ta.hasValue(2) || ta.hasValue(0))
			{
				ta.getFloat(3, 0);
				ta.getFloat(1, 0);
				ta.getFloat(2, 0);
				ta.getColor(0, 0);
			}
			// The TypedArray goes back to the pool and must not be read after this.
			ta.recycle();
		}
	}

	public boolean getAddEllipsis()
	{
		return addEllipsis;
	}

	public float getMaxTextSize()
	{
		return maxTextSize;
	}

	public float getMinTextSize()
	{
		return minTextSize;
	}

	/**
	 * The stroke pass is drawn first, so the fill covers its inner half and only the outer rim
	 * shows in outlineColor; super.setTextColor leaves the textColor field intact.
	 */
	public final @Override void onDraw(Canvas canvas)
	{
		if (outlineSize > 0)
		{
			TextPaint paint = getPaint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(outlineSize);
			// draw the stroke pass in the outline color
			super.setTextColor(outlineColor);
			super.onDraw(canvas);
		}
		TextPaint paint = getPaint();
		paint.setStyle(Paint.Style.FILL);
		super.setTextColor(textColor);
		super.onDraw(canvas);
	}

	public final @Override void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard on any focus change while the input method is attached to this
		// view.
		if (imm != null && imm.isActive(this))
		{
			imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
		}
	}

	public final @Override void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (!autoSizeDisabled && (changed || needsResize))
		{
			// Compound padding includes any drawables, so the limits are the area the text can
			// use.
			int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
			// Runs before super.onLayout so the new size is used in this layout pass.
			resize(widthLimit, heightLimit);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Example: originalTextSize 25, no cap, minTextSize 20, text too tall until 20. The sizes
	 * tried are 25, 23, 21, then max(19, 20) = 20, where the loop stops.
	 */
	private void resize(int widthLimit, int heightLimit)
	{
		CharSequence text = getText();
		// Nothing to measure, no room, or no starting size.
		if (text == null || text.length() == 0 || heightLimit <= 0 || widthLimit <= 0 || originalTextSize == 0)
		{
			return;
		}
		TransformationMethod method = getTransformationMethod();
		if (method != null)
		{
			// Measures what is actually shown, for example after a single-line or password
			// transform.
			text = method.getTransformation(text, this);
		}
		TextPaint paint = getPaint();
		float oldTextSize = paint.getTextSize();
		float targetTextSize = maxTextSize > 0
			? Math.min(baseTextSize, maxTextSize)
			: originalTextSize;
		// The copy keeps the view's own paint from changing while sizes are tried.
		TextPaint textPaint = new TextPaint(paint);
		textPaint.setTextSize(targetTextSize);
		int textHeight = new StaticLayout(text, textPaint, widthLimit, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true).getHeight();
		// shrink in steps of 2 until the text fits or the minimum size is reached
		while (textHeight > heightLimit && targetTextSize > minTextSize)
		{
			targetTextSize = Math.max(targetTextSize - 2, minTextSize);
			textPaint = new TextPaint(paint);
			textPaint.setTextSize(targetTextSize);
			textHeight = new StaticLayout(text, textPaint, widthLimit, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true).getHeight();
		}
		// Ellipsis applies only when even the minimum size still overflows.
		if (addEllipsis && targetTextSize == minTextSize && textHeight > heightLimit)
		{
			TextPaint layoutPaint = new TextPaint(paint);
			layoutPaint.setTextSize(minTextSize);
			StaticLayout layout = new StaticLayout(text, layoutPaint, widthLimit, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);
			if (layout.getLineCount() > 0)
			{
				// The line at the bottom edge is partly cut off, so the line before it is the last
				// one kept; a negative result means not even the first line fits.
				int lastLine = layout.getLineForVertical(heightLimit) - 1;
				if (lastLine < 0)
				{
					setText("");
				}
				else
				{
					int start = layout.getLineStart(lastLine);
					int end = layout.getLineEnd(lastLine);
					float lineWidth = layout.getLineWidth(lastLine);
					float ellipseWidth = layoutPaint.measureText("...");
					// Drops characters from the end of the kept line while its measured width plus
					// the width of "..." exceeds widthLimit.
					while (end > start && widthLimit < lineWidth + ellipseWidth)
					{
						lineWidth = layoutPaint.measureText(text.subSequence(start, --end + 1).toString());
					}
					setText(text.subSequence(0, end) + "...");
				}
			}
		}
		// Calls super so baseTextSize and originalTextSize keep their values; the overridden
		// setTextSize would reset them to the shrunk size.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
		// Keeps the view's spacing equal to the values used in the StaticLayout measurements.
		setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
		needsResize = false;
	}

	// Measure with the outline stroke applied
	public final @Override void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		TextPaint paint = getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(outlineSize);
		super.setTextColor(outlineColor);
		// The paint stays in stroke mode until onDraw switches it back to fill.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// Mark the text for refitting when the view size changes
	public final @Override void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// An unchanged size leaves the flag alone.
		if (w == oldw && h == oldh)
		{
			return;
		}

		needsResize = true;
	}

	// When the text changes, restore the base text size and refit
	@Override
	public final void onTextChanged(CharSequence text, int start, int before, int after)
	{
		needsResize = true;
		// Uses super so the base size is kept; setting maxTextSize to it makes resize start from
		// the base size again.
		if (baseTextSize > 0)
		{
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
			maxTextSize = baseTextSize;
		}
		requestLayout();
		invalidate();
	}

	public void setAddEllipsis(boolean ellipsize)
	{
		addEllipsis = ellipsize;
	}

	public final @Override void setLineSpacing(float add, float mult)
	{
		super.setLineSpacing(add, mult);
		// Stored so resize measures with the same spacing the view uses.
		lineSpacingMultiplier = mult;
		lineSpacingExtra = add;
	}

	public void setMaxTextSize(float value)
	{
		maxTextSize = value;
		// onLayout refits only if the layout changed or needsResize is already set; this setter
		// does not set it.
		requestLayout();
		invalidate();
	}

	public void setMinTextSize(float value)
	{
		minTextSize = value;
		requestLayout();
		invalidate();
	}

	public void setOnResizeListener(OnResizeListener listener)
	{
	}

	// Set the color of the outline stroke
	public void setOutlineColor(int color)
	{
		// Read on the next onDraw.
		outlineColor = color;
	}

	public void setOutlineSize(int size)
	{
		outlineSize = size;
	}

	// Remember the fill color used when drawing
	public @Override void setTextColor(int i)
	{
		super.setTextColor(i);
		// Internal color swaps go through super, so only public calls change the fill color.
		textColor = i;
	}

	// When text size is manually changed, set the 'original' text size too.
	public @Override void setTextSize(float size)
	{
		super.setTextSize(size);
		// The float overload takes sp; getTextSize stores the result in px.
		baseTextSize = originalTextSize = getTextSize();
	}

	// When text size is manually changed, set the 'original' text size too.
	public final @Override void setTextSize(int unit, float size)
	{
		super.setTextSize(unit, size);
		baseTextSize = originalTextSize = getTextSize();
	}
}
