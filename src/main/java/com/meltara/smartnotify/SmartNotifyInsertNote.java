/*
 * Shows a note-editing dialog from an activity. onCreate loads settings and the theme, reads
 * NUMBER and TEXT from the intent extras and calls showDialog(0). onCreateDialog builds the dialog
 * with the text prefilled, a clear button and OK and Cancel listeners. The activity fades in when
 * the dialog is built and fades out on finish.
 */
package com.meltara.smartnotify;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import unnamed.AppSettings;
import unnamed.BackKeyDismissListener;

public class SmartNotifyInsertNote extends Activity {
    public View dialogView;
    /**
     * Must be set before showDialog(0), since onCreateDialog copies it into the field when the
     * dialog is built.
     */
    public String initialText = null;
    public EditText textInput;
    public String number = null;

    @Override
    public final void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fadeoff);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.loadSettings(this, false, false);
        setTheme(new unnamed.AppController().resolveTheme(1, AppSettings.themeIndex == 6 ? 1 : 0));
        String text = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras, number stays null and the dialog starts with an empty string.
            number = bundle.getString("NUMBER");
            text = bundle.getString("TEXT");
        }
        initialText = text;
        showDialog(0);
    }

    private class ClearClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Only the delete view clears the input.
            if (view.getId() == R.id.delete) {
                textInput.setText("");
            }
        }
    }

    public ClearClickListener clearButtonListener = new ClearClickListener();

    @Override
    public final Dialog onCreateDialog(int d) {
        // Only dialog id 0 is built; any other id gives null.
        if (d != 0) {
            return null;
        }
        overridePendingTransition(R.anim.fadeon, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.numbernote);
        LayoutInflater layoutInflater = getLayoutInflater();
        dialogView = layoutInflater.inflate(R.layout.note, null);
        builder.setView(dialogView);
        textInput = (EditText) dialogView.findViewById(R.id.text);
        textInput.setText(initialText);
        builder.setCancelable(true);
        unnamed.ViewUtils.setClickListeners(dialogView, new int[]{R.id.delete}, clearButtonListener, null);
        builder.setPositiveButton(android.R.string.ok, new OkClickListener(this)).setOnKeyListener(new BackKeyDismissListener(this));
        builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
        AlertDialog dialog = builder.create();
        if (dialog != null) {
            // Touches outside the dialog do not cancel it.
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent2) {
        // Back finishes the activity, and the key still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, keyEvent2);
    }

    @Override
    public final void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing, so the text field gets focus every time.
        if (id == 0) {
            EditText editText = (EditText) dialog.findViewById(R.id.text);
            editText.requestFocus();
        }
    }
}
