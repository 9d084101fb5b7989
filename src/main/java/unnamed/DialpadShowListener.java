/*
 * Set on the dialpad's slide-in animation; only the end callback acts, and start and repeat do
 * nothing.
 */
package unnamed;

import android.view.View;
import android.view.animation.Animation;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SmartNotifyMain;

/**
 * When the dialpad has slid in, the bottom bar and the dialpad buttons are hidden and the call
 * button is updated, as when the dialpad is shown without animation.
 */
public final class DialpadShowListener implements Animation.AnimationListener {
    public final SmartNotifyMain main;

    public DialpadShowListener(SmartNotifyMain main) {
        this.main = main;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // The bars are hidden only after the slide ends, so they stay visible while the dialpad
        // moves in.
        ViewUtils.setViewVisibility(main.controller.rootView, R.id.bottomBar, View.GONE);
        ViewUtils.setViewVisibility(main.controller.rootView, R.id.dialpad_buttons, View.GONE);
        // The call button is updated after the bars are gone.
        main.updateCallButton();
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
