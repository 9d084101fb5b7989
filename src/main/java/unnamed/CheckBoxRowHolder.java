/*
 * Plain holder with no logic, keeping a list row's checkbox and label so they can be reused.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Holds the views of one checkbox list row so they are looked up once.
 */
public final class CheckBoxRowHolder
{
	public CheckBox checkBox;
	public TextView label;
}
