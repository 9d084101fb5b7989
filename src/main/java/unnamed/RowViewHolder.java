/*
 * Four public view slots for a contact row (icon, name, number and label), with no logic.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one contact row so they are looked up once.
 */
public final class RowViewHolder {
    public ImageView icon;
    public TextView nameView;
    public TextView numberView;
    public TextView labelView;
}
