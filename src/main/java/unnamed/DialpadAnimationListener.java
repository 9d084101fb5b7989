/*
 * Finishes a dialpad show or hide animation. It clears the animated panel, drops the activity's
 * references to the dialpad's number field, right key and SIM icon, and swaps which bar is
 * visible.
 */
package unnamed;

import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SmartNotifyMain;

public final class DialpadAnimationListener implements Animation.AnimationListener {
	public final SmartNotifyMain activity;
	public final LinearLayout panel;
	public final boolean hidden;

	public DialpadAnimationListener(SmartNotifyMain activity, LinearLayout panel, boolean hidden) {
		this.activity = activity;
		this.panel = panel;
		this.hidden = hidden;
	}

	@Override // android.view.animation.Animation.AnimationListener
	public final void onAnimationEnd(Animation animation) {
		this.panel.removeAllViews();
		this.activity.numberEditText = null;
		if (!activity.fromDialer) {
			// The two bars are set to opposite states. With hidden true the bottom bar becomes
			// visible and the dialpad buttons are gone, and the reverse holds when hidden is
			// false. The bottom bar is left alone when the activity was opened from the dialer.
			ViewUtils.setViewVisibility(activity.controller.rootView, R.id.bottomBar, !hidden ? View.GONE : View.VISIBLE);
		}
		ViewUtils.setViewVisibility(activity.controller.rootView, R.id.dialpad_buttons, hidden ? View.GONE : View.VISIBLE);
		activity.rightKeyButton = null;
		activity.simIcon = null;
	}

	@Override // android.view.animation.Animation.AnimationListener
	public final void onAnimationRepeat(Animation animation) {}

	@Override // android.view.animation.Animation.AnimationListener
	public final void onAnimationStart(Animation animation) {}
}
