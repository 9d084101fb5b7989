/*
 * Animator listener for a BackgroundService overlay, with three behaviours chosen by kind. Kind 0
 * removes the overlay when the animation is cancelled or ends. Kind 1 settles the overlay state
 * when the animation ends or is cancelled. Other kinds do the same settling only at the end, for a
 * service reached through an ActionReceiver2. Start and repeat events are ignored.
 */
package unnamed;

import android.animation.Animator;
import android.view.View;

import com.meltara.smartnotify.BackgroundService;

public final class ServiceAnimatorListener implements Animator.AnimatorListener {
	public final int kind;
	public final Object target;

	public ServiceAnimatorListener(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	private final void ignoreRemoveStart(Animator animator) {}

	private final void ignoreRemoveRepeat(Animator animator) {}

	private final void ignoreRestoreStart(Animator animator) {}

	private final void ignoreRestoreRepeat(Animator animator) {}

	private final void ignoreReceiverStart(Animator animator) {}

	private final void ignoreReceiverRepeat(Animator animator) {}

	private final void ignoreReceiverCancel(Animator animator) {}

	@Override // android.animation.Animator.AnimatorListener
	public final void onAnimationCancel(Animator animator) {
		switch (kind) {
		case 0: {
			BackgroundService overlayHandler = (BackgroundService) target;
			overlayHandler.removeOverlay();
			break;
		}
		case 1: {
			BackgroundService service = (BackgroundService) target;
			View overlayLayout = service.overlayLayout;
			// On cancel the overlay is restored to 0.8 alpha with no horizontal offset before
			// state 3 is set; without an overlay layout the state drops to 0.
			if (overlayLayout != null) {
				overlayLayout.setAlpha(0.8f);
				service.overlayLayout.setTranslationX(0.0f);
				service.overlayState = 3;
			} else {
				service.overlayState = 0;
			}
			break;
		}
		default:
			break;
		}
	}

	@Override // android.animation.Animator.AnimatorListener
	public final void onAnimationEnd(Animator animator) {
		switch (kind) {
		case 0: {
			BackgroundService overlayHandler = (BackgroundService) target;
			overlayHandler.removeOverlay();
			break;
		}
		case 1: {
			BackgroundService service = (BackgroundService) target;
			service.overlayState = 3;
			break;
		}
		default: {
			// Here the target is an ActionReceiver2, and the service is its target field;
			// cancellation does nothing for this kind.
			BackgroundService service = (BackgroundService) ((ActionReceiver2) target).target;
			service.overlayState = 3;
			View overlayLayout = service.overlayLayout;
			if (overlayLayout != null) {
				overlayLayout.setAlpha(0.8f);
				service.overlayLayout.setTranslationX(0.0f);
			}
			break;
		}
		}
	}

	@Override // android.animation.Animator.AnimatorListener
	public final void onAnimationRepeat(Animator animator) {}

	@Override // android.animation.Animator.AnimatorListener
	public final void onAnimationStart(Animator animator) {}
}
