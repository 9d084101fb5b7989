package unnamed;

import android.view.View;

/**
 * A no-op implementation of View.OnLongClickListener.
 * <p>
 * It returns false for all onLongClick events, indicating that the long click
 * event has not been handled by this listener.
 */
public final class NoOpLongClickListener implements View.OnLongClickListener {

    /**
     * Returning false lets other long click handling go ahead.
     */
    @Override
    public boolean onLongClick(View v) {
        return false;
    }

}
