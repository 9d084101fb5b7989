package unnamed;

import android.view.ContextMenu;
import android.view.View;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SmartNotifyPopup;

/**
 * Listener for building and displaying a context menu.
 * This class is configurable and can build different menu types.
 * - Type 0: "do not notify" menu.
 * - Other types: delay menu.
 */
public final class ContextMenuBuilder implements View.OnCreateContextMenuListener {

    public final int menuType;
    public final SmartNotifyPopup popup;

    /**
     * Constructs a new ContextMenuBuilder.
     *
     * @param popup    the hosting activity, which is needed to access strings and AppController
     * @param menuType the type of menu to build (0 = do not notify, other = delay)
     */
    public ContextMenuBuilder(SmartNotifyPopup popup, int menuType) {
        this.menuType = menuType;
        this.popup = popup;
    }

    /**
     * Item ids are what the selection handler reads: 50 and 51 in type 0, 30 to 39 and 100 for
     * delays.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int type = this.menuType;
        SmartNotifyPopup activity = this.popup;

        switch (type) {
            case 0:
                menu.add(1, 50, 0, ViewUtils.getStringSafe(activity.controller.context, R.string.dontnotify));

                // The pending item appears only if one of the two counted kinds has any
                // notifications.
                int totalUnread = activity.controller.countItems(0, false)
                        + activity.controller.countItems(1, false);
                if (totalUnread > 0) {
                    menu.add(1, 51, 0, ViewUtils.getStringSafe(activity.controller.context, R.string.setaspending));
                }
                break;

            default:
                menu.setHeaderTitle(R.string.delaynotice);
                // The three AppSettings tables must hold at least ten entries each; the shown number
                // is minutes divided by the divisor, e.g. 120 / 60 gives 2.
                for (int i = 0; i < 10; i++) {
                    menu.add(1, i + 30, 0, String.format(
                            ViewUtils.getStringSafe(activity.controller.context, AppSettings.delayLabelIds[i]),
                            Integer.valueOf(AppSettings.delayMinutes[i] / AppSettings.delayDivisors[i])));
                }

                int totalUnread2 = activity.controller.countItems(0, false)
                        + activity.controller.countItems(1, false);
                if (totalUnread2 > 0) {
                    menu.add(1, 100, 0, ViewUtils.getStringSafe(activity.controller.context, R.string.setaspending));
                }
                break;
        }
    }

}
