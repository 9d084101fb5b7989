/*
 * Handles dialog buttons for the main screen by mode. Mode 0 runs ActionRunnable kind 3 on the
 * positive button. Mode 1 toggles car mode, shows a toast when toggling is refused, and refreshes
 * the button. Any other mode picks a fast-call contact whichever button was pressed.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SmartNotifyMain;

public final class DialogClickListener implements DialogInterface.OnClickListener {
	public final SmartNotifyMain main;
	public final int mode;
	
	public DialogClickListener(SmartNotifyMain main, int mode) {
		this.mode = mode;
		this.main = main;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		SmartNotifyMain main = this.main;
		switch (mode) {
		case 0:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				final ActionRunnable r = new ActionRunnable(this, 3);
				// 새 스레드를 시작하지 않고 현재 스레드에서 실행한다
				new Thread(r).run();
			}
			break;
		case 1:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (!ViewUtils.toggleCarMode(main.controller.context)) {
					Context context = main.controller.context;
					Utils.showToast(context, R.string.infullonly, context, 1);
				}
				main.updateCarModeButton();
			}
			break;
		default:
			main.pickFastCallContact();
		}
	}
}
