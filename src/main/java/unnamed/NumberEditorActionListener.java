/*
 * Handles the Done action of the owner's number field. It hides the keyboard, parses the text with
 * ViewUtils.parseColor and passes the value to owner.callback.setColor. When parsing throws, the
 * text turns red instead.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public final class NumberEditorActionListener implements TextView.OnEditorActionListener {

        public final NumberEntryHolder owner;

        public NumberEditorActionListener(NumberEntryHolder h) {
            super();
            owner = h;
        }

        @Override
        public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Any other action returns false, so the editor's default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                boolean done = true;
                if (owner.numberField.getText().toString().length() <= 5 && owner.numberField.getText().toString().length() >= 10) {
                    owner.numberField.setTextColor(Color.RED);
                    return done;
                }
                try {
                    // On success the text goes back to owner.textColor, which clears a red mark
                    // left by an earlier failed entry. An IllegalArgumentException from parsing
                    // leaves the text red.
                    int c = ViewUtils.parseColor(owner.numberField.getText().toString());
                    owner.callback.setColor(c, true);
                    owner.numberField.setTextColor(owner.textColor);
                    return done;
                } catch (IllegalArgumentException e) {
                    owner.numberField.setTextColor(Color.RED);
                    return done;
                }
            }
            return false;
        }
    }
