package unnamed;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * One page of the main screen (AppController.pages): what it lists and the views that show it.
 */
public final class PageInfo {
    /** What the page lists; page 2 uses 3 for the missed history and 4 for pending calls. */
    public int type;
    public ArrayList<HistoryItem> items;
    public ItemListAdapter adapter;
    public ListView listView;
    public LinearLayout container;
    public ScrollView scrollView;
    public PageLinearLayout contentLayout;
    public int scrollPosition;
    public float scale = 1.0f;
    /** Set when the page must be loaded again. */
    public boolean needsUpdate;
    /** Set while the page is loading. */
    public boolean busy;
    public boolean selectMode;
    public boolean filterActive;
}
