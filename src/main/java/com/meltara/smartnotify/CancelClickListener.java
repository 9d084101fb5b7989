/*
 * Dialog button handler that ends the note editor activity with RESULT_CANCELED and no data
 * intent, so the caller sees a cancel and nothing from the edit.
 */
package com.meltara.smartnotify;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancel of the note editor: closes the screen without a result.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final SmartNotifyInsertNote note;

    public CancelClickListener(SmartNotifyInsertNote note) {
        this.note = note;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        note.setResult(Activity.RESULT_CANCELED);
        note.finish();
    }
}
