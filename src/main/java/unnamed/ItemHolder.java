/*
 * Plain field holder with no logic; every field is public, mutable and starts null or 0.
 */
package unnamed;

import android.widget.TextView;

import com.meltara.smartnotify.SquareImageView;

/**
 * Holds the views of one grid cell; slot is the entry the thumbnail was loaded for, -1 for none.
 */
public final class ItemHolder {
    public SquareImageView thumbnail;
    public TextView name;
    public int slot;
}
