/*
 * Dialog click handler for the SmartNotifyNote screen; the id given at construction, not the
 * clicked button index, decides what happens.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.meltara.smartnotify.SmartNotifyNote;

/**
 * Buttons of the note dialog: id 0 (OK) returns NUMBER and the edited TEXT, 1 (Cancel) returns
 * nothing. Both close the screen.
 */
public final class NoteDialogListener implements DialogInterface.OnClickListener {
    public final SmartNotifyNote note;
    public final int id;

    public NoteDialogListener(SmartNotifyNote note, int id) {
        this.note = note;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (id) {
            case 0: {
                // The result carries phoneNumber unchanged and the editor's text as it stands at
                // the moment of the click.
                Intent data = new Intent();
                data.putExtra("NUMBER", note.phoneNumber);
                data.putExtra("TEXT", note.noteEditor.getText().toString());
                note.setResult(Activity.RESULT_OK, data);
                note.finish();
                break;
            }
            // Every id other than 0 lands here, and RESULT_CANCELED is set without a data Intent.
            default:
                note.setResult(Activity.RESULT_CANCELED);
                note.finish();
                break;
        }
    }
}
