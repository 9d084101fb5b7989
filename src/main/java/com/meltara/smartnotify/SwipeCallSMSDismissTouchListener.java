/*
 * Turns a row view into a swipe control that places calls and opens SMS. A horizontal drag past
 * the touch slop, on a row whose tag yields a valid number, slides the row over a panel inserted
 * behind it: dragging right shows "call", dragging left shows "new message". On release, a drag
 * past half the width or a fast enough fling calls or opens SMS compose through StaticFunctions,
 * and a short tap clicks notifyView instead. The touch handlers share the gesture state mDownX,
 * mTranslationX, mSwiping and lastpos, and swadded tracks whether the panel is attached.
 */
package com.meltara.smartnotify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SwipeCallSMSDismissTouchListener implements View.OnTouchListener {
	// Cached ViewConfiguration and system-wide constant values
	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	private long mAnimationTime;

	/**
	 * lastpos is 1 while the call text is shown, 2 while the SMS text is shown, and -1 after a
	 * down event so that the next move sets the text again.
	 */
	private int simid = 0, lastpos;

	private Context mContext;

	private RelativeLayout popupview;

	// Fixed properties
	private View mView, notifyView;
	private FrameLayout parentlayout;

	private float mDownX;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;
	private float mTranslationX;
	private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero
	private boolean dismissRight = false;
	
	/**
	 * Time of the down event, used for the 300 ms tap test on release.
	 */
	long timedown;

	/**
	 * True while popupview is a child of parentlayout; it stops the panel being added twice or
	 * removed when it is absent.
	 */
	private boolean swadded;
	Handler parenthandler;
	
	/**
	 * Callback interface for clients of {@link SwipeCallSMSDismissTouchListener}.
	 */
	public interface OnDismissCallback {
		/**
		 * Called when the user has indicated they she would like to dismiss the view.
		 *
		 * @param view  The originating {@link View} to be dismissed.
		 * @param token The token attached to the view.
		 */
		void onDismiss(View view, Object token);
	}

	/**
	 * Constructs a new swipe-to-call/SMS touch listener for the given view.
	 * 
	 * @param view
	 *            The view to make swipeable.
	 */
	@SuppressLint("NewApi")
	public SwipeCallSMSDismissTouchListener(View view, View notifyview, Handler handler, int sim) {
		mContext = view.getContext();

		ViewConfiguration vc = ViewConfiguration.get(mContext);
		mSlop = vc.getScaledTouchSlop();
		// The system minimum fling velocity is multiplied by the pixel size of 5 dp, so flings
		// must be much faster on denser screens.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * StaticFunctions.convertDpToPixels(mContext, 5);
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		parenthandler = handler;
		mAnimationTime = mContext
				.getResources()
				.getInteger(android.R.integer.config_shortAnimTime);
		mView = view;
		notifyView = notifyview;

		mView.setTranslationX(0);
		mView.setAlpha(1);

		simid = Prefs.getPreferredSIM(sim);

		// The cast needs the row's parent to be a FrameLayout; it is null if the view is not
		// attached yet.
		parentlayout = (FrameLayout)mView.getParent();

		if (parentlayout != null) {
			// Any view with id slidearea is removed from the parent, so the row starts without a
			// panel behind it.
			RelativeLayout sa = (RelativeLayout)parentlayout.findViewById(R.id.slidearea);

			if (sa != null) {
				parentlayout.removeView(sa);
			}
		}
	}

	/**
	 * Inflates the panel on first use and rebinds its title, colour and icon only when the drag
	 * direction changes, tracked through lastpos.
	 */
	void SetPopupText(float distance) {
		if (popupview == null) 
			popupview = (RelativeLayout) ((LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.slide_item, null);

		if (distance > 0 && lastpos != 1) {
			((TextView)popupview.findViewById(R.id.title)).setText(R.string.call);
			popupview.setBackgroundColor(Color.parseColor("#8080C0"));
			((ImageView)popupview.findViewById(R.id.image)).setImageResource(R.drawable.callicon);
			
			lastpos = 1;
		}
		if (distance < 0 && lastpos != 2) {
			((TextView)popupview.findViewById(R.id.title)).setText(R.string.newmessage);
			popupview.setBackgroundColor(Color.parseColor("#80C0B0"));
			((ImageView)popupview.findViewById(R.id.image)).setImageResource(R.drawable.smsicon);
			
			lastpos = 2;
		}

		// The last-used SIM lookup runs at most once per listener, because lastfound stays true
		// afterwards.
		if (Prefs.dualsimsupport && simid == -1 && !lastfound) {
			simid = StaticFunctions.GetLastSimNumber(mContext, getPhoneNumber(false), 1);
			lastfound = true;
		}

		StaticFunctions.setSimImage(null, (ImageView)popupview.findViewById(R.id.simidimage), simid, false);
	}
	boolean lastfound;
	
	/**
	 * The tag may be a OneItem or a String; a null tag gives null. With sms set, items of type 26
	 * use mmsnumber.
	 */
	String getPhoneNumber(boolean sms) {
		String number;
		
		if (mView.getTag() instanceof OneItem) {
			OneItem oi = (OneItem)mView.getTag();

			number = oi.number;
			
			// MMS items keep their sender in a separate field
			if (oi.type == 26 && sms)
				number = oi.mmsnumber;
		}
		else
			number = (String)mView.getTag();

		return number;
	}
	
	void RemoveSlideView() {
		if (popupview != null && parentlayout != null && swadded) {
			parentlayout.removeView(popupview);
			swadded = false;
		}
	}
	
	@SuppressLint("NewApi")
	void AddSlideView() {
		if (popupview == null)
			popupview = (RelativeLayout) ((LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.slide_item, null);

		if (popupview != null && parentlayout != null && !swadded) {
			popupview.setAlpha(0);
			
			// parentlayout is read again from the row before the panel is added.
			parentlayout = (FrameLayout)mView.getParent();
			
			View sview = parentlayout.findViewById(R.id.title);
			
			if (sview != null)
				parentlayout.removeView(sview);
			
			// Index 0 places the panel beneath the row, so the row slides over it.
			parentlayout.addView(popupview, 0);

			swadded = true;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// The event is shifted by the current slide so its coordinates match the row's resting
		// position; each branch shifts it back before forwarding it to notifyView.
		float mTranslationXbak = mTranslationX;	
		motionEvent.offsetLocation(mTranslationXbak, 0);

		// The width is 0 before layout, so it is read again until a real width is known.
		if (mViewWidth < 2) {
			mViewWidth = mView.getWidth();
		}

		switch (motionEvent.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			// TODO: ensure this is a finger, and set a flag
			mDownX = motionEvent.getRawX();

			view.onTouchEvent(motionEvent);

			lastpos = -1;
			mView.setTranslationX(0);

			if (popupview != null) {
				popupview.setAlpha(0);
			}

			timedown = motionEvent.getEventTime();

			// send event to notifyView
			motionEvent.offsetLocation(-mTranslationXbak, 0);
			if (notifyView != null)
				notifyView.onTouchEvent(motionEvent);

			return true;
		}

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			// The tracker is only created on the first move, so a release with no move exits here
			// and does not click notifyView.
			if (mVelocityTracker == null) {
				break;
			}

			float deltaX = motionEvent.getRawX() - mDownX;
			motionEvent.offsetLocation(-mTranslationXbak, 0);
			mVelocityTracker.addMovement(motionEvent);
			// Velocities are in pixels per 250 ms.
			mVelocityTracker.computeCurrentVelocity(250);
			float velocityX = Math.abs(mVelocityTracker.getXVelocity());
			float velocityY = Math.abs(mVelocityTracker.getYVelocity());
			boolean dismiss = false;
			dismissRight = false;
			// With a 1000 px row, a 520 px drag dismisses; a 300 px drag dismisses only as a
			// mostly horizontal fling within the velocity limits and longer than 16 dp.
			if (Math.abs(deltaX) > mViewWidth * 0.5) {
				dismiss = true;
				dismissRight = deltaX > 0;
			} else if (mMinFlingVelocity <= velocityX && velocityX <= mMaxFlingVelocity
					&& velocityY < velocityX
					&& Math.abs(deltaX) > StaticFunctions.convertDpToPixels(mContext, 16)) {
				dismiss = true;
				dismissRight = mVelocityTracker.getXVelocity() > 0; 
			}

			// Any release with deltaX below 4 px, which includes every leftward drag, detaches the
			// panel now rather than after the animation.
			if (deltaX < 4)
				RemoveSlideView();

			if (dismiss && motionEvent.getAction() != MotionEvent.ACTION_CANCEL) {
				// Both branches animate the row back to rest; on dismiss, !dismissRight makes a
				// right swipe call and a left swipe open SMS.
				mView.animate().translationX(0).alpha(1).setDuration(mAnimationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						performDismiss(!dismissRight);	
						RemoveSlideView();
					}
				});
			} else {
				// cancel
				mView.animate().translationX(0).alpha(1).setDuration(mAnimationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						RemoveSlideView();
					}
				});
			}

			mVelocityTracker = null;
			mTranslationX = 0;

			mDownX = 0;
			mSwiping = false;

			// A release within 300 ms of the down event counts as a tap and clicks notifyView,
			// unless it dismissed the row or the gesture was cancelled.
			if (notifyView != null && !dismiss && motionEvent.getActionMasked() != MotionEvent.ACTION_CANCEL
					&& motionEvent.getEventTime() - timedown < 300) { // only small touch
				notifyView.performClick();
			}
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
				// The first move is added here and again just below.
				mVelocityTracker.addMovement(motionEvent);
			}

			mVelocityTracker.addMovement(motionEvent);

			float deltaX = motionEvent.getRawX() - mDownX;

			motionEvent.offsetLocation(-mTranslationXbak, 0);
			String number = getPhoneNumber(false);
			// Swiping starts once per gesture, and only when the tag gives a valid phone number.
			if (Math.abs(deltaX) >= mSlop && !mSwiping && StaticFunctions.IsPhoneNumber(number)) {
				mSwiping = true;
				AddSlideView();

				mView.getParent().requestDisallowInterceptTouchEvent(true);
				// Cancel smsPopupView Touch
				MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
				// Sending a cancel to the row clears the press state the down event began.
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
						(motionEvent.getActionIndex()
								<< MotionEvent.ACTION_POINTER_INDEX_SHIFT));
				mView.onTouchEvent(cancelEvent);

			}

			// This runs for any nonzero drag, even before swiping starts, so popupview exists by
			// the time its alpha is set below.
			if (Math.abs(deltaX) != 0)
				SetPopupText(deltaX);

			if (mSwiping) {
				{
					mTranslationX = deltaX;
					mView.setTranslationX(deltaX);
					// TODO: use an ease-out interpolator or such
					if (Math.abs(deltaX) > 0) {
						// With a 1000 px row and 250 px drag, the row and panel alphas are both
						// 0.5; at 500 px the row is invisible and the panel opaque.
						mView.setAlpha(
								Math.max(0.0f, Math.min(1.0f,
										1.0f - 2.0f * Math.abs(deltaX) / mViewWidth)));
						popupview.setAlpha(
								Math.max(0.0f, Math.min(1.0f,
										2.0f * Math.abs(deltaX) / mViewWidth)));
					}
				}

				if (notifyView != null)
					notifyView.onTouchEvent(motionEvent);

				return true;
			}
			break;
		}
		}

		return false;
	}

	/**
	 * toleftbak true opens SMS (mmsnumber for type 26), false calls; message 222 goes to the
	 * parent handler first, and a null or empty number does nothing.
	 */
	private void performDismiss(boolean toleftbak) {
		String number = getPhoneNumber(toleftbak);

		if (number != null && number.length() != 0) {
			if (parenthandler != null)
				parenthandler.sendEmptyMessage(222);

			if (!toleftbak)
				StaticFunctions.Call(mContext, number, simid);
			else 
				StaticFunctions.SMS(mContext, number, -1, true, true, null, simid);
		}
	}

}
