/*
 * An Animator listener for the call overlay banner, whose behavior is chosen by mode. In mode 0,
 * both end and cancel hide BackgroundService.callOverlay, detach it from
 * BackgroundService.windowManager and clear the static reference. In every other mode, cancel puts
 * the overlay back at full opacity and zero vertical offset, and end does nothing. Start and
 * repeat take no action.
 */
package unnamed;

import android.animation.Animator;

import com.meltara.smartnotify.BackgroundService;

public final class BannerAnimListener implements Animator.AnimatorListener {
    public final int mode;
    public BannerAnimListener(int n) {
        this.mode = n;
    }

    private final void onFadeIn(Animator animator) {
    }

    private final void onFadeOut(Animator animator) {
    }

    private final void onSlideIn(Animator animator) {
    }

    private final void onSlideOut(Animator animator) {
    }

    private final void onReset(Animator animator) {
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        switch (mode) {
            case 0:
                if (BackgroundService.callOverlay != null)
                {
                    // 8 is the value of View.GONE, so the overlay is hidden before it is detached.
                    ViewUtils.setViewVisibility(BackgroundService.callOverlay, -1, 8);
                    // An exception from removeView, for example when the view is not attached, is
                    // swallowed so that the reference is still cleared.
                    try {
                        BackgroundService.windowManager.removeView(BackgroundService.callOverlay);
                    }
                    catch (Exception ex) {
                    }
                    // Clearing the static makes the end callback that follows a cancel find null
                    // and skip a second removal.
                    BackgroundService.callOverlay = null;
                }
                break;
            default:
                if (BackgroundService.callOverlay != null)
                {
                    // The banner returns to its resting, fully visible position when a fade or
                    // slide is interrupted.
                    BackgroundService.callOverlay.setAlpha(1f);
                    BackgroundService.callOverlay.setTranslationY(0f);
                }
                break;

        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (mode) {
            case 0:
                if (BackgroundService.callOverlay != null)
                {
                    ViewUtils.setViewVisibility(BackgroundService.callOverlay, -1, 8);
                    try {
                        BackgroundService.windowManager.removeView(BackgroundService.callOverlay);
                    }
                    catch (Exception ex) {
                    }
                    BackgroundService.callOverlay = null;
                }
                break;
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
        int mode = this.mode;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        int mode = this.mode;
    }
}
