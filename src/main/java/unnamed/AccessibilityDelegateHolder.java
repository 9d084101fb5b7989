/*
 * Bundles a ScrollableViewPager with the shared default View.AccessibilityDelegate and a
 * PagerAccessibilityDelegate built around this holder.
 */
package unnamed;

import android.view.View;

import com.meltara.smartnotify.ScrollableViewPager;

public final class AccessibilityDelegateHolder {
    public final View.AccessibilityDelegate delegate;
    public final PagerAccessibilityDelegate helper;
    public final ScrollableViewPager host;
    public static final View.AccessibilityDelegate defaultDelegate = new View.AccessibilityDelegate();

    public AccessibilityDelegateHolder(final ScrollableViewPager tabPager){
        this.host=tabPager;
        this.delegate= AccessibilityDelegateHolder.defaultDelegate;
        // Created last, so host and delegate are already assigned when the helper receives this
        // holder.
        this.helper= new PagerAccessibilityDelegate(this);
    }

}
