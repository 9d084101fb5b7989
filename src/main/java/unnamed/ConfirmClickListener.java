/*
 * One class serves two dialogs, and the type of target depends on id. For id 0 this listener is
 * handed on to ActionRunnable with action 4. For any other id, target must be a SmartNotifyPopup.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SmartNotifyPopup;

/**
 * Yes/no answers of confirmation dialogs; id picks the dialog: 0 deletes all activity of the
 * number shown by SmartNotifyNumberDetail, 1 switches car mode from SmartNotifyPopup.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int id;

    public ConfirmClickListener(Object target, int id) {
        this.target = target;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Negative and neutral buttons do nothing.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        switch (id) {
            case 0:
                // run is called directly, so the action runs on the current thread, inside the
                // click.
                new ActionRunnable(this, 4).run();
                break;
            default: {
                SmartNotifyPopup popup = (SmartNotifyPopup) target;
                Context context = popup.controller.context;
                // A failed switch shows the full-version toast; the button is refreshed either way.
                if (!ViewUtils.toggleCarMode(context)) {
                    Utils.showToast(context, R.string.infullonly, context, 1);
                }
                // This runs after the toggle, so the button shows the state the toggle left.
                popup.updateCarModeButton();
                break;
            }
        }
    }
}
