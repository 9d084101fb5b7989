/*
 * Turns horizontal drags on a list item into swipe gestures. While dragging, it moves the item
 * and, on a leftward drag past a set point, shows a popup naming a delay step from
 * AppSettings.delayTimes. On release the item either snaps back or slides away by its width, and
 * CollapseAnimatorListener takes over when the slide ends. State set on the down event, mainly
 * downX and velocityTracker, is read by later move and up events, so a move or up without a prior
 * down is ignored.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meltara.smartnotify.R;

import app.util.NPFog;

public final class SwipeDismissTouchListener implements View.OnTouchListener {
	public long animDuration;
	public int touchSlop, minVelocity, maxVelocity;
	public View itemView, popupView, hiddenView;
	public Context context;
	public VelocityTracker velocityTracker;
	public float downX, downY, translationOffset;
	public PopupWindow popup;
	public int lastStep, currentStep, itemWidth, popupOffset;
	public boolean swipeLeft, swiping;
	public boolean dismissing, moved;
	public int kind;
	public ActionRunner rightAction, leftAction, actionHost;
	
	//shrink the item view's height down to 1px
	public static void animateCollapse(SwipeDismissTouchListener listener, boolean dismiss) {
		// The height animates from the current height to 1, and HeightAnimListener writes each
		// value into the shared layout params.
		int[] heights = new int[2];
		View itemView = listener.itemView;
		ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
		heights[0] = itemView.getHeight();
		heights[1] = 1;
		ValueAnimator animator = ValueAnimator.ofInt(heights).setDuration(listener.animDuration);
		animator.addListener(new ToggleAnimatorListener(listener, dismiss));
		animator.addUpdateListener(new HeightAnimListener(listener, layoutParams));
		View hiddenView = listener.hiddenView;
		if (hiddenView != null) {
			// 8 is View.GONE, so the hidden view is removed from layout before the collapse
			// starts.
			hiddenView.setVisibility(8);
		}
		animator.start();
	}
	
	@Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
		PopupWindow popup = this.popup;
		int[] delayTimes = AppSettings.delayTimes;
		int touchSlop = this.touchSlop;
		long animDuration = this.animDuration;
		View itemView = this.itemView;
		motionEvent.offsetLocation(translationOffset, 0.0F);
		// The width is cached once. A value under 2 is treated as not yet laid out and read again.
		if (itemWidth < 2) {
			itemWidth = itemView.getWidth();
		}
        switch (motionEvent.getActionMasked()) {
            case 0: {
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(motionEvent);
                view.onTouchEvent(motionEvent);
				actionHost.run(0, false);
                return true;
            }

            case 2: {
                if (velocityTracker == null) {
					break;
				}
                velocityTracker.addMovement(motionEvent);
                float rawX = motionEvent.getRawX() - downX;
                float rawY = motionEvent.getRawY() - downY;
				//if |Y change| > slop then it's a scroll
				if (Math.abs(rawY) > touchSlop) {
					moved = true;
				}
                // Once past the slop, swiping stays true until release. The parent may no longer
                // intercept, and the item's own pending press is cancelled.
                if (Math.abs(rawX) > touchSlop) {
					swiping = true;
                    itemView.getParent().requestDisallowInterceptTouchEvent(true);
					//cancel the pending touch on the item view
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (motionEvent.getActionIndex() << 8));
					itemView.onTouchEvent(cancelEvent);
				}
				// For a width of 1000 the threshold is 700. A drag of -350 gives a ratio of -0.5,
				// which is below -0.2, so the ratio becomes 0.3, the step becomes floor(3.3) = 3,
				// and delayTimes[2] is shown.
				float threshold = 0.7f * itemWidth;
				float ratio = rawX / threshold;
				if ((ratio >= -0.2F) || !swiping) {
					if (currentStep >= -1) {
						popup.dismiss();
						lastStep = currentStep;
						currentStep = -1;
					}
				} else {
					ratio = Math.abs(0.2f + ratio);
					Context popupContext = context;
					View popupView = this.popupView;
					if (popupView != null && !(ratio > 1)) {
						//display duration
						int step = (int)Math.floor(ratio * 11);
						// A step of 0, or 11 at a ratio of exactly 1, shows set as pending. Step 0
						// is raised to 1 unless kind is 0, 1 or 26.
						if (kind != 0 && kind != 1 && kind != 26 && step == 0) {
							step = 1;
						}
						// The text is rebuilt only when the step changes. The popup is shown only
						// when it was dismissed, which is marked by currentStep -1.
						if (currentStep != step) {
							String display;
							if (step <= 0 || step > 10) {
								display = ViewUtils.getStringSafe(popupContext, R.string.setaspending);
							} else {
								long time = delayTimes[step - 1];
								int titleRes = R.string.min2;
								// Values of 60 or more are divided down and labelled in hours, so
								// 90 shows as 1 and 120 as 2.
								if (time >= 60) {
									time /= 60;
									titleRes = R.string.hour2;
								}
								display = String.format(
									ViewUtils.getStringSafe(popupContext, R.string.delaybutton),
									ViewUtils.getStringSafe(popupContext, R.string.delaynotify),
									" " + String.format(ViewUtils.getStringSafe(popupContext, titleRes), time)
								);
							}
							TextView textView = (TextView) popupView.findViewById(NPFog.d(R.id.itemreminder));
							if (textView != null) {
								textView.setText(display);
							}
							if (currentStep == -1) {
								popup.showAtLocation(itemView, Gravity.CENTER | Gravity.TOP, 0, Math.round(popupOffset * 1.5f));
							}
							currentStep = step;
						}
					}
				}
				if (swiping) {
					translationOffset = rawX;
					itemView.setTranslationX(rawX);
					// Only rightward drags fade the item. At a quarter of its width alpha is 0.5,
					// and at half its width it reaches 0.
					if (rawX > 0) {
						itemView.setAlpha(Math.max(0, Math.min(1, 1 - Math.abs(rawX) * 2 / itemWidth)));
					}
					return true;
				}
                break;
            }

            case 1: {
				if (velocityTracker == null) {
					break;
				}
                float rawX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(250);
                float xVelocity = Math.abs(velocityTracker.getXVelocity());
                float yVelocity = Math.abs(velocityTracker.getYVelocity());
                boolean shouldDismiss = false;
                dismissing = false;
				swipeLeft = false;
                //distance-based dismissal
                if (rawX > 0.5 * itemWidth) {
                    dismissing = true;
                    swipeLeft = rawX > 0;
                } else if (minVelocity <= xVelocity && xVelocity <= maxVelocity && yVelocity < xVelocity) { //velocity-based dismissal
                    dismissing = true;
					shouldDismiss = true;
                    swipeLeft = velocityTracker.getXVelocity() > 0;
                }
				if (currentStep >= -1) {
                    popup.dismiss();
					lastStep = currentStep;
					currentStep = -1;
				}
				if (shouldDismiss) {
					for (int i = 0; i < 10; i++) {
						if (delayTimes[i] == AppSettings.snoozeTime) break;
					}
				}
				// The item snaps back only when nothing dismissed it and no delay step was
				// reached. Otherwise a positive swipeLeft slides it right and fades it, and the
				// rest slide it left fully opaque with listener kind 1.
				if (!dismissing && lastStep == -1) {
                    itemView.animate().translationX(0).alpha(1).setDuration(animDuration).setListener(null);
                } else if (swipeLeft) {
                    itemView.animate().translationX(swipeLeft ? itemWidth : -itemWidth).alpha(0).setDuration(animDuration).setListener(new CollapseAnimatorListener(this, 0));
                } else {
                    itemView.animate().translationX(-itemWidth).alpha(1).setDuration(animDuration).setListener(new CollapseAnimatorListener(this, 1));
                }
                velocityTracker = null;
				translationOffset = 0;
                downX = 0;
				swiping = false;
                // After the reset, dismissing keeps only the fling outcome.
                dismissing = shouldDismiss;
				//consume the release when the touch turned into a vertical move
                if (!moved) {
					break;
				}
				moved = false;
                return true;
            }
        }
        return false;
    }
}
