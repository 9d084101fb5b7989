/*
 * Plain data holder with no logic. Screen code fills it and reads it, and its flags record where
 * loading and display of the section stand between calls.
 */
package unnamed;

import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * One list section of a screen (AppController.sections): its items and the views that show them,
 * either a list view with an adapter or a scroll view holding a container of item views.
 */
public final class ContactSection {
    /**
     * The section's entries, shown through adapter or through container.
     */
    public ArrayList<HistoryItem> items;
    public ItemListAdapter adapter;
    public ListView listView;
    public ScrollView scrollView;
    /** Holds the item views when the section is not shown as a list view; on the main screen, the page's view. */
    public LinearLayout container;
    /** The main screen page's holder of item views inside scrollView, when it has no list view. */
    public PageLinearLayout contentLayout;
    /** Where the container is added once; attached records that it was. */
    public ViewGroup parent;
    public boolean attached;
    /** View kind of the section: 0 normal, 3 missed history, 4 completed (pending) entries, 5 recent contacts. Also the adapter's view type. */
    public int kind;
    public int type;
    public int listMode;
    /** Most items to load. */
    public int limit;
    /**
     * Starts at 1.0, the unscaled size.
     */
    public float textScale = 1.0f;
    public boolean isScrolling;
    /**
     * -1 while no header index has been recorded.
     */
    public int lastHeaderIndex = -1;
    public boolean selectionMode;
    /** Set while the page's search field is shown. */
    public boolean filterActive;
    public boolean hidden;
    public boolean loading;
    public int maxPosition;
    /** Set when the items must be loaded again. */
    public boolean dirty;
    public boolean reversed;
    public int scrollPosition;
    /** List state kept between visits of the screen. */
    public Parcelable savedState;
}
