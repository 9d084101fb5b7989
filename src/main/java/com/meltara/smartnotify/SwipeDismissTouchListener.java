package com.meltara.smartnotify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A {@link android.view.View.OnTouchListener} that makes a single view dismissable by swiping.
 * Swiping right dismisses the view, swiping left shows a popup with the snooze time to choose.
 * 
 * <p>
 * This class Requires API level 12 or later due to use of {@link android.view.ViewPropertyAnimator}.
 * </p>
 */
@TargetApi(12)
public class SwipeDismissTouchListener implements View.OnTouchListener {
	// Cached ViewConfiguration and system-wide constant values
	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	private long mAnimationTime;
	int type;
	
	private Context mContext;
	
    private View popupview;
	
	// Fixed properties
	private View mView, lineview;
	private OnDismissCallback mCallback, mLeftCallback, mFirstDown;
	private Object mToken;
	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private boolean mSwipingY;
	private VelocityTracker mVelocityTracker;
	private float mTranslationX;
	private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero
    private PopupWindow pw;
    
    private int statusBarHeight;
    
	private int lastpos = -1, lastposbak; 
	private boolean dismissRight = false;
	
    boolean dismiss; 
	/**
	 * The callback interface used by {@link SwipeDismissTouchListener} to inform its client about touch and dismiss events.
	 */
	public interface OnDismissCallback {
		/**
		 * Called when the user has touched or dismissed the view.
		 * 
		 * @param view
		 *            The originating {@link View}.
		 * @param token
		 *            The token attached to the view.
		 * @param type
		 *            The chosen popup position.
		 * @param byfling
		 *            Whether the view was dismissed by a fling.
		 */
		void onDismiss(View view, Object token, int type, boolean byfling);
	}

	/**
	 * Constructs a new swipe-to-dismiss touch listener for the given view.
	 * 
	 * @param view
	 *            The view which should be dismissable.
	 * @param callback
	 *            The callback to trigger when the user has swiped the view to the right.
	 * @param leftcallback
	 *            The callback to trigger when the user has swiped the view to the left.
	 * @param firstdowncallback
	 *            The callback to trigger when the view is first touched.
	 */
	public SwipeDismissTouchListener(int t, View view, Object token, OnDismissCallback callback, OnDismissCallback leftcallback, OnDismissCallback firstdowncallback, View line) {
		ViewConfiguration vc = ViewConfiguration.get(view.getContext());
		// Slop and minimum fling speed are doubled so that a small drag or flick does not dismiss
		// the row.
		mSlop = vc.getScaledTouchSlop() * 2;
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 2;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		type = t;
		mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		mView = view;
		mToken = token;
		mCallback = callback;
		mLeftCallback = leftcallback;
		mFirstDown = firstdowncallback;
		lineview = line;
		mContext = view.getContext();
		
	    popupview = ((LayoutInflater) view.getContext().getSystemService(
	            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup, null);

	    if (Build.VERSION.SDK_INT >= 11)
	    	popupview.setAlpha(1.0f - ((float)Prefs.popuptransparency / 100)); 

	    pw = new PopupWindow(popupview, StaticFunctions.convertDpToPixels(mContext, 150), StaticFunctions.convertDpToPixels(mContext, 80));

		// The system status bar height is used to place the snooze popup just below the top edge.
		int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = mContext.getResources().getDimensionPixelSize(resourceId);
		}		
	}

	void HidePopup(float delta) {		
		// lastpos is never below -1, so this always dismisses the window; the last chosen position
		// is kept in lastposbak for the callback.
		if (lastpos >= -1) {
			pw.dismiss();
			
			lastposbak = lastpos;
			lastpos = -1;
		}
	}
	
	/**
	 * Returns the 1-based position of the default snooze time, or -1 when no entry matches.
	 */
	int GetDefaultSnoozeNumber() {
		for (int i = 0; i < Prefs.odlozeni.length; i++) {
			if (Prefs.odlozenitimes[i] == Prefs.odlozitmins) 
				return i + 1;					
		}
		return -1;
	}
	
