package com.meltara.smartnotify;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * The back key on the note editor closes the dialog and its screen without a result.
 */
public final class NoteKeyListener implements DialogInterface.OnKeyListener {
    public final SmartNotifyInsertNote note;

    public NoteKeyListener(SmartNotifyInsertNote note) {
        this.note = note;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            dialog.dismiss();
            note.finish();
        }
        return true;
    }
}
