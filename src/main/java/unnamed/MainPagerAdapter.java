/*
 * Adapts the controller's sections array to a ViewPager: each page object is the section's
 * container view itself, hence the identity test in isViewFromObject. Views are never discarded,
 * only detached in destroyItem.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.meltara.smartnotify.SmartNotifyMain;

/**
 * Pages of the main screen's pager: one per entry of the controller's pages. A page's view is its
 * container, built by SmartNotifyMain.createPageView on first use and kept afterwards.
 */
public final class MainPagerAdapter extends PagerAdapter {

    public final SmartNotifyMain main;

    public MainPagerAdapter(SmartNotifyMain main) {
        this.main = main;
    }

    @Override
    public final int getCount() {
        ContactSection[] pages = main.controller.sections;
        // A null array yields zero pages instead of a NullPointerException.
        return pages == null ? 0 : pages.length;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        main.createPageView(position);
        View page = main.controller.sections[position].container;
        // A page view kept from an earlier pass may still sit in another parent.
        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        // addView throws IllegalStateException for a view that still has a parent, which the
        // removal above prevents.
        container.addView(page);
        return page;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
