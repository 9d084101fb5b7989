package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * A ViewHolder class for the SMS contact list entries.
 *
 * Caches references to UI elements for fast access in the list view adapter.
 */
public final class SmsItemHolder {

    public ImageView thumbnail;
    public ImageButton callButton;
    public ImageButton threadsButton;
    public ImageButton unlockButton;
    public View selectionView;
    /**
     * Id of the contact whose avatar is shown; -2 means none bound yet.
     */
    public long boundId;

}
