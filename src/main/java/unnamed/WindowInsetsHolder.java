package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.Objects;

/**
 * Holds insets values from a {@link WindowInsets} object based on available API version.
 * <p>
 * It is used to bridge the gap between different API versions by providing a single interface
 * for accessing window insets (like status bar, navigation bar, etc.).
 */
public final class WindowInsetsHolder {

    public final InsetsImplBase impl;

    static {
        // Reading the field makes sure the version-specific implementation is initialized
        if (Build.VERSION.SDK_INT >= 30) {
            int flags = WindowInsetsApi30.DEFAULT_FLAGS;
        } else {
            int flags = InsetsImplBase.DEFAULT_FLAGS;
        }
    }

    /**
     * Without platform insets the holder falls back to the base implementation, so toWindowInsets
     * returns null for it.
     */
    public WindowInsetsHolder() {
        impl = new InsetsImplBase(this);
    }

    /**
     * Picks the richest implementation the running API level supports; the checks go from newest
     * to oldest so the first match wins.
     */
    public WindowInsetsHolder(WindowInsets windowInsets) {
        if (Build.VERSION.SDK_INT >= 30) {
            impl = new WindowInsetsApi30(this, windowInsets);
        } else if (Build.VERSION.SDK_INT >= 29) {
            impl = new InsetsImpl29(this, windowInsets);
        } else if (Build.VERSION.SDK_INT >= 28) {
            impl = new InsetsImpl28(this, windowInsets);
        } else {
            impl = new InsetsImplLegacy(this, windowInsets);
        }
    }

    public static WindowInsetsHolder wrapInsets(WindowInsets windowInsets, View view) {
        // Null insets fail here with a NullPointerException rather than later inside an
        // implementation.
        WindowInsetsHolder compat = new WindowInsetsHolder(Objects.requireNonNull(windowInsets));
        if (view != null) {
            // Reading the field makes sure ViewSupport is initialized
            int flags = ViewSupport.flags;
            // Root insets and root bounds are only copied when the view is attached; a detached
            // view leaves them unset.
            if (ViewAttachUtil.isAttachedToWindow(view)) {
                WindowInsetsHolder rootCompat = InsetsFetcher.getRootWindowInsets(view);
                compat.impl.setRootWindowInsets(rootCompat);
                compat.impl.copyRootViewBounds(view.getRootView());
            }
        }
        return compat;
    }

    /**
     * Returns null unless the implementation wraps platform insets.
     */
    public WindowInsets toWindowInsets() {
        if (impl instanceof InsetsImplWrapped) {
            return ((InsetsImplWrapped) impl).platformInsets;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WindowInsetsHolder)) {
            return false;
        }
        WindowInsetsHolder that = (WindowInsetsHolder) o;
        return Objects.equals(impl, that.impl);
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only impl.
        return impl == null ? 0 : impl.hashCode();
    }

}
