/*
 * Animator update callback that writes each animated value, which must be an Integer, into the
 * shared layout params as a height and reapplies them to the owner's item view so it relays out
 * every frame.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

public final class HeightAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final SwipeDismissTouchListener owner;
    public final ViewGroup.LayoutParams params;
    public HeightAnimListener(SwipeDismissTouchListener owner,ViewGroup.LayoutParams params){
        this.owner=owner;
        this.params=params;
    }
    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        params.height = (int)valueAnimator.getAnimatedValue();
        owner.itemView.setLayoutParams(params);
    }
}
