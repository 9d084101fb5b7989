/*
 * Dialog button handler that packs the note editor's number and current text into a result intent
 * and finishes with RESULT_OK.
 */
package com.meltara.smartnotify;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * OK of the note editor: returns NUMBER and the edited TEXT and closes the screen.
 */
public final class OkClickListener implements DialogInterface.OnClickListener {
    public final SmartNotifyInsertNote note;

    public OkClickListener(SmartNotifyInsertNote note) {
        this.note = note;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent data = new Intent();
        data.putExtra("NUMBER", note.number);
        // The text is read at click time, so it holds the final edit; an empty field gives an
        // empty string.
        data.putExtra("TEXT", note.textInput.getText().toString());
        note.setResult(Activity.RESULT_OK, data);
        note.finish();
    }
}
