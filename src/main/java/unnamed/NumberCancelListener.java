/*
 * When the dialog is cancelled, writes the stored number into the owner's settings as
 * selectedValue and then calls applySelectedValue, so the value is set before it is applied.
 */
package unnamed;

import android.content.DialogInterface;

import com.meltara.smartnotify.SmartNotifyNumberSettings;

public final class NumberCancelListener implements android.content.DialogInterface.OnCancelListener
{
    public final ToggleChangeListener owner;
    public final int number;

    public NumberCancelListener(ToggleChangeListener host, int value)
    {
        owner = host;
        number = value;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        SmartNotifyNumberSettings settings = owner.settings;
        settings.selectedValue = number;
        settings.applySelectedValue();
    }
}
