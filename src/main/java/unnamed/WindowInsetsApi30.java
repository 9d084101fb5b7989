/*
 * Subclass of InsetsImpl29 whose copyRootViewBounds does nothing. Loading the class sets
 * DEFAULT_FLAGS to 0 and wraps WindowInsetsProvider.get() with no view, discarding the result.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsApi30 extends InsetsImpl29 {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
        WindowInsetsHolder.wrapInsets(WindowInsetsProvider.get(), null);
    }

    public WindowInsetsApi30(WindowInsetsHolder source, WindowInsets insets) {
        super(source, insets);
    }

    @Override
    public final void copyRootViewBounds(View view) {}
}
