package unnamed;

import android.view.KeyEvent;
import android.view.View;

/**
 * Listener for unhandled key events; invoking it always throws.
 */
public final class KeyEventSink implements View.OnUnhandledKeyEventListener {

    /**
     * Any unhandled key event reaching this listener ends in a NullPointerException.
     */
    @Override
    public boolean onUnhandledKeyEvent(View view, KeyEvent event) {
        throw null;
    }

}
