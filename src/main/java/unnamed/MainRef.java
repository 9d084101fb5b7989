package unnamed;

import androidx.viewpager.widget.ViewPager;

import com.meltara.smartnotify.SmartNotifyMain;

/**
 * Holds the main activity so it can serve as both a menu listener and a view binder, and as the
 * page change listener of its pager: a page swiped to becomes the current one.
 */
public final class MainRef implements MenuListener,ViewBinder,ViewPager.OnPageChangeListener {
    public final SmartNotifyMain main;
    public MainRef(SmartNotifyMain main) {
        this.main=main;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        main.updateTabButtons(position);
        main.controller.selectSection(position, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
