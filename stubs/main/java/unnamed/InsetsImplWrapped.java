package unnamed;

import android.view.WindowInsets;

/**
 * Stand-in for androidx.core's WindowInsetsCompat.Impl20: insets read from the platform
 * WindowInsets it wraps, with the root window's insets kept beside them.
 */
public class InsetsImplWrapped extends InsetsImplBase {
    public final WindowInsets platformInsets;
    public WindowInsetsHolder rootWindowInsets;

    public InsetsImplWrapped(WindowInsetsHolder host, WindowInsets platformInsets) {
        super(host);
        this.platformInsets = platformInsets;
    }

    @Override
    public boolean isConsumed() {
        return platformInsets.isConsumed();
    }

    @Override
    public EdgeInsets getSystemInsets() {
        return EdgeInsets.of(platformInsets.getSystemWindowInsetLeft(), platformInsets.getSystemWindowInsetTop(),
                platformInsets.getSystemWindowInsetRight(), platformInsets.getSystemWindowInsetBottom());
    }

    /**
     * Only the root insets are kept, because copyRootViewBounds stays InsetsImplBase's empty body,
     * whereas androidx's Impl20 records the root view's visible insets.
     */
    @Override
    public void setRootWindowInsets(WindowInsetsHolder rootInsets) {
        rootWindowInsets = rootInsets;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InsetsImplWrapped && platformInsets.equals(((InsetsImplWrapped) o).platformInsets);
    }

    @Override
    public int hashCode() {
        return platformInsets.hashCode();
    }
}
