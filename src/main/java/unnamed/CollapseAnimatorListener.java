/*
 * Set on a SwipeDismissTouchListener animation. When the animation ends, the next collapse step
 * runs with a flag chosen by the phase given at construction.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Phase 0 finishes the dismiss with false; any other phase passes true.
 */
public final class CollapseAnimatorListener extends AnimatorListenerAdapter {
    public final int phase;
    public final SwipeDismissTouchListener target;

    public CollapseAnimatorListener(SwipeDismissTouchListener swipeDismissTouchListener, int i) {
        phase = i;
        target = swipeDismissTouchListener;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // Only phase 0 passes false; every other value passes true.
        switch (phase){
            case 0:
                SwipeDismissTouchListener.animateCollapse(target, false);
                break;
            default:
                SwipeDismissTouchListener.animateCollapse(target, true);
                break;
        }
    }
}
