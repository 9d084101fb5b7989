/*
 * Attached as the note dialog's key listener; the Activity given to it is finished together with
 * the dialog.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * The back key on the note dialog closes the dialog and its screen without a result.
 */
public final class BackKeyDismissListener implements DialogInterface.OnKeyListener {
    public final Activity note;

    public BackKeyDismissListener(Activity note) {
        this.note = note;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Other keys return false, so the dialog handles them as usual.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Both press and release of back are consumed, but only the release acts, so one back
        // press closes the dialog once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            dialog.dismiss();
            note.finish();
        }
        return true;
    }
}
