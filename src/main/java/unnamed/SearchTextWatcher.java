package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * The search field of the main screen's first page: the typed text filters that page's list (an
 * empty text shows it whole again, as the back key does). kind is the caller's search kind (1).
 * Built without a controller (the number field of the SMS screen) it reacts to no edit.
 */
public final class SearchTextWatcher implements TextWatcher {
        public final AppController controller;
        public final int kind;

        public SearchTextWatcher() {
            this(null, 0);
        }

        public SearchTextWatcher(AppController controller, int kind) {
            this.controller = controller;
            this.kind = kind;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (controller == null) return;
            String text = s.toString();
            controller.sections[0].filterActive = text.length() > 0;
            controller.searchFilter = text.length() > 0 ? text : null;
            controller.refreshPage(0, true);
            controller.updatePageHeader(0);
        }
    }
