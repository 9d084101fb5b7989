/*
 * When the animation ends, runs the swipe listener's right action if it was expanding and its left
 * action otherwise. It passes the lastStep and dismissing values the listener holds at that
 * moment, not those from construction.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class ToggleAnimatorListener extends AnimatorListenerAdapter {
	public final SwipeDismissTouchListener target;
	public final boolean expanding;

	public ToggleAnimatorListener(SwipeDismissTouchListener target, boolean expanding) {
		super();
		this.target = target;
		this.expanding = expanding;
	}

	@Override // android.animation.Animator.AnimatorListener
	public final void onAnimationEnd(Animator animator) {
		boolean expanding = this.expanding;
		SwipeDismissTouchListener target = this.target;
		(expanding ? target.rightAction : target.leftAction).run(target.lastStep, target.dismissing);
	}
}
