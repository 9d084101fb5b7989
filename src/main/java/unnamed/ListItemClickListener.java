/*
 * Its onItemClick ignores all arguments and has no effect, so setting it only replaces any earlier
 * item click listener.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

/**
 * Rows of TextActivity's list are text only; a tap on one does nothing.
 */
public final class ListItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