	@SuppressWarnings("deprecation")
	void SetPopupText(float delta) {
		if (popupview != null && delta <= 1) {
			int pos;

			// Splits the drag range into odlozeni.length + 1 bands; band 0 means "set as pending"
			// and bands 1..n are snooze times.
			pos = (int) Math.floor((Prefs.odlozeni.length - 1 + 2) * delta);

			// Types other than 0, 1 and 26 can't be set as pending, so band 0 is moved up to the
			// first snooze time.
			if (type != 0 && type != 1 && type != 26 && pos == 0)
				pos = 1;
			
			if (lastpos != pos) {
				String text;
				
				if (pos > 0 && pos <= Prefs.odlozenitimes.length) {
					long time = Prefs.odlozenitimes[pos - 1];
					int resid = R.string.min2;

					// Times of 60 minutes or more are shown in hours, e.g. 120 becomes 2 with the
					// hour string.
					if (time >= 60) {
						resid = R.string.hour2;
						time /= 60;
					}

					text = String.format(Prefs.GetString(mContext, R.string.delaybutton), Prefs.GetString(mContext, R.string.delaynotify), " " + String.format(Prefs.GetString(mContext, resid), time));

				}
				else				
					text = Prefs.GetString(mContext, R.string.setaspending);
				
			    TextView tv = (TextView)popupview.findViewById(R.id.title);

			    if (tv != null)
			    	tv.setText(text);
			    
				// The window is shown only when no position was active before; later changes just
				// update the text.
				if (lastpos == -1)
					pw.showAtLocation(mView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Math.round(statusBarHeight * 1.5f));
					
				lastpos = pos;
			}			
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		motionEvent.offsetLocation(mTranslationX, 0);
		
		if (mViewWidth < 2)
			mViewWidth = mView.getWidth();

		switch (motionEvent.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			mDownX = motionEvent.getRawX();
			mDownY = motionEvent.getRawY();
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(motionEvent);

			view.onTouchEvent(motionEvent);

			// The first-down callback must be set; a null one throws on every touch.
			mFirstDown.onDismiss(mView, mToken, 0, false);

			return true;
		}

		case MotionEvent.ACTION_UP: {
			if (mVelocityTracker == null)
				break;

			float deltaX = motionEvent.getRawX() - mDownX;
			boolean speedoff = false;
			mVelocityTracker.addMovement(motionEvent);
			mVelocityTracker.computeCurrentVelocity(250);
			float velocityX = Math.abs(mVelocityTracker.getXVelocity());
			float velocityY = Math.abs(mVelocityTracker.getYVelocity());
			
			dismiss = false;
			dismissRight = false;
			
			// Only a right drag past half the width dismisses by distance; left actions rely on
			// the popup or a fling.
			if (deltaX > mViewWidth * 0.5) {
				dismiss = true;
				dismissRight = deltaX > 0;
			} else if (mMinFlingVelocity <= velocityX && velocityX <= mMaxFlingVelocity && velocityY < velocityX) {
				dismiss = true;
				speedoff = true;
				dismissRight = mVelocityTracker.getXVelocity() > 0;
			}

			HidePopup(deltaX / mViewWidth);

			if (speedoff) {
				lastposbak = GetDefaultSnoozeNumber();
			}
			
			// With no dismiss and no popup position chosen the row springs back; a chosen snooze
			// position still leads to a left dismiss.
			if (!dismiss && lastposbak == -1) {
				mView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
			} else if (dismissRight) {
				mView.animate().translationX(dismissRight ? mViewWidth : -mViewWidth).alpha(0).setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						performDismiss(false);
					}
				});
			} else {
				mView.animate().translationX(-mViewWidth).alpha(1).setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						performDismiss(true);
					}
				});
			}

			mVelocityTracker = null;
			mTranslationX = 0;
			mDownX = 0;
			mSwiping = false;
			// dismiss is reset to whether a fling happened, and that value is passed to the
			// callbacks as byfling.
			dismiss = speedoff;

			if (mSwipingY) {
				mSwipingY = false;
				
				return true;
			}
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (mVelocityTracker == null) {
				break;
			}

			mVelocityTracker.addMovement(motionEvent);

			float deltaX = motionEvent.getRawX() - mDownX;
			float deltaY = motionEvent.getRawY() - mDownY;

			if (Math.abs(deltaY) > mSlop)
				mSwipingY = true;

			if (Math.abs(deltaX) > mSlop) {
				mSwiping = true;
				mView.getParent().requestDisallowInterceptTouchEvent(true);

				MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
				cancelEvent.setAction(
						MotionEvent.ACTION_CANCEL
						| (motionEvent.getActionIndex()
								<< MotionEvent.ACTION_POINTER_INDEX_SHIFT));
				mView.onTouchEvent(cancelEvent);
			}

			// The popup appears only after dragging left past 0.2 × 0.7 of the width; further drag
			// moves it through the snooze choices.
			if ((deltaX / (mViewWidth * 0.7f) >= -0.2f) || !mSwiping)
				HidePopup(0);
			else {
				SetPopupText(Math.abs(deltaX / (mViewWidth * 0.7f) + 0.2f));
			}

			if (mSwiping) {
				mTranslationX = deltaX;
				mView.setTranslationX(deltaX);

				// TODO: use an ease-out interpolator or such
				if (deltaX > 0)
					mView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
				
				return true;
			}
			break;
		}
		}

		return false;
	}

	private void performDismiss(final boolean toleftbak) {
		// Animate the dismissed item to zero-height and fire the dismiss callback when the animation has completed.

		final ViewGroup.LayoutParams lp = mView.getLayoutParams();
		final int originalHeight = mView.getHeight();
		
		// Collapses the row's height down to 1 px rather than 0 before the callback is called.
		ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);

		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {				
				 // The callback gets lastposbak, the popup position saved when the popup was last
				 // hidden.
				 if (toleftbak)
					 mLeftCallback.onDismiss(mView, mToken, lastposbak, dismiss);
				 else	 
					 mCallback.onDismiss(mView, mToken, lastposbak, dismiss);
			}
		});

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				lp.height = (Integer) valueAnimator.getAnimatedValue();
				mView.setLayoutParams(lp);
			}
		});

		if (lineview != null)
			lineview.setVisibility(View.GONE);
		
		animator.start();
	}

}
