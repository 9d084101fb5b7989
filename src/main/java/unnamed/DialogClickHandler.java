/*
 * Created by ToggleChangeListener with the value the dialog opened with. onClick writes that value
 * back into the owner's settings screen and applies it again.
 */
package unnamed;

import android.content.DialogInterface;

import com.meltara.smartnotify.SmartNotifyNumberSettings;

/**
 * Buttons that undo a choice made in a SmartNotifyNumberSettings dialog: id 1 (Cancel of the LED
 * colour dialog) puts back the value the dialog started with.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final ToggleChangeListener owner;
    public final int value;
    public final int id;

    public DialogClickHandler(ToggleChangeListener owner, int value, int id) {
        this.owner = owner;
        this.value = value;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every id takes this branch, and the button pressed is not checked.
        switch (id) {
            default:
                SmartNotifyNumberSettings settings = owner.settings;
                settings.selectedValue = value;
                // selectedValue is stored first, then applied.
                settings.applySelectedValue();
                break;
        }
    }
}
