/*
 * Checked-change listener for the switches of SmartNotifyNumberSettings, where type picks the
 * action. Type 0 opens a single-choice LED color dialog. Types 1 and 2 open the system ringtone
 * picker for ringtones or notification sounds. Type 3 and every other value open SmartNotifyNote,
 * with the note text or with the call screen symbol and a title. Request codes 7, 5, 6 and 8 tell
 * the results apart when they return to the settings activity. Switching off calls
 * settings.refresh() only for types 0 to 2; for the rest it does nothing.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CompoundButton;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SmartNotifyNote;
import com.meltara.smartnotify.SmartNotifyNumberSettings;

public final class ToggleChangeListener implements CompoundButton.OnCheckedChangeListener
{
    public final SmartNotifyNumberSettings settings;
    /**
     * Fixed when the listener is built, so each switch needs its own instance.
     */
    public final int type;

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {

        SmartNotifyNumberSettings settings_ = settings;

        switch (type)
        {
            // Цвет светодиода
            case 0:
            {
                if (isChecked)
                {

                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(settings_);
                    // The stored ledColor is preselected as an index into R.array.ledcolor. Item
                    // taps go to LedColorClickListener in mode 1, and OK goes to it in mode 0.
                    builderSingle.setSingleChoiceItems(R.array.ledcolor, settings_.ledColor,
                            new LedColorClickListener(this, 1));


                    builderSingle.setPositiveButton(android.R.string.ok, new LedColorClickListener(this, 0));

                    // Cancel and the back/outside cancel both get the color as it was when the
                    // dialog opened.
                    builderSingle.setNegativeButton(android.R.string.cancel, new DialogClickHandler(this, settings_.ledColor, 1));

                    builderSingle.setOnCancelListener(new NumberCancelListener(this, settings_.ledColor));
                    builderSingle.create();
                    builderSingle.show();

                }
                else
                {
                    settings_.refresh();
                }
            }
            break;
            // Звонок
            case 1:
            {
                if (isChecked)
                {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, ViewUtils.getStringSafe(settings_.controller.context, R.string.selectsound));

                    // With no stored ringtone, the existing-URI extra is null, and the picker
                    // opens with no current choice.
                    Uri currentTone = null;

                    if (settings_.ringtoneUri != null)
                    {
                        currentTone = Uri.parse(settings_.ringtoneUri);
                    }

                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_RINGTONE_URI);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentTone);

                    // The ringtone result returns with request code 7.
                    settings_.startActivityForResult(intent, 7);
                }
                else
                {
                    settings_.refresh();
                }
            }
            break;
            // Уведомление
            case 2:
            {
                if (isChecked)
                {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, ViewUtils.getStringSafe(settings_.controller.context, R.string.selectsound));

                    Uri currentTone = null;

                    if (settings_.smsTone != null)
                    {
                        currentTone = Uri.parse(settings_.smsTone);
                    }

                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentTone);

                    // If the notification sound picker fails to start, the exception is ignored
                    // and the switch stays on.
                    try
                    {
                        settings_.startActivityForResult(intent, 5);
                    }
                    catch (Exception e)
                    {

                    }
                }
                else
                {
                    settings_.refresh();
                }
            }
            break;

            case 3:
            {
                if (isChecked)
                {
                    // The note editor gets the stored text and number; its result returns with
                    // code 6.
                    Intent myIntent = new Intent(settings_.controller.context, SmartNotifyNote.class);
                    myIntent.putExtra("TEXT", settings_.text);
                    myIntent.putExtra("NUMBER", settings_.number);

                    settings_.startActivityForResult(myIntent, 6);
                }
            }
            break;
            // Заметка

            default:
            {
                if (isChecked)
                {
                    // Same editor, but for the call screen symbol with its own title; the result
                    // returns with code 8.
                    Intent myIntent = new Intent(settings_.controller.context, SmartNotifyNote.class);
                    myIntent.putExtra("TEXT", settings_.callScreenSymbol);
                    myIntent.putExtra("NUMBER", settings_.number);
                    myIntent.putExtra("TITLE", ViewUtils.getStringSafe(settings_.controller.context, R.string.callscreensymbol));

                    settings_.startActivityForResult(myIntent, 8);
                }
            }
            break;
        }
    }

    public ToggleChangeListener(SmartNotifyNumberSettings settings, int type)
    {
        this.type = type;
        this.settings = settings;
    }
}
