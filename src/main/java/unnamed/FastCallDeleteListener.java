/*
 * Created with the screen and the slot. Pressing the button clears the slot, saves the settings,
 * then redraws the dialpad keys.
 */
package unnamed;

import android.content.DialogInterface;

import com.meltara.smartnotify.SmartNotifyMain;

/**
 * The delete button of the fast call dialog: id 0 empties fast call slot n and redraws the
 * dialpad keys.
 */
public final class FastCallDeleteListener implements DialogInterface.OnClickListener {
    public final SmartNotifyMain main;
    public final int slot;
    public final int id;

    public FastCallDeleteListener(SmartNotifyMain main, int slot, int id) {
        this.main = main;
        this.slot = slot;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every id takes this branch, and the button pressed is not checked.
        switch (id) {
            default:
                SmartNotifyMain.setQuickCallNumber(slot, "");
                // Settings are saved before the redraw, so the stored slots match the keys shown.
                AppSettings.saveSettings(main);
                main.setupDialpadKeys(main.dialpadView, false);
                break;
        }
    }
}
