/*
 * When a swipe animation ends in mode 0, this calls the item's address if the fling went right and
 * opens an SMS to it otherwise, skipping null or empty addresses. Every mode then removes the slid
 * item.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;

public final class AnimatorEndListener extends AnimatorListenerAdapter {
	public final int mode;
	public final SwipeTouchListener owner;
	
	public AnimatorEndListener(SwipeTouchListener owner, int mode) {
		super();
		this.mode = mode;
		this.owner = owner;
	}
	
	@Override
	public final void onAnimationEnd(Animator animator) {
		SwipeTouchListener owner = this.owner;
		switch (mode) {
			case 0:
				boolean canceled = owner.flingRight;
				final String fullnumber = owner.getItemAddress(!canceled);
				if (fullnumber != null && fullnumber.length() != 0) {
					Context context = owner.context;
					int simSlot = owner.simSlot;
					if (canceled) {
						AppSettings.callNumber(context, fullnumber, simSlot);
					} else {
						AppSettings.sendSms(context, fullnumber, -1, true, true, null, simSlot, null);
					}
				}
			// Case 0 has no break, so it falls through and removes the item after dialing.
			default:
				owner.removeSlideItem();
		}
	}
}
