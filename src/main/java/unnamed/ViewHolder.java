/*
 * Five public view slots for an app row, including a check box, with no logic or state beyond
 * them.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one app row so they are looked up once.
 */
public final class ViewHolder {
    public ImageView icon;
    public TextView label;
    public TextView packageName;
    public TextView detail;
    public CheckBox checkBox;
}
