/*
 * Draws a vertical strip of index letters beside a contact picker list and lets the user drag
 * along it to jump through the list. onMeasure stores the view's size in static fields, which
 * drawing and touch handling divide among the letters. Dragging maps the finger's height to a
 * letter, scrolls the list to that letter's entry in letterPositions and shows a popup. Lifting
 * the finger appends the letter to the adapter's prefix, rebuilds the adapter's sections and
 * reloads the strip's labels.
 */
package com.meltara.smartnotify;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;

import app.util.NPFog;

import unnamed.Utils;
import unnamed.ViewUtils;

@SuppressLint("Instantiatable")
class AlphaSelector extends View {
	public final int strokeWidth;
	public final int baseTextSize;
	public String[] letters;
	public final Paint paint;
	/**
	 * Raw y of the last popup move, or -1 before any move; repeated moves at the same height skip
	 * the popup update.
	 */
	public float lastRawY;
	public ContactPickerListView listView;
	public PopupWindow popup;
	public int selectedIndex;
	public int selectedColor, normalColor, textColor;
	/**
	 * Maps each label to its list position as an Integer; touches pass through until this map is
	 * set.
	 */
	public HashMap letterPositions;
	public final View popupView;
	public final TextView popupText;
	public static int viewHeight, viewWidth;
	public AlphaSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		lastRawY = -1f;
		selectedIndex = -1;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		strokeWidth = ViewUtils.dpToPx(context, 1);
		normalColor = 0xd0808080;
		baseTextSize = ViewUtils.dpToPx(context, 18);
		popupView = inflater.inflate(NPFog.d(2131296683), null);
		popupText = popupView.findViewById(NPFog.d(R.id.itemreminder));
		popupText.setTextSize(baseTextSize);
		popupText.setTextColor(normalColor);
		this.setVisibility(INVISIBLE);
	}
	public final void setLetters(final String[] letters) {
		this.letters = letters;
		this.setVisibility((this.letters == null || this.letters.length == 0)? INVISIBLE : VISIBLE);
		this.invalidate();
	}
	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (paint != null && letters != null && letters.length > 0) {
			// Row height is an integer share of the view height. For example, 540 px and 27
			// letters give 20 px rows and text of round(14) = 14 px, capped at the 18 dp base
			// size.
			int height = (viewHeight / letters.length);
			int fullTextSize = Math.round(height * 0.7f);
			if (fullTextSize > baseTextSize) fullTextSize = baseTextSize;
			int textSize = fullTextSize;
			paint.setTextSize(textSize);
			paint.setStrokeWidth(strokeWidth * 2);
			int yOffset = 0;
			for (int i = 0; i < letters.length; i++) {
				int color = normalColor;
				// textSize carries over between iterations. The highlighted letter is drawn 1.4
				// times larger (14 px becomes 19 after truncation), and the next row restores the
				// normal size.
				if (i == selectedIndex) {
					color = selectedColor;
					textSize = (int)(textSize * 1.4f);
					paint.setTextSize(textSize);
				}
				if (i == selectedIndex + 1 && selectedIndex != -1) {
					color = normalColor;
					textSize = fullTextSize;
					paint.setTextSize(textSize);
				}
				String letter = letters[i];
				if (letter.equals(" ")) letter = "-";
				// Outline first, then the filled letter on top
				paint.setColor(textColor);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawText(letter, viewWidth / 2, yOffset + (height / 2) + (0.4f * textSize), paint);
				paint.setColor(color);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawText(letter, viewWidth / 2, yOffset + (height / 2) + (0.4f * textSize), paint);
				yOffset += height;
			}
		}
	}
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (letters != null && letterPositions != null) {
			// Lifting the finger, cancelling, or sliding off the left edge commits the highlighted
			// letter, but only if one is highlighted and the list has an adapter.
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getX() < 0) {
				if (listView != null && selectedIndex != -1) {
					ContactPickerAdapter adapter = (ContactPickerAdapter)listView.getAdapter();
					if (adapter != null) {
						// Append the chosen letter to the adapter's filter prefix
						int prefixLength = (adapter.prefixLength + letters[selectedIndex].length());
						adapter.letterPrefix = Utils.newStringBuilder(adapter.letterPrefix)
								.append(letters[selectedIndex]).toString();
						adapter.prefixLength = prefixLength;
						if (prefixLength == 0) adapter.letterPrefix = "";
						adapter.dirty = false;
						adapter.rebuildSections(false);
						// The rebuilt position map is read before setLetters, so the jump below
						// uses the new labels and positions together.
						letterPositions = adapter.sectionPositions;
						invalidate();
						setLetters(adapter.sectionLabels);
						listView.invalidateViews();
						selectedIndex = -1;
						// After narrowing, the list jumps to the first new section, but only if
						// the map has entries and the prefix is not empty.
						if (letterPositions.size() > 0 && adapter.prefixLength > 0) {
							listView.setSelection((Integer)letterPositions.get(letters[0]));
						}
						if (popup != null) { popup.dismiss(); popup = null; }
						return true;
					}
				}
			}
			if (event.getX() < 0) { selectedIndex = -1; invalidate(); return false; }
			if ((event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)
					&& event.getY() > 0 && event.getY() < viewHeight) {
				if (letters != null && letters.length > 0 && letterPositions != null) {
					if (listView != null) {
						// The height is split into letters.length + 1 steps, shifted down one and
						// clamped. With 27 letters on 540 px, y = 270 gives round(13.5) - 1 = 13,
						// and y = 5 gives -1, which is clamped to 0.
						int index = Math.round((event.getY() / viewHeight) * (letters.length + 1)) -1;
						if (index < 0) index = 0;
						if (index > letters.length -1) index = letters.length -1;
						if (listView != null && selectedIndex != index) {
							selectedIndex = index;
							String letter = letters[index];
							if (letter != null && letterPositions.get(letter) != null) {
								// Stops any scroll in progress so that setSelection jumps straight
								// to the letter's row.
								listView.smoothScrollBy(0, 0);
								listView.setSelection((Integer)letterPositions.get(letter));
							}
							if (popup == null) {
								popup = new PopupWindow(popupView, baseTextSize * 6, baseTextSize * 6, false);
							}
							String popupTextStr = letters[selectedIndex];
							if (popupTextStr != null && popupTextStr.equals(" ")) popupTextStr = "-";
							popupText.setText(popupTextStr);
							// The popup sits five text sizes left of the strip, with its top 2.5
							// sizes above the finger's raw y.
							popup.showAtLocation(this, Gravity.TOP | Gravity.LEFT, getLeft() - baseTextSize * 5
									, Math.round(event.getRawY() - (baseTextSize * 2.5f)));
						}
						if (event.getAction() == MotionEvent.ACTION_MOVE && popup != null && lastRawY != event.getRawY()) {
							popup.update(getLeft() - baseTextSize * 5, Math.round(event.getRawY() - (baseTextSize * 2.5f))
									, -1, -1);
							lastRawY = event.getRawY();
						}
						return true;
					}
				}
			}
			// A release that did not commit still clears the highlight; the strip consumes the
			// event either way.
			if (event.getAction() == MotionEvent.ACTION_UP) { selectedIndex = -1; invalidate(); }
			return true;
		}
		return false;
	}

	
}
