/*
 * Two public text view slots for a reminder row, with no behaviour; whoever binds the row both
 * sets and reads them.
 */
package unnamed;

import android.widget.TextView;

/**
 * Holds the views of one reminder row so they are looked up once.
 */
public final class ReminderViewHolder {
    public TextView nameText;
    public TextView hintText;
}
