/*
 * A LinearLayout fixed to vertical orientation whose constructor takes the main activity as its
 * Context; it adds no other behaviour.
 */
package unnamed;

import android.widget.LinearLayout;

import com.meltara.smartnotify.SmartNotifyMain;

/**
 * Content of one main-screen page when the page is a scroll view instead of a list view; it holds
 * the page's item views.
 */
public final class PageLinearLayout extends LinearLayout {

    public PageLinearLayout(SmartNotifyMain main) {
        super(main);
        setOrientation(VERTICAL);
    }
}
