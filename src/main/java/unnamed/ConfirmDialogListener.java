/*
 * Holds the controller and the item the confirmation was asked about. onClick acts on them
 * according to the id given at construction.
 */
package unnamed;

import android.content.DialogInterface;

/**
 * Yes of the confirmations asked for a pending list item: id 1 marks a pending entry as complete
 * (it is cleared and dismissed), 0 deletes the item's entry.
 */
public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final AppController controller;
    public final HistoryItem item;
    public final int id;

    public ConfirmDialogListener(AppController controller, HistoryItem item, int id) {
        this.controller = controller;
        this.item = item;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (id) {
            case 1:
                item.clearNotification();
                break;
            default:
                // The entry is found by the item's type and label. The refresh message is posted
                // 2000 ms later on the controller's handler.
                controller.deleteEntry(item.type, item.label);
                // The refresh waits so the deletion can take effect first.
                controller.handler.sendEmptyMessageDelayed(152, 2000);
                break;
        }
    }
}
