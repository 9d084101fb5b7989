/*
 * Dialog click handler that acts on the SmartNotifyNumberSettings reached through owner; the id
 * fixed at construction, not the clicked button index, picks the branch.
 */
package unnamed;

import android.content.DialogInterface;

import com.meltara.smartnotify.SmartNotifyNumberSettings;

/**
 * The LED colour dialog of SmartNotifyNumberSettings: id 1 is a tap on a colour, which is applied
 * at once; 0 is OK, which keeps it and redraws the screen.
 */
public final class LedColorClickListener implements DialogInterface.OnClickListener {
    public final ToggleChangeListener owner;
    public final int id;

    public LedColorClickListener(ToggleChangeListener owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SmartNotifyNumberSettings settings = owner.settings;
        switch (id) {
            case 1:
                settings.selectedValue = which;
                settings.applySelectedValue();
                break;
            // Every id other than 1 lands here, not only 0, and the which argument is ignored.
            default:
                settings.refresh();
                break;
        }
    }
}
