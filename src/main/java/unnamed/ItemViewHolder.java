/*
 * Plain holder with no methods: one instance per row keeps direct references to that row's child
 * views plus values remembered from its last bind. Every field starts at Java's default (null, 0
 * or 0f) until the code binding the row sets it, and contactId is the only field both kinds of row
 * share.
 */
package unnamed;

import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltara.smartnotify.ItemFrameLayout;
import com.meltara.smartnotify.MMSLinearLayout;
import com.meltara.smartnotify.SMSCallRelativeLayout;
import com.meltara.smartnotify.SquareImageView;

/**
 * Holds the views of one list row so they are looked up once, and what was last applied to them.
 * Contact picker rows and history rows each use their own part of it.
 */
public final class ItemViewHolder {
    // contact picker row
    public SquareImageView photo;
    public ImageView starIcon;
    public TextView nameText;
    public TextView numberText;
    public TextView companyText;
    public TextView typeText;
    public TextView headerText;
    public TextView letterText;
    public TextView groupView;
    public View divider;
    public View container;
    public SMSCallRelativeLayout swipeLayout;
    public ItemFrameLayout frame;
    public CheckBox checkBox;
    /**
     * Held as a raw AsyncTask, so whatever it produces reaches callers as Object and must be cast.
     */
    public AsyncTask photoTask;
    public int position;
    public float scale;
    public int nameColor;
    public int lastStyle;
    public int lastPaintFlags;

    // history row
    public SquareImageView contactImage;
    public TextView shareButton;
    public TextView slideRight;
    public TextView setDefaultButton;
    public View starredContacts;
    public RelativeLayout popupItem;
    public LinearLayout textArea;
    public MMSLinearLayout slideLayout;
    public TextView selectApps;
    public TextView selectButton;
    public TextView selectionArea;
    public TextView swapButton;
    public TextView stateView;
    /**
     * These cached values read 0 before any bind, like every numeric field here.
     */
    public int cachedCallType;
    public int cachedErrorCode;
    public float cachedTextScale;

    /** Contact (picker) or slot (history) the row was last bound to. */
    public long contactId;
}
