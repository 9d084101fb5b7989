/*
 * Lays out a slide-to-choose control in which a thumb view is dragged left (off) or right (on)
 * from its home position. dispatchTouchEvent follows the drag, clamps it to ±maxSlide and, on
 * release past 90%, tags the image and clicks it; shorter releases are animated back home by
 * dispatchDraw. dispatchDraw also swings the thumb while idle and pulses the view or the label
 * text from frame timing, calling invalidate each frame to keep the loop going. setButtonView and
 * setButtonImageView, and statusText, must be filled in before touches arrive; measureLayout is
 * rerun lazily whenever buttonRect is null.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.AppController;
import unnamed.ViewUtils;

public class SlideButton extends LinearLayout implements View.OnTouchListener {

    public View buttonView;
    public ImageView buttonImage;
    public TextView statusText;
    public float touchOffset;
    /**
     * Signed pixel distance of the thumb from homeX: negative is the off side, positive the on
     * side, and drags are clamped to ±maxSlide.
     */
    public float slideOffset;
    public float homeX;
    public float thumbX;
    public float maxSlide;
    /**
     * Frame clock for the pulse step in dispatchDraw; 0 means no frame drawn yet.
     */
    public long lastFrameTime;
    public final Paint textPaint;
    public boolean clicked;
    public String label;
    public int textColor;
    public Rect textBounds;
    public Rect buttonRect;
    public Rect localRect;
    /**
     * Swing phase meant to run from 0 to 255, with animDirection giving its sign.
     */
    public int animPhase;
    public int animDirection = 1;
    public float pulseAlpha;
    public float pulseSpeed = 1;
    public boolean slidable;
    public boolean darkMode;
    public boolean pulsing;
    public int offColor;
    public int onColor;
    public int currentColor;
    public int idleTextRes;
    public int onText;
    public int offText;
    public int touchAction;
    public int buttonWidth;
    public int textSize;
    public final int density;
    
    public SlideButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setOnTouchListener(this);
        // Pixels per dp as an int, used for every size below.
        density = ViewUtils.dpToPx(context, 1);
        textPaint = new Paint();
        // darkMode is still false here, so the colour starts as 0xF0404040 until setLabel replaces
        // it.
        textColor = darkMode ? 0xF0D0D0D0 : 0xF0404040;
        clicked = false;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Never consumes a touch; the drag is handled in dispatchTouchEvent.
        return false;
    }

    public final void measureLayout() {
        buttonRect = new Rect();
        localRect = new Rect();
        buttonView.getLocalVisibleRect(buttonRect);
        this.getLocalVisibleRect(localRect);
        // Both sides of the track are inset by 10% of the width plus 32 dp. For a 1000 px view at
        // density 3: inset 100 + 96 = 196, track 608 px, maxSlide 304 + 12 = 316 px.
        int inset = Math.round(localRect.width() * .10f) + (32 * density);
        localRect.inset(inset, 0);
        buttonWidth = buttonRect.width();
        // Both pivot coordinates use the width, so rotation turns about (w/2, w/2).
        buttonImage.setPivotX(buttonWidth / 2);
        buttonImage.setPivotY(buttonWidth / 2);
        maxSlide = localRect.width() / 2 + (4 * density);
        homeX = buttonView.getX() + buttonRect.width() / 2;
    }

    // rotates the button and blends its tint by the slide position
    public final void updateAppearance() {
    	// Rotation is 0 on the on side and grows to 135 degrees at full off slide.
    	float f = maxSlide;
    	float v;
        if (slideOffset >= 0) {
            v = 0;
        }
        else {
            v = -slideOffset / f;
        }
        buttonImage.setRotation(v * 135);
        int i = slideOffset < 0 ? offColor : onColor;
        // f is 1 minus the slid fraction on either side, so the tint is currentColor at home and
        // the side colour at full slide. At -158 of 316 px, v = -0.5 and f = 0.5, halfway between
        // offColor and currentColor.
        v = (slideOffset / f);
        if (slideOffset < 0) {
            f = v + 1;
        }
        else {
            f = 1 - v;
        }
        Color from = Color.valueOf(i);
        Color to = Color.valueOf(currentColor);
        i = Color.argb(from.alpha() + (to.alpha() - from.alpha()) * f,
                from.red() + (to.red() - from.red()) * f,
                from.green() + (to.green() - from.green()) * f,
                from.blue() + (to.blue() - from.blue()) * f);
        buttonImage.setBackgroundTintList(ColorStateList.valueOf(i));
    }

    
    public void setParentView(View view) {
    }

    
    public void setButtonView(View buttonView) {
        this.buttonView = buttonView;
    }

    
    public void setButtonImageView(ImageView imageView) {
        this.buttonImage = imageView;
    }

    
    public void setInfoFunctions(AppController controller) {
    }

    @Override
    public void setEnabled(boolean b) {
        // Only the image changes; disabled gets a grey SRC_IN filter, darker in dark mode.
        if (buttonImage != null) {
            buttonImage.setEnabled(b);
            if (b) {
                buttonImage.setColorFilter(null);
            }
            else {
                buttonImage.setColorFilter(darkMode ? 0xE0505050 : 0xFFCCCCCC, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    
    public void setDark(boolean b) {
        darkMode = b;
    }

    public final void setLabel(int i, String labelText) {
        label = labelText;
        textColor = i;
        // The first argument is the text colour; the parameter is then reused for the fixed text
        // size of 10.
        i = 10;
        this.textSize = i;
        textPaint.setTextSize(i * density);
        ViewUtils.setTextViewSize(SlideButton.this, R.id.text, this.textSize);
        if (ViewUtils.isEmpty(label)) {
        }
        else {
            // Bounds are measured only for a non-empty label, and dispatchDraw draws only
            // non-empty labels, so it never reads textBounds while it is null.
            if (textBounds == null) {
                textBounds = new Rect();
            }
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A null buttonRect makes the next draw or touch remeasure for the new size.
        buttonRect = null;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        if (slidable) {
            // Animation runs only until a slide completes and only while the last action was UP or
            // DOWN; MOVE leaves the thumb to the finger.
            if (!clicked && (touchAction == MotionEvent.ACTION_UP || touchAction == MotionEvent.ACTION_DOWN)) {
                if (buttonRect == null) {
                    measureLayout();
                }
                if (touchAction == MotionEvent.ACTION_DOWN) {
                    // swing the button around its home position
                    animPhase += animDirection;
                    if ((animPhase > 0xFF && animDirection > 0) || (animPhase < 0 && animDirection < 0)) {
                        animDirection *= -1;
                    }
                    animPhase += animDirection;
                    // cos(x - 6.28) is close to cos x, so phase 0 gives +32 dp, about 128 gives
                    // roughly 0 and 255 gives about -32 dp.
                    slideOffset = Math.round(Math.cos(animPhase / 255f * 3.14f - 6.28f) * density * 32.0);
                    buttonView.setX(homeX + slideOffset - buttonRect.width() / 2f);
                    updateAppearance();
                }
                else if (slideOffset != 0) {
                    // move the released button back towards its home position
                	float f;
                	// A released thumb moves 10 dp toward home on each frame.
                	int distance = 10 * density;
                	if (slideOffset > 0) {
                		f = -distance;
                	}
                	else {
                		f = distance;
                	}
                    slideOffset += f;
                    // Within 10 dp of home it snaps to 0, keeps the approach direction and
                    // switches to swinging from phase 128, about the centre of the swing.
                    if (Math.abs(Math.round(slideOffset)) < 10 * density) {
                    	animDirection = Math.round(slideOffset / Math.abs(slideOffset));
                    	slideOffset = 0;
                    	touchAction = MotionEvent.ACTION_DOWN;
                    	animPhase = 128;
                    }
                    buttonView.setX(homeX + slideOffset - buttonRect.width() / 2f);
                    updateAppearance();
                }
            }
            // Invalidating on every frame keeps both animations running while slidable.
            this.invalidate();
        }
        super.dispatchDraw(canvas);
        long millis = System.currentTimeMillis();
        // After the first frame or a gap over 50 ms the clock is set 20 ms back, so the step f =
        // elapsed / 40 ms stays between 0.5 and 1.25.
        if (lastFrameTime == 0 || millis - lastFrameTime > 50) {
            lastFrameTime = millis - 20;
        }
        float f = (millis - lastFrameTime)/(50f/1.25f);
        if (pulsing) {
            pulseAlpha += f * pulseSpeed;
            // While pulsing, the whole view's alpha bounces between about 150 and 250 out of 255.
            if ((pulseAlpha > 250 && pulseSpeed > 0) || (pulseAlpha < 150 && pulseSpeed < 0)) {
                pulseSpeed *= -1;
            }
            setAlpha(pulseAlpha / 0xFF);
            this.invalidate();
        }
        else if (slidable && buttonRect != null) {
            if (!ViewUtils.isEmpty(label)) {
                pulseAlpha += f * pulseSpeed;
                if ((pulseAlpha > 250 && pulseSpeed > 0) || (pulseAlpha < 100 && pulseSpeed < 0)) {
                    pulseSpeed *= -1;
                }
                // The pulse value replaces the alpha byte of textColor, bouncing between 100 and
                // 250.
                int i = ((0x00FFFFFF & textColor) | (Math.round(pulseAlpha) << 24));
                textPaint.setColor(i);
                textPaint.setTextAlign(Paint.Align.CENTER);
                // Centred horizontally in the inset track, placed by the measured label height
                // plus 4 dp.
                canvas.drawText(label,
                		localRect.width() / 2 + localRect.left,
                		(localRect.height() - textBounds.height()) + 4 * density,
                		textPaint);
            }
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Kept for dispatchDraw, which chooses swing or return from it.
        touchAction = event.getAction();
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (slidable) {
                if (buttonRect == null) {
                    measureLayout();
                }
                // Grabbing a moving thumb keeps it under the finger; from rest homeX and thumbX
                // are taken from the current view position.
                touchOffset = event.getX() - slideOffset;
                if (slideOffset == 0) {
                    touchOffset = event.getX();
                    homeX = buttonView.getX() + buttonRect.width() / 2;
                    thumbX = homeX;
                }
                updateAppearance();
            }
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (slidable) {
            	statusText.setText(idleTextRes);
                // With maxSlide 316, a release at 290 px (0.92) chooses a side while one at 280 px
                // (0.89) snaps back.
                if ((Math.abs(slideOffset) / maxSlide) < .9) {
                    // Rewritten as CANCEL for the image so a short slide does not click it, and
                    // consumed without super.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    buttonImage.onTouchEvent(event);
                	return true;
                }
                else {
                    if (slideOffset < 0) {
                        currentColor = offColor;
                    }
                    else {
                        currentColor =  onColor;
                    }
                    // Tag 1 marks the off side and 0 the on side for the click handler; clicked
                    // then stops the dispatchDraw animations.
                    buttonImage.setTag(new Integer(slideOffset < 0 ? 1 : 0));
                    buttonImage.performClick();
                    clicked = true;
                    return true;
                }
            }
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            if (slidable) {
                slideOffset = event.getX() - touchOffset;
                if (slideOffset > maxSlide) {
                    slideOffset = maxSlide;
                }
                else if (slideOffset < -maxSlide) {
                    slideOffset = -maxSlide;
                }
                thumbX = homeX + slideOffset;
                float y = event.getY();
                // The status text follows the side being dragged toward and reverts to idleTextRes
                // on release.
                statusText.setText(slideOffset < 0 ? offText : onText);
                updateAppearance();
                buttonView.setX(thumbX - buttonRect.width() / 2);
            }
        }
        return super.dispatchTouchEvent(event);
    }

}
