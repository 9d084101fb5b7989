/*
 * Shows a note editing dialog for a phone number, with title and text from the intent extras.
 * onCreate reads the extras and calls showDialog(0); onCreateDialog builds the dialog once, and
 * onPrepareDialog puts the focus and cursor at the end of the text each time it is shown. OK and
 * Cancel go to NoteDialogListener with codes 0 and 1, and the delete view to deleteListener.
 */
package com.meltara.smartnotify;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.util.NPFog;

import unnamed.BaseActivity;
import unnamed.AppSettings;
import unnamed.BackKeyDismissListener;
import unnamed.NoteDialogListener;
import unnamed.ClickHandler;
import unnamed.ViewUtils;

//com.meltara.smartnotify.SmartNotifyNote

public class SmartNotifyNote extends BaseActivity {

    public EditText noteEditor;
    public String phoneNumber;
    public String noteText;
    public String noteTitle;
    public View dialogView;
    public final ClickHandler deleteListener = new ClickHandler(this, 17);

    // FINISH ACTIVITY
    @Override
    public final void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fadeoff);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppSettings.loadSettings(this, false, false);
        ViewUtils.applyLocale(this, AppSettings.language);
        this.setTheme(controller.resolveTheme(1, -1));
        this.applyImmersiveWindow();
        Intent intent = this.getIntent();
        Bundle params = intent.getExtras();
        if (params != null) {
            phoneNumber = params.getString("NUMBER");
            // The default applies when the key is absent; with no extras at all every field stays
            // null.
            noteTitle = params.getString("TITLE", ViewUtils.getStringSafe(this, R.string.note));
            noteText = params.getString("TEXT");
        }
        this.showDialog(0);
    }

    @Override
    public final Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                break;
            case 0:
                this.overridePendingTransition(R.anim.fadeon, 0);
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                // An empty title falls back to the same note string resource.
                if (!ViewUtils.isEmpty(noteTitle)) {
                    dialog.setTitle(noteTitle);
                }
                else {
                    dialog.setTitle(R.string.note);
                }
                LayoutInflater inflater = this.getLayoutInflater();
                View layout = inflater.inflate(R.layout.note, null);
                dialog.setView(layout);
                dialogView = layout;
                this.noteEditor = layout.findViewById(NPFog.d(R.id.mainlayout2));
                this.noteEditor.setText(noteText);
                dialog.setCancelable(true);
                // setup additional click listeners for the edit dialog
                ViewUtils.setClickListeners(layout, new int[] { R.id.delete }, this.deleteListener, null);
                // set up Ok and Cancel buttons of dialog
                dialog.setPositiveButton(android.R.string.ok, new NoteDialogListener(this, 0))
                        .setOnKeyListener(new BackKeyDismissListener(this));
                dialog.setNegativeButton(android.R.string.cancel, new NoteDialogListener(this, 1));
                Dialog noteDialog = dialog.create();
                if (noteDialog != null) {
                    // Only the buttons, back or cancel can close the dialog, not a touch outside
                    // it.
                    noteDialog.setCanceledOnTouchOutside(false);
                }
                return noteDialog;
        }
        return null;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            default:
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back closes the activity and is still passed on to super.
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Prepares the dialog just before it's shown.
    @Override
    public final void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            default:
                break;
            case 0:
                // Runs on every showing, so the cursor always lands after the existing text.
                EditText editor = (EditText) dialog.findViewById(NPFog.d(R.id.mainlayout2));
                editor.requestFocus();
                editor.setSelection(editor.length());
        }
    }

}
