/*
 * Serves two roles, chosen by the constructor, through two Object fields whose types depend on
 * that constructor. With the pager constructor, applyInsets first lets the pager apply the insets
 * itself. It then dispatches them to every child, keeps the smallest system inset per side across
 * the pager and its children, and returns insets rebuilt with those minima. With the
 * SmartNotifyMain constructor, onRefresh reloads a page. Each method casts the fields to the types
 * its own constructor stored.
 */
package unnamed;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.meltara.smartnotify.PrefsActivity;
import com.meltara.smartnotify.ScrollableViewPager;
import com.meltara.smartnotify.SmartNotifyMain;

public final class InsetsApplier implements InsetsListener, SelectionListener {
    public final Object parent;
    public final Object rect;

    public InsetsApplier(ScrollableViewPager tabPager){
        this.parent=tabPager;
        // Scratch rectangle, reused and overwritten on every applyInsets call.
        this.rect= new Rect();
    }

    public InsetsApplier(PrefsActivity preferences, Uri ringtonePickerIntent){
        this.rect=preferences;
        this.parent=ringtonePickerIntent;
    }

    public InsetsApplier(SmartNotifyMain smartNotifyMain, NumberListView listView){
        this.parent=smartNotifyMain;
        this.rect=  listView;
    }

    public WindowInsetsHolder applyInsets(View view, WindowInsetsHolder windowInsetsHolder) {
        // This cast fails unless the ScrollableViewPager constructor was used.
        ViewGroup viewGroup=(ScrollableViewPager)this.parent;
        WindowInsets insets = windowInsetsHolder.toWindowInsets();
        // If the holder yields no platform WindowInsets, the pager's own application step is
        // skipped.
        if (insets != null) {
            WindowInsets appliedInsets = ViewInsetsHelper.applyInsets(view, insets);
            // Re-wraps only when the pager actually changed the insets; otherwise the original
            // holder is kept.
            if (!appliedInsets.equals(insets)) {
                windowInsetsHolder = WindowInsetsHolder.wrapInsets(appliedInsets, view);
            }
        }
        InsetsImplBase impl = windowInsetsHolder.impl;
        // Consumed insets are returned unchanged, and no child receives them.
        if (impl.isConsumed()) {
            return windowInsetsHolder;
        }
        Rect rect=(Rect)this.rect;
        // Seeds the minimum with the pager's own system insets, so the result can only shrink from
        // these values.
        rect.left=impl.getSystemInsets().left;
        rect.top=impl.getSystemInsets().top;
        rect.right=impl.getSystemInsets().right;
        rect.bottom=impl.getSystemInsets().bottom;
        int childCount = viewGroup.getChildCount();
        // Every child is dispatched the same pager-level insets, not the previous child's result.
        // Each side keeps the minimum: for example, a pager top of 48 with children returning 48
        // and 0 ends with top 0.
        for (int i5 = 0; i5 < childCount; ++i5) {
            View childAt = viewGroup.getChildAt(i5);
            WindowInsets childInsets = windowInsetsHolder.toWindowInsets();
            WindowInsets dispatchedInsets;
            WindowInsetsHolder windowInsetsCompat4;
            if (childInsets != null
                    && !(dispatchedInsets = ViewInsetsHelper.dispatchInsets(childAt, childInsets)).equals(childInsets)) {
                windowInsetsCompat4 = WindowInsetsHolder.wrapInsets(dispatchedInsets, childAt);
            } else {
                windowInsetsCompat4 = windowInsetsHolder;
            }
            rect.left =
                    Math.min(windowInsetsCompat4.impl.getSystemInsets().left, rect.left);
            rect.top =
                    Math.min(windowInsetsCompat4.impl.getSystemInsets().top, rect.top);
            rect.right =
                    Math.min(windowInsetsCompat4.impl.getSystemInsets().right, rect.right);
            rect.bottom =
                    Math.min(windowInsetsCompat4.impl.getSystemInsets().bottom, rect.bottom);
        }
        int sdkInt = Build.VERSION.SDK_INT;
        InsetsBuilderImpl builder;
        // The builder class is picked by API level: 30 and up, 29, and anything lower.
        if (sdkInt >= 30) {
            builder = new InsetsBuilderApi30(windowInsetsHolder);
        } else if (sdkInt >= 29) {
            builder = new InsetsBuilderApi29(windowInsetsHolder);
        } else {
            builder = new InsetsBuilderApi20(windowInsetsHolder);
        }
        // Starts from the pager-level holder and replaces only its system window insets with the
        // per-side minima.
        builder.setSystemWindowInsets(EdgeInsets.of(rect.left, rect.top, rect.right, rect.bottom));
        return builder.build();
    }

    /**
     * Pull-to-refresh of a main screen page (the SmartNotifyMain constructor): reloads the page
     * whose index is the list's id.
     */
    public void onRefresh() {
        SmartNotifyMain main = (SmartNotifyMain) this.parent;
        main.controller.refreshPage(((NumberListView) this.rect).getId(), true);
    }

}
